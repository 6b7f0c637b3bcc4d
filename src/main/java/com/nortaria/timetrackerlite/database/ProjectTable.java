/*
 * Reads and writes the projects table and the tracker row that goes with each project, all through
 * App.getDatabase(). Reads run on the caller's thread. getProjects joins trackers and clients,
 * then calls setStats on each row to add job totals for a chosen period and the latest job
 * description. Writes are wrapped in small AsyncOperation classes that are handed to runAsync with
 * a Loader, and each write that succeeds asks the widget provider to refresh. Adding a project
 * also inserts its tracker row and deleting one removes it, so the two tables stay paired by
 * project id, and every database call here logs its own exception instead of throwing.
 */
package com.nortaria.timetrackerlite.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.TrackerAppWidgetProvider;
import com.nortaria.timetrackerlite.trackers.Tracker;
import com.nortaria.timetrackerlite.trackers.TrackerQueries;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.data.AsyncOperation;
import com.nortaria.timetrackerlite.nortaria.data.AsyncTable;
import com.nortaria.timetrackerlite.projects.ProjectItem;

import java.util.ArrayList;
import java.util.List;

public class ProjectTable extends AsyncTable <ProjectItem> {
    // ---------------------------------------------------------------------------------------------
    // Table Constants
    // ---------------------------------------------------------------------------------------------
    private final static String TB_PROJECTS = "projects";
    /**
     * Column names of the projects table: _id is the row id, and sortid holds the display position
     * that getProjects orders by and updateSortId rewrites.
     */
    private final static String F_NAME = "name" ;
    private final static String F_CLIENT_ID = "clientid" ;
    private final static String F_ARCHIVED = "archived";
    private final static String F_COLOR = "color" ;
    private final static String F_RATE = "rate" ;
    private final static String F_ID = "_id";
    private final static String F_SORT = "sortid";
    
    //-----------------------------------------------------------------------------------------------------
    // Public utilities
    //-----------------------------------------------------------------------------------------------------
    public static void updateSortIdAsync(long id, long from, long toId, long to, Loader<?> taskListener) {
    	(new ProjectTable()).updateSortId(id, from, toId, to, taskListener);
    }
    
