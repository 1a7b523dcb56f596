/*
 * A counter shared by the whole process, starting at 1000, hands out a new value on each call.
 */
package com.syratix.SodaisAndShuraim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so PendingIntents made with them do not replace
 * each other.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int generate() {
        // Atomic, so threads never get the same value; the first call returns 1001. The counter
        // starts over in a new process.
        return next.incrementAndGet();
    }
}
