/*
 * Tests the login screen and the steps reached from it, and holds helpers other tests call. logIn
 * builds the login activity, fills both fields and taps the button without waiting for the reply.
 * signInAs goes on from there through the splash screen to the expected next screen, stopping the
 * login screen in between. type and awaitToast are the small steps shared across tests. Each test
 * starts StandInServer afresh, then checks the started activity, a toast, a dialog or a stored
 * choice.
 */
package px.app.fennera.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.fennera.support.AppEnvironment;
import app.fennera.support.SelectionDialogFragment;
import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.StandInServer;

/** Start, login (with its choice of logins and its errors), country and info, password reset. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    /** Opens the login screen, types the username and password and taps the login button. */
    public static ActivityController<PxLoginActivity> logIn(String username, String password)
    {
        // setup creates, starts and resumes the activity, so its views exist before any text is
        // typed.
        ActivityController<PxLoginActivity> screen = Robolectric.buildActivity(PxLoginActivity.class).setup();
        type(screen.get(), R.id.username_text, username);
        type(screen.get(), R.id.password_text, password);
        // The reply comes later on another thread; returning the controller lets callers wait for
        // it and later pause and stop the screen.
        screen.get().findViewById(R.id.login_button).performClick();
        return screen;
    }


    /** Logs in through the login screen and returns the screen the splash screen then opens. */
    public static <A extends Activity> A signInAs(String username, String password, Class<A> nextStep)
    {
        ActivityController<PxLoginActivity> login = logIn(username, password);
        // The first follow waits for the splash screen the login starts and brings it up.
        AppDriver.follow(PxSplashScreenActivity.class);
        // The splash screen covers the login screen, which stops (it is no longer active).
        login.pause().stop();
        // The splash screen then starts the next step; follow fails unless its class is nextStep.
        return AppDriver.follow(nextStep);
    }


    public static void type(Activity activity, int fieldId, String text)
    {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }


    /** Waits for the toast with the text. */
    public static void awaitToast(String text)
    {
        // String.valueOf turns the toast's CharSequence into a String, so equals compares text.
        // With no toast yet it gives "null", and the wait goes on.
        AppDriver.await("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }


    @Test
    public void startWithoutSessionShowsLogin() throws Exception
    {
        StandInServer.start();
        PxSplashScreenActivity splash = Robolectric.buildActivity(PxSplashScreenActivity.class).setup().get();
        // With no session, the splash screen starts the login screen and finishes itself.
        Intent next = AppDriver.nextStartedActivity(10000);
        assertEquals(PxLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The login screen is built from the intent the splash screen started, so it opens as the
        // app would open it.
        ActivityController<PxLoginActivity> login = Robolectric.buildActivity(PxLoginActivity.class, next).setup();
        assertTrue(AppDriver.texts(login.get()).contains("Forgotten your password?"));
        login.pause().stop();
    }


    @Test
    public void logInGoesThroughSplashToDrawerAndRemembersUsername() throws Exception
    {
        StandInServer.start();
        PxMainDrawerActivity drawer = signInAs("demo", "demo1234", PxMainDrawerActivity.class);
        assertTrue(AppDriver.texts(drawer).contains("Alex Morgan"));

        // A new login screen, opened after the sign-in, must already hold the last username used.
        ActivityController<PxLoginActivity> next = Robolectric.buildActivity(PxLoginActivity.class).setup();
        assertEquals("demo", ((EditText) next.get().findViewById(R.id.username_text)).getText().toString());
        next.pause().stop();
    }


    @Test
    public void loginWithSeveralOptionsAsksWhichOne() throws Exception
    {
        StandInServer.start();
        ActivityController<PxLoginActivity> login = logIn("morgan", "morgan1234");
        // An account with several login options gets a selection dialog fragment under this tag;
        // the wait runs until the reply adds it.
        AppDriver.await("login choice", () -> login.get().getSupportFragmentManager()
                .findFragmentByTag("px.app.fennera.login_activity_selection") != null);
        AlertDialog dialog = (AlertDialog) ((SelectionDialogFragment) login.get().getSupportFragmentManager()
                .findFragmentByTag("px.app.fennera.login_activity_selection")).getDialog();
        assertEquals("taylor", dialog.getListView().getAdapter().getItem(1).toString());
        // Picking row 1, the taylor login, goes through the splash screen to the patient choice.
        shadowOf(dialog).clickOnItem(1);
        AppDriver.follow(PxSplashScreenActivity.class);
        login.pause().stop();
        PxChoosePatientActivity patients = AppDriver.follow(PxChoosePatientActivity.class);
        assertTrue(AppDriver.texts(patients).contains("Sam Taylor"));
    }


    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception
    {
        StandInServer.start();
        ActivityController<PxLoginActivity> login = logIn("demo", "");
        // An empty password is refused with a toast before any request, so no wait is needed.
        assertEquals(login.get().getString(R.string.login_empty_fields_error), ShadowToast.getTextOfLatestToast());

        type(login.get(), R.id.password_text, "wrong");
        login.get().findViewById(R.id.login_button).performClick();
        awaitToast("The username or password is incorrect.");
        // After the wrong password the login screen has started no activity.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        login.pause().stop();
    }


    @Test
    public void countryFromMenuSelectsServerSlotAndInfoShowsAbout() throws Exception
    {
        StandInServer.start();
        ActivityController<PxLoginActivity> login = Robolectric.buildActivity(PxLoginActivity.class).setup();
        // The menu opens the country selection dialog. The screen is then saved and rebuilt, so
        // the dialog fragment is looked up on the rebuilt screen.
        shadowOf(login.get()).clickMenuItem(R.id.action_country);
        // The screen made anew after the process was killed in the background still takes the choice.
        login.pause().stop();
        login = AppDriver.restoreAfterProcessDeath(login.get());
        AlertDialog dialog = (AlertDialog) ((SelectionDialogFragment) login.get().getSupportFragmentManager()
                .findFragmentByTag("px.app.fennera.login_country_selection")).getDialog();
        ListAdapter countries = dialog.getListView().getAdapter();
        // Finds the row by its label instead of a fixed position, counting up from row 0 until the
        // text matches.
        int saudiArabia = 0;
        while (!countries.getItem(saudiArabia).toString().equals("Saudi Arabia"))
        {
            saudiArabia++;
        }
        shadowOf(dialog).clickOnItem(saudiArabia);
        // Choosing the country stores its code in AppEnvironment together with the server index,
        // asserted here as 4.
        assertEquals("SA", AppEnvironment.getCountry());
        assertEquals(4, AppEnvironment.getServerIndex());

        shadowOf(login.get()).clickMenuItem(R.id.action_info);
        // The info menu item shows a dialog with the about title.
        assertEquals("About Fennera", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        login.pause().stop();
    }


    @Test
    public void resetPasswordChecksFieldsAndShowsServerAnswer() throws Exception
    {
        StandInServer.start();
        ActivityController<PxLoginActivity> login = Robolectric.buildActivity(PxLoginActivity.class).setup();
        // The forgotten-password link starts the reset screen; the login screen is stopped before
        // following it.
        login.get().findViewById(R.id.forgotten_password).performClick();
        login.pause().stop();
        PxResetPasswordActivity reset = AppDriver.follow(PxResetPasswordActivity.class);

        type(reset, R.id.reset_username_text, "demo");
        reset.findViewById(R.id.reset_password_button).performClick();
        // With only the username filled, the empty-fields toast shows at once.
        assertEquals(reset.getString(R.string.reset_password_empty_fields_error), ShadowToast.getTextOfLatestToast());

        type(reset, R.id.reset_email_text, "someone@example.org");
        reset.findViewById(R.id.reset_password_button).performClick();
        // A username and e-mail address that do not match an account bring the server's refusal as
        // a toast.
        awaitToast("No account has that username and e-mail address.");

        type(reset, R.id.reset_email_text, "alex.morgan@example.org");
        reset.findViewById(R.id.reset_password_button).performClick();
        // The account's own e-mail address is accepted, and the success string is shown.
        awaitToast(reset.getString(R.string.reset_password_success));
    }
}
