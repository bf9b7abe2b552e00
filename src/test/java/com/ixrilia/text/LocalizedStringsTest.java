package com.ixrilia.text;

import static org.junit.Assert.*;

import org.junit.Test;

public class LocalizedStringsTest {

  @Test
  public void loadsTableWithPlaceholdersAndEscapes() {
    LocalizedStrings s = LocalizedStrings.getInstance();
    assertEquals("Device is not paired.", s.getString(0));
    assertEquals("Connecting to JS1", s.format(3, new Object[] {"JS1"}));
    assertEquals("Battery 80%", s.format(10, new Object[] {80}));
    assertNull(s.getString(11));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> s.getString(3));
  }
}
