/*
 * Tests one bit: contains(5, 2) shifts binary 101 right twice, leaving 1, so true.
 */
package com.obroro.ss.commons.util;

public final class IntUtils {
    private IntUtils() {}

    public static final IntUtils INSTANCE = new IntUtils();

    public static boolean contains(int integerToCheck, int index) {
        return ((integerToCheck >> index) & 1) == 1;
    }
}
