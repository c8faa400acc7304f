package app.fennera.support;

import android.view.ViewGroup;

/**
 * Makes the pages of a ViewPager, one fragment per position, shown in the pager through the
 * manager.
 */
public abstract class BasePagerAdapter
{
    private final FragmentManager manager;

    public BasePagerAdapter(FragmentManager manager)
    {
        this.manager = manager;
    }

    public abstract int getCount();

    public CharSequence getPageTitle(int position)
    {
        return null;
    }

    /**
     * Returns a new fragment for the page at the position.
     */
    public abstract AppFragment getItem(int position);

    /**
     * Puts the page at the position into the pager, in place of the one shown there.
     */
    public void showPage(ViewGroup pager, int position)
    {
        manager.beginTransaction().replace(pager.getId(), getItem(position), null).commit();
    }
}
