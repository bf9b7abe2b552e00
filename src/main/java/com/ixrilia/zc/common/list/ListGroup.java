/*
 * Base class for a group that hands out its list items through getItems.
 */
package com.ixrilia.zc.common.list;

import java.util.List;

/**
 * A group of list items.
 */
public abstract class ListGroup {

    protected abstract List<ListItem> getItems();
}
