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
     * True if any of the target id, name or type lists fails TransitionBase.l. Callers then leave that
     * transition's targets untouched.
     */
    private static boolean hasSimpleTarget(Transition transition) {
        return !TransitionBase.l(transition.getTargetIds()) || !TransitionBase.l(transition.getTargetNames()) || !TransitionBase.l(transition.getTargetTypes());
    }

    @Override
    public void a(Object obj, View view) {
        if (obj != null) {
            ((Transition) obj).addTarget(view);
        }
    }

    @Override
    public void c(ViewGroup viewGroup, Object obj) {
        TransitionManager.beginDelayedTransition(viewGroup, (Transition) obj);
    }

    /**
     * Recurses into every entry of a TransitionSet, so views are only ever added to non-set
     * transitions.
     */
    @Override
    public void b(Object obj, ArrayList<View> arrayList) {
        Transition transition = (Transition) obj;
        if (transition == null) {
            return;
        }
        if (transition instanceof TransitionSet) {
            TransitionSet transitionSet = (TransitionSet) transition;
            int f0 = transitionSet.getTransitionCount();
            for (int i = 0; i < f0; i++) {
                b(transitionSet.getTransitionAt(i), arrayList);
            }
            return;
        }
        // Adds views only when hasSimpleTarget is false and the getTargets() list passes TransitionBase.l.
        if (hasSimpleTarget(transition) || !TransitionBase.l(transition.getTargets())) {
            return;
        }
        // The size is read once, so views appended to the list during the loop are not visited.
        int size = arrayList.size();
        for (int i2 = 0; i2 < size; i2++) {
            transition.addTarget(arrayList.get(i2));
        }
    }

    @Override
    public boolean e(Object obj) {
        return obj instanceof Transition;
    }

    @Override
    public Object g(Object obj) {
        if (obj != null) {
            return ((Transition) obj).clone();
        }
        return null;
    }

    @Override
    public Object m(Object obj, Object obj2, Object obj3) {
        Transition transition = (Transition) obj;
        Transition transition2 = (Transition) obj2;
        Transition transition3 = (Transition) obj3;
        // If both are present, they go into one new set, and sequential ordering applies only to that set. If
        // only one is present, it is used as it is.
        if (transition != null && transition2 != null) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(transition);
            transitionSet.addTransition(transition2);
            transitionSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            transition = transitionSet;
        } else if (transition == null) {
            if (transition2 != null) {
                transition = transition2;
            } else {
                transition = null;
            }
        }
        // A third transition is always placed in a new outer set, next to the combined result if
        // there is one.
        if (transition3 != null) {
            TransitionSet transitionSet2 = new TransitionSet();
            if (transition != null) {
                transitionSet2.addTransition(transition);
            }
            transitionSet2.addTransition(transition3);
            return transitionSet2;
        }
        return transition;
    }

    @Override
    public Object n(Object obj, Object obj2, Object obj3) {
        // Always returns a set, which is empty when all three inputs are null.
        TransitionSet transitionSet = new TransitionSet();
        if (obj != null) {
            transitionSet.addTransition((Transition) obj);
        }
        if (obj2 != null) {
            transitionSet.addTransition((Transition) obj2);
        }
        if (obj3 != null) {
            transitionSet.addTransition((Transition) obj3);
        }
        return transitionSet;
    }

    @Override
    public void p(Object obj, View view) {
        if (obj != null) {
            ((Transition) obj).removeTarget(view);
        }
    }

    /**
     * Recurses like b. A non-set transition changes only when getTargets() has the same size as arrayList
     * and contains all of it. Then arrayList2 is added and arrayList is removed. A null arrayList2
     * means removal only.
     */
    @Override
    public void q(Object obj, ArrayList<View> arrayList, ArrayList<View> arrayList2) {
        int size;
        Transition transition = (Transition) obj;
        if (transition instanceof TransitionSet) {
            TransitionSet transitionSet = (TransitionSet) transition;
            int f0 = transitionSet.getTransitionCount();
            for (int i = 0; i < f0; i++) {
                q(transitionSet.getTransitionAt(i), arrayList, arrayList2);
            }
            return;
        }
        if (hasSimpleTarget(transition)) {
            return;
        }
        List<View> B = transition.getTargets();
        if (B.size() == arrayList.size() && B.containsAll(arrayList)) {
            if (arrayList2 == null) {
                size = 0;
            } else {
                size = arrayList2.size();
            }
            for (int i2 = 0; i2 < size; i2++) {
                transition.addTarget(arrayList2.get(i2));
            }
            for (int size2 = arrayList.size() - 1; size2 >= 0; size2--) {
                transition.removeTarget(arrayList.get(size2));
            }
        }
    }

    /**
     * When the transition ends, the listener removes itself, sets view to GONE (8), and sets
     * each listed view to VISIBLE (0).
     */
    @Override
    public void r(Object obj, View view, ArrayList<View> arrayList) {
        ((Transition) obj).addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionEnd(Transition transition) {
                transition.removeListener(this);
                view.setVisibility(8);
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    ((View) arrayList.get(i)).setVisibility(0);
                }
            }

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
     * On transition start, each non-null transition is passed to q with a null replacement list. Its own
     * view list is removed wherever it matches getTargets().
     */
    @Override
    public void t(Object obj, final Object obj2, final ArrayList<View> arrayList, final Object obj3, final ArrayList<View> arrayList2, final Object obj4, final ArrayList<View> arrayList3) {
        ((Transition) obj).addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                Object obj5 = obj2;
                if (obj5 != null) {
                    TransitionSupport.this.q(obj5, arrayList, null);
                }
                Object obj6 = obj3;
                if (obj6 != null) {
                    TransitionSupport.this.q(obj6, arrayList2, null);
                }
                Object obj7 = obj4;
                if (obj7 != null) {
                    TransitionSupport.this.q(obj7, arrayList3, null);
                }
            }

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
    public void u(Object obj, Rect rect) {
        if (obj != null) {
            ((Transition) obj).setEpicenterCallback(new Transition.EpicenterCallback() {
                @Override
                public Rect onGetEpicenter(Transition transition) {
                    return (rect == null || rect.isEmpty()) ? null : rect;
                }
            });
        }
    }

    /**
     * A null view leaves the transition unchanged. The rect is computed once by k here, and the
     * same instance is returned on every call.
     */
    @Override
    public void v(Object obj, View view) {
        if (view != null) {
            final Transition transition = (Transition) obj;
            final Rect rect = new Rect();
            k(view, rect);
            transition.setEpicenterCallback(new Transition.EpicenterCallback() {
                @Override
                public Rect onGetEpicenter(Transition transition2) {
                    return rect;
                }
            });
        }
    }

    /**
     * Replaces getTargets() with arrayList plus view. view is also appended to the caller's arrayList
     * before b runs over the set.
     */
    @Override
    public void y(Object obj, View view, ArrayList<View> arrayList) {
        TransitionSet transitionSet = (TransitionSet) obj;
        List<View> B = transitionSet.getTargets();
        B.clear();
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            TransitionBase.d(B, arrayList.get(i));
        }
        B.add(view);
        arrayList.add(view);
        b(transitionSet, arrayList);
    }

    /**
     * A null set is ignored. Otherwise getTargets() becomes arrayList2, and then q runs so its size check
     * sees arrayList2.
     */
    @Override
    public void z(Object obj, ArrayList<View> arrayList, ArrayList<View> arrayList2) {
        TransitionSet transitionSet = (TransitionSet) obj;
        if (transitionSet != null) {
            transitionSet.getTargets().clear();
            transitionSet.getTargets().addAll(arrayList2);
            q(transitionSet, arrayList, arrayList2);
        }
    }

    /**
     * null stays null. Otherwise the transition is wrapped in a new single-entry set.
     */
    @Override
    public Object A(Object obj) {
        if (obj == null) {
            return null;
        }
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition((Transition) obj);
        return transitionSet;
    }
}
