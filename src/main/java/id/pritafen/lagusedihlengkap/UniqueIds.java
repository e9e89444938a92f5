/*
 * Hands out increasing ints starting at 1. The atomic increment keeps concurrent callers from
 * getting the same value until the counter wraps past Integer.MAX_VALUE.
 */
package id.pritafen.lagusedihlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes: two equal intents with the same code would merge, so each call
 * gives a new one.
 */
public final class UniqueIds {

    private static final AtomicInteger counter = new AtomicInteger();

    static int next() {
        return counter.incrementAndGet();
    }
}
