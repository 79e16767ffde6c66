/*
 * Static helpers only; equal checks reference identity first, then calls equals on a non-null
 * first argument.
 */
package com.mivorio.dev599241.app626400;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
