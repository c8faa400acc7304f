/*
 * Wraps a view's ViewPropertyAnimator behind a weak reference, so each call does nothing once the
 * view has been collected, and getDuration then returns 0. Setters return this so calls can be
 * chained. Below API level 16, setListener keeps the user listener in a view tag and routes
 * animator callbacks through ListenerWrapper. ListenerWrapper also runs the one-shot start and end
 * runnables and switches on a hardware layer during the animation when a layer type is saved.
 */
package app.fennera.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

public final class ViewPropertyAnimatorCompat {
    /**
     * ListenerWrapper runs this once when the animation starts, clearing the field before running
     * it; endRunnable works the same way at the end.
     */
    Runnable startRunnable = null;

    Runnable endRunnable = null;

    /**
     * The layer type to restore after the animation; -1 means none is saved.
     */
    int layerType = -1;

    /**
     * Held weakly so that this wrapper does not keep the view alive.
     */
    private WeakReference<View> viewRef;

    ViewPropertyAnimatorCompat(final View view) {
        this.viewRef = new WeakReference<View>(view);
    }

    private void setListenerInternal(final View view, final ViewAnimationListener listener) {
        // Forward the animator callbacks to the listener.
        if (listener != null) {
            view.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(final Animator animation) {
                    listener.onAnimationCancel(view);
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    listener.onAnimationEnd(view);
                }

                @Override
                public void onAnimationStart(final Animator animation) {
                    listener.onAnimationStart(view);
                }
            });
        }
        else {
            // Remove the AnimatorListener
            view.animate().setListener(null);
        }
    }

    public ViewPropertyAnimatorCompat alpha(final float value) {
        final View view = viewRef.get();

        if (view != null) {
            view.animate().alpha(value);
        }

        return this;
    }

    public void cancel() {
        final View view = viewRef.get();

        if (view != null) {
            view.animate().cancel();
        }
    }

    public long getDuration() {
        final View view = viewRef.get();

        if (view != null) {
            return view.animate().getDuration();
        }

        return 0;
    }

    public ViewPropertyAnimatorCompat setDuration(final long value) {
        final View view = viewRef.get();

        if (view != null) {
            view.animate().setDuration(value);
        }

        return this;
    }

    public ViewPropertyAnimatorCompat setInterpolator(final Interpolator value) {
        final View view = viewRef.get();

        if (view != null) {
            view.animate().setInterpolator(value);
        }

        return this;
    }

    public ViewPropertyAnimatorCompat setListener(final ViewAnimationListener listener) {
        final View view = viewRef.get();

        if (view != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                setListenerInternal(view, listener);
            }
            else {
                // The user listener lives in view tag 2113929216, and ListenerWrapper reads it
                // back on every callback.
                view.setTag(2113929216, listener);

                setListenerInternal(view, new ListenerWrapper(this));
            }
        }

        return this;
    }

    public ViewPropertyAnimatorCompat setStartDelay(final long value) {
        final View view = viewRef.get();

        if (view != null) {
            view.animate().setStartDelay(value);
        }

        return this;
    }

    public ViewPropertyAnimatorCompat setUpdateListener(final ViewUpdateListener listener) {
        final View view = viewRef.get();

        // Below API level 19 the update listener is ignored. A null listener clears any existing
        // one.
        if (view != null && Build.VERSION.SDK_INT >= 19) {
            final ValueAnimator.AnimatorUpdateListener wrapped = (listener != null)
                    ? new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    listener.onUpdate(view);
                }
            }
                    : null;
            view.animate().setUpdateListener(wrapped);
        }

        return this;
    }

    public void start() {
        final View view = viewRef.get();

        if (view != null) {
            // The platform animator also starts by itself once properties are set; start makes it
            // begin now.
            view.animate().start();
        }
    }

    public ViewPropertyAnimatorCompat translationY(final float value) {
        final View view = viewRef.get();

        if (view != null) {
            view.animate().translationY(value);
        }

        return this;
    }

    static class ListenerWrapper implements ViewAnimationListener {
        ViewPropertyAnimatorCompat owner;

        /**
         * Cleared on each start and set after the first end is handled, so below API level 16 a
         * second end callback with no new start in between is ignored.
         */
        boolean started;

        ListenerWrapper(final ViewPropertyAnimatorCompat owner) {
            this.owner = owner;
        }

        @Override
        public void onAnimationCancel(final View view) {
            final Object listenerTag = view.getTag(2113929216);
            // The tag is read on each callback, so a listener replaced by a later setListener call
            // is the one used. A tag holding anything other than a listener is treated as no
            // listener.
            final ViewAnimationListener listener = (listenerTag instanceof ViewAnimationListener) ? (ViewAnimationListener) listenerTag
                    : null;

            if (listener != null) {
                listener.onAnimationCancel(view);
            }
        }

        @Override
        public void onAnimationEnd(final View view) {
            // Restores the saved layer type and marks that none is saved any more.
            if (owner.layerType > -1) {
                view.setLayerType(owner.layerType, null);
                owner.layerType = -1;
            }
            // Make sure the ViewPropertyAnimatorListener has a chance to run
            // itself
            if (Build.VERSION.SDK_INT >= 16 || !started) {
                if (owner.endRunnable != null) {
                    final Runnable r = owner.endRunnable;
                    // Cleared before running so that it runs only once each time it is set.
                    owner.endRunnable = null;
                    r.run();
                }

                final Object listenerTag = view.getTag(2113929216);
                final ViewAnimationListener listener = (listenerTag instanceof ViewAnimationListener) ? (ViewAnimationListener) listenerTag
                        : null;

                if (listener != null) {
                    listener.onAnimationEnd(view);
                }

                started = true;
            }
        }

        @Override
        public void onAnimationStart(final View view) {
            started = false;

            // A saved layer type means a temporary layer is used while animating and restored in
            // onAnimationEnd.
            if (owner.layerType > -1) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            if (owner.startRunnable != null) {
                final Runnable r = owner.startRunnable;
                owner.startRunnable = null;
                r.run();
            }

            final Object listenerTag = view.getTag(2113929216);
            final ViewAnimationListener listener = (listenerTag instanceof ViewAnimationListener) ? (ViewAnimationListener) listenerTag
                    : null;

            if (listener != null) {
                listener.onAnimationStart(view);
            }
        }
    }
}
