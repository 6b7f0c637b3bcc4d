/*
 * Holds one tracker row: its project, whether it runs, its start time and its description. All are
 * set once in the constructor and only read afterwards.
 */
package com.nortaria.timetrackerlite.trackers;

import com.nortaria.timetrackerlite.nortaria.ListItem;

public class Tracker extends ListItem{
	private long projectId;
	private boolean running;
	private long startTime;
	private String description;

	public Tracker(long projectId, boolean running, long startTime, String description) {
		super();
		this.projectId = projectId;
		this.running = running;
		this.startTime = startTime;
		this.description = description;
	}

	public long getProjectId() {
		return projectId;
	}

	public boolean isRunning() {
		return running;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public String getDescription() {
		return description;
	}
}
