/*
 * Tests the three choice screens that can follow a login: credentials, unit and patient. Each test
 * signs in until it reaches the screen, then changes the account on the running server so the next
 * request is refused. tapRefused checks the refusal text. Some tests then rebuild the screen
 * through restoreAfterProcessDeath to check what it still shows. A second tap then goes through
 * the splash screen to the next step. The last test removes every access entry and checks that an
 * empty spinner starts nothing.
 */
package px.app.fennera.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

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
 * The sign-in steps after the login: the account among those of one e-mail address, the unit and
 * the patient. Each button is tapped before the spinner is touched, so row 0 is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseStepsTest
{
    /** Taps the button; the server refuses the choice and the screen shows its error. */
    private static void tapRefused(Activity screen, int buttonId, int errorId, String message)
    {
        // performClick only starts the request. The wait runs the main looper until the reply
        // makes the error view visible, and only then is its text compared.
        screen.findViewById(buttonId).performClick();
        TextView error = screen.findViewById(errorId);
        AppDriver.await("refusal", () -> error.isShown());
        assertEquals(message, error.getText().toString());
    }


    @Test
    public void chooseCredentialsShowsRefusalThenGoesOn() throws Exception
    {
        StandInServer.start();
        PxChooseCredentialsActivity screen = SignInTest.signInAs("taylor@example.org", "taylor1234",
                PxChooseCredentialsActivity.class);
        Spinner usernames = screen.findViewById(R.id.activity_choose_credentials_username_spinner);
        // Row 1 offers taylor.work. The button sends row 0, so the password typed later must match
        // row 0's account, not this one.
        assertEquals("taylor.work", usernames.getAdapter().getItem(1));

        screen.findViewById(R.id.activity_choose_credentials_login_button).performClick();
        // The empty-password toast appears without any request, so it is checked at once with no
        // wait.
        assertEquals(screen.getString(R.string.error_empty_password), ShadowToast.getTextOfLatestToast());

        SignInTest.type(screen, R.id.activity_choose_credentials_password_field, "work1234");
        tapRefused(screen, R.id.activity_choose_credentials_login_button,
                R.id.activity_choose_credentials_error_textview, "The username or password is incorrect.");
        // Made anew after the process was killed in the background, the screen shows the same.
        screen = AppDriver.restoreAfterProcessDeath(screen).get();
        // After the rebuild, the error text and the spinner's rows come from the saved state, with
        // no new request.
        assertEquals("The username or password is incorrect.", ((TextView) screen
                .findViewById(R.id.activity_choose_credentials_error_textview)).getText().toString());
        assertEquals("taylor.work", ((Spinner) screen.findViewById(R.id.activity_choose_credentials_username_spinner))
                .getAdapter().getItem(1));

        // With this password the same row 0 is accepted; the app starts the splash screen and then
        // the patient choice.
        SignInTest.type(screen, R.id.activity_choose_credentials_password_field, "taylor1234");
        screen.findViewById(R.id.activity_choose_credentials_login_button).performClick();
        // follow asserts the class of the next started activity, so the splash screen must be
        // taken before the patient screen.
        AppDriver.follow(PxSplashScreenActivity.class);
        PxChoosePatientActivity patients = AppDriver.follow(PxChoosePatientActivity.class);
        assertEquals("Ruby Taylor", ((Spinner) patients.findViewById(R.id.activity_choose_patient_spinner))
                .getAdapter().getItem(1).toString());
    }


    @Test
    public void chooseUnitShowsRefusalThenGoesOn() throws Exception
    {
        StandInServer server = StandInServer.start();
        PxChooseUnitActivity screen = SignInTest.signInAs("taylor.work", "work1234", PxChooseUnitActivity.class);
        assertTrue(AppDriver.texts(screen).contains("Riverside Surgery (GP surgery)"));
        // The practice withdraws the first unit before the user taps the button.
        Element account = Request.find(server.data(), "Account", "Username", "taylor.work");
        account.removeChild(Request.find(account, "Access", "Unit", "U1"));

        tapRefused(screen, R.id.activity_choose_unit_button, R.id.activity_choose_unit_error,
                "Please choose one of the units listed.");
        screen = AppDriver.restoreAfterProcessDeath(screen).get();
        // After the refusal, the rebuilt screen's spinner holds one entry, and tapping again sends
        // its row 0 and reaches the drawer.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.activity_choose_unit_spinner)).getCount());

        screen.findViewById(R.id.activity_choose_unit_button).performClick();
        AppDriver.follow(PxSplashScreenActivity.class);
        AppDriver.follow(PxMainDrawerActivity.class);
    }


    @Test
    public void choosePatientShowsRefusalThenGoesOn() throws Exception
    {
        StandInServer server = StandInServer.start();
        PxChoosePatientActivity screen = SignInTest.signInAs("taylor", "taylor1234", PxChoosePatientActivity.class);
        Element account = Request.find(server.data(), "Account", "Username", "taylor");
        // Removing P2's access after the screen has loaded makes the server refuse the patient the
        // first tap sends.
        account.removeChild(Request.find(account, "Access", "Patient", "P2"));

        tapRefused(screen, R.id.activity_choose_patient_button, R.id.activity_choose_patient_error,
                "Please choose one of the patients listed.");
        // After the refusal, the selected patient is Ruby Taylor, and the next tap is accepted.
        assertEquals("Ruby Taylor", ((Spinner) screen.findViewById(R.id.activity_choose_patient_spinner))
                .getSelectedItem().toString());

        screen.findViewById(R.id.activity_choose_patient_button).performClick();
        AppDriver.follow(PxSplashScreenActivity.class);
        AppDriver.follow(PxMainDrawerActivity.class);
    }


    /** The practice withdraws every unit, then every patient: nothing is left, and the button sends nothing. */
    @Test
    public void withNothingLeftToChooseTheButtonSendsNothing() throws Exception
    {
        StandInServer.start();
        // Both screens are reached by fresh sign-ins against the same running server: the unit
        // screen for taylor.work, the patient screen for taylor.
        tapWithNothingLeft(SignInTest.signInAs("taylor.work", "work1234", PxChooseUnitActivity.class), "taylor.work",
                R.id.activity_choose_unit_button, R.id.activity_choose_unit_error, R.id.activity_choose_unit_spinner,
                "Please choose one of the units listed.");
        tapWithNothingLeft(SignInTest.signInAs("taylor", "taylor1234", PxChoosePatientActivity.class), "taylor",
                R.id.activity_choose_patient_button, R.id.activity_choose_patient_error, R.id.activity_choose_patient_spinner,
                "Please choose one of the patients listed.");
    }


    /** Withdraws all the account's access; the refusal lists nothing, then the button is tapped again. */
    private static void tapWithNothingLeft(Activity screen, String username, int buttonId, int errorId, int spinnerId,
            String message)
    {
        // running() returns the server the test started, whose data the account lookup reads.
        Element account = Request.find(StandInServer.running().data(), "Account", "Username", username);
        // Every Access element under the account is removed, so the server grants this account
        // nothing.
        for (Element access : Request.children(account, "Access"))
        {
            account.removeChild(access);
        }
        tapRefused(screen, buttonId, errorId, message);
        // The refusal leaves the spinner with no rows at all.
        assertEquals(0, ((Spinner) screen.findViewById(spinnerId)).getCount());
        screen.findViewById(buttonId).performClick();
        // With an empty spinner, the tap must not lead to a new activity; the check waits half a
        // second for one.
        assertNull(AppDriver.nextStartedActivity(500));
    }
}
