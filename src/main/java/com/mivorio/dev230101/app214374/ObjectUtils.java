package com.mivorio.dev230101.app214374;

final class ObjectUtils {
    /** Equality that takes nulls: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        // A non-null a decides through its own equals, e.g. equal(x, null) asks x.equals(null).
        return a == null ? b == null : a.equals(b);
    }
}
