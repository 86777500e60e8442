package com.fendebex.pulse.services;

/**
 * The engine's one test hook: a frame budget lets the audio thread write that many frames at once,
 * without the clock, then wait for more; -1 goes back to real-time pacing.
 */
public class EngineTestHook {
  static {
    try {
      Class.forName(SBService.class.getName()); // its static block loads native-audio-jni
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  public static native void nativeSetFrameBudget(long frames);
}
