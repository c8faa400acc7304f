package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for androidx's DrawerLayout (served only by Google's repository). The child laid out
 * with layout_gravity "start" is the drawer: it lies over the content, hidden until opened. No
 * sliding or dragging.
 */
public class DrawerLayout extends FrameLayout
{
    /**
     * Told when the drawer has opened or closed.
     */
    public interface DrawerListener
    {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener = null;

    public DrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The drawer starts closed.
        findDrawerView().setVisibility(View.GONE);
    }

    public void setDrawerListener(DrawerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the first child whose layout gravity is start (left in a left-to-right layout).
     */
    public View findDrawerView()
    {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
                getLayoutDirection());
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
                return child;
        }
        return null;
    }

    public boolean isDrawerOpen(View drawerView)
    {
        return drawerView.getVisibility() == View.VISIBLE;
    }

    public void openDrawer(View drawerView)
    {
        if (isDrawerOpen(drawerView))
            return;
        drawerView.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onDrawerOpened(drawerView);
    }

    public void closeDrawer(View drawerView)
    {
        if (!isDrawerOpen(drawerView))
            return;
        drawerView.setVisibility(View.GONE);
        if (listener != null)
            listener.onDrawerClosed(drawerView);
    }
}
