package app.fennera.support;

/**
 * Hands out StringBuilders for reuse; a released builder may be handed out again.
 */
interface BuilderPool {
    StringBuilder acquire();

    void release(StringBuilder sb);
}
