/*
 * Stand-in for androidx.lifecycle.ViewModelStore (lifecycle-viewmodel is served from Google's
 * repository only). The app's code only passes a store along and keeps it in lists; it stores
 * nothing in it, so no members are needed.
 */
package androidx.lifecycle;

public class ViewModelStore {
}
