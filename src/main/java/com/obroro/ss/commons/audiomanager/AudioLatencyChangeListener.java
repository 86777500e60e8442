/*
 * Callback that receives a new audio latency value in milliseconds.
 */
package com.obroro.ss.commons.audiomanager;

public interface AudioLatencyChangeListener {

    void audioLatencyChanged(int timerMs);
}
