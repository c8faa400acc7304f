/*
 * Renders each repeat drug node as a row with a tokenised drug name and a detail line. The detail
 * line shows the node's reason it cannot be requested when that is present, and otherwise its
 * issues-remaining value. In both cases the text is parsed as HTML.
 */
package px.app.fennera.screen.prescriptions;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import px.app.fennera.R;

import app.fennera.support.ItemList;
import app.fennera.support.ResponseData;
import app.fennera.support.StringUtils;

public final class PrescriptionListAdapter extends ArrayAdapter<ResponseData>
{
    private ItemList<ResponseData> prescriptions = null;
    private Context                context = null;
    private int                    layoutResId = -1;

    //----------------------------------------------------------------------------
    private void bindPrescription(View prescriptionView, ResponseData prescriptionNode)
    {
        TextView prescriptionName = prescriptionView.findViewById(R.id.prescription_list_drug_name);
        TextView prescriptionDetails = prescriptionView.findViewById(R.id.prescription_list_drug_details);

        String drugName = prescriptionNode.getString("DrugName");
        String reason = prescriptionNode.getString("CannotRequestReason");

        String detailString = "";
        // A non-empty reason takes precedence, so a row that can't be requested shows why instead
        // of how many issues remain.
        if (StringUtils.isNullOrEmpty(reason))
        {
            detailString = prescriptionNode.getString("IssuesRemaining");
        }
        else
        {
            detailString = reason;

        }

        // Parsed as HTML so markup in the server value is rendered rather than shown as tags.
        prescriptionDetails.setText(Html.fromHtml(detailString));

        // The row's TextView is passed to tokenise here, while PrescriptionsFragment and
        // PxDrugDetailsActivity pass null.
        String tokenisedName = StringUtils.tokenise(drugName, prescriptionName);
        prescriptionName.setText(tokenisedName);
    }

    //----------------------------------------------------------------------------
    public PrescriptionListAdapter(Context context, int layoutResourceId, ItemList<ResponseData> prescriptions)
    {
        super(context, layoutResourceId, prescriptions);
        this.prescriptions = prescriptions;
        this.context = context;
        this.layoutResId =layoutResourceId;
    }

    //----------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View listItem = convertView;

        // Inflates only when no recycled row is offered; the ListView does the attaching, hence
        // false.
        if (listItem == null)
        {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            listItem = inflater.inflate(layoutResId, parent, false);
        }

        ResponseData prescriptionNode = prescriptions.get(position);
        bindPrescription(listItem, prescriptionNode);

        return listItem;
    }
}
