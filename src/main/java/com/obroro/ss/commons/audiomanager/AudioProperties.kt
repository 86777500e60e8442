package com.obroro.ss.commons.audiomanager

import android.media.AudioDeviceInfo
import android.media.AudioManager

/** The output's native sample rate, 44100 Hz when the device does not report one. */
fun getSampleRate(audioManager: AudioManager): Int =
    audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 44100

/** The output's native buffer size in frames, 256 when the device does not report one. */
fun getFramesPerBuffer(audioManager: AudioManager): Int =
    audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toIntOrNull() ?: 256

/**
 * The music stream's output latency in ms, as the system reports it for the current route
 * (AudioManager.getOutputLatency is hidden, so it is reached by reflection). Where it cannot be
 * read, two native buffers' worth is taken.
 */
fun getSystemOutputLatencyInMs(audioManager: AudioManager): Int {
    return try {
        AudioManager::class.java.getMethod("getOutputLatency", Int::class.javaPrimitiveType)
            .invoke(audioManager, AudioManager.STREAM_MUSIC) as Int
    } catch (e: Exception) {
        getFramesPerBuffer(audioManager) * 2 * 1000 / getSampleRate(audioManager)
    }
}

/** Called when output devices come or go: the system latency then belongs to the new route. */
fun getOutputLatencyOnAudioRouteChange(audioManager: AudioManager, infos: Array<out AudioDeviceInfo>): Int =
    getSystemOutputLatencyInMs(audioManager)
