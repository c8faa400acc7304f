package app.fennera.support;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragments of one HostActivity. Every fragment added is brought to the activity's state at
 * once, and follows it from then on; transactions take effect when committed.
 */
public class FragmentManager
{
    static final int DETACHED = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    /** Attributes of a fragment tag, in ascending order of their ids. */
    private static final int[] FRAGMENT_ATTRS = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};

    private static final String SAVED_FRAGMENTS = "app.fennera.support.fragments";

    private HostActivity host = null;
    private int state = DETACHED;
    private final ArrayList<AppFragment> added = new ArrayList<>();

    public FragmentManager()
    {
    }

    public AppFragment findFragmentByTag(String tag)
    {
        for (AppFragment fragment : added)
            if (tag.equals(fragment.tag))
                return fragment;
        return null;
    }

    /**
     * Finds a fragment by the id of its layout tag or of its container.
     */
    public AppFragment findFragmentById(int id)
    {
        for (AppFragment fragment : added)
            if (fragment.id == id)
                return fragment;
        return null;
    }

    public FragmentTransaction beginTransaction()
    {
        return new FragmentTransaction(this);
    }

    void add(int containerId, AppFragment fragment, String tag)
    {
        fragment.id = containerId;
        fragment.tag = tag;
        added.add(fragment);
        moveFragment(fragment, state);
    }

    void remove(AppFragment fragment)
    {
        added.remove(fragment);
        moveFragment(fragment, DETACHED);
    }

    /**
     * Removes the fragments in the container, then adds the given one there.
     */
    void replace(int containerId, AppFragment fragment, String tag)
    {
        for (AppFragment old : new ArrayList<>(added))
            if (old.id == containerId && old != fragment)
                remove(old);
        if (!added.contains(fragment))
            add(containerId, fragment, tag);
    }

    /**
     * Brings every fragment to the host's new state. Fragments added or removed by the callbacks
     * meanwhile are brought to it by add and remove.
     */
    void moveTo(int newState)
    {
        state = newState;
        for (AppFragment fragment : new ArrayList<>(added))
            if (added.contains(fragment))
                moveFragment(fragment, newState);
    }

    private void moveFragment(AppFragment f, int target)
    {
        if (f.state < CREATED && target >= CREATED)
        {
            f.state = CREATED;
            f.activity = host;
            f.manager = this;
            f.onAttach(host);
        }
        if (f.state < ACTIVITY_CREATED && target >= ACTIVITY_CREATED)
        {
            f.state = ACTIVITY_CREATED;
            if (f.view == null)
                createView(f, f.id == 0 ? null : host.findViewById(f.id));
            f.onActivityCreated(f.savedState);
            f.savedState = null;
        }
        if (f.state < STARTED && target >= STARTED)
        {
            f.state = STARTED;
            f.onStart();
        }
        if (f.state < RESUMED && target >= RESUMED)
        {
            f.state = RESUMED;
            f.onResume();
        }
        if (f.state > STARTED && target < RESUMED)
        {
            f.state = STARTED;
            f.onPause();
        }
        if (f.state > ACTIVITY_CREATED && target < STARTED)
        {
            f.state = ACTIVITY_CREATED;
            f.onStop();
        }
        if (f.state > CREATED && target < ACTIVITY_CREATED)
        {
            f.state = CREATED;
            if (f.view != null && f.view.getParent() != null)
                ((ViewGroup) f.view.getParent()).removeView(f.view);
            f.view = null;
        }
        if (f.state > DETACHED && target < CREATED)
        {
            f.state = DETACHED;
            f.onDetach();
            f.activity = null;
            f.manager = null;
        }
    }

    private void createView(AppFragment f, ViewGroup container)
    {
        f.view = f.onCreateView(host.getLayoutInflater(), container, f.savedState);
        if (f.view != null && container != null)
            container.addView(f.view);
    }

    /**
     * Makes the fragment of a fragment tag met while the host's layout is inflated in onCreate, or
     * takes the one restored under the tag's id, and returns its new view for the layout.
     */
    View createLayoutFragment(ViewGroup parent, AttributeSet attrs)
    {
        TypedArray a = host.obtainStyledAttributes(attrs, FRAGMENT_ATTRS);
        String className = a.getString(0);
        int id = a.getResourceId(1, View.NO_ID);
        String tag = a.getString(2);
        a.recycle();
        if (className == null)
            className = attrs.getAttributeValue(null, "class");
        AppFragment fragment = findFragmentById(id);
        if (fragment == null)
        {
            fragment = AppFragment.instantiate(host, className, null);
            add(id, fragment, tag);
        }
        // The inflater adds the view to the parent.
        fragment.view = fragment.onCreateView(host.getLayoutInflater(), parent, fragment.savedState);
        if (fragment.view.getId() == View.NO_ID)
            fragment.view.setId(id);
        return fragment.view;
    }

    /**
     * The fragment's place in the list goes into the upper bits of the request code, so that
     * routeActivityResult finds it again, also in a recreated host.
     */
    void startActivityForResult(AppFragment fragment, Intent intent, int requestCode)
    {
        host.startActivityForResult(intent, ((added.indexOf(fragment) + 1) << 16) | (requestCode & 0xffff));
    }

    /**
     * Returns false when the request was not made by a fragment.
     */
    boolean routeActivityResult(int requestCode, int resultCode, Intent data)
    {
        int index = (requestCode >> 16) - 1;
        if (index < 0 || index >= added.size())
            return false;
        added.get(index).onActivityResult(requestCode & 0xffff, resultCode, data);
        return true;
    }

    /**
     * Attaches the host, and the fragments of the host it replaces: retained instances are taken
     * over, the others made anew from their class; each gets back its tag, id, arguments and saved
     * state.
     */
    void attachHost(HostActivity host, List<AppFragment> retained, Bundle savedState)
    {
        this.host = host;
        state = CREATED;
        ArrayList<Bundle> saved = savedState == null ? null
            : savedState.<Bundle>getParcelableArrayList(SAVED_FRAGMENTS);
        if (saved == null)
            return;
        for (int i = 0; i < saved.size(); ++i)
        {
            Bundle entry = saved.get(i);
            AppFragment fragment = retained != null && retained.get(i).retainInstance ? retained.get(i)
                : AppFragment.instantiate(host, entry.getString("class"), entry.getBundle("arguments"));
            fragment.savedState = entry.getBundle("state");
            add(entry.getInt("id"), fragment, entry.getString("tag"));
        }
    }

    /**
     * One entry per fragment, in the order of the list, which retainedFragments keeps too.
     */
    void saveState(Bundle outState)
    {
        ArrayList<Bundle> saved = new ArrayList<>();
        for (AppFragment fragment : added)
        {
            Bundle entry = new Bundle();
            entry.putString("class", fragment.getClass().getName());
            entry.putString("tag", fragment.tag);
            entry.putInt("id", fragment.id);
            entry.putBundle("arguments", fragment.getArguments());
            Bundle fragmentState = new Bundle();
            fragment.onSaveInstanceState(fragmentState);
            entry.putBundle("state", fragmentState);
            saved.add(entry);
        }
        outState.putParcelableArrayList(SAVED_FRAGMENTS, saved);
    }

    List<AppFragment> retainedFragments()
    {
        return new ArrayList<>(added);
    }
}
