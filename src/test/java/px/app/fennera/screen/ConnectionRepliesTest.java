package px.app.fennera.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import px.app.fennera.screen.home.ChangePasswordTest;
import px.app.fennera.screen.home.PxChangePasswordActivity;
import standin.Request;
import standin.StandInServer;

/**
 * The replies ServerConnectionManager handles for every screen: LoggedOut, UserPrompt, no network
 * and a reply that cannot be read (the Error reply: SignInTest's wrong password).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRepliesTest
{
    @Test
    public void loggedOutShowsMessageAndOpensLogin() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        shadowOf(drawer).clickMenuItem(R.id.action_change_password);
        PxChangePasswordActivity screen = AppDriver.follow(PxChangePasswordActivity.class);
        StandInServer.start(); // the server forgets the session
        ChangePasswordTest.submit(screen, "demo1234", "new5678", "new5678");

        SignInTest.awaitToast("Your session has ended. Please log in again.");
        Intent next = AppDriver.nextStartedActivity(10000);
        assertEquals(PxLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }


    /** A refresh's requests all meet the ended session: one login screen opens. */
    @Test
    public void loggedOutInSeveralRepliesOpensOneLogin() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        StandInServer.start(); // the server forgets the session
        shadowOf(drawer).clickMenuItem(R.id.action_refresh);

        Intent next = AppDriver.nextStartedActivity(10000);
        assertEquals(PxLoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(AppDriver.nextStartedActivity(1000));
    }


    @Test
    public void userPromptShowsDialog() throws Exception
    {
        StandInServer.start();
        ActivityController<PxLoginActivity> login = SignInTest.logIn("locked", "locked1234");
        AppDriver.await("prompt", () -> ShadowDialog.getLatestDialog() != null);
        ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Account locked", prompt.getTitle());
        assertEquals("This account is locked. Please contact your practice.", prompt.getMessage());
        login.pause().stop();
    }


    @Test
    public void noNetworkShowsToastAndSendsNothing() throws Exception
    {
        StandInServer.start();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<PxLoginActivity> login = SignInTest.logIn("demo", "demo1234");
        assertEquals(login.get().getString(R.string.network_error_default_message),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.nextStartedActivity(500));
        login.pause().stop();
    }


    @Test
    public void unreadableReplyShowsGenericError() throws Exception
    {
        // A login option whose name holds a control character: the reply is not well-formed XML.
        Request.find(StandInServer.start().data(), "Account", "Username", "morgan")
                .getElementsByTagName("LoginOption").item(0).getAttributes().getNamedItem("Username")
                .setNodeValue("de\u0001mo");
        ActivityController<PxLoginActivity> login = SignInTest.logIn("morgan", "morgan1234");
        SignInTest.awaitToast(login.get().getString(R.string.connection_manager_generic_connection_error));
        login.pause().stop();
    }
}
