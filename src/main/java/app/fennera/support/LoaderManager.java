/*
 * Declares loader cleanup and dump operations, and builds a LoaderManagerImpl bound to an owner
 * and its ViewModelStore.
 */
package app.fennera.support;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class LoaderManager {
    public abstract void destroyLoaders();

    @Deprecated
    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    /**
     * Each call creates a new LoaderManagerImpl.
     */
    public static <T extends LifecycleOwner & ViewModelStoreOwner> LoaderManager getInstance(T owner) {
        return new LoaderManagerImpl(owner, owner.getViewModelStore());
    }
}
