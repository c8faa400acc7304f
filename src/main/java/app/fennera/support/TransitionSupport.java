/*
 * Implements TransitionBase's untyped operations on the platform android.transition API by casting
 * each Object argument to Transition or TransitionSet. It then clones, wraps, merges or retargets
 * transitions. addTargets and replaceTargets recurse through TransitionSet children and change
 * only leaf transitions that are not targeted by id, name or type. setSharedElementTargets and
 * swapSharedElementTargets build on them. The two schedule methods attach listeners that undo
 * targeting at transition start or hide the fragment view at transition end.
 */
package app.fennera.support;

import android.graphics.Rect;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TransitionSupport extends TransitionBase {

    /**
     * True if any of the target id, name or type lists fails isNullOrEmpty. Callers then leave that
     * transition's targets untouched.
     */
    private static boolean hasSimpleTarget(Transition transition) {
        return !isNullOrEmpty(transition.getTargetIds()) || !isNullOrEmpty(transition.getTargetNames()) || !isNullOrEmpty(transition.getTargetTypes());
    }

    @Override
    public void addTarget(Object transition, View view) {
        // A null transition is ignored, so callers can pass an absent transition straight through.
        if (transition != null) {
            ((Transition) transition).addTarget(view);
        }
    }

    @Override
    public void beginDelayedTransition(ViewGroup sceneRoot, Object transition) {
        // A null transition is passed on as is; the platform then applies its default transition.
        TransitionManager.beginDelayedTransition(sceneRoot, (Transition) transition);
    }

    @Override
    public void addTargets(Object transitionObject, ArrayList<View> views) {
        Transition transition = (Transition) transitionObject;
        if (transition == null) {
            return;
        }
        // A set never gets these views itself; each child is visited, so a set holding a Fade and
        // a Slide gives both children the full list.
        if (transition instanceof TransitionSet) {
            TransitionSet transitionSet = (TransitionSet) transition;
            int count = transitionSet.getTransitionCount();
            for (int i = 0; i < count; i++) {
                addTargets(transitionSet.getTransitionAt(i), views);
            }
            return;
        }
        // Adds views only when hasSimpleTarget is false and the getTargets() list passes isNullOrEmpty.
        if (hasSimpleTarget(transition) || !isNullOrEmpty(transition.getTargets())) {
            return;
        }
        // Views are added in list order.
        int size = views.size();
        for (int i = 0; i < size; i++) {
            transition.addTarget(views.get(i));
        }
    }

    @Override
    public boolean canHandle(Object transition) {
        // Only platform Transition objects qualify, because every other method here casts to that
        // type.
        return transition instanceof Transition;
    }

    @Override
    public Object cloneTransition(Object transition) {
        if (transition != null) {
            // A null input returns null instead of throwing.
            return ((Transition) transition).clone();
        }
        return null;
    }

    @Override
    public Object mergeTransitionsInSequence(Object exitTransitionObject, Object enterTransitionObject, Object sharedElementTransitionObject) {
        Transition transition = (Transition) exitTransitionObject;
        Transition enterTransition = (Transition) enterTransitionObject;
        Transition sharedElementTransition = (Transition) sharedElementTransitionObject;
        // If both are present, they go into one new set, and sequential ordering applies only to that set. If
        // only one is present, it is used as it is.
        if (transition != null && enterTransition != null) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(transition);
            transitionSet.addTransition(enterTransition);
            transitionSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            transition = transitionSet;
        } else if (transition == null) {
            if (enterTransition != null) {
                transition = enterTransition;
            } else {
                transition = null;
            }
        }
        if (sharedElementTransition != null) {
            // The outer set keeps TransitionSet's default ordering, which runs together. For
            // example, exit X, enter E and shared S give {sequential {X, E}, S}, while only S
            // gives a set holding just S.
            TransitionSet outerSet = new TransitionSet();
            if (transition != null) {
                outerSet.addTransition(transition);
            }
            outerSet.addTransition(sharedElementTransition);
            return outerSet;
        }
        return transition;
    }

    @Override
    public Object mergeTransitionsTogether(Object transition1, Object transition2, Object transition3) {
        // A new set is always returned, even an empty one when all three inputs are null. Its
        // default ordering runs the members together.
        TransitionSet transitionSet = new TransitionSet();
        if (transition1 != null) {
            transitionSet.addTransition((Transition) transition1);
        }
        if (transition2 != null) {
            transitionSet.addTransition((Transition) transition2);
        }
        if (transition3 != null) {
            transitionSet.addTransition((Transition) transition3);
        }
        return transitionSet;
    }

    @Override
    public void removeTarget(Object transition, View view) {
        // A null transition is ignored.
        if (transition != null) {
            ((Transition) transition).removeTarget(view);
        }
    }

    /**
     * Recurses like addTargets. A non-set transition changes only when getTargets() has the same
     * size as oldTargets and contains all of it. Then newTargets is added and oldTargets is removed.
     * A null newTargets means removal only.
     */
    @Override
    public void replaceTargets(Object transitionObject, ArrayList<View> oldTargets, ArrayList<View> newTargets) {
        int size;
        Transition transition = (Transition) transitionObject;
        if (transition instanceof TransitionSet) {
            TransitionSet transitionSet = (TransitionSet) transition;
            int count = transitionSet.getTransitionCount();
            for (int i = 0; i < count; i++) {
                replaceTargets(transitionSet.getTransitionAt(i), oldTargets, newTargets);
            }
            return;
        }
        if (hasSimpleTarget(transition)) {
            return;
        }
        List<View> targets = transition.getTargets();
        // The comparison ignores order. For example, targets [A, B] match oldTargets [B, A], but
        // targets [A, B, C] do not match [A, B] because the sizes differ.
        if (targets.size() == oldTargets.size() && targets.containsAll(oldTargets)) {
            // A null replacement list gives a size of zero, so no views are added and the old ones
            // are only removed.
            if (newTargets == null) {
                size = 0;
            } else {
                size = newTargets.size();
            }
            for (int i = 0; i < size; i++) {
                transition.addTarget(newTargets.get(i));
            }
            for (int i = oldTargets.size() - 1; i >= 0; i--) {
                transition.removeTarget(oldTargets.get(i));
            }
        }
    }

    /**
     * When the transition ends, the listener removes itself, sets fragmentView to GONE (8), and sets
     * each listed view to VISIBLE (0).
     */
    @Override
    public void scheduleHideFragmentView(Object exitTransition, View fragmentView, ArrayList<View> exitingViews) {
        ((Transition) exitTransition).addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionEnd(Transition transition) {
                // Removing the listener first means it acts only once, even if the transition is
                // run again.
                transition.removeListener(this);
                fragmentView.setVisibility(View.GONE);
                int size = exitingViews.size();
                for (int i = 0; i < size; i++) {
                    exitingViews.get(i).setVisibility(View.VISIBLE);
                }
            }

            // Start, cancel, pause and resume are no-ops; only the end callback changes
            // visibility.
            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
    }

    /**
     * On transition start, each non-null transition is passed to replaceTargets with a null
     * replacement list. Its own view list is removed wherever it matches getTargets().
     */
    @Override
    public void scheduleRemoveTargets(Object overallTransition, final Object enterTransition, final ArrayList<View> enteringViews, final Object exitTransition, final ArrayList<View> exitingViews, final Object sharedElementTransition, final ArrayList<View> sharedElementsIn) {
        ((Transition) overallTransition).addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                // replaceTargets changes a transition only while its targets still equal the given
                // list, so a transition retargeted in the meantime keeps its targets.
                if (enterTransition != null) {
                    TransitionSupport.this.replaceTargets(enterTransition, enteringViews, null);
                }
                if (exitTransition != null) {
                    TransitionSupport.this.replaceTargets(exitTransition, exitingViews, null);
                }
                if (sharedElementTransition != null) {
                    TransitionSupport.this.replaceTargets(sharedElementTransition, sharedElementsIn, null);
                }
            }

            // Nothing happens here; all target cleanup happens at start.
            @Override
            public void onTransitionEnd(Transition transition) {
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
    }

    @Override
    public void setEpicenter(Object transitionObject, Rect epicenter) {
        if (transitionObject != null) {
            ((Transition) transitionObject).setEpicenterCallback(new Transition.EpicenterCallback() {
                @Override
                public Rect onGetEpicenter(Transition transition) {
                    // The null and empty checks run at each callback, not when the callback is
                    // set, so a Rect the caller changes later is seen. A zero-size Rect gives
                    // null.
                    return (epicenter == null || epicenter.isEmpty()) ? null : epicenter;
                }
            });
        }
    }

    /**
     * A null view leaves the transition unchanged. The rect is computed once by getBoundsOnScreen
     * here, and the same instance is returned on every call.
     */
    @Override
    public void setEpicenter(Object transitionObject, View view) {
        if (view != null) {
            final Transition transition = (Transition) transitionObject;
            final Rect rect = new Rect();
            getBoundsOnScreen(view, rect);
            transition.setEpicenterCallback(new Transition.EpicenterCallback() {
                @Override
                public Rect onGetEpicenter(Transition epicenterTransition) {
                    // Unlike the Rect overload, an empty rect is returned as is rather than turned
                    // into null.
                    return rect;
                }
            });
        }
    }

    /**
     * Replaces getTargets() with sharedViews plus nonExistentView. nonExistentView is also appended
     * to the caller's sharedViews before addTargets runs over the set.
     */
    @Override
    public void setSharedElementTargets(Object transitionSetObject, View nonExistentView, ArrayList<View> sharedViews) {
        TransitionSet transitionSet = (TransitionSet) transitionSetObject;
        List<View> targets = transitionSet.getTargets();
        // The list from getTargets() is edited in place, so clearing it drops the set's existing
        // view targets before the shared views are added.
        targets.clear();
        int size = sharedViews.size();
        for (int i = 0; i < size; i++) {
            bfsAddViewChildren(targets, sharedViews.get(i));
        }
        targets.add(nonExistentView);
        sharedViews.add(nonExistentView);
        // addTargets on the set reaches only its children, and it skips any child that already has
        // targets of its own.
        addTargets(transitionSet, sharedViews);
    }

    /**
     * A null set is ignored. Otherwise getTargets() becomes sharedElementsIn, and then replaceTargets
     * runs so its size check sees sharedElementsIn.
     */
    @Override
    public void swapSharedElementTargets(Object transitionSetObject, ArrayList<View> sharedElementsOut, ArrayList<View> sharedElementsIn) {
        TransitionSet transitionSet = (TransitionSet) transitionSetObject;
        if (transitionSet != null) {
            transitionSet.getTargets().clear();
            transitionSet.getTargets().addAll(sharedElementsIn);
            // Called on the set, replaceTargets recurses into the children. A child whose targets
            // are exactly sharedElementsOut gets sharedElementsIn instead.
            replaceTargets(transitionSet, sharedElementsOut, sharedElementsIn);
        }
    }

    @Override
    public Object wrapTransitionInSet(Object transition) {
        // A null input gives null rather than an empty set.
        if (transition == null) {
            return null;
        }
        // The result is always a TransitionSet, the type that setSharedElementTargets and
        // swapSharedElementTargets cast their argument to.
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition((Transition) transition);
        return transitionSet;
    }
}
