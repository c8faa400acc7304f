package px.app.fennera.screen.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import px.app.fennera.R;

import app.fennera.support.AppContext;
import app.fennera.support.ItemList;

/**
 * Record filter option adapter
 */
public final class FilterOptionAdapter extends ArrayAdapter<String>{

    /** The options */
    private ItemList<String> options=null;
    /** The context */
    private Context context=null;

    /** Count */
    private int consultationCount =0, allergyCount =0;

    /** Constructor */
    public FilterOptionAdapter(Context context, int textViewResourceId,
            ItemList<String> objects, int consultations, int allergies){
        super(context, textViewResourceId, objects);
        options=objects;
        this.context=context;

        // The two special options are not PLA groups, so their counts come from the caller.
        this.consultationCount = consultations;
        this.allergyCount =allergies;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View row=convertView;
        if(row==null){
            //Create the inflater
            LayoutInflater inflater=(LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row=inflater.inflate(R.layout.list_item_record_filter_option, parent, false);
        }
        //Get the name and number of plans/interventions/advice
        String allConsultations=context.getString(R.string.pla_wrapper_all_consultations);
        String allergies=context.getString(R.string.pla_wrapper_allergies_and_sensitivities);
        // Options are matched by display text. The two special labels must equal the resource
        // strings exactly.
        String pla=options.get(position);
        //The size of items
        int size;
        //Special case for all consultations
        if(pla.equals(allConsultations)){
            size =consultationCount;
        }else if(pla.equals(allergies)){
            size =allergyCount;
        }else{
            //Get the list of plans/interventions/advices
            ItemList<RecordEntry> plas=AppContext.getInstance().getPlas().get(pla);
            // Any other option must be a key in getPlas.
            size =plas.size();
        }
        //Set the row properties
        TextView entry=row.findViewById(R.id.patient_record_list_item);
        TextView number=row.findViewById(R.id.list_item_patient_record_filter_number);
        entry.setText(pla);
        // A count of zero shows blank rather than "0". The text is set in both cases so recycled
        // rows never keep an old number.
        if(size>0){
            number.setText(""+size);
        }else{
            number.setText("");
        }
        return row;
    }
}
