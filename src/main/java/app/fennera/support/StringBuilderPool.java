/*
 * Reuses StringBuilders through one static bounded queue shared by every pool instance. acquire
 * takes a queued builder or makes a new one with capacity 3000.
 */
package app.fennera.support;

import java.util.concurrent.ArrayBlockingQueue;

class StringBuilderPool implements BuilderPool {
    private static final int MAX_POOLED_BUILDERS = 1000;
    private static final ArrayBlockingQueue<StringBuilder> POOL = new ArrayBlockingQueue<>(MAX_POOLED_BUILDERS);

    StringBuilderPool() {
    }

    @Override
    public void release(StringBuilder sb) {
        // Builders that grew past 3000 are dropped. offer discards a builder silently when 1000
        // are already queued.
        if (sb.capacity() <= 3000) {
            sb.setLength(0);
            POOL.offer(sb);
        }
    }

    @Override
    public StringBuilder acquire() {
        StringBuilder sb = POOL.poll();
        if (sb == null) {
            return new StringBuilder(3000);
        }
        return sb;
    }
}
