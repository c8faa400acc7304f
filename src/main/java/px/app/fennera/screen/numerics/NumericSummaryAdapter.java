/*
 * Renders one list row per numeric set, showing its name and a table with one summary line per row
 * group that has data. Each set's groups are computed from the shared numeric items while its row
 * is drawn. A no-data label replaces the table when nothing was added to it.
 */
package px.app.fennera.screen.numerics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import px.and.utils.views.PxTableView;
import px.app.fennera.R;

import app.fennera.support.NumericItem;
import app.fennera.support.NumericRowGroup;
import app.fennera.support.NumericSet;
import app.fennera.support.StringList;

public final class NumericSummaryAdapter extends ArrayAdapter<NumericSet>
{
    private StringList<NumericItem> numerics = null;

    public NumericSummaryAdapter(Context context, StringList<NumericSet> sets, StringList<NumericItem> numerics)
    {
        super(context, -1, sets);
        this.numerics = numerics;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Context context = getContext();
        View v = convertView;
        // A recycled row is reused, and a new one is inflated only when none was supplied.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_numeric_set_result, parent, false);
        }
        
        NumericSet nset = getItem(position);
        TextView title = v.findViewById(R.id.list_item_numeric_set_result_title);
        title.setText(nset.getName());
        
        StringList<NumericRowGroup> rowGroups = nset.getRowGroups(numerics);
        PxTableView table = v.findViewById(R.id.list_item_numeric_set_table);
        // A recycled row still holds the previous set's table rows, so they are removed first or
        // rows would pile up.
        table.removeAllViews();
        TableRenderer.addSets(rowGroups, table, true);
        
        TextView noData = v.findViewById(R.id.list_item_numeric_set_no_data);
        // No children means no group had data, because addSets writes rows only for groups whose
        // hasData is true. Both branches set visibility because a recycled row may keep the other
        // state.
        if (table.getChildCount() == 0)
            noData.setVisibility(View.VISIBLE);
        else
            noData.setVisibility(View.GONE);
        return v;
    }
}
