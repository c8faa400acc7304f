package px.app.fennera.screen.numerics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;

import app.fennera.support.AppEnvironment;
import app.fennera.support.NumericItem;
import app.fennera.support.NumericSet;
import app.fennera.support.StringList;

/**
 * Shows the numeric sets as swipeable pages, starting at the set chosen in the list. launch stores
 * the set and numeric lists in AppEnvironment under fixed keys and puts only the start position in
 * the intent. onCreate reads the lists back by the same keys and builds the pager over them, so it
 * needs launch to have stored them first. The up button returns to the main drawer activity.
 */
public class PxNumericsSwipableActivity extends BaseActivity
{
    public static void launch(Context context, StringList<NumericSet> sets,
            StringList<NumericItem> numerics, int position)
    {
        Intent intent = new Intent(context, PxNumericsSwipableActivity.class);
        // The lists go through AppEnvironment rather than the intent, so they need not be
        // parcelable or serializable. onCreate reads them back by the same keys.
        AppEnvironment.putValue(KEY_SETS, sets);
        AppEnvironment.putValue(KEY_NUMERICS, numerics);
        intent.putExtra(EXTRA_POSITION, position);
        context.startActivity(intent);
    }

    // Intent extra and environment value keys
    private static final String EXTRA_POSITION =   "px.app.fennera.pxnumericsswipableactivity.position",
                                KEY_SETS = "px.app.fennera.pxnumericsswipableactivity.sets",
                                KEY_NUMERICS = "px.app.fennera.pxnumericsswipableactivity.numerics";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.numerics_swipeable_activity);

        // Setup the ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_healthdata));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // These unchecked casts rely on launch having stored lists of exactly these element types
        // under these keys.
        StringList<NumericSet> sets = (StringList<NumericSet>) AppEnvironment.getValue(KEY_SETS);
        StringList<NumericItem> numerics= (StringList<NumericItem>) AppEnvironment.getValue(KEY_NUMERICS);
        ViewPager pager = findView(R.id.numerics_swipable_pager);
        NumericPagerAdapter pagerAdapter = new NumericPagerAdapter(getSupportFragmentManager(), sets, numerics);
        pager.setAdapter(pagerAdapter);

        // Set the current item as selected by the user
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        // A missing extra falls back to page 0. When the lists came from NumericsFragment, that
        // page is the summary.
        pager.setCurrentItem(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            Intent intent = new Intent(this, PxMainDrawerActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if the main drawer activity is already in the task,
            // the activities above it, including this one, are closed instead of stacking a new
            // copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
