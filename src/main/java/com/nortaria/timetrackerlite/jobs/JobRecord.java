/*
 * Holds one job's client, project, time span, duration, cost, notes, colour and hourly price. The
 * job id is kept in the inherited id.
 */
package com.nortaria.timetrackerlite.jobs;

import com.nortaria.timetrackerlite.nortaria.ListItem;

/**
 * Represents a record in JobTable
 */
public class JobRecord extends ListItem {
    private long clientId;
    private String clientName;
    private long projectId;
    private String projectName;
    /**
     * Epoch milliseconds, matching the start and end values JobActivity passes in.
     */
    private long startDate;
    private long endDate;
    /**
     * JobActivity fills this from AppUtils.durationMinutes. setStartDate and setEndDate never
     * update it, so callers must set it themselves.
     */
    private long duration;
    private float cost;
    private String notes;
    private int color;
    /**
     * Price per hour. JobActivity derives it as cost divided by hours.
     */
    private float price;

    /**
     * jobId comes fifth, between the project and the dates, not first. JobActivity passes 0 here,
     * along with empty names and colour 0, when inserting a copy.
     */
    public JobRecord(long clientId, String clientName, long projectId, String projectName,
                     long jobId, long startDate, long endDate, long duration, float cost, String notes, int color, float price) {
        this.id = jobId;
        this.clientId = clientId;
        this.clientName = clientName;
        this.projectId = projectId;
        this.projectName = projectName;
        this.startDate = startDate;
        this.endDate = endDate;
        this.duration = duration;
        this.cost = cost;
        this.notes = notes;
        this.color = color;
        this.price = price;
    }

    public long getClientId() {
        return clientId;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public String getClientName() {
        return clientName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getProjectName() {
        return projectName;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getDuration() {
        return duration;
    }

    public float getCost() {
        return cost;
    }

    public String getNotes() {
        return notes;
    }

    public int getColor() {
        return color;
    }

    public float getPrice() {
        return price;
    }
}
