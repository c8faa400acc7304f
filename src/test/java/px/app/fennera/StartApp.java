package px.app.fennera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        for (int step = 0; step < 10 && (next = awaitStartedActivity(8000)) != null; step++)
        {
            screen.pause().stop();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup();
            print(screen.get());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
        {
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }


    /** Runs the main looper until the app starts an activity, or until the time is up (null). */
    private static Intent awaitStartedActivity(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return next;
    }


    private static void print(Activity activity)
    {
        System.out.println("Activity: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }


    /** The text (or, when empty, the hint) of every shown TextView, EditTexts and buttons included. */
    private static void printTexts(View view)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView)
        {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0)
            {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
