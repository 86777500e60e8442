/*
 * Callback that receives a new audio latency value as an int.
 */
package com.fendebex.commons.audiomanager;

public interface AudioLatencyChangeListener {
    void audioLatencyChanged(int latency);
}
