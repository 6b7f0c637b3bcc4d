/*
 * Reads and writes the jobs table. getAllRecords turns the Bundle into a client, project and date
 * filter through FilterParams and FilterQuery. It then joins each job to its project and client
 * and returns JobRecord objects, newest first. Writes are wrapped in local AsyncOperation classes
 * passed to runAsync with the Loader to notify, and each static helper builds a fresh JobTable per
 * call. insert() is the single write used by the add task, and insert, update and single-job
 * delete ask TrackerAppWidgetProvider to refresh afterwards.
 */
package com.nortaria.timetrackerlite.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.FilterParams;
import com.nortaria.timetrackerlite.TrackerAppWidgetProvider;
import com.nortaria.timetrackerlite.jobs.JobRecord;
import com.nortaria.timetrackerlite.nortaria.data.AsyncOperation;
import com.nortaria.timetrackerlite.nortaria.data.AsyncTable;
import com.nortaria.timetrackerlite.nortaria.data.FilterQuery;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.AppUtils.CursorReader;

import java.util.ArrayList;
import java.util.List;

public class JobTable extends AsyncTable<JobRecord> {

    public static void deleteForProject(long projectId, Loader<?> after) {
        JobTable jobs = new JobTable();
        jobs.deleteForProjectAsync(projectId, after);
    }

    public static void update(JobRecord job, Loader<?> job_updated) {
        JobTable jobs = new JobTable();
        jobs.updateAsync(job, job_updated);
    }

    public static void addAsync(JobRecord job, Loader<?> job_added) {
        JobTable jobs = new JobTable();
        jobs.addTask(job, job_added);
    }

    public static void deleteAsync(JobRecord job, Loader<?> job_deleted) {
        JobTable jobs = new JobTable();
        jobs.deleteJobAsync(job, job_deleted);
    }

    /**
     * Returns null, not an empty list, when no job matches or the query cannot run. Otherwise it
     * returns one JobRecord for each joined row, in descending startDate order.
     */
    public List<JobRecord> getAllRecords(int pageNumber, long firstRecordId, Bundle args) {
        List<JobRecord> jobs = null;

        // START perform filter
        FilterParams filterParams = new FilterParams();
        // The Bundle is read twice: here, only to get the period code in "filter", and again whole
        // by FilterQuery below.
        filterParams.setBundle(args);
        int filter = filterParams.getInt("filter");

        String[] selectArgNames = new String[]{"clientId", "projectId"};
        // The columns carry the j. alias because projects also has a clientid column. An
        // unqualified clientId in the where clause would be ambiguous once projects is joined.
        String[] selectColNames = new String[]{"j.clientId", "j.projectId"};

        // filter 8 applies no date range
        FilterQuery filterQuery = new FilterQuery(
                args,
                selectArgNames,
                selectColNames,
                filter == AppUtils.PERIOD_ALL ? 0 : 2);

        String filterQueryString = filterQuery.getSelection();
        String filterSelectionArgs[] = filterQuery.getArgs();

        // When a period applies, the date range is appended to whatever FilterQuery produced,
        // starting with "where" if that selection is empty and "AND" otherwise. The bounds are
        // written into the last two slots of the args array, matching the 2 passed to FilterQuery
        // above. With filter equal to PERIOD_ALL, neither the clause nor those slots are touched.
        if (filter != AppUtils.PERIOD_ALL) {

            if (filterQueryString.isEmpty()) {
                // startDate can stay unqualified because only jobs has that column among the
                // joined tables. Both bounds are inclusive, so a job starting exactly at rangeTo
                // is kept.
                filterQueryString = " where (startDate >= ? AND startDate <= ?) ";
            } else {
                filterQueryString += " AND (startDate >= ? AND startDate <= ?) ";
            }

            // Both bounds come from AppUtils for the chosen period and the same Bundle, and they
            // are bound as decimal strings in the same unit as the stored startDate values.
            long rangeFrom = AppUtils.getPeriodStart(filter, args);
            long rangeTo = AppUtils.getPeriodEnd(filter, args);

            filterSelectionArgs[filterSelectionArgs.length - 2] = Long.toString(rangeFrom);
            filterSelectionArgs[filterSelectionArgs.length - 1] = Long.toString(rangeTo);
        }

        // END perform filter

        try {

            // The job id is aliased to jobId because c._id and p._id are also selected, so a
            // lookup by "_id" could return the client's or the project's id. The left joins keep
            // jobs whose project or client row is missing, and for those rows the names and color
            // come back null.
            Cursor c = App.getDatabase().query("select j._id as jobId, " +
                            "j.clientId, " +
                            "j.projectId, " +
                            "j.startDate as startDate, " +
                            "j.endDate, " +
                            "j.duration, " +
                            "j.cost, " +
                            "j.description, " +
                            "j.price, " +
                            " c._id, " +
                            "c.name as clientName, " +
                            "p._id, " +
                            "p.color as color, " +
                            "p.name as projectName from jobs as j " +
                            "left join projects as p on  j.projectid = p._id " +
                            "left join clients as c on j.clientId = c._id " +
                            filterQueryString +
                            " order by j.startDate DESC ",
                    filterSelectionArgs);

            // moveToFirst() is false for an empty result, which is how a range with no jobs ends
            // up returning null.
            if (c != null && c.moveToFirst()) {
                jobs = new ArrayList<>();

                do {
                    long jobId = CursorReader.getLong(c, "jobId");

                    long clientId = CursorReader.getLong(c, "clientid");
                    String clientName = CursorReader.getString(c, "clientName");

                    long projectId = CursorReader.getLong(c, "projectid");
                    String projectName = CursorReader.getString(c, "projectName");

                    long beginTime = CursorReader.getLong(c, "startDate");
                    long endTime = CursorReader.getLong(c, "endDate");
                    long duration = CursorReader.getLong(c, "duration");

                    float cost = CursorReader.getFloat(c, "cost");
                    String notes = CursorReader.getString(c, "description");
                    int projectColor = CursorReader.getInt(c, "color");
                    // The price passed to JobRecord comes from the job's own price column, not from
                    // projects.rate.
                    float price = CursorReader.getFloat(c, "price");

                    JobRecord record = new JobRecord(
                            clientId, clientName,
                            projectId, projectName, jobId,
                            beginTime, endTime, duration,
                            cost, notes, projectColor, price);

                    jobs.add(record);

                } while (c.moveToNext());
            } else {
                jobs = null;
            }

            if (c != null) {
                c.close();
            }

        } catch (Exception e) {
            AppUtils.logError("JobTable.getAllRecords", e);
        }

        return jobs;
    }

