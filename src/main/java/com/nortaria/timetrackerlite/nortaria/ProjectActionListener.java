package com.nortaria.timetrackerlite.nortaria;

/**
 * Told when an action from a project's popup menu is chosen; actionId is the menu item id.
 */
public interface ProjectActionListener {
    void onItemAction(int position, int actionId, ListItem item);
}
