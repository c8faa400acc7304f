package app.fennera.support;

/**
 * Room a card's shadow needs around it. The shadow falls 1.5 times as far vertically; when
 * corner overlap is prevented, the inset of the rounded corner is added.
 */
final class ShadowMath {
    private static final double CORNER_INSET = 1 - Math.cos(Math.toRadians(45));

    static float horizontalPadding(final float radius, final float padding, final boolean preventCornerOverlap) {
        return preventCornerOverlap ? (float) (padding + CORNER_INSET * radius) : padding;
    }

    static float verticalPadding(final float radius, final float padding, final boolean preventCornerOverlap) {
        return preventCornerOverlap ? (float) (padding * 1.5f + CORNER_INSET * radius) : padding * 1.5f;
    }
}
