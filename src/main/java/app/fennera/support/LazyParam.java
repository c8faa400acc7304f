package app.fennera.support;

/**
 * A translation parameter whose value is worked out only when the text is formatted.
 */
public interface LazyParam {
    Object get();
}
