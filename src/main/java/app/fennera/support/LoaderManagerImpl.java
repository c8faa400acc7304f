package app.fennera.support;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The LoaderManager of one owner. LoaderManager offers no way to start a loader, so there is never
 * one to destroy or dump.
 */
class LoaderManagerImpl extends LoaderManager {
    LoaderManagerImpl(final LifecycleOwner owner, final ViewModelStore viewModelStore) {
    }

    @Override
    public void destroyLoaders() {
    }

    @Override
    @Deprecated
    public void dump(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args) {
    }
}
