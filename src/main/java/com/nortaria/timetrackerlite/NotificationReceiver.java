package com.nortaria.timetrackerlite;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortaria.timetrackerlite.database.JobTable;
import com.nortaria.timetrackerlite.jobs.JobRecord;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.trackers.TrackerQueries;

import java.util.Calendar;

/**
 * Receives the Stop action of a tracker's notification (action "stop", long extra "projectId"),
 * and turns a stopped tracker into a job.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Stores the time tracked for the project, from the tracker's start until now, as a job with
     * the tracker's description and the project's rate. Nothing is stored for less than a minute.
     * The open lists and the widgets are then told to reload.
     */
    public void stopTracking(long projectId) {
        JobRecord job = new TrackerQueries().getTrackerJob(projectId);
        // No tracker row for the project, or the query failed.
        if (job == null) {
            return;
        }

        long endDate = Calendar.getInstance().getTimeInMillis();
        long duration = AppUtils.durationMinutes(job.getStartDate(), endDate);

        job.setEndDate(endDate);
        job.setDuration(duration);
        job.setCost(AppUtils.roundMoney(job.getPrice() * AppUtils.toHours(duration)));

        if (duration > 0) {
            new JobTable().insert(job);
        }

        // The open lists reload, and so do the widgets.
        App.getContext().sendBroadcast(new Intent("update"));
        TrackerAppWidgetProvider.requestWidgetUpdate();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("stop")) {
            long projectId = intent.getLongExtra("projectId", 0);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel((int) projectId);

            new TrackerQueries().updateRunning(false, projectId);
            stopTracking(projectId);
        }
    }
}
