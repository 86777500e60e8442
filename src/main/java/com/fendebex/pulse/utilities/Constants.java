package com.fendebex.pulse.utilities;

import java.util.ArrayList;
import java.util.Arrays;

public class Constants {

  /** Accent levels of a reset pattern: the first beat accented, one entry per possible beat. */
  public static final int[] DEFAULT_ACCENTS = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  /** Labels of the denominator pickers, positions 0 to 3. */
  public static final String[] denominatorValues = {"1", "2", "4", "8"};

  /**
   * Haptic waveform codes a Pulse plays, in the order of the twelve options of the haptics page.
   * The defaults of a new device (2, 5, 8) and of a bad reading (21, 1, 7) are among them.
   */
  public static final ArrayList<Integer> waveformCodes = new ArrayList<>(
      Arrays.asList(1, 2, 4, 5, 7, 8, 10, 12, 14, 17, 21, 24));

  /** Metronome tones by id; the ordinal is the tone id that RhythmUtilities maps to names. */
  public enum sbToneIdentifier {
    WOODBLOCK, SHAKER, DIGITAL, COWBELL, DVC
  }
}
