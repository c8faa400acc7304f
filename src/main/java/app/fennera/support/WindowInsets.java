package app.fennera.support;

/**
 * The insets OnApplyInsetsListener hands on. Nothing in the app creates or reads them, so the
 * type has no members.
 */
public final class WindowInsets {
}
