package px.app.fennera.screen.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.PxLoginActivity;
import px.app.fennera.screen.PxSplashScreenActivity;
import px.app.fennera.screen.SignInTest;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.Request;
import standin.StandInServer;

/** Changing the password from the home menu, and the change the server forces at login. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest
{
    /** Types the three fields and taps the submit item. */
    public static void submit(PxChangePasswordActivity screen, String current, String next, String again)
    {
        SignInTest.type(screen, R.id.change_pass_current_password_field, current);
        SignInTest.type(screen, R.id.change_pass_new_password_field_1, next);
        SignInTest.type(screen, R.id.change_pass_new_password_field_2, again);
        // Submitting goes through the menu item, as on the real screen.
        shadowOf(screen).clickMenuItem(R.id.action_change_password_submit);
    }


    @Test
    public void changeFromHomeMenuReturnsToDrawer() throws Exception
    {
        StandInServer server = StandInServer.start();
        PxMainDrawerActivity drawer = AppDriver.signIn();
        // The account element is held before the change; it is checked after the change goes
        // through to see whether the server updated it.
        Element demo = Request.find(server.data(), "Account", "Username", "demo");
        shadowOf(drawer).clickMenuItem(R.id.action_change_password);
        // The request is kept so its result can be handed back to the drawer by hand later.
        IntentForResult asked = shadowOf(drawer).getNextStartedActivityForResult();
        PxChangePasswordActivity screen = AppDriver.follow(PxChangePasswordActivity.class);

        submit(screen, "demo1234", "", "");
        // An empty new password is refused on the spot, with no server call, so the toast is read
        // at once instead of awaited.
        assertEquals(screen.getString(R.string.change_password_activity), ShadowToast.getTextOfLatestToast());

        submit(screen, "wrong", "new5678", "new5678");
        // A wrong current password goes to the server and comes back as a toast, so this one is
        // awaited.
        SignInTest.awaitToast("The current password is incorrect.");

        submit(screen, "demo1234", "new5678", "new5678");
        AppDriver.follow(PxMainDrawerActivity.class);
        // A successful change ends the screen with RESULT_OK and returns to the drawer.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("new5678", demo.getAttribute("Password"));
        // The drawer reacts to the result only when it is delivered, and then shows the success
        // toast.
        shadowOf(drawer).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(drawer.getString(R.string.change_pass_success), ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void forcedChangeAtLoginGoesBackToSplash() throws Exception
    {
        Element data = StandInServer.start().data();
        // This account must change its password, so login opens the change screen instead of the
        // drawer.
        ActivityController<PxLoginActivity> login = SignInTest.logIn("newuser", "temp1234");
        PxChangePasswordActivity screen = AppDriver.follow(PxChangePasswordActivity.class);
        // The login screen is paused and stopped, as it would be once the change screen covers it.
        login.pause().stop();
        submit(screen, "temp1234", "mine5678", "mine5678");
        // After a forced change the app goes through the splash screen and then on to the drawer.
        AppDriver.follow(PxSplashScreenActivity.class);
        AppDriver.follow(PxMainDrawerActivity.class);
        Element account = Request.find(data, "Account", "Username", "newuser");
        assertEquals("mine5678", account.getAttribute("Password"));
    }
}
