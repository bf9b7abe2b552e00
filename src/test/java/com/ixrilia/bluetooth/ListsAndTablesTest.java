/*
 * Unit tests without Robolectric: DeviceList must give a live, read-only view of its items, and
 * ValueTable must derive a range and completeness from the values it is given.
 */
package com.ixrilia.bluetooth;

import static org.junit.Assert.*;

import com.ixrilia.zc.common.list.ListItem;
import java.util.List;
import org.junit.Test;

public class ListsAndTablesTest {

  @Test
  public void deviceListGivesLiveReadOnlyView() {
    DeviceList list = new DeviceList();
    // The view is taken before any add, so the assertion below shows that it follows later
    // changes.
    List<ListItem> view = list.getItems();
    ListItem a = new ListItem() {};
    ListItem b = new ListItem() {};
    list.addItem(a);
    list.addItem(b);
    list.removeItem(a);
    // Removing an item that is already gone is expected to change nothing and not throw.
    list.removeItem(a);
    assertEquals(List.of(b), view);
    assertThrows(UnsupportedOperationException.class, () -> view.add(a));
  }

  @Test
  public void valueTableRangesAndCompleteness() {
    ValueTable t = new ValueTable();
    // A table with no values counts as complete.
    assertTrue(t.isComplete());
    t.setValueCount(3);
    t.setValue(0, 8);
    assertFalse(t.isComplete());
    t.setValue(1, 32);
    t.setValue(2, 1);
    assertTrue(t.isComplete());
    // Each value acts as a signed bit width: 8 gives -2^7..2^7-1, 1 gives -1..0 and 32 the whole
    // int range.
    assertEquals(-128, t.getMinValue(0));
    assertEquals(127, t.getMaxValue(0));
    assertEquals(Integer.MIN_VALUE, t.getMinValue(1));
    assertEquals(Integer.MAX_VALUE, t.getMaxValue(1));
    assertEquals(-1, t.getMinValue(2));
    assertEquals(0, t.getMaxValue(2));
  }
}
