package app.fennera.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import java.util.List;

/**
 * An activity that hosts AppFragments: its FragmentManager takes the fragments through the
 * activity's lifecycle, keeps them across recreation, makes those of fragment tags in its layouts,
 * and hands each activity result to the fragment that asked for it.
 */
public class HostActivity extends Activity
{
    final Handler handler = new Handler(Looper.getMainLooper());
    private final FragmentManager fragmentManager = new FragmentManager();
    private ActionBar actionBar = null;

    public FragmentManager getSupportFragmentManager()
    {
        return fragmentManager;
    }

    public ActionBar getSupportActionBar()
    {
        if (actionBar == null)
            actionBar = new ActionBar(getActionBar());
        return actionBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fragmentManager.attachHost(this, (List<AppFragment>) getLastNonConfigurationInstance(), savedInstanceState);
    }

    /**
     * A fragment tag becomes its fragment's view at once, so onCreate finds the fragment by id
     * right after setContentView.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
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
        fragmentManager.moveTo(FragmentManager.ACTIVITY_CREATED);
        fragmentManager.moveTo(FragmentManager.STARTED);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        fragmentManager.moveTo(FragmentManager.RESUMED);
    }

    @Override
    protected void onPause()
    {
        fragmentManager.moveTo(FragmentManager.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        fragmentManager.moveTo(FragmentManager.ACTIVITY_CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        fragmentManager.moveTo(FragmentManager.DETACHED);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        fragmentManager.saveState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return fragmentManager.retainedFragments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!fragmentManager.routeActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}
