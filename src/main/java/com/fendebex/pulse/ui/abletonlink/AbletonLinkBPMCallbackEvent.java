/*
 * Immutable event carrying one tempo value, in beats per minute, for EventBus subscribers.
 */
package com.fendebex.pulse.ui.abletonlink;

public final class AbletonLinkBPMCallbackEvent {

    private final float bpm;

    public AbletonLinkBPMCallbackEvent(float bpm) {
        this.bpm = bpm;
    }

    public final float getBpm() {
        return bpm;
    }
}
