package com.fendebex.commons.util;

public final class IntUtils {
    public static final IntUtils INSTANCE = new IntUtils();

    private IntUtils() {}

    /**
     * Returns whether bit j of i is set.
     */
    public final boolean contains(int i, int j) {
        // Example: contains(5, 2) gives true because 5 is binary 101. Java uses only the low five
        // bits of j.
        return ((i >> j) & 1) == 1;
    }
}
