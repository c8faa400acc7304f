/*
 * Keeps a view's alpha in two layers for transitions: saveAlpha stores a base alpha in a view tag,
 * and the transition alpha is the view's alpha relative to that stored value. It also sets a
 * view's frame directly and builds matrices that map between a view's coordinates and its root's,
 * walking up the parent chain.
 */
package app.fennera.support;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

class ViewAlphaHelper {
    public void clearSavedAlpha(final View view) {
        // Only a visible view drops its saved base alpha.
        if (view.getVisibility() == View.VISIBLE)
            view.setTag(ViewTags.alphaKey, null);
    }

    public float getTransitionAlpha(final View view) {
        final Float savedAlpha = (Float) view.getTag(ViewTags.alphaKey);
        if (savedAlpha != null)
            return view.getAlpha() / savedAlpha;
        else
            return view.getAlpha();
    }

    public void saveAlpha(final View view) {
        // An existing saved value is kept, so repeated saves leave the first base alpha in place.
        if (view.getTag(ViewTags.alphaKey) == null)
            view.setTag(ViewTags.alphaKey, view.getAlpha());
    }

    public void setFrame(final View view, final int left, final int top, final int right, final int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    public void setTransitionAlpha(final View view, final float alpha) {
        final Float savedAlpha = (Float) view.getTag(ViewTags.alphaKey);

        if (savedAlpha != null)
            view.setAlpha(savedAlpha * alpha);
        else
            view.setAlpha(alpha);
    }

    public void getMatrixToRoot(final View view, final Matrix matrix) {
        final ViewParent viewParent = view.getParent();

        if (viewParent instanceof View) {
            final View parent = (View) viewParent;

            // Ancestors are applied first, then the parent's scroll offset, this view's position
            // and its own transform. Each is pre-concatenated so that a point in view coordinates
            // maps to root coordinates.
            getMatrixToRoot(parent, matrix);
            matrix.preTranslate(-parent.getScrollX(), -parent.getScrollY());
        }

        matrix.preTranslate(view.getLeft(), view.getTop());

        final Matrix viewMatrix = view.getMatrix();
        if (!viewMatrix.isIdentity())
            matrix.preConcat(viewMatrix);
    }

    public void getInverseMatrixToRoot(final View view, final Matrix matrix) {
        final ViewParent viewParent = view.getParent();

        if (viewParent instanceof View) {
            final View parent = (View) viewParent;

            getInverseMatrixToRoot(parent, matrix);
            matrix.postTranslate(parent.getScrollX(), parent.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());

        final Matrix viewMatrix = view.getMatrix();
        // A non-invertible transform is skipped, which leaves only the translations.
        if (!viewMatrix.isIdentity()) {
            final Matrix inverse = new Matrix();
            if (viewMatrix.invert(inverse)) {
                matrix.postConcat(inverse);
            }
        }
    }
}
