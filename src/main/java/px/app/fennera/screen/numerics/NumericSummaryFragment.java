/*
 * Shows the summary page as a list of the given sets, each drawn by a NumericSummaryAdapter
 * against the shared numeric items when the view is created.
 */
package px.app.fennera.screen.numerics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import px.app.fennera.R;
import px.app.fennera.screen.BaseFragment;

import app.fennera.support.NumericItem;
import app.fennera.support.NumericSet;
import app.fennera.support.StringList;

public class NumericSummaryFragment extends BaseFragment
{
    private StringList<NumericItem> numerics = null;
    private StringList<NumericSet> sets = null;

    public NumericSummaryFragment(StringList<NumericSet> sets, StringList<NumericItem> numerics)
    {
        super();
        this.sets = sets;
        this.numerics = numerics;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.pxnumericsummaryactivity, container, false);
        ListView listView = view.findViewById(R.id.numericsummaryactivity_listview);
        
        // The sets and numerics from the constructor are passed on unchanged. Each set's groups
        // are worked out only when its row is drawn.
        NumericSummaryAdapter adapter = new NumericSummaryAdapter(getContext(), sets, numerics);
        listView.setAdapter(adapter);
        return view;
    }
}
