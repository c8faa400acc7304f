/*
 * Checks the fragment and dialog behaviour the screens depend on, using a plain activity with one
 * container and a fragment that logs each lifecycle call to a shared list. One test checks the
 * order of callbacks through a full lifecycle, one checks that replace swaps the fragment in the
 * container at once, and one checks what survives recreation. In recreation the retained fragment
 * must be the same instance, and the progress dialog must come back by its tag with its last
 * message.
 */
package app.fennera.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The rules the screens rest on: fragment lifecycle order, replace and find, and dialogs by tag
 * across recreation. Plain test activities stand for the screens, under a plain application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostActivityTest
{
    /**
     * The container's view id, used both to place fragments and to find the container again.
     */
    static final int CONTENT = 0x7f0f0001;
    /**
     * Static so every activity and fragment instance, including those made on recreation, writes
     * to one list; clearLog empties it before each test.
     */
    static final List<String> log = new ArrayList<>();

    /**
     * A screen with one container, as the drawer activity has. Like the screens, it looks for its
     * dialog in onCreate, where they bind their listeners again.
     */
    public static class ScreenActivity extends HostActivity
    {
        /**
         * Captured in onCreate so the recreation test can check which dialog fragment the screen
         * found there.
         */
        BaseDialogFragment dialogInOnCreate = null;
        boolean dialogMadeBeforeOnCreate = false;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(CONTENT);
            setContentView(content);
            // On recreation, super.onCreate has already restored the fragments, so the tag lookup
            // finds the dialog; on a first start it gives null.
            dialogInOnCreate = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
            // True would mean the Dialog was built before the screen could rebind its listeners.
            dialogMadeBeforeOnCreate = dialogInOnCreate != null && dialogInOnCreate.getDialog() != null;
        }

        @Override
        protected void onStart()
        {
            super.onStart();
            log.add("activity onStart");
        }
    }

    /** Logs its lifecycle; its view is a text saying the saved "text", if any. */
    public static class LoggingFragment extends AppFragment
    {
        String name = "layout";

        /**
         * The framework rebuilds fragments that are not retained through a public no-argument
         * constructor, which gives them the default name.
         */
        public LoggingFragment()
        {
        }

        LoggingFragment(String name)
        {
            this.name = name;
        }

        @Override
        public void onAttach(Activity activity)
        {
            log.add(name + " onAttach");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            log.add(name + " onCreateView");
            TextView view = new TextView(getActivity());
            // A first creation shows empty text; after recreation the view shows what
            // onSaveInstanceState stored.
            view.setText(savedInstanceState == null ? "" : savedInstanceState.getString("text"));
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            // The screens look their views up through the activity from here on.
            boolean shown = getView().getParent() != null && getActivity().findViewById(CONTENT) != null;
            // The " shown" suffix is what the lifecycle assertions look for to prove the view was
            // already attached to the container.
            log.add(name + " onActivityCreated" + (shown ? " shown" : ""));
        }

        @Override
        public void onStart()
        {
            log.add(name + " onStart");
        }

        @Override
        public void onResume()
        {
            log.add(name + " onResume");
        }

        @Override
        public void onPause()
        {
            log.add(name + " onPause");
        }

        @Override
        public void onStop()
        {
            log.add(name + " onStop");
        }

        @Override
        public void onDetach()
        {
            log.add(name + " onDetach");
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            // The recreation test reads this value back from the rebuilt view.
            outState.putString("text", name + " saved");
        }
    }

    @Before
    public void clearLog()
    {
        log.clear();
    }

    @Test
    public void fragmentFollowsTheActivityLifecycleInOrder()
    {
        // The activity is only created here, so the fragment is committed before start and its
        // attach and view creation come first in the log.
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).create();
        LoggingFragment fragment = new LoggingFragment("home");
        controller.get().getSupportFragmentManager().beginTransaction().replace(CONTENT, fragment, "home").commit();
        // Each step appends its callbacks to the log, which the assertion below compares in full.
        controller.start().resume().pause().stop().destroy();

        // The fragment is started inside the activity's super.onStart, so the rest of the
        // activity's onStart finds it ready.
        assertEquals(Arrays.asList("home onAttach", "home onCreateView", "home onActivityCreated shown", "home onStart",
                "activity onStart", "home onResume", "home onPause", "home onStop", "home onDetach"), log);
        // After destroy the fragment is detached, so it has no activity.
        assertNull(fragment.getActivity());
    }

    @Test
    public void replaceTakesOutTheOldFragmentAndTheNewOneIsFoundAtOnce()
    {
        // setup takes the activity all the way to resumed, so fragments added afterwards run
        // straight through to onResume.
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        LoggingFragment home = new LoggingFragment("home");
        LoggingFragment messages = new LoggingFragment("messages");
        manager.beginTransaction().replace(CONTENT, home, "home").commit();
        assertSame(home, manager.findFragmentByTag("home"));
        // Clearing here leaves only the second replace's entries for the assertion.
        log.clear();

        manager.beginTransaction().replace(CONTENT, messages, "messages").commit();

        assertNull(manager.findFragmentByTag("home"));
        assertFalse(home.isAdded());
        // A fragment that has been removed no longer has a fragment manager.
        assertNull(home.getFragmentManager());
        assertSame(messages, manager.findFragmentByTag("messages"));
        assertSame(messages, manager.findFragmentById(CONTENT));
        ViewGroup content = activity.findViewById(CONTENT);
        // Only the new fragment's view is left in the container.
        assertEquals(1, content.getChildCount());
        assertSame(messages.getView(), content.getChildAt(0));
        // The old fragment is fully torn down before the new one is attached.
        assertEquals(Arrays.asList("home onPause", "home onStop", "home onDetach", "messages onAttach",
                "messages onCreateView", "messages onActivityCreated shown", "messages onStart", "messages onResume"), log);

        // Without a container, as the download fragment is added, then removed again.
        LoggingFragment download = new LoggingFragment("download");
        // Added with a tag but no container, so it runs through to resume without a place in the
        // layout.
        manager.beginTransaction().add(download, "download").commit();
        assertTrue(log.contains("download onResume"));
        manager.beginTransaction().remove(download).commit();
        assertNull(manager.findFragmentByTag("download"));
        assertTrue(log.contains("download onDetach"));
    }

    @Test
    public void recreationKeepsRetainedFragmentsAndRemakesDialogsByTag()
    {
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        LoggingFragment home = new LoggingFragment("home");
        // A retained fragment keeps the same instance across recreation, so identity can be
        // asserted afterwards.
        home.setRetainInstance(true);
        FragmentManager manager = controller.get().getSupportFragmentManager();
        manager.beginTransaction().replace(CONTENT, home, "home").commit();
        ProgressDialogFragment.showOrUpdate(manager, "progress", "Loading");
        ProgressDialogFragment progress = (ProgressDialogFragment) manager.findFragmentByTag("progress");
        // A second call with the same tag reuses the shown fragment instead of adding another.
        ProgressDialogFragment.showOrUpdate(manager, "progress", "Still loading");
        // One dialog per tag: the second call only changed the message.
        assertSame(progress, manager.findFragmentByTag("progress"));
        assertTrue(progress.getDialog().isShowing());

        // Destroys the activity and builds a new one from its saved state.
        controller.recreate();

        ScreenActivity recreated = controller.get();
        FragmentManager newManager = recreated.getSupportFragmentManager();
        assertSame(home, newManager.findFragmentByTag("home"));
        assertSame(recreated, home.getActivity());
        // The instance is kept but its view is rebuilt, taking its text from the saved state.
        assertEquals("home saved", ((TextView) ((ViewGroup) recreated.findViewById(CONTENT)).getChildAt(0)).getText().toString());
        // The old dialog fragment has no Dialog left; the dialog under the tag is a new instance.
        assertNull(progress.getDialog());
        ProgressDialogFragment restored = (ProgressDialogFragment) newManager.findFragmentByTag("progress");
        assertSame(restored, recreated.dialogInOnCreate);
        // A listener bound in onCreate is there when the Dialog is made.
        assertFalse(recreated.dialogMadeBeforeOnCreate);
        assertTrue(restored.getDialog().isShowing());
        // The message survives recreation as the one from the later call.
        assertEquals("Still loading", restored.message);

        // Removes the fragment under the tag together with its Dialog.
        ProgressDialogFragment.dismissByTag(newManager, "progress");

        assertNull(newManager.findFragmentByTag("progress"));
        assertNull(restored.getDialog());
    }
}
