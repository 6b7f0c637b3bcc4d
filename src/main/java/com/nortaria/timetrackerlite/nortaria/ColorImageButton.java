/*
 * Holds one ARGB colour, shows it as the button's image and lets the user replace it from a fixed
 * palette. setColor is the one place that changes both the stored value and the drawable, so
 * getBtnColor always matches what is shown. A click builds a list dialog over COLORS, and the
 * picked position goes back through setColor. A new button starts with the first palette colour
 * until a caller sets another.
 */
package com.nortaria.timetrackerlite.nortaria;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

/**
 * A button that shows its colour. A click opens a dialog with a few colours, and the chosen one
 * becomes the button's colour.
 */
public class ColorImageButton extends ImageButton {

    /**
     * The dialog lists the colours in this order, and the picked position indexes straight back
     * into this array.
     */
    private static final int[] COLORS = {
            0xFF4CAF50, 0xFF2196F3, 0xFFF44336, 0xFFFF9800, 0xFF9C27B0, 0xFF00BCD4,
            0xFFFFEB3B, 0xFF795548, 0xFF607D8B, 0xFFE91E63, 0xFF8BC34A, 0xFFFFFFFF
    };

    private int color;

    /**
     * The two-argument constructor is the one layout inflation calls.
     */
    public ColorImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColor(COLORS[0]);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor();
            }
        });
    }

    /**
     * Any ARGB value is accepted, not only palette colours.
     */
    public void setColor(int color) {
        this.color = color;
        setImageDrawable(new ColorDrawable(color));
    }

    public int getBtnColor() {
        return color;
    }

    private void pickColor() {
        // 48 dp per row in pixels, worked out once per dialog: 96 with density 2.0.
        final int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        BaseAdapter colors = new BaseAdapter() {
            @Override
            public int getCount() {
                return COLORS.length;
            }

            @Override
            public Object getItem(int position) {
                return COLORS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view came from this adapter and already has its row size, so only its
                // colour is set again.
                View swatch = convertView;
                if (swatch == null) {
                    swatch = new View(parent.getContext());
                    swatch.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
                }
                swatch.setBackgroundColor(COLORS[position]);
                return swatch;
            }
        };
        new AlertDialog.Builder(getContext())
                .setAdapter(colors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the adapter position, the same index as in COLORS. Cancel
                        // leaves the colour unchanged.
                        setColor(COLORS[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
