/*
 * Client list item built from just a name for a new entry, or from a name and its stored id.
 */
package com.nortaria.timetrackerlite.clients;

import com.nortaria.timetrackerlite.nortaria.ListItem;

/**
 * Client
 */
public class Client
        extends ListItem
{
    public Client(String name)
    {
        this.name = name;
    }

    public Client(String name, long id)
    {
        this.name = name;
        this.id = id;
    }
}
