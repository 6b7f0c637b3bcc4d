/*
 * Runs statements on the trackers table on the caller's thread. Each project has one row there,
 * keyed by projectid, that holds its running flag, start time and description. ProjectTable
 * creates the row when a project is added and removes it when the project is deleted; each update
 * method here changes one column of that row. Every method catches and logs its exception, so a
 * failure yields null or does nothing.
 */
package com.nortaria.timetrackerlite.trackers;

import android.content.ContentValues;
import android.database.Cursor;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.jobs.JobRecord;
import com.nortaria.timetrackerlite.nortaria.AppUtils;

public class TrackerQueries {
    // ---------------------------------------------------------------------------------------------
    // Synchronous database queries
    // ---------------------------------------------------------------------------------------------

    
    // get the tracker's job into JobRecord object
    public JobRecord getTrackerJob(long projectId)
    {
    	// Builds a JobRecord from the tracker's start time and description, the project's rate as
    	// the price, and the client id; the other fields are zero or empty. Stays null when the
    	// project has no tracker row or the query fails.
    	JobRecord job = null;
		String[] where = new String[1];
		where[0] = java.lang.Long.toString(projectId);
		
		try 
		{
			Cursor cursor = App.getDatabase().query(
					"select " +
					"tr.starttime as starttime" +
					", tr.description as description" +
					", c._id as clientId " +
					", p._id as projectId " +
					", p.rate as price " +
					" from " +
					"trackers as tr" + 
					" left join projects as p" + " on tr.projectid = p._id" + 
					" left join clients as c" + " on p.clientId = c._id" +
					" where " + 
					"tr.projectid=? ",
					where
			);
			if (cursor != null && cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				long startDate = AppUtils.CursorReader.getLong(cursor, "starttime");
				long client = AppUtils.CursorReader.getLong(cursor,"clientId");
				long project = AppUtils.CursorReader.getLong(cursor,"projectId");
				String desc = AppUtils.CursorReader.getString(cursor,"description");
				float price = AppUtils.CursorReader.getFloat(cursor,"price");
				job = new JobRecord( client, "", project, "", 0, startDate, 0, 0, 0f, desc, 0, price);
			} 
			else 
			{
				job = null;
			}

			if( cursor != null )
				cursor.close();
		}
		catch (Exception e) 
		{
			AppUtils.logError("TrackerQueries.getJob",e);
		}
		return job;
    }
    
    // set tracker start time
    public void updateStartTime(long time, long projectId ){
		// Both values are bound as strings, and every tracker row with this project id gets the
		// new start time.
		try { 	
			App.getDatabase().execSql(
				"update trackers" + 
				" set starttime = ? " + 
				" where projectid=? ", 
				new String[] { java.lang.Long.toString(time), java.lang.Long.toString(projectId) });
		} catch ( Exception e ) { 
			AppUtils.logError("TrackerQueries.updateStartTime",e);
		}
    }
    
    // add new tracker
    public void addTracker(Tracker tracker){
		// The columns match the ones getProjects reads back through its trackers join.
		ContentValues values = new ContentValues(); 
		values.put("projectid", tracker.getProjectId()); 
		values.put("running", tracker.isRunning()); 
		values.put("starttime", tracker.getStartTime());
		values.put("description", tracker.getDescription());
		
		try { 	
			App.getDatabase().insert("trackers", null, values);
		} catch ( Exception e ) { 
			AppUtils.logError("TrackerQueries.add",e);
		}
    }
    
    // update tracker description
    public void updateDescription(String text, long projectId)
    {
		// text.toString() throws on a null text. That happens inside the try, so it is only logged
		// and nothing is updated.
		try { 	
			App.getDatabase().execSql(
				"update trackers" + 
				" set description = ? " + 
				" where projectid=? ", 
				new String[] { 
					text.toString(), 
					java.lang.Long.toString(projectId) 
				});
		} catch ( Exception e ) { 
			AppUtils.logError("TrackerQueries.updateDescription",e);
		}
    }
    
    // update tracker run mode
    public void updateRunning(boolean running, long projectId)
    {
		try { 	
			// Stored as 0 or 1 because execSql binds the value as a string. getProjects reads it
			// back as a boolean.
			int value=0;
			if( running )
				value++;
			
			App.getDatabase().execSql(
				"update trackers" + 
				" set running = ? " + 
				" where projectid=? ", 
				new String[] { 
					java.lang.Integer.toString(value), 
					java.lang.Long.toString(projectId) 
				});
		} catch ( Exception e ) { 
			AppUtils.logError("TrackerQueries.updateRunning",e);
		}
    }
    
    // delete tracker
    public void deleteTracker(Tracker tracker){

		try { 	
			// Only the tracker's project id is used, and every trackers row with that id is
			// removed.
			App.getDatabase().delete("trackers", " projectid=? ", new String[] { java.lang.Long.toString(tracker.getProjectId()) });
			
		} catch ( Exception e ) { 
			AppUtils.logError("TrackerQueries.delete",e);
		}
    }


}
