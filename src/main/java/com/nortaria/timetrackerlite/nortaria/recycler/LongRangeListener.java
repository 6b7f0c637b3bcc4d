package com.nortaria.timetrackerlite.nortaria.recycler;

/**
 * Told by a list adapter about a change it made: four values whose meaning the adapter sets (for
 * example the ids and sort ids of the two rows a drag swapped), or an item removed from the list
 * together with its id.
 */
public interface LongRangeListener {
    void onRangeChanged(long a, long b, long c, long d);

    void onValueChanged(Object item, long id);
}
