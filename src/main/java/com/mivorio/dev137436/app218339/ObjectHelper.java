package com.mivorio.dev137436.app218339;

/**
 * Null-safe object helpers.
 */
final class ObjectHelper {

    private ObjectHelper() {
    }

    static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
