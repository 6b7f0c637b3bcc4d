/*
 * Holds one line of the job report: a name stored in the inherited name field, a duration and cost
 * total, a nesting level, a colour and a highlight flag. ReportJobTable creates these rows with
 * levels 1 to 3, and ReportExporter styles them by level and highlight.
 */
package com.nortaria.timetrackerlite.reports.job;

import com.nortaria.timetrackerlite.nortaria.ListItem;

import java.util.HashMap;

public class ReportRow extends ListItem {

    private long duration;
    private float cost;
    /**
     * The report uses levels 1 to 3, with 1 as the outermost group.
     */
    private int level;
    private int color;
    private boolean highlighted;

    private HashMap<Long, Long> cache;

    public ReportRow(String record, long duration, float cost, int level, int color, boolean highlighted) {
        name = record;
        this.duration = duration;
        this.cost = cost;
        this.level = level;
        this.color = color;
        this.highlighted = highlighted;
        this.cache = new HashMap<>();
    }

    public long getDuration() {
        return duration;
    }

    public void setCost(float value) { cost = value; }

    public void setDuration(long value) { duration = value; }

    public float getCost() {
        return cost;
    }

    public int getLevel() {
        return level;
    }

    public int getColor() { return color; }

    public boolean isHighlighted() {
        return highlighted;
    }
}
