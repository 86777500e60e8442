/*
 * Default metronome settings: 120 BPM, four-over-four time and a subdivision of 1. It also holds
 * the lower and upper subdivision bounds.
 */
package com.fendebex.commons.constants;

public final class MetronomeConstants {
    public static final MetronomeConstants INSTANCE = new MetronomeConstants();

    /********************metronome rhythm****************************/
    public static final int DEFAULT_BPM = 120;

    public static final int DEFAULT_NUMERATOR = 4;

    public static final int DEFAULT_DENOMINATOR = 4;

    public static final int DEFAULT_SUBDIVISION = 1;

    /**
     * Subdivision bounds are 0 and 15; the default of 1 lies between them.
     */
    public static final int MINIMUM_SUBDIVISION = 0;

    public static final int MAXIMUM_SUBDIVISION = 15;

    private MetronomeConstants() {}
}
