/*
 * Supplies one pager page per numeric set, with the page count and titles taken from the set list.
 * getItem builds the fragment for a position. The shared allSet entry becomes a summary page over
 * the other sets. Any other set becomes a page of its results, computed against the shared numeric
 * items.
 */
package px.app.fennera.screen.numerics;

import app.fennera.support.AppFragment;
import app.fennera.support.BasePagerAdapter;
import app.fennera.support.FragmentManager;
import app.fennera.support.NumericItem;
import app.fennera.support.NumericSet;
import app.fennera.support.SetResult;
import app.fennera.support.StringList;

public final class NumericPagerAdapter extends BasePagerAdapter
{
    private StringList<NumericSet> sets = null;
    private StringList<NumericItem> numerics = null;

    public NumericPagerAdapter(FragmentManager fm, StringList<NumericSet> sets, StringList<NumericItem> numerics)
    {
        super(fm);
        this.sets = sets;
        this.numerics = numerics;
    }

    @Override
    public int getCount()
    {
        return sets.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return sets.get(position).getName();
    }

    @Override
    public AppFragment getItem(int position)
    {
        NumericSet nset = sets.get(position);
        // The summary entry is found with equals. The summary gets a copy of the list without that
        // entry, so it does not list itself, and the pager's own list stays whole.
        if (nset.equals(NumericsFragment.allSet))
        {
            StringList<NumericSet> summarysets = new StringList<NumericSet>(sets);
            summarysets.remove(NumericsFragment.allSet);
            return new NumericSummaryFragment(summarysets, numerics);
        }

        StringList<SetResult> results = nset.getResults(numerics);
        return new NumericSetFragment(results);
    }
}
