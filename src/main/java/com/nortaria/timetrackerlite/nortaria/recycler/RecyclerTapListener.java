/*
 * Taps are detected while RecyclerView decides whether to intercept a touch. Each event is fed to
 * a GestureDetector that claims only a single tap, and onInterceptTouchEvent always returns false,
 * so the RecyclerView still scrolls and swipes as usual.
 */
package com.nortaria.timetrackerlite.nortaria.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a single tap on a RecyclerView row with the row's view and adapter position. Other
 * gestures (scrolls, swipes) go on to the RecyclerView untouched.
 */
public class RecyclerTapListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final ItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerTapListener(Context context, ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The other SimpleOnGestureListener callbacks keep their default false, so the
                // detector reports true only on the ACTION_UP that ends a tap, and only that event
                // fires the click.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // A touch on empty space below the last row finds no child and is ignored.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Because this never intercepts, onTouchEvent below is never sent a gesture.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
