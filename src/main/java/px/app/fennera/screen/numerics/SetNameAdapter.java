/*
 * Lists each numeric set by its name in the platform's single-text-line row layout, reusing a
 * recycled row when one is given.
 */
package px.app.fennera.screen.numerics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.fennera.support.NumericSet;

public final class SetNameAdapter extends ArrayAdapter<NumericSet>
{
    public SetNameAdapter(Context context, List<NumericSet> sets)
    {
        // The base class gets -1 as its layout resource because getView always inflates and fills
        // its own row.
        super(context, -1, sets);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Context context = getContext();
        View v = convertView;
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        
        NumericSet numericSet = getItem(position);
        TextView textView = v.findViewById(android.R.id.text1);
        textView.setText(numericSet.getName());
        return v;
    }
}
