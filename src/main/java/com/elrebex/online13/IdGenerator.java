/*
 * Returns increasing ints from one shared atomic counter, so concurrent callers get distinct
 * values until the int wraps.
 */
package com.elrebex.online13;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the app runs, e.g. for PendingIntents that differ
 * only in their extras. They start above the fixed codes the screens use.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
