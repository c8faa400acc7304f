package px.app.fennera.screen.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.PxChoosePatientActivity;
import px.app.fennera.screen.PxSplashScreenActivity;
import px.app.fennera.screen.SignInTest;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.Request;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PxHomeFragmentTest
{
    @Test
    public void homeShowsThePatientThePracticeAndTheLastLogon() throws Exception
    {
        String shown = AppDriver.texts(AppDriver.signIn());
        // Lines are joined with newlines, and each label is followed by two spaces, as they appear
        // on screen.
        assertTrue(shown, shown.contains("Alex Morgan\nNHS number:  943 476 5919\nDate of birth:  12 Mar 1984\n"
                + "4 Elm Street\nHeadingley\nLeeds\nLS6 3AA\n"));
        assertTrue(shown, shown.contains("Riverside Surgery\n12 River Lane\nKirkstall\nLeeds\nLS5 3AB\n"
                + "General: 0113 496 0100\nEmergency: 0113 496 0199\nAppointments: 0113 496 0101\n"
                + "Prescriptions: 0113 496 0102\n"));
        assertTrue(shown, shown.contains("Previous logon\nFennera for Android, 20 May 2024 08:15\n"));
        assertTrue(shown, shown.contains("The practice is closed on Monday 27 May"));
        // A patient signed in as themselves sees no "Logged in as" block.
        assertFalse(shown, shown.contains("Logged in as"));

        // A practice with no address on record: the rest is shown.
        Element unit = Request.find(StandInServer.running().data(), "Unit", "UniqueId", "U1");
        // With the practice's address removed and a fresh sign-in, the practice name is followed
        // straight by its phone numbers.
        unit.removeChild(Request.child(unit, "UnitAddress"));
        shown = AppDriver.texts(SignInTest.signInAs("demo", "demo1234", PxMainDrawerActivity.class));
        assertTrue(shown, shown.contains("Riverside Surgery\nGeneral: 0113 496 0100\n"));
    }


    /** Signed in for another patient (a child), home also shows who is logged in. */
    @Test
    public void homeShowsWhoIsLoggedInForAnotherPatient() throws Exception
    {
        // Starts the server before signing in through SignInTest, whose signInAs is used here
        // instead of AppDriver.signIn.
        StandInServer.start();
        PxChoosePatientActivity choose = SignInTest.signInAs("taylor", "taylor1234", PxChoosePatientActivity.class);
        ((Spinner) choose.findViewById(R.id.activity_choose_patient_spinner)).setSelection(1);
        // Position 1 in the spinner is the second patient this account may act for.
        choose.findViewById(R.id.activity_choose_patient_button).performClick();
        AppDriver.follow(PxSplashScreenActivity.class);
        // Choosing a patient goes through the splash screen before the drawer opens.
        String shown = AppDriver.texts(AppDriver.follow(PxMainDrawerActivity.class));
        assertTrue(shown, shown.contains("Ruby Taylor\n"));
        // The signed-in account holder's name and address appear under "Logged in as", apart from
        // the patient shown above.
        assertTrue(shown, shown.contains("Logged in as\nSam Taylor\n18 Oak Avenue\nLeeds\nLS8 1QT\n"));
    }
}
