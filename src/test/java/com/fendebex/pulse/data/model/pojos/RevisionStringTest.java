/*
 * Plain JUnit with no Robolectric: RevisionString holds an installed firmware revision; compareTo
 * with a string of an available revision returns one of its update-kind constants, while compareTo
 * with another RevisionString gives an ordering sign. isAMinorUpdateFrom is checked on those same
 * revision pairs.
 */
package com.fendebex.pulse.data.model.pojos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RevisionStringTest {

  /** The first higher part of the available firmware decides how urgent the update is. */
  @Test
  public void availableFirmwareDecidesTheUpdateKind() {
    RevisionString installed = new RevisionString("1.2.3-beta");
    // Against 1.2.3, a higher first part gives updateNecessary, a higher second part
    // updateRecommended and a higher third part updateAvailable. An equal or older revision gives
    // upToDate, so the "-beta" suffix does not make 1.2.3 count as older.
    assertEquals(RevisionString.updateNecessary, installed.compareTo("2.0.0"));
    assertEquals(RevisionString.updateRecommended, installed.compareTo("1.3.0"));
    assertEquals(RevisionString.updateAvailable, installed.compareTo("1.2.4"));
    assertEquals(RevisionString.upToDate, installed.compareTo("1.2.3"));
    assertEquals(RevisionString.upToDate, installed.compareTo("1.1.9"));
    // 1.0.13 facing a new major revision yields updateNotPossible, while 1.0.14 facing a patch
    // yields an ordinary updateAvailable. So the installed revision, and not only the first higher
    // part, decides the answer.
    assertEquals(RevisionString.updateNotPossible, new RevisionString("1.0.13").compareTo("2.0.0"));
    assertEquals(RevisionString.updateAvailable, new RevisionString("1.0.14").compareTo("1.0.15"));
  }

  /** Revisions order part by part as numbers (feature checks such as ">= 1.0.16"). */
  @Test
  public void revisionsOrderPartByPart() {
    // The parts compare as numbers: "16" beats "9" and "10" beats "9", which a
    // character-by-character comparison would get backwards.
    assertTrue(new RevisionString("1.0.16").compareTo(new RevisionString("1.0.9")) > 0);
    assertTrue(new RevisionString("1.10.0").compareTo(new RevisionString("1.9.99")) > 0);
    assertTrue(new RevisionString("2.0.0").compareTo(new RevisionString("1.99.99")) > 0);
    // A "-rc" suffix plays no part in the ordering.
    assertEquals(0, new RevisionString("1.0.16-rc").compareTo(new RevisionString("1.0.16")));
    assertTrue(new RevisionString("1.2.5").isAMinorUpdateFrom(new RevisionString("1.2.3")));
    assertFalse(new RevisionString("1.3.0").isAMinorUpdateFrom(new RevisionString("1.2.9")));
  }
}
