/*
 * Tracks audio output latency as devices come and go, and passes each changed value to an
 * AudioLatencyChangeListener. registerForDeviceCallback must run first: it stores the context and
 * AudioManager that cleanup and the latency and format getters read. On API 23+ it hooks an
 * AudioDeviceCallback whose add and remove events both feed onlyReportLatencyIfItChanged, which
 * remembers the last reported value. Older releases use a broadcast receiver instead, and cleanup
 * undoes whichever hook was set.
 */
package com.obroro.ss.commons.audiomanager

import android.annotation.TargetApi
import android.content.Context
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRouting
import android.media.AudioTrack
import android.os.Build

class SbAudioManager {
    private lateinit var context: Context

    lateinit var audioManager: AudioManager
    lateinit var audioRouteBroadcastReceiver: AudioRouteBroadcastReceiver
    /**
     * Last value passed to the listener; because it starts at 0, a first computed latency of 0 is
     * never reported.
     */
    private var lastSystemLatencyValue = 0
    private val onRoutingChangedListener = { audiorouting: AudioRouting -> }
    // A single wrapper instance, so the listener that was added is the one that gets removed
    private val routingChangedListener by lazy { AudioRouting.OnRoutingChangedListener(onRoutingChangedListener) }
    /**
     * Set only on API 23+, right after audioManager, so on those releases an initialized
     * audioManager implies this is set too.
     */
    private lateinit var audioDeviceCallback: AudioDeviceCallback

    @TargetApi(Build.VERSION_CODES.M)
    fun registerForDeviceCallback(context: Context, audioLatencyChangeListener: AudioLatencyChangeListener) {
        this.context = context

        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioDeviceCallback = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
                    super.onAudioDevicesAdded(addedDevices)
                    onlyReportLatencyIfItChanged(
                        audioLatencyChangeListener,
                        addedDevices
                    )
                }

                override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
                    super.onAudioDevicesRemoved(removedDevices)
                    onlyReportLatencyIfItChanged(
                        audioLatencyChangeListener,
                        removedDevices
                    )
                }
            }

            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)
        } else {
            audioRouteBroadcastReceiver =
                AudioRouteBroadcastReceiver(audioManager, audioLatencyChangeListener)

            // The context is kept in a field because cleanup must unregister the receiver from
            // this same context.
            context.registerReceiver(audioRouteBroadcastReceiver, audioRouteChangeIntentFilter())
        }
    }

    /**
     * Recomputes latency from the changed devices and reports it only when it differs from the
     * stored value. Example: with 0 stored, 40 is reported and stored, a second 40 is dropped,
     * then 0 is reported again.
     */
    fun onlyReportLatencyIfItChanged(
        audioLatencyChangeListener: AudioLatencyChangeListener,
        infos: Array<out AudioDeviceInfo>
    ) {
        val latency =
            getOutputLatencyOnAudioRouteChange(audioManager, infos)
        if (latency != lastSystemLatencyValue) {
            audioLatencyChangeListener.audioLatencyChanged(latency)
            lastSystemLatencyValue = latency
        }
    }

    fun cleanup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checking audioManager stands in for the callback because both are set together;
            // without the check, cleanup before registration would throw.
            if (::audioManager.isInitialized) {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
            }
        } else {
            // The receiver exists only if registration ran on a pre-23 release.
            if (::audioRouteBroadcastReceiver.isInitialized) {
                context.unregisterReceiver(audioRouteBroadcastReceiver)
            }
        }
    }

    /**
     * Attaches the shared wrapper and returns the same track for chaining;
     * removeRouteChangeOnAudioTrack detaches that same instance.
     */
    fun addRouteChangeOnAudioTrack(track: AudioTrack): AudioTrack {
        track.addOnRoutingChangedListener(
            routingChangedListener,
            null
        )
        return track
    }

    fun removeRouteChangeOnAudioTrack(audioTrack: AudioTrack): AudioTrack {
        audioTrack.removeOnRoutingChangedListener(routingChangedListener)
        return audioTrack
    }

    /**
     * Throws UninitializedPropertyAccessException if registerForDeviceCallback has not run, as do
     * the two getters below.
     */
    fun getSystemLatency(): Int {
        return getSystemOutputLatencyInMs(audioManager)
    }

    fun getOptimalSampleRate(): Int {
        return getSampleRate(audioManager)
    }

    fun getOptimalBufferSize(): Int {
        return getFramesPerBuffer(audioManager)
    }

    /**
     * Bluetooth A2DP and headset connection changes plus HDMI and wired headset plugging: the
     * route changes the pre-23 path reacts to.
     */
    private fun audioRouteChangeIntentFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
        filter.addAction("android.media.action.HDMI_AUDIO_PLUG");
        filter.addAction("android.intent.action.HEADSET_PLUG")

        return filter
    }
}
