package com.obroro.ss.commons.constants;

/**
 * Default metronome settings: a 4/4 time signature at 120 BPM.
 */
public final class MetronomeConstants {

    private MetronomeConstants() {}

    public static final MetronomeConstants INSTANCE = new MetronomeConstants();

    //region Time signature


    /* Default time signature is 4/4 */
    public static final int DEFAULT_NUMERATOR = 4;
    public static final int DEFAULT_DENOMINATOR = 4;

    //endregion Time signature

    //region BPM

    /* Default BPM */
    public static final int DEFAULT_BPM = 120;

    //endregion BPM

    //region Subdivisions

    /* Default note value */
    public static final int DEFAULT_SUBDIVISION = 1;
    /**
     * Subdivisions run from 0 to 15 inclusive; DEFAULT_SUBDIVISION of 1 lies inside this range.
     */
    public static final int MINIMUM_SUBDIVISION = 0;
    public static final int MAXIMUM_SUBDIVISION = 15;

    //endregion Subdivisions
}
