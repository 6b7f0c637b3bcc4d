package com.nortaria.timetrackerlite.nortaria.recycler;

/**
 * A ViewHolder told by SwipeTouchCallback when its row starts and ends being dragged or swiped.
 */
public interface ItemStateListener {
    void onSelected();

    void onClear();
}
