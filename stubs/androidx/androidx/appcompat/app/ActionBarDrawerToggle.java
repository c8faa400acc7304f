package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Stand-in for AppCompat's ActionBarDrawerToggle (androidx appcompat is served only by Google's
 * repository). The home button of the platform action bar opens and closes the drawer, and its
 * description tells which of the two it will do.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener
{
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
        int openDescription, int closeDescription)
    {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
    }

    /**
     * Describes the home button by what it does next: close an open drawer, or open a closed one.
     */
    public void syncState()
    {
        boolean open = drawerLayout.isDrawerOpen(drawerLayout.findDrawerView());
        activity.getActionBar().setHomeActionContentDescription(open ? closeDescription : openDescription);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        syncState();
    }

    /**
     * Returns true when the item was the home button, which toggles the drawer.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != android.R.id.home)
            return false;
        View drawer = drawerLayout.findDrawerView();
        if (drawerLayout.isDrawerOpen(drawer))
            drawerLayout.closeDrawer(drawer);
        else
            drawerLayout.openDrawer(drawer);
        return true;
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        syncState();
    }
}
