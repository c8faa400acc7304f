package app.fennera.support;

import px.app.fennera.R;

/**
 * Keys for View.setTag(int, Object).
 */
final class ViewTags {
    static final int alphaKey = R.id.saved_transition_alpha;
}
