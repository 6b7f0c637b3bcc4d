/*
 * Builds nested row lists for the job report from the jobs table, in two orders: client, project,
 * day, task, or day, client, project, task. Each method first turns the filter bundle into a WHERE
 * fragment and its arguments, adding a start–end date range unless the period is PERIOD_ALL. It
 * then runs one query per level inside the loop over the level above. Every inner query repeats
 * the filter and adds its parents' ids or day as trailing arguments. Days are counted in local
 * time by binding the current zone offset first through withDayOffset, and formatDay turns a day
 * count back into a date. Rows carry a level from 1 to 3 and a highlight flag, which
 * ReportExporter uses for styling.
 */
package com.nortaria.timetrackerlite.reports.job;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.FilterParams;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.AppUtils.CursorReader;
import com.nortaria.timetrackerlite.nortaria.data.AsyncTable;
import com.nortaria.timetrackerlite.nortaria.data.FilterQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ReportJobTable extends AsyncTable<ReportRow> {

    /**
     * Returns clients at level 1, omitted when the bundle names one client, and their projects at
     * level 2, omitted when it names one project. Level 3 holds one highlighted row per local day,
     * each followed by that day's task rows grouped by description. Every total is a SUM over the
     * filtered jobs in its group. Returns null when the client query yields no rows or fails
     * before its first row. After a later failure it returns the rows collected so far.
     */
    public List<ReportRow> getRecordsByClient(int loaderId, long userId, Bundle bundle) {

        FilterParams params = new FilterParams();
        params.setBundle(bundle);
        int filter = params.getInt("filter");

        // The j. prefix ties each filter column to the jobs alias used in every query below.
        String[] col = new String[]{"clientId", "projectId"};
        String[] col_filter = new String[]{"j.clientId", "j.projectId"};
        // filter 8 selects all dates, so no date range is bound
        int count = (filter == AppUtils.PERIOD_ALL) ? 0 : 2;
        // The code below writes the period start and end into the last two slots of getArgs(), so
        // it relies on count 2 leaving those slots free at the end.
        FilterQuery filterQuery = new FilterQuery(bundle, col, col_filter, count);

        String selection = filterQuery.getSelection();
        String[] bind_args = filterQuery.getArgs();

        // Any period other than PERIOD_ALL limits startDate to the inclusive range from
        // getPeriodStart to getPeriodEnd. Its two placeholders come last in the filter.
        if (filter != AppUtils.PERIOD_ALL) {
            if (selection.isEmpty()) {
                selection = " where (startDate >= ? AND startDate <= ?) ";
            }
            else {
                selection += " AND (startDate >= ? AND startDate <= ?) ";
            }
            long start_date = AppUtils.getPeriodStart(filter, bundle);
            long end_date = AppUtils.getPeriodEnd(filter, bundle);
            bind_args[bind_args.length - 2] = Long.toString(start_date);
            bind_args[bind_args.length - 1] = Long.toString(end_date);
        }

        // Gives one row per client with summed duration and cost. The left join keeps jobs with no
        // matching client row, and they are grouped under a null name and id.
        final String SQL_ALL_REC_CLIENT
                = "select c._id as clientId, c.name as clientName, SUM(duration) as duration, SUM(cost) as cost"
                + " from jobs as j  left join clients as c on c._id = j.clientId" + selection
                + " group by clientName, clientId"+" order by clientName ";

        // Projects of one client. The client id is the last placeholder, after the filter's own,
        // and rows are ordered by the projects' sortId rather than by name.
        final String SQL_ALL_REC_PROJECT = ""
                + "select p._id as projectId, p.name as projectName, p.color as color, SUM(duration) as duration, SUM(cost) as cost"
                + " from jobs as j  left join projects as p on p._id = projectId"
                + selection + ((selection.isEmpty()) ? " where j.clientId=? " : " AND j.clientId=?")
                + " group by projectName, projectId, color"+" order by p.sortId ";

        // Dividing a millisecond startDate by 1000*60*60*24 = 86,400,000 gives whole days since
        // the epoch when the values are integers. For example, 1,700,000,000,000 becomes 19675.
        // The first placeholder takes the local time zone's offset, so the days are local days.
        final String SQL_ALL_REC_DATE = ""
                + "select ((j.startDate + ?)/(1000*60*60*24)) as start_Date, SUM(duration) as duration, SUM(cost) as cost"
                + " from jobs as j "
                + selection + ((selection.isEmpty()) ? " where j.projectId=? AND j.clientId=? " : " AND j.projectId=? AND j.clientId=?")
                + " group by start_Date"+" order by start_Date ";

        // Grouping by day and description merges jobs with the same description on one day into a
        // single row with summed duration and cost. The placeholders run projectId, day, clientId.
        final String SQL_ALL_REC_TASK = ""
                + "select cast(((j.startDate + ?)/(1000*60*60*24)) as INTEGER) as start_Date, j.description as description, SUM(duration) as duration, SUM(cost) as cost"
                + " from jobs as j "
                + selection + ((selection.isEmpty()) ? " where j.projectId=? AND start_Date=? AND j.clientId=? " : " AND (j.projectId=? AND start_Date=? AND j.clientId=?) ")
                + " group by start_Date, j.description "+" order by start_Date";

        // r stays null until the client query returns a first row, so callers get null for an
        // empty report.
        ArrayList<ReportRow> r = null;
        Cursor c;
        try {
            //All clients
            c = App.getDatabase().query(SQL_ALL_REC_CLIENT, bind_args);
            if (c != null && c.moveToFirst()) {
                r = new ArrayList<>();
                do {
                    String cName = CursorReader.getString(c, "clientName");
                    long cDuration = CursorReader.getLong(c, "duration");
                    float cCost = CursorReader.getFloat(c, "cost");
                    long cID = CursorReader.getLong(c, "clientId");
                    // A client filter drops the level 1 rows, but the nested levels are still
                    // walked.
                    if (params.getLong("clientId") == 0) {
                        r.add(new ReportRow(cName, cDuration, cCost, 1, Color.TRANSPARENT, false));
                    }

                    //client projects
                    Cursor c2;
                    String[] bind_args_client;

                    // Without a selection, the project query's only placeholder is the client id.
                    // Otherwise the filter arguments are copied and the id appended, following the
                    // SQL's placeholder order. Each deeper level repeats this pattern.
                    bind_args_client = new String[1];
                    bind_args_client[0] = Long.toString(cID);

                    if (!selection.isEmpty()) {
                        bind_args_client = new String[bind_args.length + 1];
                        for (int i = 0; i < bind_args.length; i++) {
                            bind_args_client[i] = bind_args[i];
                        }
                        bind_args_client[bind_args_client.length - 1] = Long.toString(cID);
                    }

                    c2 = App.getDatabase().query(SQL_ALL_REC_PROJECT, bind_args_client);
                    if (c2 != null && c2.moveToFirst()) {
                        do {
                            long pID = CursorReader.getLong(c2, "projectId");
                            String pName = CursorReader.getString(c2, "projectName");
                            long pDuration = CursorReader.getLong(c2, "duration");
                            float pCost = CursorReader.getFloat(c2, "cost");
                            int pColor = CursorReader.getInt(c2, "color");

                            // A project filter drops the level 2 rows, but the project colour
                            // still passes to the deeper rows.
                            if (params.getLong("projectId") == 0) {
                                r.add(new ReportRow(pName, pDuration, pCost, 2, pColor, false));
                            }

                            //dates
                            Cursor c3;
                            String[] bind_args_project;

                            // Day query arguments are the filter values, then the project id and
                            // the client id, matching "j.projectId=? AND j.clientId=?".
                            bind_args_project = new String[2];
                            bind_args_project[0] = Long.toString(pID);
                            bind_args_project[1] = Long.toString(cID);

                            if (!selection.isEmpty()) {
                                bind_args_project = new String[bind_args.length + 2];
                                for (int i = 0; i < bind_args.length; i++) {
                                    bind_args_project[i] = bind_args[i];
                                }
                                bind_args_project[bind_args_project.length - 2] = Long.toString(pID);
                                bind_args_project[bind_args_project.length - 1] = Long.toString(cID);
                            }

                            // withDayOffset puts the zone offset first because its placeholder
                            // sits in the select list, ahead of the WHERE placeholders in the SQL
                            // text. With offset 7,200,000 (UTC+2), a job at 1,699,918,200,000
                            // gives (1,699,918,200,000 + 7,200,000) / 86,400,000 = 19675, where
                            // the UTC day would be 19674.
                            c3 = App.getDatabase().query(SQL_ALL_REC_DATE, withDayOffset(bind_args_project));
                            if (c3 != null && c3.moveToFirst()) {
                                do {
                                    long rdate = CursorReader.getLong(c3, "start_Date");
                                    long dDuration = CursorReader.getLong(c3, "duration");
                                    float dCost = CursorReader.getFloat(c3, "cost");

                                    // This turns the day count back into milliseconds at midnight
                                    // UTC of that day. For example, 19675 × 86,400,000 =
                                    // 1,699,920,000,000. The arithmetic stays in long because
                                    // rdate is long. It is formatted in UTC to show that date.
                                    long millis = rdate * 1000 * 60 * 60 * 24;
                                    String sDate = formatDay(millis);

                                    // Day rows are the highlighted level 3 rows the exporter
                                    // colours. The task rows below share level 3 without the
                                    // highlight.
                                    r.add(new ReportRow(sDate, dDuration, dCost, 3, pColor, true));

                                    //task
                                    Cursor c4;
                                    String[] bind_args_date;

                                    // The order is projectId, day, then clientId, matching
                                    // "j.projectId=? AND start_Date=? AND j.clientId=?".
                                    bind_args_date = new String[3];
                                    bind_args_date[0] = Long.toString(pID);
                                    bind_args_date[1] = Long.toString(rdate);
                                    bind_args_date[2] = Long.toString(cID);

                                    if (!selection.isEmpty()) {
                                        bind_args_date = new String[bind_args.length + 3];
                                        for (int i = 0; i < bind_args.length; i++) {
                                            bind_args_date[i] = bind_args[i];
                                        }
                                        bind_args_date[bind_args_date.length - 3] = Long.toString(pID);
                                        bind_args_date[bind_args_date.length - 2] = Long.toString(rdate);
                                        bind_args_date[bind_args_date.length - 1] = Long.toString(cID);
                                    }

                                    // Tasks are narrowed by project, day and client plus the
                                    // filter.
                                    c4 = App.getDatabase().query(SQL_ALL_REC_TASK, withDayOffset(bind_args_date));
                                    // Each task row is one description on this day, with its
                                    // summed duration and cost, in the project's colour.
                                    if (c4 != null && c4.moveToFirst()) {
                                        do {
                                            long ttDuration = CursorReader.getLong(c4, "duration");
                                            float ttCost = CursorReader.getFloat(c4, "cost");
                                            String ttName = CursorReader.getString(c4, "description");
                                            r.add(new ReportRow(ttName, ttDuration, ttCost, 3, pColor, false));
                                        }
                                        while (c4.moveToNext());
                                    }
                                    // Each cursor is closed after its loop, so on the normal path
                                    // at most one cursor per level is open at a time.
                                    if (c4 != null) {
                                        c4.close();
                                    }
                                }
                                while (c3.moveToNext());
                            }
                            if (c3 != null) {
                                c3.close();
                            }
                        }
                        while (c2.moveToNext());
                    }
                    if (c2 != null) {
                        c2.close();
                    }
                }
                while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception ex) {
            AppUtils.logError("ReportJobTable.getAllRecords", ex);
        }

        return r;
    }

    /**
     * Uses the same filter rules as getRecordsByClient but puts the day first. Local days are
     * level 1. Each day's clients are level 2, coloured with the theme's primary colour and
     * omitted under a client filter. Their projects are highlighted level 3 rows, omitted under a
     * project filter. Under each project come the task rows for that project, client and day, at
     * level 3 without highlight. Returns null when the day query yields no rows or fails first.
     */
    public List<ReportRow> getRecordsByDay(int loaderId, long userId, Bundle bundle) {

        FilterParams params = new FilterParams();
        params.setBundle(bundle);
        int filter = params.getInt("filter");

        String[] col = new String[]{"clientId", "projectId"};
        String[] col_filter = new String[]{"j.clientId", "j.projectId"};
        // filter 8 selects all dates, so no date range is bound
        int count = (filter == AppUtils.PERIOD_ALL) ? 0 : 2;
        FilterQuery filterQuery = new FilterQuery(bundle, col, col_filter, count);

        String selection = filterQuery.getSelection();
        String[] bind_args = filterQuery.getArgs();

        if (filter != AppUtils.PERIOD_ALL) {
            if (selection.isEmpty()) {
                selection = " where (startDate >= ? AND startDate <= ?) ";
            }
            else {
                selection += " AND (startDate >= ? AND startDate <= ?) ";
            }
            long start_date = AppUtils.getPeriodStart(filter, bundle);
            long end_date = AppUtils.getPeriodEnd(filter, bundle);
            bind_args[bind_args.length - 2] = Long.toString(start_date);
            bind_args[bind_args.length - 1] = Long.toString(end_date);
        }

        // Besides the time zone offset, the top-level day query adds no placeholder of its own, so
        // its other arguments are exactly the filter arguments.
        final String SQL_ALL_REC_DATE
                = "select ((j.startDate + ?)/(1000*60*60*24)) as start_Date, SUM(duration) as duration, SUM(cost) as cost"
                + " from jobs as j " + selection
                + " group by start_Date" + " order by start_Date ";

        // Clients for one day. The offset is the first placeholder, the filter's come next and the
        // day is last. The day is compared through the start_Date alias computed in the select
        // list.
        final String SQL_ALL_REC_CLIENT
                = "select c._id as clientId, c.name as clientName, SUM(duration) as duration, SUM(cost) as cost,  cast(((j.startDate + ?)/(1000*60*60*24)) as INTEGER) as start_Date"
                + " from jobs as j  left join clients as c on c._id = j.clientId" + selection
                + ((selection.isEmpty()) ? " where start_Date=? " : " AND start_Date=? ")
                + " group by start_Date, clientName, clientId" + " order by start_Date, clientName ";

        // Projects for one client on one day, with the client id and day as the last two
        // placeholders, ordered by the projects' sortId.
        final String SQL_ALL_REC_PROJECT
                = "select p._id as projectId, p.name as projectName, p.color as color, SUM(duration) as duration, SUM(cost) as cost,  cast(((j.startDate + ?)/(1000*60*60*24)) as INTEGER) as start_Date"
                + " from jobs as j  left join projects as p on p._id = projectId"
                + selection + ((selection.isEmpty()) ? " where j.clientId=? AND start_Date=? " : " AND (j.clientId=? AND start_Date=?) ")
                + " group by projectName, projectId, color, start_Date"
                + " order by p.sortId, start_Date ";

        // This is the same task query as in getRecordsByClient; its arguments end with the project
        // id, day and client id.
        final String SQL_ALL_REC_TASK = ""
                + "select cast(((j.startDate + ?)/(1000*60*60*24)) as INTEGER) as start_Date, j.description as description, SUM(duration) as duration, SUM(cost) as cost"
                + " from jobs as j "
                + selection + ((selection.isEmpty()) ? " where j.projectId=? AND start_Date=? AND j.clientId=? " : " AND (j.projectId=? AND start_Date=? AND j.clientId=?) ")
                + " group by start_Date, j.description "+" order by start_Date";

        ArrayList<ReportRow> r = null;
        Cursor c;
        String[] bind_args_rep;
        try {

            // With an empty selection the day query has only the offset placeholder, and
            // withDayOffset accepts null arguments for that.
            bind_args_rep = null;
            if (!selection.isEmpty()) {
                bind_args_rep = new String[bind_args.length];
                for (int i = 0; i < bind_args.length; i++) {
                    bind_args_rep[i] = bind_args[i];
                }
            }

            c = App.getDatabase().query(SQL_ALL_REC_DATE, withDayOffset(bind_args_rep));
            if (c != null && c.moveToFirst()) {
                r = new ArrayList<>();
                do {
                    long rdate = CursorReader.getLong(c, "start_Date");
                    long dDuration = CursorReader.getLong(c, "duration");
                    float dCost = CursorReader.getFloat(c, "cost");

                    // Turns the day count back into midnight UTC for formatDay, as in
                    // getRecordsByClient.
                    long millis = rdate * 1000 * 60 * 60 * 24;
                    String sDate = formatDay(millis);

                    r.add(new ReportRow(sDate, dDuration, dCost, 1, Color.TRANSPARENT, false));

                    //client
                    Cursor c2;

                    String[] bind_args_date;
                    // The client query arguments are the offset (added by withDayOffset), the
                    // filter values, then the day.
                    bind_args_date = new String[1];
                    bind_args_date[0] = Long.toString(rdate);

                    if (!selection.isEmpty()) {
                        bind_args_date = new String[bind_args.length + 1];
                        for (int i = 0; i < bind_args.length; i++) {
                            bind_args_date[i] = bind_args[i];
                        }
                        bind_args_date[bind_args_date.length - 1] = Long.toString(rdate);
                    }

                    c2 = App.getDatabase().query(SQL_ALL_REC_CLIENT, withDayOffset(bind_args_date));
                    if (c2 != null && c2.moveToFirst()) {
                        do {
                            String cName = CursorReader.getString(c2, "clientName");
                            long cDuration = CursorReader.getLong(c2, "duration");
                            float cCost = CursorReader.getFloat(c2, "cost");
                            long cID = CursorReader.getLong(c2, "clientId");

                            if (params.getLong("clientId") == 0) {
                                // Client rows have no colour column of their own, so they use the
                                // theme's primary colour.
                                int clientColor = ContextCompat.getColor(App.getContext(), R.color.colorPrimary);
                                r.add(new ReportRow(cName, cDuration, cCost, 2, clientColor, false));
                            }

                            //projects
                            Cursor c3;
                            String[] bind_args_client;

                            // The project query arguments end with the client id, then the day,
                            // matching "j.clientId=? AND start_Date=?".
                            bind_args_client = new String[2];
                            bind_args_client[0] = Long.toString(cID);
                            bind_args_client[1] = Long.toString(rdate);

                            if (!selection.isEmpty()) {
                                bind_args_client = new String[bind_args.length + 2];
                                for (int i = 0; i < bind_args.length; i++) {
                                    bind_args_client[i] = bind_args[i];
                                }
                                bind_args_client[bind_args_client.length - 2] = Long.toString(cID);
                                bind_args_client[bind_args_client.length - 1] = Long.toString(rdate);
                            }

                            c3 = App.getDatabase().query(SQL_ALL_REC_PROJECT, withDayOffset(bind_args_client));
                            if (c3 != null && c3.moveToFirst()) {
                                do {
                                    long pID = CursorReader.getLong(c3, "projectId");
                                    String pName = CursorReader.getString(c3, "projectName");
                                    long pDuration = CursorReader.getLong(c3, "duration");
                                    float pCost = CursorReader.getFloat(c3, "cost");
                                    int pColor = CursorReader.getInt(c3, "color");

                                    if (params.getLong("projectId") == 0) {
                                        // Here the project rows are the highlighted level 3 rows;
                                        // in getRecordsByClient the day rows are.
                                        r.add(new ReportRow(pName, pDuration, pCost, 3, pColor, true));
                                    }

                                    //tasks
                                    Cursor c4;
                                    String[] bind_args_project;

                                    bind_args_project = new String[3];
                                    bind_args_project[0] = Long.toString(pID);
                                    bind_args_project[1] = Long.toString(rdate);
                                    bind_args_project[2] = Long.toString(cID);

                                    if (!selection.isEmpty()) {
                                        bind_args_project = new String[bind_args.length + 3];
                                        for (int i = 0; i < bind_args.length; i++) {
                                            bind_args_project[i] = bind_args[i];
                                        }
                                        bind_args_project[bind_args_project.length - 3] = Long.toString(pID);
                                        bind_args_project[bind_args_project.length - 2] = Long.toString(rdate);
                                        bind_args_project[bind_args_project.length - 1] = Long.toString(cID);
                                    }

                                    // Tasks are matched by project, day and client, so a project
                                    // shared by several clients lists each client's own tasks.
                                    c4 = App.getDatabase().query(SQL_ALL_REC_TASK, withDayOffset(bind_args_project));
                                    if (c4 != null && c4.moveToFirst()) {
                                        do {
                                            long ttDuration = CursorReader.getLong(c4, "duration");
                                            float ttCost = CursorReader.getFloat(c4, "cost");
                                            String ttName = CursorReader.getString(c4, "description");
                                            r.add(new ReportRow(ttName, ttDuration, ttCost, 3, pColor, false));
                                        }
                                        while (c4.moveToNext());
                                    }
                                    if (c4 != null) {
                                        c4.close();
                                    }
                                }
                                while (c3.moveToNext());
                            }
                            if (c3 != null) {
                                c3.close();
                            }
                        }
                        while (c2.moveToNext());
                    }
                    if (c2 != null) {
                        c2.close();
                    }
                }
                while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception ex) {
            AppUtils.logError("ReportJobTable.getAllRecords", ex);
        }

        // This is null when no day matched or the day query failed first.
        return r;
    }

    /**
     * Puts the local time zone's offset ahead of the given arguments, for the placeholder that
     * turns startDate into local days. args may be null.
     */
    private static String[] withDayOffset(String[] args) {
        // The new array is one slot longer than args. Slot 0 holds the offset and the rest are
        // copied in order, so a null args gives just the offset.
        String[] shifted = new String[args == null ? 1 : args.length + 1];
        // The offset in milliseconds is the one in effect at the current instant, and the query
        // applies it to every job. A zone at UTC+2 gives 7200000, and one at UTC-5 gives
        // -18000000.
        shifted[0] = Long.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        if (args != null) {
            System.arraycopy(args, 0, shifted, 1, args.length);
        }
        return shifted;
    }

    /**
     * Formats a day's midnight UTC as that date, whatever the local time zone.
     */
    private static String formatDay(long millis) {
        // The device's medium date format is used with the UTC zone. A midnight-UTC value such as
        // day × 86,400,000 therefore prints as that day, not the day before as it would in zones
        // west of UTC.
        java.text.DateFormat format = DateFormat.getMediumDateFormat(App.getContext());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }
}
