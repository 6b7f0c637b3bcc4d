/*
 * ItemTouchHelper asks getMovementFlags what each row may do, then reports moves and swipes, which
 * pass to the adapter as adapter positions. A gesture is bracketed by onSelectedChanged with a
 * non-idle state and by clearView. clearView resets the swiped foreground, then calls
 * adapter.onItemClear, then the holder's onClear. During a swipe the draw callbacks hand the
 * foreground view to the default UI instead of the whole row.
 */
package com.nortaria.timetrackerlite.nortaria.recycler;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Passes the drags and swipes of an ItemTouchHelper to an ItemTouchAdapter and to the
 * ItemStateListener rows. A swipe slides only the foreground of a SwipeViewHolder, so its
 * background stays in place underneath.
 */
public class SwipeTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;
    private final boolean longPressDragEnabled;
    private final boolean swipeEnabled;
    /**
     * ItemTouchHelper direction bits, for example LEFT | RIGHT, given as swipe flags only to rows
     * that can be swiped.
     */
    private final int swipeDirs;

    public SwipeTouchCallback(ItemTouchAdapter adapter, boolean longPressDragEnabled,
                              boolean swipeEnabled, int swipeDirs) {
        this.adapter = adapter;
        this.longPressDragEnabled = longPressDragEnabled;
        this.swipeEnabled = swipeEnabled;
        this.swipeDirs = swipeDirs;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A grid can also be reordered sideways.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // With a LinearLayoutManager a row moves only UP or DOWN. A grid adds START | END, so a
        // cell can also change places with its neighbour in the same line.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags |= ItemTouchHelper.START | ItemTouchHelper.END;
        }

        // Only a row with a foreground to slide can be swiped; title rows have none.
        int swipeFlags = 0;
        if (swipeEnabled && viewHolder instanceof SwipeViewHolder
                && ((SwipeViewHolder) viewHolder).foreground != null) {
            swipeFlags = swipeDirs;
        }

        // A swipeFlags of 0 means the helper never starts a swipe on this row. Drag flags are
        // always set, so whether a drag begins by long press still depends on
        // longPressDragEnabled.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // The adapter's answer is returned as is: true tells the helper the row moved.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemSwipe(viewHolder.getAdapterPosition(), direction);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a gesture ends the helper reports ACTION_STATE_IDLE, possibly with a null holder.
        // The non-idle check keeps the casts below off that case.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemStateListener) {
                ((ItemStateListener) viewHolder).onSelected();
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // The cast needs no check: the swipe state is reached only by holders that
                // getMovementFlags gave swipe flags, which are SwipeViewHolders with a non-null
                // foreground.
                getDefaultUIUtil().onSelected(((SwipeViewHolder) viewHolder).foreground);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The default drawing translates whatever view it is given by dX. Passing the
            // foreground moves only that layer; with a dX of -200 the foreground slides 200 pixels
            // left and uncovers the background on the right.
            getDefaultUIUtil().onDraw(c, recyclerView, ((SwipeViewHolder) viewHolder).foreground,
                    dX, dY, actionState, isCurrentlyActive);
        } else {
            // Drags and the idle state still move the whole item view.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            getDefaultUIUtil().onDrawOver(c, recyclerView, ((SwipeViewHolder) viewHolder).foreground,
                    dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super resets the item view. The foreground has to be reset separately, because a swipe
        // translated the foreground and not the item view. Rows without a foreground were never
        // swiped, which is why they are skipped.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SwipeViewHolder && ((SwipeViewHolder) viewHolder).foreground != null) {
            getDefaultUIUtil().clearView(((SwipeViewHolder) viewHolder).foreground);
        }
        adapter.onItemClear();
        if (viewHolder instanceof ItemStateListener) {
            ((ItemStateListener) viewHolder).onClear();
        }
    }
}
