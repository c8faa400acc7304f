package app.fennera.support;

import java.util.ArrayList;

/**
 * Changes to a FragmentManager's fragments, made in order when committed.
 */
public class FragmentTransaction
{
    private final FragmentManager manager;
    private final ArrayList<Runnable> operations = new ArrayList<>();

    FragmentTransaction(FragmentManager manager)
    {
        this.manager = manager;
    }

    /**
     * Adds a fragment without a container; its view, if any, is shown nowhere.
     */
    public FragmentTransaction add(AppFragment fragment, String tag)
    {
        operations.add(() -> manager.add(0, fragment, tag));
        return this;
    }

    /**
     * Removes the fragments in the container and adds the given one there.
     */
    public FragmentTransaction replace(int containerId, AppFragment fragment, String tag)
    {
        operations.add(() -> manager.replace(containerId, fragment, tag));
        return this;
    }

    public FragmentTransaction remove(AppFragment fragment)
    {
        operations.add(() -> manager.remove(fragment));
        return this;
    }

    /**
     * Makes the changes at once: when it returns, the fragments are found and have reached the
     * activity's state.
     */
    public void commit()
    {
        for (Runnable operation : operations)
            operation.run();
    }
}
