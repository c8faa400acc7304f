package app.fennera.support;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Makes the pages of a ViewPager, one fragment per position, added to the pager through the
 * manager.
 */
public abstract class BasePagerAdapter extends PagerAdapter
{
    private final FragmentManager manager;

    public BasePagerAdapter(FragmentManager manager)
    {
        this.manager = manager;
    }

    /**
     * Returns a new fragment for the page at the position.
     */
    public abstract AppFragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        AppFragment fragment = getItem(position);
        manager.add(container.getId(), fragment, null);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        manager.remove((AppFragment) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return ((AppFragment) object).getView() == view;
    }
}
