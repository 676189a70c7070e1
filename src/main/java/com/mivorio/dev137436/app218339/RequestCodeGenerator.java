package com.mivorio.dev137436.app218339;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes so PendingIntents that differ only in their extras are not
 * merged by the system.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        // The first code is 1001. Codes are distinct only within the process, since the counter
        // starts over with it.
        return counter.incrementAndGet();
    }
}
