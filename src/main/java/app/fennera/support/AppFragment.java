package app.fennera.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A part of a screen with its own view and lifecycle, hosted by a HostActivity and driven by its
 * FragmentManager: onAttach, onCreateView, onActivityCreated, onStart, onResume, and back down
 * through onPause, onStop and onDetach.
 */
public class AppFragment
{
    /** Set while attached, from onAttach until after onDetach. */
    HostActivity activity = null;
    FragmentManager manager = null;
    int state = FragmentManager.DETACHED;
    /** The container the view goes into, or the id of the layout tag; 0 for none. */
    int id = 0;
    String tag = null;
    View view = null;
    /** What onSaveInstanceState stored before the host was recreated; handed on once. */
    Bundle savedState = null;
    private Bundle arguments = null;
    boolean retainInstance = false;

    public AppFragment()
    {
    }

    /**
     * Creates the fragment of the named class through its public no-argument constructor.
     */
    public static AppFragment instantiate(Context context, String className, Bundle args)
    {
        try
        {
            AppFragment fragment = (AppFragment) Class.forName(className, true, context.getClassLoader())
                .getConstructor().newInstance();
            fragment.setArguments(args);
            return fragment;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Unable to instantiate fragment " + className, e);
        }
    }

    /**
     * A retained fragment is kept, fields and all, when its activity is recreated for a
     * configuration change; it is detached from the old activity and attached to the new one.
     */
    public void setRetainInstance(boolean retain)
    {
        retainInstance = retain;
    }

    public void setArguments(Bundle args)
    {
        arguments = args;
    }

    public Bundle getArguments()
    {
        return arguments;
    }

    /**
     * Null when the fragment is not attached.
     */
    public HostActivity getActivity()
    {
        return activity;
    }

    public Context getContext()
    {
        return activity;
    }

    /**
     * Null when the fragment is not attached.
     */
    public FragmentManager getFragmentManager()
    {
        return manager;
    }

    public Resources getResources()
    {
        return activity.getResources();
    }

    public String getString(int resId)
    {
        return activity.getString(resId);
    }

    public String getString(int resId, Object... formatArgs)
    {
        return activity.getString(resId, formatArgs);
    }

    public boolean isAdded()
    {
        return activity != null;
    }

    public View getView()
    {
        return view;
    }

    public void startActivity(Intent intent)
    {
        activity.startActivity(intent);
    }

    /**
     * The result comes back to this fragment's onActivityResult with the same request code.
     */
    public void startActivityForResult(Intent intent, int requestCode)
    {
        manager.startActivityForResult(this, intent, requestCode);
    }

    public void onAttach(Activity activity)
    {
    }

    /**
     * Returns the fragment's view, which the manager puts into the container; null for a fragment
     * without a view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
    }

    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDetach()
    {
    }

    /**
     * The state stored here comes back to onCreateView and onActivityCreated when the activity is
     * recreated.
     */
    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
