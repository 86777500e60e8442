package com.fendebex.pulse.utilities;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Metronome and device constants shared by the player, the song editor, the service and the BLE
 * package.
 */
public class Constants {

  /**
   * Accent per beat of a new rhythm, up to 16 beats: 1 (accent) on the first beat, 0 (normal) on
   * the others, as SharedPreferencesUtils.getAccents defaults them.
   */
  public static final int[] DEFAULT_ACCENTS = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * Time-signature denominators offered by the pickers, in picker order (4 at position 2, as the
   * song editor expects).
   */
  public static final String[] denominatorValues = {"1", "2", "4", "8"};

  /**
   * Haptic waveform number the device plays for each of the twelve vibration options, in option
   * order; the first three are the defaults ParseUtilities.saveSbdWaveforms falls back to.
   */
  public static final ArrayList<Integer> waveformCodes =
      new ArrayList<>(Arrays.asList(21, 1, 7, 4, 10, 12, 14, 17, 24, 27, 47, 52));

  /**
   * Tone ids in the order RhythmUtilities numbers them; only the ordinal is used.
   */
  public enum sbToneIdentifier {
    WOODBLOCK, SHAKER, DIGITAL, COWBELL, DVC
  }
}
