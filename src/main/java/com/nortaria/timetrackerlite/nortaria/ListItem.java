package com.nortaria.timetrackerlite.nortaria;

/**
 * Base of the list models: a row id and a display name.
 */
public class ListItem {

    protected long id;
    protected String name;

    public ListItem() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
