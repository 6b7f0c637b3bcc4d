package com.nortaria.timetrackerlite.nortaria.bottomsheet;

/**
 * One action of a bottom sheet: an icon, a title and the id the listener tells the actions apart by.
 */
public class BottomSheetItem {

    private int icon;
    private String title;
    private int id;

    public BottomSheetItem(int icon, String title, int id) {
        this.icon = icon;
        this.title = title;
        this.id = id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }
}
