/*
 * Loads numeric sets and numeric items from the server and lists the set names; tapping a name
 * opens the swipeable pages at that set. onResume creates the loader and calls refresh, which
 * clears both lists and sends the request. apply then parses the reply into sets, with the summary
 * entry first, and into numerics, and binds a name adapter to the list. showIndicator and
 * showContent swap the progress bar and the list while loading.
 */
package px.app.fennera.screen.numerics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import px.app.fennera.R;
import px.app.fennera.screen.drawer.DrawerFragment;

import app.fennera.support.NumericItem;
import app.fennera.support.NumericSet;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringList;
import app.fennera.support.Toaster;
import app.fennera.support.XmlTag;

public class NumericsFragment extends DrawerFragment implements RequestHandler, AdapterView.OnItemClickListener
{
    /**
     * This sentinel set is static, so every instance and the pager adapter share it. onResume sets
     * its name from a string resource. The pager recognises it with equals and builds the summary
     * page for it instead of a results page.
     */
    public static final NumericSet allSet = new NumericSet("");
    private ServerConnectionManager loader = null;
    private ListView listView = null;
    
    private StringList<NumericItem> numerics = new StringList<NumericItem>();
    private StringList<NumericSet> sets = new StringList<NumericSet>();

    /**
     * The sets list is replaced by the sets parsed from the Sets child. When that is null or
     * empty, the method returns before touching numerics, and showSets handles that case.
     * Otherwise the summary entry goes in at index 0, so list position 0 is the summary and
     * position n is parsed set n-1.
     */
    private void parseSets(ResponseData resp)
    {
        XmlTag xmlTag = resp.getXmlTag();
        sets = NumericSet.fromXml(xmlTag.getChildByTag("Sets"));
        if (StringList.isNullOrEmpty(sets))
            return;
        
        sets.add(0, allSet);
        ArrayList<XmlTag> numericTags = xmlTag.getChildrenByTag("Numeric");
        // numerics is cleared here too, so the replies of two overlapping requests are not both added.
        numerics.clear();
        for (int i = 0; i < numericTags.size(); i++)
        {
            XmlTag numericTag = numericTags.get(i);
            NumericItem numeric = NumericItem.fromXml(numericTag);
            numerics.add(numeric);
        }
    }
    
    private void showSets(ResponseData response)
    {
        parseSets(response);
        // A missing or empty set list shows a short message, and the list keeps whatever adapter
        // it had.
        if (StringList.isNullOrEmpty(sets))
        {
            Toaster.showShort(getActivity(), getString(R.string.health_data_disabled));
            return;
        }
        
        SetNameAdapter adapter = new SetNameAdapter(getActivity(), sets);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The loader is recreated on each resume with this fragment as its handler, so apply and
        // the indicator callbacks come back here. The summary name is set before refresh so it is
        // in place when the list is drawn.
        loader = ServerConnectionManager.forFragment(27, this);
        allSet.setName(getString(R.string.numeric_summary));
        refresh();
    }

    @Override
    public void refresh()
    {
        sets.clear();
        numerics.clear();
        // The null check covers a refresh that arrives before onResume has created the loader.
        if (loader != null)
            loader.request(R.string.url_numerics);
    }

    @Override
    public void apply(ServerConnectionManager server, ResponseData responseData)
    {
        // A reply can arrive after the fragment has been detached. Returning early keeps showSets
        // from calling getString and getActivity then.
        if (!isAdded())
            return;
        showSets(responseData);
    }

    @Override
    public void showContent(ServerConnectionManager server)
    {
        super.showContent(server);
        if (!isAdded())
            return;
        findFragmentView(R.id.numerics_progressbar).setVisibility(View.GONE);
        findFragmentView(R.id.numerics_listview).setVisibility(View.VISIBLE);
    }

    @Override
    public void showIndicator(ServerConnectionManager server)
    {
        super.showIndicator(server);
        if (!isAdded())
            return;
        findFragmentView(R.id.numerics_progressbar).setVisibility(View.VISIBLE);
        findFragmentView(R.id.numerics_listview).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The pager uses this same sets list with the summary at index 0, so the tapped list
        // position is also the right pager page.
        PxNumericsSwipableActivity.launch(getActivity(), sets, numerics, position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_numerics, container, false);
        listView = view.findViewById(R.id.numerics_listview);
        listView.setEmptyView(view.findViewById(R.id.numerics_set_empty_view));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public int getMenuResId()
    {
        return R.menu.numerics_fragment;
    }

    @Override
    public boolean onMenuItemSelected(int itemId)
    {
        return false;
    }
}
