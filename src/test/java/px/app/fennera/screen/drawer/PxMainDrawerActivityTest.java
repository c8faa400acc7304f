package px.app.fennera.screen.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Arrays;

import app.fennera.support.AppContext;
import app.fennera.support.OverviewFragment;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.PxLoginActivity;
import px.app.fennera.screen.SignInTest;
import px.app.fennera.screen.home.PxHomeFragment;
import standin.Request;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PxMainDrawerActivityTest
{
    private static void toggle(PxMainDrawerActivity drawer)
    {
        // The home item is the drawer toggle; one click opens a closed drawer or closes an open
        // one.
        shadowOf(drawer).clickMenuItem(android.R.id.home);
        // Runs pending frames so the drawer has finished moving before isShown is checked.
        AppDriver.showFrames(drawer.getWindow().getDecorView());
    }


    /** The options menu once the posted rebuild has run. */
    private static Menu menu(PxMainDrawerActivity drawer)
    {
        AppDriver.showFrames(drawer.getWindow().getDecorView());
        return shadowOf(drawer).getOptionsMenu();
    }


    /** The element of the server's data with the tag whose attribute has the value, or null. */
    public static Element element(String tag, String attribute, String value)
    {
        // Scans every element with the tag in document order and returns the first match.
        NodeList all = StandInServer.running().data().getElementsByTagName(tag);
        for (int i = 0; i < all.getLength(); i++)
        {
            // DOM getAttribute returns an empty string when the attribute is absent, so such
            // elements never match a non-empty value.
            if (((Element) all.item(i)).getAttribute(attribute).equals(value))
            {
                return (Element) all.item(i);
            }
        }
        return null;
    }


    /** The count the drawer shows beside the section with the title. */
    public static String count(PxMainDrawerActivity drawer, int titleId)
    {
        ListView list = drawer.findViewById(R.id.left_drawer);
        // The position is found by title in drawer_titles; a title not in the array gives -1.
        int position = Arrays.asList(drawer.getResources().getStringArray(R.array.drawer_titles))
                .indexOf(drawer.getString(titleId));
        // Builds a fresh row through the adapter instead of reading a child view, so it works
        // whether or not the row is laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.drawer_item_count)).getText().toString();
    }


    @Test
    public void drawerListsTheSectionsAndReplacesTheContentByTag() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        // After sign-in the content is the home fragment under the tag "Home".
        assertTrue(drawer.getSupportFragmentManager().findFragmentByTag("Home") instanceof PxHomeFragment);

        ListView list = drawer.findViewById(R.id.left_drawer);
        String[] titles = {"Home", "Messages", "Appointments", "Prescriptions", "Patient record",
                "Test results", "Overview", "Health data"};
        // Each of the eight rows must carry its title in this order.
        for (int i = 0; i < titles.length; i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.drawer_item_text)).getText().toString());
        }

        OverviewFragment overview = AppDriver.openSection(drawer, R.string.title_overview);
        assertNotNull(overview);
        // The overview's view is the first child of the content frame, and the home fragment is
        // gone, so the section replaced the content rather than adding to it.
        assertSame(overview.getView(), ((android.view.ViewGroup) drawer.findViewById(R.id.content_frame)).getChildAt(0));
        assertNull(drawer.getSupportFragmentManager().findFragmentByTag("Home"));
        assertTrue(AppDriver.openSection(drawer, R.string.title_home) instanceof PxHomeFragment);
    }


    /**
     * The toggle opens and closes the drawer; the menu is the drawer's while it is open. Picking a
     * section closes it too.
     */
    @Test
    public void toggleSwitchesTheDrawerAndItsMenu() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        View list = drawer.findViewById(R.id.left_drawer);
        Menu menu = menu(drawer);
        // With the drawer closed the menu is the home section's, which has no log-out item.
        assertNotNull(menu.findItem(R.id.action_update_demographic_details));
        assertNull(menu.findItem(R.id.action_log_out));

        toggle(drawer);
        assertTrue(list.isShown());
        menu = menu(drawer);
        // While the drawer is open its own menu replaces the section's: info and log out are
        // present, and the section items are not.
        assertNotNull(menu.findItem(R.id.action_info));
        assertNotNull(menu.findItem(R.id.action_log_out));
        assertNull(menu.findItem(R.id.action_update_demographic_details));
        shadowOf(drawer).clickMenuItem(R.id.action_info);
        // The info dialog shows after posted work runs, so the test polls for it.
        AppDriver.await("info", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(drawer.getText(R.string.app_info_text)));

        toggle(drawer);
        assertFalse(list.isShown());
        // Once the drawer is closed again the section menu comes back.
        assertNotNull(menu(drawer).findItem(R.id.action_change_password));

        toggle(drawer);
        assertTrue(list.isShown());
        AppDriver.openSection(drawer, R.string.title_overview);
        AppDriver.showFrames(drawer.getWindow().getDecorView());
        // Choosing a section closes the drawer once the frames have run.
        assertFalse(list.isShown());
    }


    /** Unread messages from staff count, the patient's own and deleted ones do not. */
    @Test
    public void messagesShowsTheUnreadCountAndRefreshReloads() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        // The count appears only after the messages have loaded; a section with no count shows an
        // empty string.
        AppDriver.await("messages", () -> count(drawer, R.string.title_messages).equals("2"));
        assertEquals("", count(drawer, R.string.title_home));
        OverviewFragment overview = AppDriver.openSection(drawer, R.string.title_overview);
        AppDriver.await("overview", () -> AppDriver.texts(overview.getView()).contains("Penicillin"));

        // Edits the server's data in place so Refresh has something new to fetch: one message
        // marked read, an appointment's clinician renamed, and a new allergy placed first in the
        // overview.
        element("Message", "Id", "M3").setAttribute("Unread", "false");
        element("Appointment", "ID", "A1").setAttribute("Clinician", "Dr Refreshed");
        Element overviewData = element("Overview", "patient", "P1");
        Element allergy = Request.add(overviewData, "AllergyOrSensitivity");
        allergy.setAttribute("Description", "Latex");
        overviewData.insertBefore(allergy, overviewData.getFirstChild());
        // One Refresh reloads all three: the overview view, the message count and the cached
        // appointments.
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);

        AppDriver.await("overview", () -> AppDriver.texts(overview.getView()).contains("Latex"));
        AppDriver.await("messages", () -> count(drawer, R.string.title_messages).equals("1"));
        AppDriver.await("appointments", () -> AppContext.getInstance().getAppointments().toString().contains("Dr Refreshed"));
    }


    /** Opened with no one signed in, no section is selected; Refresh still asks the server. */
    @Test
    public void refreshWithNoSectionSelected() throws Exception
    {
        StandInServer.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        // AppContext is initialised but nobody signs in, so the drawer opens with an empty content
        // frame.
        PxMainDrawerActivity drawer = Robolectric.buildActivity(PxMainDrawerActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) drawer.findViewById(R.id.content_frame)).getChildCount());
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);
        // The server answers a Refresh without a session with this session-ended toast.
        SignInTest.awaitToast("Your session has ended. Please log in again.");
    }


    @Test
    public void logOutReturnsToLogin() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        toggle(drawer);
        // The log-out item is in the drawer's menu, which is why the drawer is toggled open first.
        shadowOf(drawer).clickMenuItem(R.id.action_log_out);
        AppDriver.follow(PxLoginActivity.class);
        // Log out opens the login screen and finishes the drawer.
        assertTrue(drawer.isFinishing());
    }
}
