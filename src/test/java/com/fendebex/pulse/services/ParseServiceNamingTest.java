/*
 * Checks ParseService.checkName on a service Robolectric builds but never starts, with the app's
 * process state cleared by AppTestBase after the test.
 */
package com.fendebex.pulse.services;

import static org.junit.Assert.assertEquals;

import com.fendebex.pulse.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ParseServiceNamingTest extends AppTestBase {

  /** A taken name gets "(1)", or its numeric "(n)" suffix goes up by one. */
  @Test
  public void takenNamesGetANumberSuffix() {
    ParseService service = Robolectric.buildService(ParseService.class).get();
    assertEquals("Set(1)", service.checkName("Set"));
    assertEquals("Set(10)", service.checkName("Set(9)"));
    // Only a "(digits)" suffix is incremented: "(a)", "()" and an unmatched ")" each get "(1)"
    // appended after the whole name.
    assertEquals("Set(a)(1)", service.checkName("Set(a)"));
    assertEquals("Set()(1)", service.checkName("Set()"));
    assertEquals("a)(1)", service.checkName("a)"));
  }
}
