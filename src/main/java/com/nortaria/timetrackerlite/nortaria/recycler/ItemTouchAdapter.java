package com.nortaria.timetrackerlite.nortaria.recycler;

/**
 * An adapter whose rows can be dragged and swiped. SwipeTouchCallback forwards the gestures here.
 */
public interface ItemTouchAdapter {
    /**
     * A dragged row has moved over another one. Returns true if the row was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * A row has been swiped away in the given ItemTouchHelper direction.
     */
    void onItemSwipe(int position, int direction);

    /**
     * A drag or swipe has ended.
     */
    void onItemClear();
}
