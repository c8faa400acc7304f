/*
 * Holds the activity, context and handler that fragments of an AppFragment host rely on, together
 * with a FragmentManager that each instance creates for itself. Subclasses supply the
 * host-specific parts: window animations, the layout inflater, menu invalidation, deciding whether
 * fragment state is saved, starting activities for a fragment, attach notification and dump
 * output. Code in this package reaches the stored objects through the package-private getters.
 */
package app.fennera.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Objects;

/**
 * Integration points with the AppFragment host.
 */
public abstract class HostCallbacks<E> extends FragmentHost {
    private final Activity activity;
    private final Context context;
    private final Handler handler;
    /**
     * Created in the constructor, so each callbacks object owns exactly one manager for its whole
     * life.
     */
    final FragmentManager manager;

    public abstract boolean hasWindowAnimations();

    public abstract int getWindowAnimations();

    public abstract LayoutInflater getLayoutInflater();

    public abstract void invalidateOptionsMenu();

    public abstract boolean shouldSaveFragmentState(AppFragment fragment);

    public abstract void startActivityFromFragment(AppFragment fragment, Intent intent, int requestCode, Bundle bundle);

    abstract void onAttachFragment(AppFragment fragment);

    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    /**
     * The host serves as both the activity and the context, and its own handler field is passed
     * on, so that handler must be set before this runs.
     */
    HostCallbacks(HostActivity host) {
        this(host, host, host.handler, 0);
    }

    Activity getActivity() {
        return this.activity;
    }

    Context getContext() {
        return this.context;
    }

    FragmentManager getFragmentManager() {
        return this.manager;
    }

    Handler getHandler() {
        return this.handler;
    }

    /**
     * The manager is created before the checks. Context and handler must be non-null and are
     * checked by Objects.requireNonNull, but activity is stored without a check.
     */
    HostCallbacks(Activity activity, Context context, Handler handler, int theme) {
        // Because the manager is assigned first, it already exists when a null context or handler
        // makes the constructor throw NullPointerException.
        this.manager = new FragmentManager();
        this.activity = activity;
        Objects.requireNonNull(context, "context == null");
        this.context = context;
        Objects.requireNonNull(handler, "handler == null");
        this.handler = handler;
    }
}
