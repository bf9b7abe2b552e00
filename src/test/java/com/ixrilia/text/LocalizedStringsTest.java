/*
 * Checks the shared string table for lookups and placeholder formatting, then parses a one-line
 * table through the private static parseLines to test an escaped percent sign.
 */
package com.ixrilia.text;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class LocalizedStringsTest {

  @Test
  public void loadsTableWithPlaceholdersAndEscapes() throws Exception {
    LocalizedStrings s = LocalizedStrings.getInstance();
    assertEquals("Device is not paired.", s.getString(0));
    assertEquals("Connecting to JS1", s.format(3, new Object[] {"JS1"}));
    assertNull(s.getString(7));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> s.getString(3));

    // the shipped messages hold no escape: a table parsed as the shipped one is
    Method parse = LocalizedStrings.class.getDeclaredMethod("parseLines", String.class);
    parse.setAccessible(true);
    // The literal holds one backslash, so the line reads Battery %0\%: %0 takes the first argument
    // and \% stays a plain percent sign, giving Battery 80%.
    LocalizedStrings t = (LocalizedStrings) parse.invoke(null, "Battery %0\\%\n");
    assertEquals("Battery 80%", t.format(0, new Object[] {80}));
  }
}
