package app.fennera.support;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Transition operations on untyped transition objects, so callers need not know the transition
 * classes. TransitionSupport implements them on android.transition.
 */
public abstract class TransitionBase {

    /** addTarget */
    public abstract void a(Object transition, View view);

    /** addTargets */
    public abstract void b(Object transition, ArrayList<View> views);

    /** beginDelayedTransition */
    public abstract void c(ViewGroup sceneRoot, Object transition);

    /** canHandle */
    public abstract boolean e(Object transition);

    /** cloneTransition */
    public abstract Object g(Object transition);

    /** mergeTransitionsInSequence (exit, enter, shared element) */
    public abstract Object m(Object exitTransition, Object enterTransition, Object sharedElementTransition);

    /** mergeTransitionsTogether */
    public abstract Object n(Object transition1, Object transition2, Object transition3);

    /** removeTarget */
    public abstract void p(Object transition, View view);

    /** replaceTargets */
    public abstract void q(Object transition, ArrayList<View> oldTargets, ArrayList<View> newTargets);

    /** scheduleHideFragmentView */
    public abstract void r(Object exitTransition, View fragmentView, ArrayList<View> exitingViews);

    /** scheduleRemoveTargets */
    public abstract void t(Object overallTransition, Object enterTransition, ArrayList<View> enteringViews,
            Object exitTransition, ArrayList<View> exitingViews, Object sharedElementTransition, ArrayList<View> sharedElementsIn);

    /** setEpicenter(Rect) */
    public abstract void u(Object transition, Rect epicenter);

    /** setEpicenter(View) */
    public abstract void v(Object transition, View view);

    /** setSharedElementTargets */
    public abstract void y(Object transitionSet, View nonExistentView, ArrayList<View> sharedViews);

    /** swapSharedElementTargets */
    public abstract void z(Object transitionSet, ArrayList<View> sharedElementsOut, ArrayList<View> sharedElementsIn);

    /** wrapTransitionInSet */
    public abstract Object A(Object transition);

    /** isNullOrEmpty */
    protected static boolean l(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Adds view and its descendants, breadth first, skipping any already in views.
     */
    protected static void d(List<View> views, View view) {
        if (views.contains(view)) {
            return;
        }
        final int start = views.size();
        views.add(view);
        for (int i = start; i < views.size(); i++) {
            final View current = views.get(i);
            if (current instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) current;
                for (int j = 0; j < group.getChildCount(); j++) {
                    final View child = group.getChildAt(j);
                    if (!views.contains(child)) {
                        views.add(child);
                    }
                }
            }
        }
    }

    /**
     * The view's bounds on screen.
     */
    protected void k(View view, Rect rect) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
