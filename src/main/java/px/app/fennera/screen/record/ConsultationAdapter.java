package px.app.fennera.screen.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import px.app.fennera.R;

import app.fennera.support.ItemList;
import app.fennera.support.ResponseData;

/**
 * Consultation list adapter
 */
public final class ConsultationAdapter extends ArrayAdapter<ResponseData>{

    /** The list items */
    private ItemList<ResponseData> consultations=null;
    /** The context */
    private Context context=null;
    /** The layout id for the rows */
    private int layoutId=-1;

    /** The array adapter constructor */
    public ConsultationAdapter(Context context, int textViewResourceId, ItemList<ResponseData> objects){
        // Holds the same list the activity indexes on click, so positions agree.
        super(context, textViewResourceId, objects);
        consultations=objects;
        this.context=context;
        this.layoutId=textViewResourceId;
    }

    /** Binds the consultation details */
    private void bindConsultation(View view, ResponseData consultation){
        //Get the views
        TextView date=view.findViewById(R.id.date_list_date);
        // "Dt" is formatted with the details screen's pattern, so list and details show the same
        // date text.
        TextView staffMember=view.findViewById(R.id.date_list_details);
        //Get the text
        String dateText=consultation.getFormattedDate("Dt", PxConsultationActivity.DATE_PATTERN);
        String staffName=consultation.getString("By");
        //Set the text
        date.setText(dateText);
        staffMember.setText(staffName);
    }

    /**
     * Gets the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Recycled rows are reused. Both text fields are set on every bind, so no old text
        // remains.
        View row=convertView;
        if(row==null){
            //Create the inflater
            LayoutInflater inflater=(LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //Inflate the row
            row=inflater.inflate(layoutId, parent, false);
        }
        //Bind the consultation
        bindConsultation(row, consultations.get(position));
        // The same row object is returned whether it was new or recycled.
        return row;
    }
}
