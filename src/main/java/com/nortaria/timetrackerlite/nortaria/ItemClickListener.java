package com.nortaria.timetrackerlite.nortaria;

/**
 * Told when a list item is picked (clicked).
 */
public interface ItemClickListener {
    void onItemPicked(long id, ListItem item);
}
