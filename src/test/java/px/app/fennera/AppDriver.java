package px.app.fennera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.fennera.support.AppFragment;

import px.app.fennera.screen.SignInTest;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.StandInServer;

/**
 * Drives the app the way a user does, for the tests and the start command: the server stand-in's
 * replies arrive on AsyncTask threads, so waiting means running the main looper until a condition
 * holds, for a bounded time.
 */
public final class AppDriver
{
    private static final long TIMEOUT_MILLIS = 10000;


    private AppDriver() {}


    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void await(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                fail("Timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }


    /**
     * Lets the view's window draw a second of frames, as the screen does. Robolectric draws none
     * itself, and the drawer's slide and the pager's scroll only move on as they are drawn.
     */
    public static void showFrames(View view)
    {
        View window = view.getRootView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(screen);
        }
    }


    /** The next activity the app starts (waiting for it), or null when none is started in time. */
    public static Intent nextStartedActivity(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        return next;
    }


    /** Waits for the app to start an activity of the type, then creates, starts and resumes it. */
    public static <A extends Activity> A follow(Class<A> type)
    {
        Intent next = nextStartedActivity(TIMEOUT_MILLIS);
        assertNotNull("no activity started, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }


    /**
     * The screen made anew, as after the app's process was killed in the background: its saved
     * state comes back through a Parcel, which hands lists back as plain ArrayLists.
     */
    public static <A extends Activity> ActivityController<A> restoreAfterProcessDeath(A screen)
    {
        Bundle saved = new Bundle();
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(screen, saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(screen.getClassLoader());
        parcel.recycle();
        return Robolectric.buildActivity((Class<A>) screen.getClass(), screen.getIntent()).setup(restored);
    }


    /** Fresh server data, then the demo account's sign-in through the login screen: the drawer. */
    public static PxMainDrawerActivity signIn() throws Exception
    {
        StandInServer.start();
        return SignInTest.signInAs("demo", "demo1234", PxMainDrawerActivity.class);
    }


    /**
     * Taps the drawer entry with the title, as a user does from the side drawer, and returns the
     * section's fragment (the drawer tags it with its title).
     */
    public static <F extends AppFragment> F openSection(PxMainDrawerActivity drawer, int titleId)
    {
        String title = drawer.getString(titleId);
        ListView list = drawer.findViewById(R.id.left_drawer);
        int position = Arrays.asList(drawer.getResources().getStringArray(R.array.drawer_titles)).indexOf(title);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        return (F) drawer.getSupportFragmentManager().findFragmentByTag(title);
    }


    /** The text (or, when empty, the hint) of every shown TextView under the view, one per line. */
    public static String texts(View view)
    {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }


    public static String texts(Activity activity)
    {
        return texts(activity.getWindow().getDecorView());
    }


    private static void collectTexts(View view, StringBuilder texts)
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
                texts.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
