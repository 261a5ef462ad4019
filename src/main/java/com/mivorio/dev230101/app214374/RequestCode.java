package com.mivorio.dev230101.app214374;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCode {
    private static final AtomicInteger last = new AtomicInteger();

    /** A new request code at each call. */
    static int next() {
        // The counter is atomic, so concurrent callers never share a code. The first call gives 1.
        return last.incrementAndGet();
    }
}
