package com.nortaria.timetrackerlite.nortaria.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row made of two layers: the background shown while the row is swiped away, and the foreground
 * that SwipeTouchCallback slides. A holder that leaves foreground null cannot be swiped.
 */
public abstract class SwipeViewHolder extends RecyclerView.ViewHolder {
    public View background;
    public View foreground;

    public SwipeViewHolder(View itemView) {
        super(itemView);
    }
}
