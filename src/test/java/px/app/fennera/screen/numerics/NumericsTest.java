package px.app.fennera.screen.numerics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.w3c.dom.Element;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.Request;
import standin.StandInServer;

/**
 * Health data: the drawer's list of sets and the pager it opens, against the server stand-in's
 * readings for the demo patient.
 */
@RunWith(RobolectricTestRunner.class)
public class NumericsTest
{
    @Test
    public void healthDataListsTheSetsWithTheSummaryFirst() throws Exception
    {
        ListView list = openHealthData(AppDriver.signIn());

        assertEquals("Summary\nBlood pressure\nWeight\nBlood sugar\nPeak flow\n", AppDriver.texts(list));
    }


    @Test
    public void noHealthDataShowsTheEmptyView() throws Exception
    {
        StandInServer server = StandInServer.start();
        PxMainDrawerActivity drawer = AppDriver.signIn();
        Element numerics = Request.find(server.data(), "Numerics", "patient", "P1");
        numerics.getParentNode().removeChild(numerics);

        NumericsFragment fragment = AppDriver.openSection(drawer, R.string.title_healthdata);
        AppDriver.await("the disabled toast", () -> drawer.getString(R.string.health_data_disabled).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fragment.getView().findViewById(R.id.numerics_set_empty_view).isShown());

        // A refresh asks again and still finds none.
        ShadowToast.reset();
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        AppDriver.await("the disabled toast again", () -> drawer.getString(R.string.health_data_disabled).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ListView) fragment.getView().findViewById(R.id.numerics_listview)).getAdapter());
    }


    @Test
    public void pagesGroupReadingsByDateAndShowAnEmptySet() throws Exception
    {
        ViewPager pager = tap(openHealthData(AppDriver.signIn()), 2);

        // Weight: on 20 Nov only the weight row has a reading, so no divider; an empty note is left out.
        assertEquals("20 Nov 2026\nWeight\n81.4 kg\n11 May 2026\nWeight\n83.0 kg\nBMI\n27.1\nOverweight\n", AppDriver.texts(shownPage(pager)));
        assertEquals(1, table(pager, 0).getChildCount());
        assertEquals(2, ((ViewGroup) table(pager, 0).getChildAt(0)).getChildCount());
        assertEquals(3, table(pager, 1).getChildCount());

        // Swiping on: Blood sugar, then Peak flow, which has no readings: its page shows the empty view.
        swipeToNextPage(pager);
        assertEquals("02 Jul 2026\nHbA1c\n44 mmol/mol\nBorderline\n03 Dec 2025\nHbA1c\n40 mmol/mol\n", AppDriver.texts(shownPage(pager)));
        swipeToNextPage(pager);
        assertEquals("No data\n", AppDriver.texts(shownPage(pager)));
    }


    @Test
    public void theSummaryShowsEachRowsLatestReading() throws Exception
    {
        ViewPager pager = tap(openHealthData(AppDriver.signIn()), 0);

        assertEquals("Blood pressure\n20 Nov 2026\nSystolic\n132 mmHg\nSeated\n20 Nov 2026\nDiastolic\n84 mmHg\nSeated\n"
                + "Weight\n20 Nov 2026\nWeight\n81.4 kg\n11 May 2026\nBMI\n27.1\nOverweight\n"
                + "Blood sugar\n02 Jul 2026\nHbA1c\n44 mmol/mol\nBorderline\n"
                + "Peak flow\nNo data\n", AppDriver.texts(shownPage(pager)));
    }


    private static ListView openHealthData(PxMainDrawerActivity drawer)
    {
        NumericsFragment fragment = AppDriver.openSection(drawer, R.string.title_healthdata);
        ListView list = fragment.getView().findViewById(R.id.numerics_listview);
        AppDriver.await("the sets", () -> list.getCount() > 0 && list.getChildCount() == list.getCount());
        return list;
    }


    private static ViewPager tap(ListView list, int position)
    {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        PxNumericsSwipableActivity activity = AppDriver.follow(PxNumericsSwipableActivity.class);
        ViewPager pager = activity.findViewById(R.id.numerics_swipable_pager);
        AppDriver.showFrames(pager);
        return pager;
    }


    /** A fling across the pager from right to left, as a user swipes to the next page. */
    private static void swipeToNextPage(ViewPager pager)
    {
        long start = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 400, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, 250, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, 100, 50, 0));
        AppDriver.showFrames(pager);
    }


    /** The page on screen: the pager also holds the pages beside it, scrolled out of sight. */
    private static View shownPage(ViewPager pager)
    {
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
            {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }


    /** The table of the list row at the position on the pager's set page. */
    private static ViewGroup table(ViewPager pager, int position)
    {
        View row = ((ListView) shownPage(pager).findViewById(R.id.numericsetactivity_listview)).getChildAt(position);
        return row.findViewById(R.id.list_item_numeric_set_table);
    }
}
