package com.fendebex.pulse.utilities;

import com.fendebex.pulse.data.model.pojos.RevisionString;

/**
 * A color code is an index into appColors: 0 white, 1 green, 2 blue, 3 pink, 4 no color, 5 azure
 * (6 is an older code for azure). A Pulse shows a code as four LED bytes, red, green, blue and
 * white. Hardware revision 2.0.0 and up has brighter LEDs and gets its own, dimmer byte table.
 */
public class ColorUtilities {

  /** Screen colors (ARGB) for the codes; no color is fully transparent. */
  public static final int[] appColors = {
      0xFFFFFFFF, 0xFF00FF00, 0xFF0000FF, 0xFFFF0080, 0x00000000, 0xFF0080FF, 0xFF0080FF
  };

  private static final int[][] LEGACY_RGBW = {
      {0, 0, 0, 255}, {0, 255, 0, 0}, {0, 0, 255, 0}, {255, 0, 80, 0}, {0, 0, 0, 0}, {0, 160, 255, 0}, {0, 160, 255, 0}
  };

  private static final int[][] HW_TWO_RGBW = {
      {0, 0, 0, 128}, {0, 160, 0, 0}, {0, 0, 200, 0}, {200, 0, 60, 0}, {0, 0, 0, 0}, {0, 100, 200, 0}, {0, 100, 200, 0}
  };

  /** LED identifiers of the status light on legacy and on revision 2.0.0+ hardware. */
  private static final int LEGACY_STATUS_LED = 7;
  private static final int HW_TWO_STATUS_LED = 8;

  private static boolean isHwTwoOrHigher(RevisionString hardwareRevision) {
    return hardwareRevision != null && hardwareRevision.isRevisionTwoOrHigher();
  }

  /** The four LED bytes for a code; an unknown code gives white. */
  public static byte[] getPulseRgbwColors(int colorCode, RevisionString hardwareRevision) {
    int[][] table = isHwTwoOrHigher(hardwareRevision) ? HW_TWO_RGBW : LEGACY_RGBW;
    int[] rgbw = table[colorCode >= 0 && colorCode < table.length ? colorCode : 0];
    return new byte[]{(byte) rgbw[0], (byte) rgbw[1], (byte) rgbw[2], (byte) rgbw[3]};
  }

  /**
   * The code whose LED bytes, in either table, lie nearest to the first four given bytes. Fewer
   * than four bytes give 0.
   */
  public static int getColorCodeFromByteArray(byte[] rgbw) {
    if (rgbw == null || rgbw.length < 4) {
      return 0;
    }
    int best = 0;
    int bestDistance = Integer.MAX_VALUE;
    for (int[][] table : new int[][][]{HW_TWO_RGBW, LEGACY_RGBW}) {
      for (int code = 0; code < table.length; code++) {
        int distance = 0;
        for (int i = 0; i < 4; i++) {
          int d = (rgbw[i] & 0xFF) - table[code][i];
          distance += d * d;
        }
        if (distance < bestDistance) {
          best = code;
          bestDistance = distance;
        }
      }
    }
    return best;
  }

  /**
   * True when the bytes are a legacy color that revision 2 and 3 hardware shows differently, so
   * the color has to be sent again with that hardware's bytes.
   */
  public static boolean isLegacyColorForHwTwoOrThree(byte[] rgbw) {
    if (rgbw == null || rgbw.length < 4) {
      return false;
    }
    for (int code = 0; code < LEGACY_RGBW.length; code++) {
      boolean legacy = true;
      boolean sameOnHwTwo = true;
      for (int i = 0; i < 4; i++) {
        legacy &= (rgbw[i] & 0xFF) == LEGACY_RGBW[code][i];
        sameOnHwTwo &= LEGACY_RGBW[code][i] == HW_TWO_RGBW[code][i];
      }
      if (legacy && !sameOnHwTwo) {
        return true;
      }
    }
    return false;
  }

  public static int getStatusColorIdentifier(RevisionString hardwareRevision) {
    return isHwTwoOrHigher(hardwareRevision) ? HW_TWO_STATUS_LED : LEGACY_STATUS_LED;
  }
}
