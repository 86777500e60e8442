package com.fendebex.pulse.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class RhythmUtilitiesTest extends AppTestBase {

  /** The subdivision picker shows a denominator's glyphs and stores the identifier of the picked one. */
  @Test
  public void everySubdivisionGlyphRoundTripsThroughItsIdentifier() {
    for (int denominator : new int[] {1, 2, 4, 8}) {
      String[] glyphs = RhythmUtilities.getSubdivisionsStringArrayForDenominator(denominator);
      assertEquals(15, glyphs.length);
      for (int index = 0; index < glyphs.length; index++) {
        int identifier = RhythmUtilities.getSubdivisionIdentifierForString(glyphs[index]);
        assertEquals(denominator + "/" + index, index < 7 ? index + 1 : index == 7 ? 15 : index, identifier);
        assertEquals(glyphs[index],
            RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(denominator, identifier));
      }
    }
    assertNull(RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(4, 0));
    assertNull(RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(4, 16));
    assertNull(RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(3, 1));
  }

  /** Default songs, bar defaults and the count-in hold one accent and one subdivision per beat. */
  @Test
  public void rhythmsHoldOneAccentAndSubdivisionPerBeat() {
    for (Song song : RhythmUtilities.createDefaultRhythms()) {
      SongSection section = song.getSections().get(0);
      assertEquals(song.getName(), section.getNumerator(), section.getAccents().size());
      assertEquals(song.getName(), section.getNumerator(), section.getSubdivisions().size());
    }
    assertEquals(Arrays.asList(1, 0, 0), RhythmUtilities.getDefaultAccents(3));
    assertEquals(16, RhythmUtilities.getDefaultAccents(17).size());
    assertEquals(Arrays.asList(1, 1, 1), RhythmUtilities.getDefaultSubdivisions(3));
    assertArrayEquals(new int[] {2, 2, 2}, RhythmUtilities.getAccentsForCountIn(3));
    assertArrayEquals(new int[] {1, 1, 1}, RhythmUtilities.getSubdivisionsForCountIn(3));
  }

  /**
   * Stored tone names of 0 to 4 map back to their ids (others fall back to 5), and every tone's
   * sound files are in the assets: one per accent slot, one per beat for DVC.
   */
  @Test
  public void toneIdsMapToNamesAndSoundFiles() throws Exception {
    for (int id = 0; id <= 20; id++) {
      String tone = RhythmUtilities.getToneStringForId(id);
      assertEquals(tone, Math.min(id, 5), RhythmUtilities.getToneIdForString(tone));
      for (int file = 0; file < (id == 4 ? 16 : 3); file++) {
        RuntimeEnvironment.getApplication().getAssets()
            .open(RhythmUtilities.getSoundFilename(tone, file)).close();
      }
    }
    assertEquals("Unknown", RhythmUtilities.getToneStringForId(21));
  }

  /** The bpm shows without a trailing ".0" only when it is whole. */
  @Test
  public void bpmShowsWholeNumbersPlain() {
    assertEquals("120", RhythmUtilities.getBpmAsPresentableString(120f));
    assertEquals("120.5", RhythmUtilities.getBpmAsPresentableString(120.5f));
  }
}
