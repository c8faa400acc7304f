/*
 * Drives the update-demographics screen as a signed-in patient: open() reaches it through the
 * drawer menu, the tests type into fields and tick checkboxes, and send() presses the send menu
 * item and returns the toast that answers it. After a send, the tests read StandInServer's data
 * document to check what was stored for patient P1, in its Patient Address element and its
 * HomeDetails Contact element. Each test signs in for itself.
 */
package px.app.fennera.screen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.stream.Collectors;

import app.fennera.support.AppEnvironment;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.SignInTest;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.Request;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PxUpdateDemographicsActivityTest
{
    /**
     * Signs in, clicks the drawer's update-demographics menu item and follows the activity that
     * the click starts, so callers get the screen already open.
     */
    private static PxUpdateDemographicsActivity open() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        shadowOf(drawer).clickMenuItem(R.id.action_update_demographic_details);
        return AppDriver.follow(PxUpdateDemographicsActivity.class);
    }


    /** Sends the details; returns the toast shown. */
    private static String send(PxUpdateDemographicsActivity screen)
    {
        // Clearing earlier toasts first means the wait below ends on the reply to this send, not
        // on a toast left over from a previous send in the same test.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.action_change_demo_send);
        // The reply comes back asynchronously, so reading the toast right after the click could
        // still give null; this polls until a toast exists.
        AppDriver.await("reply", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }


    /** The server's stored address of the patient: the named parts, space-separated. */
    private static String storedAddress(String... parts)
    {
        Element address = Request.child(Request.find(StandInServer.running().data(), "Patient", "UniqueId", "P1"), "Address");
        // Reads each named attribute of the Address element in the order given and joins them with
        // single spaces; a DOM attribute that is absent reads as an empty string, which would show
        // up as a doubled space.
        return Arrays.stream(parts).map(address::getAttribute).collect(Collectors.joining(" "));
    }


    private static Element contact()
    {
        // The Contact element of the HomeDetails entry for P1, where the phones, the SMS consent
        // and the e-mail land after a send.
        return Request.child(Request.find(StandInServer.running().data(), "HomeDetails", "patient", "P1"), "Contact");
    }


    /**
     * Fills every field of the default address form, ticks home address, and gives a mobile number
     * with SMS consent and an e-mail; it then checks each stored value and that Up leads back to
     * the drawer.
     */
    @Test
    public void sendsAddressPhonesWithSmsConsentAndEmail() throws Exception
    {
        PxUpdateDemographicsActivity screen = open();
        SignInTest.type(screen, R.id.change_demo_edit_address_houseno, "27");
        SignInTest.type(screen, R.id.change_demo_edit_address_road, "Cardigan Road");
        SignInTest.type(screen, R.id.change_demo_edit_address_locality, "Headingley");
        SignInTest.type(screen, R.id.change_demo_edit_address_town, "Leeds");
        SignInTest.type(screen, R.id.change_demo_edit_address_county, "West Yorkshire");
        SignInTest.type(screen, R.id.change_demo_edit_address_postcode, "LS6 1LJ");
        ((CheckBox) screen.findViewById(R.id.change_demo_checkbox_home_address)).setChecked(true);
        SignInTest.type(screen, R.id.change_demo_phone_mobile, "07700 900123");
        ((CheckBox) screen.findViewById(R.id.change_demo_checkbox_allow_sms)).setChecked(true);
        SignInTest.type(screen, R.id.change_demo_edit_email, "alex@example.net");

        assertEquals(screen.getString(R.string.change_demo_success_message), send(screen));
        // The last part, HomeAddress, comes from the ticked checkbox and is stored as the string
        // true.
        assertEquals("27 Cardigan Road Headingley Leeds West Yorkshire LS6 1LJ true", storedAddress("HouseNumber",
                "Road", "Locality", "PostTown", "County", "PostCode", "HomeAddress"));
        Element contact = contact();
        assertEquals("07700 900123", contact.getAttribute("MobilePhone"));
        // No home phone was typed, so the stored HomePhone attribute is empty.
        assertEquals("", contact.getAttribute("HomePhone"));
        assertEquals("true", contact.getAttribute("UseForSMS"));
        assertEquals("alex@example.net", contact.getAttribute("EmailAddress"));

        // android.R.id.home is the action bar's Up button; FLAG_ACTIVITY_CLEAR_TOP makes the
        // existing drawer activity be brought back with the activities above it cleared, instead
        // of a new drawer being stacked.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(PxMainDrawerActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }


    @Test
    public void chineseAddressFormSendsDistrictAndCommunity() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        // The country is set after sign-in but before the menu click, so the screen created by
        // that click is built with the CN address layout.
        AppEnvironment.setCountry("CN");
        shadowOf(drawer).clickMenuItem(R.id.action_update_demographic_details);
        PxUpdateDemographicsActivity screen = AppDriver.follow(PxUpdateDemographicsActivity.class);
        // The CN form has no locality field at all, so findViewById returns null.
        assertEquals(null, screen.findViewById(R.id.change_demo_edit_address_locality));
        SignInTest.type(screen, R.id.change_demo_edit_address_postcode, "100010");
        SignInTest.type(screen, R.id.change_demo_edit_address_town, "Beijing");
        SignInTest.type(screen, R.id.change_demo_edit_address_neighbourhood, "Dongcheng");
        SignInTest.type(screen, R.id.change_demo_edit_address_community, "Jingshan");
        SignInTest.type(screen, R.id.change_demo_edit_address_road, "Wangfujing Street");
        SignInTest.type(screen, R.id.change_demo_edit_address_housename, "Building 8");

        assertEquals(screen.getString(R.string.change_demo_success_message), send(screen));
        // The stored parts are read in the CN order, from house name down to postcode, and their
        // values follow from the typed fields above.
        assertEquals("Building 8 Wangfujing Street Jingshan Dongcheng Beijing 100010", storedAddress("HouseName",
                "Road", "Community", "Neighbourhood", "PostTown", "PostCode"));
    }


    /** Nothing typed sends nothing; field errors are shown; a refusal is shown. */
    @Test
    public void errorsAreShown() throws Exception
    {
        PxUpdateDemographicsActivity screen = open();
        // With nothing typed, the screen answers with the no-info message instead of sending
        // anything.
        assertEquals(screen.getString(R.string.change_demo_no_info_message), send(screen));

        SignInTest.type(screen, R.id.change_demo_edit_address_houseno, "27");
        SignInTest.type(screen, R.id.change_demo_edit_address_road, "Cardigan Road");
        SignInTest.type(screen, R.id.change_demo_edit_address_town, "Leeds");
        // Each input below is set to trip one check: a short postcode, SMS consent with only a
        // home phone and no mobile, and an e-mail without an @.
        SignInTest.type(screen, R.id.change_demo_edit_address_postcode, "LS6");
        ((CheckBox) screen.findViewById(R.id.change_demo_checkbox_allow_sms)).setChecked(true);
        SignInTest.type(screen, R.id.change_demo_phone_home, "0113 496 0321");
        SignInTest.type(screen, R.id.change_demo_edit_email, "alex.example.net");
        String shown = send(screen);
        for (String error : new String[] {"Enter a valid postcode.", "Enter a mobile phone number to receive text messages.",
                "Enter a valid e-mail address."})
        {
            // Each expected error must appear as its own line ending in a newline; the order of
            // the errors in the toast is not checked.
            assertTrue(shown, shown.contains(error + "\n"));
        }

        Element details = Request.find(StandInServer.running().data(), "HomeDetails", "patient", "P1");
        // With the patient's HomeDetails element removed from the server data, this send is
        // expected to come back with the general error message.
        details.getParentNode().removeChild(details);
        assertEquals(screen.getString(R.string.change_demo_general_error_message), send(screen));
    }
}
