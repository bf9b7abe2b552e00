/*
 * A ListGroup whose items sit in a private ArrayList; callers see them only through an
 * unmodifiable view, and add or remove them through package-private methods that lock on that
 * view.
 */
package com.ixrilia.bluetooth;

import com.ixrilia.zc.common.list.ListGroup;
import com.ixrilia.zc.common.list.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * device list
 */
public class DeviceList
        extends
        ListGroup
{
    /* ************************************************************************ */
    /* Fields                                                                   */
    /* ************************************************************************ */

    private final ArrayList<ListItem> items =
            new ArrayList<ListItem>(1);

    /**
     * The view is backed by items, so it shows later additions and removals; it is also the lock
     * object, so a reader that locks it while iterating excludes addItem and removeItem.
     */
    private final List<ListItem> readOnlyItems =
            Collections.unmodifiableList(items);

    /* ************************************************************************ */
    /* ListGroup methods                                                        */
    /* ************************************************************************ */

    /**
     * Gets readonly items
     * 
     * @return Items
     */
    @Override
    protected List<ListItem> getItems()
    {
        return readOnlyItems;
    }

    /**
     * Adds item
     * 
     * @param device item to add
     */
    void addItem(ListItem device)
    {
        synchronized (readOnlyItems) {
            items.add(device);
        }
    }

    /**
     * Removes item
     * 
     * @param device item to remove
     */
    void removeItem(ListItem device)
    {
        synchronized (readOnlyItems) {
            // remove drops only the first element equal to device; an item added twice stays once.
            items.remove(device);
        }
    }
}
