/*
 * Keeps AppCompat's delegate and the FragmentManager in step with the activity's lifecycle. The
 * delegate is made on first use. The manager is moved up through ACTIVITY_CREATED, STARTED and
 * RESUMED after the activity starts and resumes, and back down before the activity pauses, stops
 * and is destroyed. The manager gets the host in onCreate, together with the fragments kept across
 * a configuration change and the saved bundle. In return it writes into the bundle and hands over
 * the fragments to keep. Activity results go to the manager first and reach the superclass only
 * when no fragment takes them.
 */
package app.fennera.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;

import java.util.List;

/**
 * An activity that hosts AppFragments: its FragmentManager takes the fragments through the
 * activity's lifecycle, keeps them across recreation, makes those of fragment tags in its layouts,
 * and hands each activity result to the fragment that asked for it. Its action bar and decor come
 * from AppCompat's delegate, which it feeds as AppCompat's own activity does.
 */
public class HostActivity extends Activity implements AppCompatCallback, ActionBarDrawerToggle.DelegateProvider
{
    /**
     * Bound to the main looper, so work posted through it runs on the UI thread whichever thread
     * posts it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final FragmentManager fragmentManager = new FragmentManager();
    private AppCompatDelegate delegate = null;

    public FragmentManager getSupportFragmentManager()
    {
        return fragmentManager;
    }

    /**
     * Every delegate call in this class goes through here, so the delegate exists whichever method
     * a subclass reaches first; this activity is both its host and its callback.
     */
    private AppCompatDelegate getDelegate()
    {
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, this);
        return delegate;
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate()
    {
        return getDelegate().getDrawerToggleDelegate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The view factory must be installed before super.onCreate and before any layout is
        // inflated, or AppCompat cannot swap in its own widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // This is the list that onRetainNonConfigurationInstance returned before a configuration
        // change, or null on a fresh start; the cast is unchecked.
        fragmentManager.attachHost(this, (List<AppFragment>) getLastNonConfigurationInstance(), savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The superclass is skipped, so the layout goes into AppCompat's decor, where the support
        // action bar lives.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * A fragment tag becomes its fragment's view at once, so onCreate finds the fragment by id
     * right after setContentView.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        // Fragment tags are handled here instead of by the platform, so the manager creates those
        // fragments; every other tag is left to the superclass.
        if (!"fragment".equals(name))
            return super.onCreateView(parent, name, context, attrs);
        return fragmentManager.createLayoutFragment((ViewGroup) parent, attrs);
    }

    /**
     * The fragments get onActivityCreated and onStart before the subclass's own onStart goes on.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        getDelegate().onStart();
        // ACTIVITY_CREATED is named before STARTED, so fragments get onActivityCreated before
        // onStart; onStop leaves them at ACTIVITY_CREATED again.
        fragmentManager.moveTo(FragmentManager.ACTIVITY_CREATED);
        fragmentManager.moveTo(FragmentManager.STARTED);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Fragments resume only after the activity's own onResume has run.
        fragmentManager.moveTo(FragmentManager.RESUMED);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onPause()
    {
        // Downward moves come before the super call, the reverse of the upward moves, so fragments
        // leave a state before the activity does.
        fragmentManager.moveTo(FragmentManager.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        fragmentManager.moveTo(FragmentManager.ACTIVITY_CREATED);
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The fragments detach first, then the activity is destroyed, and the delegate is torn
        // down last.
        fragmentManager.moveTo(FragmentManager.DETACHED);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        getDelegate().onSaveInstanceState(outState);
        // The manager writes into the same bundle that attachHost receives when the activity is
        // recreated.
        fragmentManager.saveState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The returned list keeps the fragment instances alive across a configuration change for
        // onCreate to read back.
        return fragmentManager.retainedFragments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A true result means some fragment took it; otherwise the activity's own handling runs.
        if (!fragmentManager.routeActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode)
    {
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode)
    {
    }

    /**
     * Returning null lets AppCompat start the action mode itself; the two callbacks above do
     * nothing.
     */
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback)
    {
        return null;
    }
}
