/*
 * List model for one project, built on `ListItem` with its id and name set in the constructor. It
 * carries the stored project fields, and separately set totals and last description. It can also
 * hold references to two `TextView`s, so duration and cost text can be updated on screen without
 * rebuilding the item.
 */
package com.nortaria.timetrackerlite.projects;

import android.widget.TextView;

import com.nortaria.timetrackerlite.nortaria.ListItem;

import java.util.Calendar;

public class ProjectItem extends ListItem {

	private String clientName;
	private long clientId;
	private float rate;
	private int color;
	private boolean archived;
	private long sortId;
	private boolean selected;
	/**
	 * `lastUsed` is in milliseconds since the epoch and is set to the current time by `touch`.
	 */
	private long lastUsed;
	private String note;
	private long totalMinutes;
	private float totalCost;
	private String lastDescription;
	
	/**
	 * These view references stay null until attached. While null, the matching text setters do
	 * nothing.
	 */
	private TextView durationView = null;
	private TextView costView = null;

	/**
	 * totalMinutes, totalCost and lastDescription stay 0 or null until setTotals and
	 * setLastDescription are called.
	 */
	public ProjectItem(String name, long clientId, String clientName, int color, boolean archived, float rate, long id, 
			long sortId, boolean selected, long lastUsed, String note) {
		this.id = id;
		this.name = name;
		this.clientId = clientId;
		this.clientName = clientName;
		this.rate = rate;
		this.color = color;
		this.archived = archived;
		
		this.sortId = sortId;
		this.selected = selected;
		this.lastUsed = lastUsed;
		this.note = note;
	}
	
	/**
	 * Both totals are replaced together. Nothing here computes them, and `rate` is not applied.
	 */
	public void setTotals(long totalMinutes,
		float totalCost) {
		this.totalMinutes = totalMinutes;
		this.totalCost = totalCost;
	}
	
	public void setLastDescription(String lastDescription) {
		this.lastDescription = lastDescription;
	}
	
	public void setDurationView(TextView tv) {
		durationView = tv;
	}
	
	/**
	 * Changes only the displayed text. Does nothing until a view is attached.
	 */
	public void setDurationText(String text) {
		if (durationView != null) {
			durationView.setText(text);
		}
	}
	
	/**
	 * `costView` is the same pattern as `durationView`. Text set before a view is attached is
	 * dropped, not stored.
	 */
	public void setCostView(TextView tv) {
		costView = tv;
	}
	
	public void setCostText(String text) {
		if (costView != null) {
			costView.setText(text);
		}
	}

	public void setNote(String text) {
		note = text;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	/**
	 * Stamps `lastUsed` with the current time from `Calendar`. Only this object changes; nothing
	 * is persisted here.
	 */
	public void touch() {
		Calendar c = Calendar.getInstance();
		lastUsed = c.getTimeInMillis();
	}

	public boolean isSelected() {
		return selected;
	}

	public String getClientName() {
		return clientName;
	}

	public long getClientId() {
		return clientId;
	}

	public String getNote() {
		return note;
	}
	
	public long getLastUsed() {
		return lastUsed;
	}

	public float getRate() {
		return rate;
	}
	
	public int getColor() {
		return color;
	}
	
	public long getSortId() {
		return sortId;
	}
	
	public long getTotalMinutes() {
		return totalMinutes;
	}
	
	public String getLastDescription() {
		return lastDescription;
	}
	
	public boolean getArchived() {
		return archived;
	}
	
	public float getTotalCost() {
		return totalCost;
	}
}
