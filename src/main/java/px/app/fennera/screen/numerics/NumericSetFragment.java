/*
 * Shows one set's results as a list by binding the result list from the constructor to a list view
 * through a SetResultAdapter when the view is created.
 */
package px.app.fennera.screen.numerics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import px.app.fennera.R;
import px.app.fennera.screen.BaseFragment;

import app.fennera.support.SetResult;
import app.fennera.support.StringList;

public class NumericSetFragment extends BaseFragment
{
    private StringList<SetResult> results = null;

    public NumericSetFragment(StringList<SetResult> results)
    {
        super();
        this.results = results;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.pxnumericsetactivity, container, false);
        ListView listView = view.findViewById(R.id.numericsetactivity_listview);

        // The adapter works on the same result list the fragment holds and builds each result's
        // table only when its row is drawn.
        SetResultAdapter adapter = new SetResultAdapter(getActivity(),results);
        listView.setAdapter(adapter);
        // setEmptyView makes the list view swap in the empty-state view by itself whenever the
        // adapter has no items.
        listView.setEmptyView(view.findViewById(R.id.numerics_set_empty_view));

        return view;
    }
}
