/*
 * Adapts a list of record entries to rows showing each entry's date and details. getView inflates
 * layoutRes only when no recycled row is supplied. It then fills the row's two text views from the
 * entry at that position, read from the same list that was given to the superclass.
 */
package px.app.fennera.screen.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import px.app.fennera.R;

import app.fennera.support.ItemList;

public final class RecordDateAdapter extends ArrayAdapter<RecordEntry>
{
    /**
     * Same list instance as the one given to the superclass, so positions reported by the adapter
     * index it directly.
     */
    private ItemList<RecordEntry> items = null;
    private Context context = null;
    private int layoutRes = -1;

    public RecordDateAdapter(Context context,
                             int layoutRes,
                             ItemList<RecordEntry> items)
    {
        super(context, layoutRes, items);
        this.items = items;
        this.context = context;
        this.layoutRes = layoutRes;
    }


    @Override
    public View getView(int position, View itemView, ViewGroup parent)
    {
        View container = itemView;
        if (container == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            container = inflater.inflate(layoutRes, parent, false);
        }

        RecordEntry item = items.get(position);
        // Rows are reused, so both texts are set on every call to overwrite whatever the previous
        // entry left in the row.
        bindItem(container, item);

        return container;
    }

    private void bindItem(View view, RecordEntry item)
    {
        TextView dateTextView = view.findViewById(
                R.id.date_list_date);
        TextView detailsTextView = view.findViewById(
                R.id.date_list_details);

        String date = item.getDate();
        String details = item.getDetails();

        dateTextView.setText(date);
        detailsTextView.setText(details);
    }
}
