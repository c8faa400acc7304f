/*
 * Declares transition operations that take transitions as plain Object values, which an
 * implementation casts back to its own types. It also gives subclasses three helpers: a
 * null-or-empty check for view lists, a breadth-first collection of a view subtree into a list,
 * and a view's bounds in screen coordinates.
 */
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

    public abstract void addTarget(Object transition, View view);

    public abstract void addTargets(Object transition, ArrayList<View> views);

    public abstract void beginDelayedTransition(ViewGroup sceneRoot, Object transition);

    public abstract boolean canHandle(Object transition);

    public abstract Object cloneTransition(Object transition);

    public abstract Object mergeTransitionsInSequence(Object exitTransition, Object enterTransition, Object sharedElementTransition);

    public abstract Object mergeTransitionsTogether(Object transition1, Object transition2, Object transition3);

    public abstract void removeTarget(Object transition, View view);

    public abstract void replaceTargets(Object transition, ArrayList<View> oldTargets, ArrayList<View> newTargets);

    public abstract void scheduleHideFragmentView(Object exitTransition, View fragmentView, ArrayList<View> exitingViews);

    public abstract void scheduleRemoveTargets(Object overallTransition, Object enterTransition, ArrayList<View> enteringViews,
            Object exitTransition, ArrayList<View> exitingViews, Object sharedElementTransition, ArrayList<View> sharedElementsIn);

    public abstract void setEpicenter(Object transition, Rect epicenter);

    public abstract void setEpicenter(Object transition, View view);

    public abstract void setSharedElementTargets(Object transitionSet, View nonExistentView, ArrayList<View> sharedViews);

    public abstract void swapSharedElementTargets(Object transitionSet, ArrayList<View> sharedElementsOut, ArrayList<View> sharedElementsIn);

    public abstract Object wrapTransitionInSet(Object transition);

    protected static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Adds view and its descendants, breadth first, skipping any already in views.
     */
    protected static void bfsAddViewChildren(List<View> views, View view) {
        // If the root is already in the list, the method returns at once, so none of its
        // descendants are added either.
        if (views.contains(view)) {
            return;
        }
        // The list doubles as the breadth-first queue: the loop starts at the root's index and
        // keeps running while views grows, so each added group is expanded in turn. For a root
        // whose children are A and B, where A holds C, the list gains root, A, B, C.
        final int start = views.size();
        views.add(view);
        for (int i = start; i < views.size(); i++) {
            final View current = views.get(i);
            if (current instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) current;
                for (int j = 0; j < group.getChildCount(); j++) {
                    final View child = group.getChildAt(j);
                    // contains scans the whole list, so cost grows with the list's size squared;
                    // the check keeps a view that is already present from being added twice.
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
    protected void getBoundsOnScreen(View view, Rect rect) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        // getLocationOnScreen gives the top-left corner, and width and height give the far edges:
        // a view at (10, 20) sized 100 by 50 gives (10, 20, 110, 70).
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
