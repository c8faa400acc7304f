/*
 * Adapts a list of pharmacy response nodes to rows that show a name and details, highlighting the
 * row whose code matches the current pharmacy's text. getView reuses or inflates a row, and
 * bindPharmacy reads the node's fields. It passes the code to highlightIfCurrent and hides any
 * text view whose value is empty.
 */
package px.app.fennera.screen.prescriptions;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import px.app.fennera.R;

import app.fennera.support.ItemList;
import app.fennera.support.ResponseData;
import app.fennera.support.StringUtils;

public class PharmacyListAdapter extends ArrayAdapter<ResponseData>
{
    private ItemList<ResponseData> pharmacies = null;
    private Context                context = null;
    private int                    layoutResId = -1;
    private ResponseData           currentPharmacy = null;


    private void highlightIfCurrent(View view, String pharmacyCode, String currentCode)
    {
        // The match ignores letter case, and an empty or null code on either side never
        // highlights.
        if ((!StringUtils.isNullOrEmpty(currentCode)) && (!StringUtils.isNullOrEmpty(pharmacyCode)) && currentCode.equalsIgnoreCase(pharmacyCode))
        {
            view.setBackgroundColor(context.getResources().getColor(R.color.app_secondary));
        }
        else
        {
            // Every row sets its colour explicitly because rows are recycled; a reused row would
            // otherwise keep the highlight.
            view.setBackgroundColor(Color.WHITE);
        }
    }

    private void bindText(TextView textView, String text)
    {
        // An empty value collapses the view with GONE instead of leaving a blank line; the VISIBLE
        // branch undoes that for a recycled row.
        if (StringUtils.isNullOrEmpty(text))
            textView.setVisibility(View.GONE);
        else
        {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }
    private void bindPharmacy(View pharmacyView, ResponseData pharmacyNode)
    {
        TextView nameView = pharmacyView.findViewById(R.id.pharmacy_name);
        TextView detailsView = pharmacyView.findViewById(R.id.pharmacy_details);

        String name = pharmacyNode.getString("phNm");
        String pharmacyCode = pharmacyNode.getString("phOr");

        String details = pharmacyNode.getString("phSt");

        // Requires a non-null currentPharmacy; its text is the code each row's code is compared
        // against.
        highlightIfCurrent(pharmacyView, pharmacyCode, currentPharmacy.getText());

        bindText(nameView, name);
        bindText(detailsView, details);

    }

    /**
     * The same list is given to ArrayAdapter and kept here, so getView and the base class count
     * and index the same items.
     */
    public PharmacyListAdapter(Context context, int layoutResourceId, ItemList<ResponseData> pharmacies, ResponseData currentPharmacy)
    {
            super(context, layoutResourceId, pharmacies);
            this.pharmacies = pharmacies;
            this.context = context;
            this.layoutResId =layoutResourceId;
            this.currentPharmacy = currentPharmacy;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View listItem = convertView;

        // Inflates only when no recycled row is offered; attaching is left to the ListView, hence
        // false.
        if (listItem == null)
        {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            listItem = inflater.inflate(layoutResId, parent, false);
        }

            ResponseData pharmacyNode = pharmacies.get(position);
            // Binding runs for new and recycled rows alike, so every field and the background are
            // overwritten each time.
            bindPharmacy(listItem, pharmacyNode);

        return listItem;
    }


}
