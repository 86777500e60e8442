// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
package com.idevicesinc.sweetblue.utils;

/** A span of time; DISABLED turns the feature it configures off. */
public final class Interval {
    public static final Interval DISABLED = new Interval(0);

    private final long millis;

    private Interval(long millis) {
        this.millis = millis;
    }

    public long millis() {
        return millis;
    }
}
