/*
 * Runs the app as a launch would. It starts StandInServer, sets up the splash activity and prints
 * its class name and shown texts. It then keeps waiting up to eight seconds for the next started
 * activity, stopping the current screen and building and printing the new one. The loop ends after
 * ten steps or when no activity starts in time. The latest toast is printed last, if there was
 * one.
 */
package px.app.fennera;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import px.app.fennera.screen.PxSplashScreenActivity;
import standin.StandInServer;

/**
 * The README's start command, not part of the test run: starts the server stand-in, launches the
 * launcher activity, follows the activities the app starts and prints what each one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        StandInServer.start();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(PxSplashScreenActivity.class).setup();
        print(screen.get());
        Intent next;
        for (int step = 0; step < 10 && (next = AppDriver.nextStartedActivity(8000)) != null; step++)
        {
            // The current screen is paused and stopped, as happens when the next activity covers
            // it.
            screen.pause().stop();
            // The class is loaded from the intent's component name; asSubclass throws if it is not
            // an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup();
            print(screen.get());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
        {
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }


    private static void print(Activity activity)
    {
        System.out.println("Activity: " + activity.getClass().getName());
        // The multiline pattern matches the start of every line, so each shown text is indented
        // two spaces under its activity line.
        System.out.print(AppDriver.texts(activity).replaceAll("(?m)^", "  "));
    }
}
