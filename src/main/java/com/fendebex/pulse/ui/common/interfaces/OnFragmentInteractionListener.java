/*
 * Callbacks a fragment sends to its host for work beyond the fragment. They cover action codes,
 * locking interaction, connecting and disconnecting devices by address, link and latency settings,
 * and display options. They also carry profile fields, waveform and color messages with a
 * revision, and metronome mute, count-in and tone settings. The rest preview a rhythm from tempo,
 * bar, accent and volume lists, handle logout and pass device messages.
 */
package com.fendebex.pulse.ui.common.interfaces;

import com.fendebex.pulse.data.model.pojos.RevisionString;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;

import java.util.ArrayList;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(int action);

    void onInteractionLock(String tag, boolean lock, boolean fullscreen);

    void onDeviceConnect(String address, String name, int type);

    void onDeviceDisconnect(String address);

    void onAbletonLinkEnabled(boolean abletonLinkEnabled);

    void onAbletonLinkInAppNotificationsEnabled(boolean enabled);

    void onLatencyTest(boolean start);

    void onLatencyAdjustment(int adjustment);

    void onFlashLedChanged(boolean checked);

    void onRetainPulseMetronomeSettings(boolean checked);

    void onFullScreenOptionChanged(boolean isChecked);

    void onScreenAlwaysOn(boolean isChecked);

    void onDiscreetModeSet(String mode, boolean enabled);

    void onNameSet(String firstname, String lastname);

    void onModalitySet(String modality, int modality_index);

    void onWaveformSet(String id, int[] waveform, int relativeWaveform);

    void onRGBSent(String color, int R, int G, RevisionString revision);

    void onMetronomeMute(boolean muted);

    void onMetronomeCountInEnabled(boolean enabled);

    void onMetronomeCountInVoiceEnabled(boolean enabled);

    void onMetronomeCountInBarsChanged(int bars);

    void onPreListenRhythm(boolean accented, float tempo, int bars, int beatsPerBar, ArrayList<Integer> accents, ArrayList<Integer> volumes, boolean loop);

    void onMetronomeToneSet(boolean mute, int tone, int offset);

    void onLogout(boolean isLogout);

    void onDeviceInteraction(int messageCode, PulseDevice pulseDevice);
}
