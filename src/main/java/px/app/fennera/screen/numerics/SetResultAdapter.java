package px.app.fennera.screen.numerics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import px.and.utils.views.PxTableView;
import px.app.fennera.R;

import app.fennera.support.FuzzyDate;
import app.fennera.support.NumericRowGroup;
import app.fennera.support.SetResult;
import app.fennera.support.StringList;

/**
 * Renders one list row per set result, with the result's date as the title and a table below it.
 * The table holds one row per numeric item of every row group that has data. It shares its row
 * layout with the summary adapter but leaves that layout's no-data label alone.
 */
public final class SetResultAdapter extends ArrayAdapter<SetResult>
{
    public SetResultAdapter(Context context, List<SetResult> setResults)
    {
        super(context, -1, setResults);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Context context = getContext();
        View v = convertView;
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_numeric_set_result, parent, false);
        }

        SetResult setResult = getItem(position);
        FuzzyDate date = setResult.getDate();
        StringList<NumericRowGroup> rowGroups = setResult.getRowGroups();

        TextView dateTv = v.findViewById(R.id.list_item_numeric_set_result_title);
        dateTv.setText(date.formatSelf());

        PxTableView table = v.findViewById(R.id.list_item_numeric_set_table);
        // A recycled row keeps the previous result's table rows, so they are cleared before the
        // new ones are added.
        table.removeAllViews();
        // Passing false writes full per-item rows with no date cell, since the row title already
        // shows the result's date.
        TableRenderer.addSets(rowGroups, table, false);
        return v;
    }
}
