package com.nortaria.timetrackerlite.nortaria.bottomsheet;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;

import com.nortaria.timetrackerlite.nortaria.ListItem;

/**
 * A bottom sheet dialog that remembers the list item its actions apply to.
 */
public class BottomSheet extends BottomSheetDialog {

    private ListItem item;

    public BottomSheet(Context context) {
        super(context);
    }

    public void setItem(ListItem item) {
        this.item = item;
    }

    public ListItem getItem() {
        return item;
    }
}
