/*
 * Base for the app's fragments: the constructor asks for the instance to be kept across activity
 * recreation, lookups go through the hosting activity's view tree, and request callbacks have
 * empty defaults like BaseActivity's.
 */
package px.app.fennera.screen;

import android.view.View;

import px.app.fennera.screen.drawer.PxMainDrawerActivity;

import app.fennera.support.AppFragment;
import app.fennera.support.FragmentManager;
import app.fennera.support.FragmentTransaction;
import app.fennera.support.HostActivity;
import app.fennera.support.ServerConnectionManager;

public abstract class BaseFragment extends AppFragment
{
    public BaseFragment()
    {
        setRetainInstance(true);
    }


    /**
     * Searches the whole activity's views, not only this fragment's, so the id must be unique
     * within the activity.
     */
    protected <E extends View> E findFragmentView(int id)
    {
        return (E) getActivity().findViewById(id);
    }


    /**
     * Returns null when the fragment is hosted by any other activity, so callers must check before
     * use.
     */
    protected PxMainDrawerActivity getDrawerActivity()
    {
        HostActivity activity = getActivity();
        if (activity instanceof PxMainDrawerActivity)
        {
            return (PxMainDrawerActivity) activity;
        }
        else
        {
            return null;
        }
    }


    public BaseActivity getBaseActivity()
    {
        // The cast throws ClassCastException if the host is not a BaseActivity.
        return (BaseActivity) super.getActivity();
    }


    /**
     * When the fragment is not attached and has no manager, nothing happens.
     */
    protected void removeSelf()
    {
        FragmentManager manager = getFragmentManager();
        if (manager != null)
        {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }


    public String onNoNetwork(ServerConnectionManager request)
    {
        return null;
    }


    public void showContent(ServerConnectionManager request) {}


    public void showIndicator(ServerConnectionManager request) {}


    public String getErrorMessage(ServerConnectionManager request)
    {
        return null;
    }
}
