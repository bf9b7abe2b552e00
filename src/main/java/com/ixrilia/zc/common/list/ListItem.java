package com.ixrilia.zc.common.list;

/**
 * An entry of a ListGroup.
 */
public interface ListItem {
}
