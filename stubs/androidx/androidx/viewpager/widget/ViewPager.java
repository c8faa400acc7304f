package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.fennera.support.BasePagerAdapter;

/**
 * Stand-in for androidx's ViewPager (served only by Google's repository). It shows the adapter's
 * page for the current item inside itself; pages change through setCurrentItem only (no swiping).
 */
public class ViewPager extends FrameLayout
{
    private BasePagerAdapter adapter = null;
    private int currentItem = 0;

    public ViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAdapter(BasePagerAdapter adapter)
    {
        this.adapter = adapter;
        adapter.showPage(this, currentItem);
    }

    public void setCurrentItem(int item)
    {
        currentItem = item;
        adapter.showPage(this, item);
    }
}
