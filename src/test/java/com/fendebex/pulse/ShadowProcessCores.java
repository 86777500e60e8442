package com.fendebex.pulse;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Robolectric's Process with the one answer it lacks: Android gives getExclusiveCores() the cores
 * kept for the foreground app (none on this host), where Robolectric returns null, on which
 * SBService's engine setup fails. Registered for every test in robolectric.properties.
 */
@Implements(Process.class)
public class ShadowProcessCores extends ShadowProcess {

  @Implementation
  protected static int[] getExclusiveCores() {
    return new int[0];
  }
}
