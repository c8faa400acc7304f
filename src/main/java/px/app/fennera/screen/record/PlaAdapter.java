package px.app.fennera.screen.record;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import px.app.fennera.R;

import app.fennera.support.ItemList;
import app.fennera.support.StringUtils;

/**
 * Consultation plan/intervention/advice adapter
 */
public final class PlaAdapter<W extends RecordEntry> extends ArrayAdapter<W> {

    /** The current layout id */
    private int layoutId=-1;
    /** The context */
    private Context context=null;
    /** The items */
    private ItemList<W> items=null;

    /**
     * Constructor
     */
    public PlaAdapter(Context context, int textViewResourceId, ItemList<W> objects){
        // Generic so one adapter serves both RecordEntry lists and RecordProblemEntry lists.
        super(context, textViewResourceId, objects);
        this.layoutId=textViewResourceId;
        this.context=context;
        this.items=objects;
    }

    /**
     * Get the view
     */
    @Override
    public View getView(int position, View row, ViewGroup parent){
        //If the row has not been created
        if(row==null){
            //Create the inflater
            LayoutInflater inflater=(LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because ListView adds the row itself.
            row=inflater.inflate(layoutId, parent, false);
        }
        //The PLA entry views
        TextView headingView=row.findViewById(R.id.list_item_pla_heading);
        TextView subheadingView=row.findViewById(R.id.list_item_pla_subheading);
        TextView ltolView=row.findViewById(R.id.list_item_pla_ltol);
        ImageView attachmentView=row.findViewById(R.id.list_item_pla_view_icon);
        //The PLA entry values
        final RecordEntry entry=items.get(position);
        String heading=entry.getTypeName();
        String subheading=entry.getDetails();
        // The subtitle holds the learn-more link target.
        String ltol=entry.getSubtitle();
        //Set the heading values
        headingView.setText(heading);
        subheadingView.setText(subheading);
        //If there is a learn more link; take note
        if(!StringUtils.isNullOrEmpty(ltol)){
            //The details
            String message="<a href='"+ltol+"'>"+
                    context.getString(R.string.consultation_pla_array_adapter_information)+"</a>";
            CharSequence cs=Html.fromHtml(message);
            ltolView.setText(cs);
            ltolView.setClickable(true);
            ltolView.setMovementMethod(LinkMovementMethod.getInstance());
            // Both branches set visibility and clickability. Rows are recycled, so leaving one
            // branch out would keep another entry's link on this row.
            ltolView.setVisibility(View.VISIBLE);
        }else{
            ltolView.setVisibility(View.GONE);
            ltolView.setClickable(false);
        }
        //If the entry has an attachment
        if(entry.hasImage()){
            //Make the icon visible
            attachmentView.setVisibility(View.VISIBLE);
            // A new listener replaces any listener left from a recycled row.
            attachmentView.setClickable(true);
            //Set the on click
            attachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    // Starts through the adapter's context, which the activities pass in as
                    // themselves.
                    Intent intent= RecordEntry.createIntent(context, entry);
                    context.startActivity(intent);
                }
            });
        }else{
            //Make the attachment icon invisible
            attachmentView.setVisibility(View.GONE);
            // The old listener stays attached, but GONE and not clickable stop it from firing.
            attachmentView.setClickable(false);
        }
        //Set the background colour
        row.setBackgroundResource(R.color.app_background);
        //Return the row
        return row;
    }
}