    //-----------------------------------------------------------------------------------------------------
    // database utilities
    //-----------------------------------------------------------------------------------------------------
	private void setStats(ProjectItem project, Bundle data)
	{
		// Each of the two queries has its own catch. A failed total still lets the last description
		// load.
		long dur = 0;
		float sum = 0;
		// Any value other than AppUtils.PERIOD_ALL is passed, with the same bundle, to AppUtils to
		// get the start and end bounds of the period.
		int filter = data.getInt("filterPeriod");

		// select sum of all jobs of the project
		String[] where2;
		// Stays empty for the all-time case, so that query has only the project id placeholder.
		String period = "";
		if( filter != AppUtils.PERIOD_ALL ) 
		{
			// The argument order follows the placeholders: project id first, then the start and
			// end of the period, both inclusive.
			where2 = new String[3];
			period  = " AND (startDate >= ? AND startDate <= ?) ";
			long pStart = AppUtils.getPeriodStart(filter, data);
			long pEnd = AppUtils.getPeriodEnd(filter, data);
			where2[0] = java.lang.Long.toString(project.getId());
			where2[1] = java.lang.Long.toString(pStart);
			where2[2] = java.lang.Long.toString(pEnd);
		}
		else  
		{
			where2 = new String[1];
			where2[0] = java.lang.Long.toString( project.getId() );
		}

		try 
		{
	  		// The inner query groups by projectId, so it yields one row or none. None means the
	  		// project has no job in the period, so setTotals is skipped and the item keeps its
	  		// existing totals.
	  		Cursor cursor = App.getDatabase().query(
  				"select " +
  				"job.duration as duration, job.cost as cost " +
				"from " +
				" (select " +
				" projectId, " +
				" SUM(duration) as duration, " +
				" SUM(cost) as cost " +
				" from " +
				" jobs" +
				" where " +
				" projectId = ? " + period +
				" group by projectId" +
				") as job",
				where2);

			if (cursor != null) 
			{
				if (cursor.moveToFirst()) 
				{
					dur = AppUtils.CursorReader.getLong(cursor, "duration");
					sum = AppUtils.CursorReader.getFloat(cursor, "cost");
					project.setTotals(dur, sum);
				}
			}
			
			if( cursor != null ) 
				cursor.close();	
		} 
		catch (Exception e) 
		{ 
			AppUtils.logError("ProjectTable.setStat 1",e);
		}
		
		// update the last job description
		try 
		{
			String[] where = new String[1];
			where[0] = java.lang.Long.toString( project.getId() );
			// The description comes from the job with the latest endDate and has no period filter.
			// It can therefore come from a job outside the period the totals cover.
			Cursor cursor = App.getDatabase().query(
				"select description" +
				" from jobs" +
				" where projectId = ? " +
				" order by endDate DESC " +
				" limit 1" ,
				where);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					 project.setLastDescription( 
						AppUtils.CursorReader.getString(cursor, "description") 
					 );
				}
			}
			if( cursor != null )
				cursor.close();
		} 
		catch (Exception e) 
		{ 
			AppUtils.logError("ProjectTable.setStat 2",e);
		}
	}
    
    //----------------------------------------------------------------------------------------------
	// public async methods
    //----------------------------------------------------------------------------------------------
	
	// static method
	public static void addProject(ProjectItem project, Loader<?> taskListener){
		(new ProjectTable()).addProjectAsync(project, taskListener);
	}
	
	// static method
	public static void deleteProject(ProjectItem project, Loader<?> taskListener){
		(new ProjectTable()).deleteProjectAsync(project, taskListener);
	}
	
	// static method
	public static void updateProject(ProjectItem project, Loader<?> taskListener){
		(new ProjectTable()).updateProjectAsync(project, taskListener);
	}
	
    //----------------------------------------------------------------------------------------------
	// public sync methods
    //----------------------------------------------------------------------------------------------
	public int countActiveProjects() {
		// Starts at 0, so a failed query and an empty cursor both return 0.
		int count = 0;
    	try {
    		Cursor cursor = null;
    		// Counts rows whose archived flag is 0. An aggregate without GROUP BY yields one row,
    		// so the else branch is reached only on a null cursor.
    		cursor = App.getDatabase().query("select COUNT("+F_ID+") as num from " +  TB_PROJECTS + " where "+ F_ARCHIVED +" = 0" , null);
    		if (cursor != null && cursor.getCount() > 0) {
    			cursor.moveToFirst();
    			count = AppUtils.CursorReader.getInt(cursor,"num");
    		} else {
    			count = 0;
    		}
    		if( cursor != null )
    			cursor.close();
		} catch (Exception e) {
			AppUtils.logError("ProjectTable.getActiveProjects",e);
		}
		return count;
	}

    /**
     * Loads one project and its client name by id, or returns null when no row matches or the
     * query fails. The left join keeps projects that have no matching client.
     */
    public ProjectItem getProject(long projectId) {
    	ProjectItem pi = null;
    	try {
    		Cursor cursor = null;
    		String[] where = new String[1];
    		where[0] = java.lang.Long.toString(projectId); 
    		
    		cursor = App.getDatabase().query(
    				"select " +
    				" p." + F_ID + ",p." + F_NAME + ",p." + F_CLIENT_ID + ",p." + F_SORT + ", p." + F_RATE + ",p." + F_COLOR + ",p." + F_ARCHIVED + ",c.name as clientName" +
    				" from " +  
    				" " + TB_PROJECTS + " as p " +
    				" left join clients as c on " + " p." + F_CLIENT_ID +  " = c._id" +
    				" where p." + F_ID + " = ?", where);

    		if (cursor != null && cursor.getCount() > 0) {
    			cursor.moveToFirst();
    			String name = AppUtils.CursorReader.getString(cursor,F_NAME);
    			long clientId = AppUtils.CursorReader.getLong(cursor,F_CLIENT_ID);
    			String clientName = AppUtils.CursorReader.getString(cursor,"clientName"); 
    			float rate = AppUtils.CursorReader.getFloat(cursor,F_RATE); 
    			int color = AppUtils.CursorReader.getInt(cursor,F_COLOR);
    			boolean archived = AppUtils.CursorReader.getBoolean(cursor,F_ARCHIVED);
    			long id = AppUtils.CursorReader.getLong(cursor,F_ID);
    			long sortId = AppUtils.CursorReader.getLong(cursor,F_SORT);
    			// Tracker fields get defaults (not running, start 0, empty description) and
    			// setStats is not called, so this item carries no totals or last description.
    			pi = new ProjectItem( name, clientId,  clientName,  color, archived,  rate, id, sortId, false, 0, "" );
    		} else {
    			pi = null;
    		}
    		if( cursor != null )
    			cursor.close();
		} catch (Exception e) {
			AppUtils.logError("ProjectTable.getRecord",e);
		}
		return pi; 
    }
	
    /**
     * Returns projects ordered by sortid, each with tracker state, client name and the stats from
     * setStats for the period in data. It returns null when no row matches or the outer query
     * fails. period filters on the archive flag: 1 gives active projects, any other positive value
     * gives archived ones, and 0 or less gives both. A clientId above 0 also limits the result to
     * that client.
     */
    public List<ProjectItem> getProjects( int period, long clientId, Bundle data) {
    	List<ProjectItem> projects = null;
    	try {
    		Cursor cursor = null;
    		String where = "";
    		// Stays null when no filter applies, so the query then runs without arguments.
    		String[] where2 = null;
    		
    		// For example, period 2 with clientId 5 builds " where p.archived = ? AND c._id = ? "
    		// with the arguments "1" and "5".
    		if( period > 0)
    		{
    			where = " where p." + F_ARCHIVED + " = ? ";

    			if( clientId > 0)
    			{
    				where += " AND c._id = ? ";
    				if( period == 1 ){
    					where2 = new String[2];
    					where2[0] = "0";
    					where2[1] = java.lang.Long.toString(clientId);
    				}
    				else{
    					where2 = new String[2];
    					where2[0] = "1";
    					where2[1] = java.lang.Long.toString(clientId);
    				}
    					
    			}
    			else
    			{
    				if( period == 1 )
    				{
    					where2 = new String[1];
    					where2[0] = "0"; // active = 0  
    				}
    				else
    				{
    					where2 = new String[1];
    					where2[0] = "1"; // archived = 1
    				}
    			} 
    		}
    		else if( clientId > 0)
    		{
    			where = " where c._id = ? ";
				where2 = new String[1];
				where2[0] = java.lang.Long.toString(clientId);
    		}
    		
    		// Each project is joined to its tracker row for running, starttime and description,
    		// and to its client through the project's clientid.
    		cursor = App.getDatabase().query(
    			"select " +
    			" p." + F_ID + 
    			",p." + F_NAME + 
    			",p." + F_SORT + 
    			", p." + F_CLIENT_ID + 
    			",p." + F_RATE + 
    			",p." + F_COLOR + 
    			",p." + F_ARCHIVED + 
    			",c.name as clientName " +
    			", t.running as running" +
    			", t.starttime as starttime" +
    			", t.description as description " + 
    			" from " +  
    			" " + TB_PROJECTS + " as p " +
    			" left join trackers as t on " + " p." + F_ID +  " = t.projectid" + 
    			" left join clients as c on " + " p." + F_CLIENT_ID +  " = c._id" +
    			where + " order by p." + F_SORT, where2);
   	
    		if (cursor != null) {
    			if (cursor.moveToFirst()) {
    				// Created only once a first row exists, so an empty result returns null rather
    				// than an empty list.
    				projects = new ArrayList<ProjectItem>();
    				do 
    				{
    					// A failure on one row is logged and that row is left out; the loop goes
    					// on with the next row.
    					try 
    	    			{
    						String name = AppUtils.CursorReader.getString(cursor,F_NAME);
    						long id     = AppUtils.CursorReader.getLong(cursor,F_ID);
    						long client = AppUtils.CursorReader.getLong(cursor,F_CLIENT_ID);
    						float rate = AppUtils.CursorReader.getFloat(cursor,F_RATE);
    						int color   = AppUtils.CursorReader.getInt(cursor,F_COLOR);
    						boolean archived = AppUtils.CursorReader.getBoolean(cursor,F_ARCHIVED);
    						String clientName = AppUtils.CursorReader.getString(cursor,"clientName"); 
    						long sortId = AppUtils.CursorReader.getLong(cursor,F_SORT);
    						boolean running = AppUtils.CursorReader.getBoolean(cursor,"running");
    						long startTime = AppUtils.CursorReader.getLong(cursor,"starttime");
    						String description = AppUtils.CursorReader.getString(cursor,"description");
    						ProjectItem pi = new ProjectItem( name, client,  clientName,  color, archived,  rate, id, sortId, running, startTime, description );
    						// Runs two more queries for each project on this thread, so the cost
    						// grows with the number of projects.
    						setStats( pi, data );
    						projects.add(pi);
    	    			} 
    					catch(Exception e)
    	    			{ 
    						AppUtils.logError("ProjectTable.getAllRecords",e);
    	    			}
    				} while (cursor.moveToNext());
    			}
    			else
    			{
    				projects = null;
    			}
    		}
    		
    		if( cursor != null )
    			cursor.close();
		} catch (Exception e) {
			AppUtils.logError("ProjectTable.getAllRecords",e);
		}
		return projects; 
    }
    
    /**
     * Moves the project with row id id from sort position from to position to, shifting every row
     * between the two positions by one.
     */
    public void updateSortId(final long id, final long from, long toId, final long to,  Loader<?> taskListener) 
    {
    	class UpdateSortIdTask implements AsyncOperation 
    	{ 
    		public UpdateSortIdTask () {}

    		@Override
    		public void perform() { 
    			try { 	
    				// Moving up, from 5 to 2: rows with sortid 2, 3 and 4 become 3, 4 and 5.
    				// Moving down, from 2 to 5: rows with 3, 4 and 5 become 2, 3 and 4. Neither
    				// range includes from, so the moved row itself is not shifted.
    				if( from > to )
    					App.getDatabase().execSql( 
    						"update " + TB_PROJECTS + 
    						" set " + F_SORT + " = " + F_SORT + " + 1 " + 
    						" where " + 
    						F_SORT + " >= ? and " +
    						F_SORT + " < ? ",
    						new String[] { java.lang.Long.toString(to), java.lang.Long.toString(from) });
    				else
    					App.getDatabase().execSql( 
    						"update " + TB_PROJECTS + 
    						" set " + F_SORT + " = " + F_SORT + " - 1 " +
    						" where " + 
    						F_SORT + " > ? and " +
    						F_SORT + " <= ? ",
    						new String[] { java.lang.Long.toString(from), java.lang.Long.toString(to) });
    				
    				// Must come after the shift. If the moved row were set to to first, the shift
    				// range would include it and move it again. When from equals to, the shift
    				// range is empty and only this update has an effect.
    				App.getDatabase().execSql(
    	    				"update " + TB_PROJECTS +
    						" set " + F_SORT + " = ? " +
    						" where " + F_ID + "=?",
    						new String[] { java.lang.Long.toString(to), java.lang.Long.toString(id)});
    				
    				TrackerAppWidgetProvider.requestWidgetUpdate();
    			
    			} catch ( Exception e ) { 
    				AppUtils.logError("ProjectTable.updateSortId_async",e);
    			}
    		} 
    	} 
    	runAsync(new UpdateSortIdTask(), taskListener, false);
    }
    
    /**
     * Inserts a new project that is never archived, then a tracker row for it that is not running,
     * starts at 0 and has an empty description. sortid is not part of the insert.
     */
    public void addProjectAsync(ProjectItem project, Loader<?> taskListener) 
    {
    	class AddProjectTask implements AsyncOperation 
    	{ 
    		private ProjectItem project;

    		public AddProjectTask ( ProjectItem project ) {
    			this.project = project;
    		}

    		@Override
    		public void perform() { 
    			ContentValues values = new ContentValues(); 
    			values.put(F_NAME, project.getName()); 
    			values.put(F_CLIENT_ID, project.getClientId()); 
    			values.put(F_RATE, project.getRate());
    			values.put(F_COLOR, project.getColor());
    			values.put(F_ARCHIVED, false); 
    			
    			try { 	
    				long newId = App.getDatabase().insert(TB_PROJECTS, null, values);
    				// Sets sortid to the new row id, so in getProjects a new project is placed by
    				// its id among the others.
    				App.getDatabase().execSql(
    	    				"update " + TB_PROJECTS +
    						" set " + F_SORT + " = ? " +
    						" where " + F_ID +	" = ?",
    						new String[] { java.lang.Long.toString(newId), java.lang.Long.toString(newId)});

    				// add a tracker for the new project
    				(new TrackerQueries()).addTracker( new Tracker( newId, false, 0, "") );
    				
    				// Reached only when every step above succeeded; an exception skips the widget
    				// refresh.
    				TrackerAppWidgetProvider.requestWidgetUpdate();
    			} catch ( Exception e ) { 
    				AppUtils.logError("ProjectTable.add_async",e);
    			}
    		} 
    	} 
    	runAsync(new AddProjectTask(project), taskListener, true);
    }
    
    /**
     * Only the project id of the given item is used, both for the project row and for the tracker
     * row.
     */
    public void deleteProjectAsync( ProjectItem project, Loader<?> taskListener) 
    {
    	class DeleteProjectTask implements AsyncOperation 
    	{ 
    		private ProjectItem project;

    		public DeleteProjectTask ( ProjectItem project ) {
    			this.project = project;
    		}

    		@Override
    		public void perform() { 

    			try { 	
    				// The project row id is bound here, as in update and the stats queries. The
    				// tracker row with the same project id is removed right after.
    				App.getDatabase().delete(TB_PROJECTS, " " + F_ID + "=? ", new String[] { java.lang.Long.toString(project.getId()) });
    				
    				// delete tracker
    				(new TrackerQueries()).deleteTracker( new Tracker( project.getId(), false, 0, "") );
    				
    				TrackerAppWidgetProvider.requestWidgetUpdate();
    			} catch ( Exception e ) { 
    				AppUtils.logError("ProjectTable.delete_async",e);
    			}
    		} 
    	} 
    	runAsync(new DeleteProjectTask(project), taskListener, true);
    }
    
    /**
     * Writes the item's name, client, rate, colour and archived flag back to its row by id. sortid
     * and the tracker row stay unchanged, so reordering goes only through updateSortId.
     */
    public void updateProjectAsync( ProjectItem project, Loader<?> taskListener) 
    {
    	class UpdateProjectTask implements AsyncOperation 
    	{ 
    		private ProjectItem project;

    		public UpdateProjectTask ( ProjectItem project ) {
    			this.project = project;
    		}

    		@Override
    		public void perform() { 
    			ContentValues values = new ContentValues(); 
    			values.put(F_NAME, project.getName()); 
    			values.put(F_CLIENT_ID, project.getClientId()); 
    			values.put(F_RATE, project.getRate());
    			values.put(F_COLOR, project.getColor());
    			values.put(F_ARCHIVED, project.getArchived());

    			try { 	
    				App.getDatabase().update(TB_PROJECTS, values, " " + F_ID + "=? ", new String[] { java.lang.Long.toString(project.getId()) });
    				TrackerAppWidgetProvider.requestWidgetUpdate();
    			} catch ( Exception e ) { 
    				AppUtils.logError("ProjectTable.update_async",e);
    			}
    		} 
    	} 
    	runAsync(new UpdateProjectTask(project), taskListener, true);
    }
}
