package com.obroro.ss.commons.audiomanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

/**
 * Below API M: reports the output latency when a headset, HDMI or Bluetooth route change changes
 * it. The latency at registration is the starting point, so the sticky HEADSET_PLUG broadcast
 * that arrives on registering reports nothing.
 */
class AudioRouteBroadcastReceiver(
    private val audioManager: AudioManager,
    private val audioLatencyChangeListener: AudioLatencyChangeListener
) : BroadcastReceiver() {
    private var lastLatency = getSystemOutputLatencyInMs(audioManager)

    override fun onReceive(context: Context, intent: Intent) {
        val latency = getSystemOutputLatencyInMs(audioManager)
        if (latency != lastLatency) {
            lastLatency = latency
            audioLatencyChangeListener.audioLatencyChanged(latency)
        }
    }
}
