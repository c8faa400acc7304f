package app.fennera.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
 * The rules the screens rest on: fragment lifecycle order, replace and find, dialogs by tag across
 * recreation, activity results and fragment tags in layouts. Plain test activities stand for the
 * screens, under a plain application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostActivityTest
{
    static final int CONTENT = 0x7f0f0001;
    static final List<String> log = new ArrayList<>();

    /**
     * A screen with one container, as the drawer activity has. Like the screens, it looks for its
     * dialog in onCreate, where they bind their listeners again.
     */
    public static class ScreenActivity extends HostActivity
    {
        BaseDialogFragment dialogInOnCreate = null;
        boolean dialogMadeBeforeOnCreate = false;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(CONTENT);
            setContentView(content);
            dialogInOnCreate = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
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
        int requestCode = -1;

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
            view.setText(savedInstanceState == null ? "" : savedInstanceState.getString("text"));
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            // The screens look their views up through the activity from here on.
            boolean shown = getView().getParent() != null && getActivity().findViewById(CONTENT) != null;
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
            outState.putString("text", name + " saved");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            this.requestCode = requestCode;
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
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).create();
        LoggingFragment fragment = new LoggingFragment("home");
        controller.get().getSupportFragmentManager().beginTransaction().replace(CONTENT, fragment, "home").commit();
        controller.start().resume().pause().stop().destroy();

        // The fragment is started inside the activity's super.onStart, so the rest of the
        // activity's onStart finds it ready.
        assertEquals(Arrays.asList("home onAttach", "home onCreateView", "home onActivityCreated shown", "home onStart",
                "activity onStart", "home onResume", "home onPause", "home onStop", "home onDetach"), log);
        assertNull(fragment.getActivity());
    }

    @Test
    public void replaceTakesOutTheOldFragmentAndTheNewOneIsFoundAtOnce()
    {
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        LoggingFragment home = new LoggingFragment("home");
        LoggingFragment messages = new LoggingFragment("messages");
        manager.beginTransaction().replace(CONTENT, home, "home").commit();
        assertSame(home, manager.findFragmentByTag("home"));
        log.clear();

        manager.beginTransaction().replace(CONTENT, messages, "messages").commit();

        assertNull(manager.findFragmentByTag("home"));
        assertFalse(home.isAdded());
        assertNull(home.getFragmentManager());
        assertSame(messages, manager.findFragmentByTag("messages"));
        assertSame(messages, manager.findFragmentById(CONTENT));
        ViewGroup content = activity.findViewById(CONTENT);
        assertEquals(1, content.getChildCount());
        assertSame(messages.getView(), content.getChildAt(0));
        assertEquals(Arrays.asList("home onPause", "home onStop", "home onDetach", "messages onAttach",
                "messages onCreateView", "messages onActivityCreated shown", "messages onStart", "messages onResume"), log);

        // Without a container, as the download fragment is added, then removed again.
        LoggingFragment download = new LoggingFragment("download");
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
        home.setRetainInstance(true);
        FragmentManager manager = controller.get().getSupportFragmentManager();
        manager.beginTransaction().replace(CONTENT, home, "home").commit();
        ProgressDialogFragment.showOrUpdate(manager, "progress", "Loading");
        ProgressDialogFragment progress = (ProgressDialogFragment) manager.findFragmentByTag("progress");
        ProgressDialogFragment.showOrUpdate(manager, "progress", "Still loading");
        // One dialog per tag: the second call only changed the message.
        assertSame(progress, manager.findFragmentByTag("progress"));
        assertTrue(progress.getDialog().isShowing());

        controller.recreate();

        ScreenActivity recreated = controller.get();
        FragmentManager newManager = recreated.getSupportFragmentManager();
        assertSame(home, newManager.findFragmentByTag("home"));
        assertSame(recreated, home.getActivity());
        assertEquals("home saved", ((TextView) ((ViewGroup) recreated.findViewById(CONTENT)).getChildAt(0)).getText().toString());
        assertNull(progress.getDialog());
        ProgressDialogFragment restored = (ProgressDialogFragment) newManager.findFragmentByTag("progress");
        assertSame(restored, recreated.dialogInOnCreate);
        // A listener bound in onCreate is there when the Dialog is made.
        assertFalse(recreated.dialogMadeBeforeOnCreate);
        assertTrue(restored.getDialog().isShowing());
        assertEquals("Still loading", restored.message);

        ProgressDialogFragment.dismissByTag(newManager, "progress");

        assertNull(newManager.findFragmentByTag("progress"));
        assertNull(restored.getDialog());
    }

    @Test
    public void closingTheDialogRemovesItsFragment()
    {
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        new ErrorDialog("Title", "Something failed").show(manager, "error");
        AlertDialog dialog = (AlertDialog) ((BaseDialogFragment) manager.findFragmentByTag("error")).getDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertNull(manager.findFragmentByTag("error"));
    }

    @Test
    public void activityResultReachesTheFragmentThatAsked()
    {
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        LoggingFragment home = new LoggingFragment("home");
        LoggingFragment messages = new LoggingFragment("messages");
        activity.getSupportFragmentManager().beginTransaction().add(home, "home").add(messages, "messages").commit();
        Intent intent = new Intent(activity, ScreenActivity.class);
        messages.startActivityForResult(intent, 0);

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);

        assertEquals(0, messages.requestCode);
        assertEquals(-1, home.requestCode);
    }

    /** Has a fragment tag in its layout, as the booking screen has, and looks it up in onCreate. */
    public static class LayoutActivity extends HostActivity
    {
        AppFragment foundInOnCreate = null;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            AttributeSet fragmentTag = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.name, LoggingFragment.class.getName())
                .addAttribute(android.R.attr.id, "@android:id/list").build();
            // What the layout inflater does for each tag of a layout.
            root.addView(getLayoutInflater().tryCreateView(root, "fragment", this, fragmentTag));
            setContentView(root);
            foundInOnCreate = getSupportFragmentManager().findFragmentById(android.R.id.list);
        }
    }

    @Test
    public void fragmentTagIsFoundByIdInOnCreate()
    {
        LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class).setup().get();

        AppFragment fragment = activity.foundInOnCreate;
        assertTrue(fragment instanceof LoggingFragment);
        assertSame(fragment.getView(), activity.findViewById(android.R.id.list));
        assertEquals(Arrays.asList("layout onAttach", "layout onCreateView", "layout onActivityCreated", "layout onStart",
                "layout onResume"), log);
    }
}
