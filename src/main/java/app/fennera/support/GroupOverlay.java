/*
 * Adapts an OverlayHost to ViewGroupImpl by passing view adds and removals to its
 * overlayViewGroup.
 */
package app.fennera.support;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class GroupOverlay extends OverlayHost implements ViewGroupImpl {
    GroupOverlay(Context context, ViewGroup hostView, View requestingView) {
        super(context, hostView, requestingView);
    }

    /**
     * Casts the result of OverlayHost.createFrom, so it throws unless that result is a
     * GroupOverlay.
     */
    static GroupOverlay wrap(ViewGroup viewGroup) {
        return (GroupOverlay) OverlayHost.createFrom(viewGroup);
    }

    @Override
    public void remove(View view) {
        overlayViewGroup.remove(view);
    }

    @Override
    public void add(View view) {
        overlayViewGroup.add(view);
    }
}
