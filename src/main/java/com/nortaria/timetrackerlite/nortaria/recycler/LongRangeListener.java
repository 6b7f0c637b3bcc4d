package com.nortaria.timetrackerlite.nortaria.recycler;

/**
 * Told by a list adapter about a change it made: a pair of ranges (for example the ids and sort
 * ids of two rows swapped by a drag), or a value removed from the list together with its id.
 */
public interface LongRangeListener {
    void onRangeChanged(long from, long to, long fromValue, long toValue);

    void onValueChanged(Object item, long id);
}
