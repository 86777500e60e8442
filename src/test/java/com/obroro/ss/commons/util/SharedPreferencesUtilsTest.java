/*
 * Exercises SharedPreferencesUtils against Robolectric's application context. Accents and the
 * time-signature numerator are stored under separate keys, so each read depends on the order of
 * the writes before it.
 */
package com.obroro.ss.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fendebex.pulse.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SharedPreferencesUtilsTest extends AppTestBase {

  private final Context context = RuntimeEnvironment.getApplication();

  /** The metronome's last accents: one per beat of the stored numerator, all 16 keys usable. */
  @Test
  public void accentsFollowTheStoredNumerator() {
    // Nothing is stored yet, so four beats come back, with only the first accented.
    assertArrayEquals(new int[] {1, 0, 0, 0}, SharedPreferencesUtils.getAccents(context));
    int[] sixteen = {2, 1, 3, 0, 1, 2, 3, 1, 2, 1, 3, 0, 1, 2, 3, 2};
    SharedPreferencesUtils.setAccents(context, sixteen);
    SharedPreferencesUtils.setInt(context, "last_set_time_signature_numerator", 16);
    assertArrayEquals(sixteen, SharedPreferencesUtils.getAccents(context));

    // The reset is given 3 beats. Read back at a numerator of 5, the first three stored accents
    // stay and the rest come back 0, though the fifth was 1 before.
    SharedPreferencesUtils.resetAccentsToStandardTactoneOnNumeratorChange(context, 3);
    SharedPreferencesUtils.setInt(context, "last_set_time_signature_numerator", 5);
    assertArrayEquals(new int[] {2, 1, 3, 0, 0}, SharedPreferencesUtils.getAccents(context));
  }

  /** A counter starts at 0; the review counters move only while the review prompt is enabled. */
  @Test
  public void countersIncrement() {
    String key = "setlist_successfully_created";
    SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(context, key);
    // -1 is the default passed in, so the key was never written while the prompt was off.
    assertEquals(-1, SharedPreferencesUtils.getInt(context, key, -1));
    SharedPreferencesUtils.setBoolean(context, "app_review_prompt_enabled", true);
    SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(context, key);
    SharedPreferencesUtils.incrementValue(context, key);
    // From no stored value, the first increment gives 1 and the second gives 2.
    assertEquals(2, SharedPreferencesUtils.getInt(context, key, -1));
  }
}
