package com.fendebex.pulse.utilities;

/**
 * Unit conversion and number checks for the views and the library.
 */
public class MeasureUtils {

  /**
   * Density-independent pixels to pixels at the given display density, rounded to the nearest
   * pixel.
   */
  public static int dpToPixels(float density, int dp) {
    return Math.round(dp * density);
  }

  /**
   * True when the text is a non-empty run of digits, as in the "(2)" suffix of a copied name.
   */
  public static boolean isNumeric(String text) {
    if (text == null || text.isEmpty()) {
      return false;
    }
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isDigit(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