    /**
     * Runs synchronously on the calling thread; AddJobTask reaches the database through this
     * method. It writes every stored job field except the id, so SQLite assigns a new _id.
     */
    public void insert(JobRecord job) {
        ContentValues values = new ContentValues();
        values.put("clientid", job.getClientId());
        values.put("projectid", job.getProjectId());
        values.put("startDate", job.getStartDate());
        values.put("endDate", job.getEndDate());
        values.put("duration", job.getDuration());
        values.put("cost", job.getCost());
        values.put("description", job.getNotes());
        values.put("price", job.getPrice());

        try {
            App.getDatabase().insert("jobs", null, values);

            // Reached only when insert() did not throw, so the widget is asked to refresh only
            // after a completed call.
            TrackerAppWidgetProvider.requestWidgetUpdate();

        } catch (Exception e) {
            AppUtils.logError("JobTable.add_async", e);
        }
    }

    /**
     * Deletes, in one statement, every job whose projectid matches. Unlike the other writes here,
     * it requests no widget refresh and passes false to runAsync.
     */
    public void deleteForProjectAsync(long projectId, Loader<?> after) {

        class DeleteForProjectTask implements AsyncOperation {
            private long projectId = 0;

            public DeleteForProjectTask(long the_projectId) {
                projectId = the_projectId;
            }

            @Override
            public void perform() {

                try {
                    App.getDatabase().delete("jobs", " projectid=? ",
                            new String[]{Long.toString(projectId)});
                } catch (Exception e) {
                    AppUtils.logError("JobTable.deleteForProject_async", e);
                }
            }
        }

        runAsync(new DeleteForProjectTask(projectId), after, false);
    }

    /**
     * Sets the same eight columns as insert(), taken from the record, on the row whose _id equals
     * job.getId(). Any column added to one of these two methods needs the same change in the
     * other.
     */
    public void updateAsync(JobRecord job, Loader<?> job_updated) {

        class UpdateJobTask implements AsyncOperation {
            private JobRecord job;


            public UpdateJobTask(JobRecord the_job) {
                job = the_job;
            }

            @Override
            public void perform() {
                ContentValues values = new ContentValues();
                values.put("clientid", job.getClientId());
                values.put("projectid", job.getProjectId());
                values.put("startDate", job.getStartDate());
                values.put("endDate", job.getEndDate());
                values.put("duration", job.getDuration());
                values.put("cost", job.getCost());
                values.put("description", job.getNotes());
                values.put("price", job.getPrice());

                try {
                    App.getDatabase().update("jobs", values, " _id=? ",
                            new String[]{Long.toString(job.getId())});

                    TrackerAppWidgetProvider.requestWidgetUpdate();

                } catch (Exception e) {
                    AppUtils.logError("JobTable.update_async", e);
                }
            }
        }

        runAsync(new UpdateJobTask(job), job_updated, true );
    }

    /**
     * AddJobTask only defers to insert(), so the async add path and a direct insert write
     * identical columns and both request the widget refresh.
     */
    public void addTask(JobRecord job, Loader<?> job_added) {

        class AddJobTask implements AsyncOperation {
            private JobRecord job;

            public AddJobTask(JobRecord the_job) {
                job = the_job;
            }

            @Override
            public void perform() {
                insert(job);
            }
        }

        runAsync(new AddJobTask(job), job_added, true );
    }

    /**
     * Removes the single row whose _id equals job.getId(). An id with no row deletes nothing but
     * still requests a widget refresh, because delete() does not throw in that case.
     */
    public void deleteJobAsync(JobRecord job, Loader<?> job_deleted) {
        class DeleteJobTask implements AsyncOperation {
            private JobRecord job;

            public DeleteJobTask(JobRecord the_job) {
                job = the_job;
            }

            @Override
            public void perform() {
                try {
                    App.getDatabase().delete("jobs", " _id=? ",
                            new String[]{Long.toString(job.getId())});

                    TrackerAppWidgetProvider.requestWidgetUpdate();

                } catch (Exception e) {
                    AppUtils.logError("JobTable.delete_async", e);
                }
            }
        }

        runAsync(new DeleteJobTask(job), job_deleted, true);
    }
}
