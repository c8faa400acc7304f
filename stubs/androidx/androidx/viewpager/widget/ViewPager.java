package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.fennera.support.BasePagerAdapter;

/**
 * Stand-in for androidx's ViewPager (served only by Google's repository). It shows the adapter's
 * page for the current item inside itself; a horizontal fling moves to the next or previous page
 * (without the sliding animation).
 */
public class ViewPager extends FrameLayout
{
    private BasePagerAdapter adapter = null;
    private int currentItem = 0;
    private final GestureDetector swipes;

    public ViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        swipes = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY)
            {
                int next = currentItem + (velocityX < 0 ? 1 : -1);
                if (Math.abs(velocityX) <= Math.abs(velocityY) || next < 0 || next >= adapter.getCount())
                {
                    return false;
                }
                setCurrentItem(next);
                return true;
            }
        });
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

    /** Watches the gestures the page's views handle too, so a fling across a list still swipes. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        swipes.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        swipes.onTouchEvent(event);
        return true;
    }
}
