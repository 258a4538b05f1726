package com.miritix.luckydube;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two of them never replace each other.
 */
final class RequestCodes {

    // Codes below 1000 are left to the screens' own fixed request codes.
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so threads never get the same code; past Integer.MAX_VALUE the codes wrap to
        // negative.
        return nextCode.getAndIncrement();
    }
}
