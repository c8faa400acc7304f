/*
 * Stand-in for androidx.lifecycle.ViewModelStoreOwner (lifecycle-viewmodel is served from Google's
 * repository only): something that holds a ViewModelStore.
 */
package androidx.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
