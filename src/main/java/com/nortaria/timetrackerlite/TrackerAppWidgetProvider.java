/*
 * Drives the home-screen widget that lists projects. onUpdate binds each widget's list to
 * TrackerRemoteViewsService and installs a broadcast template that points back at this provider.
 * When a row is tapped, onReceive flips that project's running state through TrackerQueries and
 * posts or cancels an ongoing notification keyed by the project id. It then broadcasts an update
 * so the list redraws. Other code can use the static requestWidgetUpdate to start the same
 * refresh.
 */
package com.nortaria.timetrackerlite;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.trackers.TrackerQueries;

import java.util.Calendar;

public class TrackerAppWidgetProvider extends AppWidgetProvider {

    /**
     * Sends ACTION_APPWIDGET_UPDATE explicitly to this provider with all of its current widget
     * ids, which AppWidgetProvider routes to onUpdate; any exception is swallowed, so a failed
     * refresh is silent.
     */
    public static void requestWidgetUpdate() {
        try {
            final Intent update = new Intent(App.getContext(),TrackerAppWidgetProvider.class);
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            final int widgetIds[] =
                    AppWidgetManager.getInstance(App.getContext())
                            .getAppWidgetIds(new ComponentName(App.getContext(),
                                    TrackerAppWidgetProvider.class));
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            App.getContext().sendBroadcast(update);
        } catch (Exception e) {
        }
    }

    private void cancelNotification(long projectId) {
        NotificationManager notificationManager = (NotificationManager) App.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same int-narrowed project id that showNotification posts under, so it removes
        // that project's notification. The id is then passed to NotificationReceiver.stopTracking.
        notificationManager.cancel((int)projectId);
        new NotificationReceiver().stopTracking(projectId);
    }

    private void showNotification(long projectId, String projectName, String clientName) {

        Intent intent = new Intent(App.getContext(), MainActivity.class);
        // Tapping the notification body opens MainActivity; CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(App.getContext(), 0, intent, 0);

        // The Stop action broadcasts action "stop" carrying the project id. The project id is also
        // the request code, so each project gets its own PendingIntent, and FLAG_CANCEL_CURRENT
        // replaces an earlier one for the same project.
        Intent stopIntent = new Intent();
        stopIntent.setAction("stop");
        stopIntent.putExtra("projectId", projectId);

        PendingIntent stopPendingIntent =
                PendingIntent.getBroadcast(App.getContext(),
                        (int)projectId,
                        stopIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        // Marked ongoing so the user cannot swipe it away; it is removed by cancelNotification.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(App.getContext())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(projectName)
                        .setContentText(clientName)
                        .setTicker(projectName)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .addAction(R.drawable.ic_stop_white_24dp,
                                AppUtils.getString(R.string.stop),
                                stopPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) App.getContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);

        notificationManager.notify((int)projectId,
                notificationBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only row taps are handled here. Every intent, this one included, still reaches
        // super.onReceive, so standard widget broadcasts continue on to onUpdate.
        if (intent.getAction().equals("com.nortaria.timetrackerlite.TOUCH_ACTION")) {

            int item =
                    intent.getIntExtra("com.nortaria.timetrackerlite.EXTRA_ITEM", 0);

            // Holds the new state, which is the negation of the tapped row's current state.
            // Example: a row sent with EXTRA_ITEM_RUNNING true gives running false, so tracking
            // stops and the notification is cancelled.
            Boolean running =
                    !intent.getBooleanExtra("com.nortaria.timetrackerlite.EXTRA_ITEM_RUNNING", false);

            long projectId = intent.getLongExtra(
                    "com.nortaria.timetrackerlite.EXTRA_ITEM_ID", 0);

            String projectName = intent.getStringExtra(
                    "com.nortaria.timetrackerlite.EXTRA_ITEM_NAME");

            String clientName = intent.getStringExtra(
                    "com.nortaria.timetrackerlite.EXTRA_ITEM_CLIENTNAME");

            // This if governs the whole try block, so an id of 0 (including a missing extra) or a
            // negative id leaves everything untouched.
            if (projectId > 0)
            try {

                if (running) {

                    long startTime =
                            Calendar.getInstance().getTimeInMillis();

                    // Starting sets the start time to now and clears the description before the
                    // notification is shown.
                    new TrackerQueries().updateStartTime(startTime, projectId);
                    new TrackerQueries().updateDescription("", projectId);
                    showNotification(projectId, projectName, clientName);
                } else {

                    cancelNotification(projectId);
                }

                // The running flag is written after the start or stop branch. The refresh that
                // follows makes the factory reload the data, so the row switches layout.
                new TrackerQueries().updateRunning(running, projectId);
                requestWidgetUpdate();

            } catch(Exception e) {
                AppUtils.logError("TrackerAppWidgetProvider.OnReceive", e);
            }

        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Each widget id gets its own RemoteViews and service intent; the loop body is guarded, so
        // one failure does not skip the remaining widgets.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            // Specify the service to provide data for the collection widget.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget);

            try {
                final Intent intent = new Intent(context, TrackerRemoteViewsService.class);
                // The service intent carries the widget id through to TrackerRemoteViewsService.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                rv.setRemoteAdapter(R.id.projects_list, intent);

                // Here we setup the a pending intent template. Individuals items of a collection
                // cannot setup their own pending intents, instead, the collection as a whole can
                // setup a pending intent template, and the individual items can set a fillInIntent
                // to create unique before on an item to item basis.
                Intent startActivityIntent = new Intent(context, TrackerAppWidgetProvider.class);
                // This action is what onReceive checks. Every widget uses request code 0 with the
                // same action and class, so they share one PendingIntent, and FLAG_UPDATE_CURRENT
                // leaves it with the last widget's extras. Each row's fill-in adds the project
                // extras at tap time.
                startActivityIntent.setAction("com.nortaria.timetrackerlite.TOUCH_ACTION");
                startActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

                PendingIntent startActivityPendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        startActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                rv.setPendingIntentTemplate(R.id.projects_list, startActivityPendingIntent);


                // Causes the factory's onDataSetChanged to run again, so the list is reloaded from
                // the database before the views are redrawn.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.projects_list);
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            } catch(Exception e) {
                // A failure for one widget is logged, and the loop continues with the next.
                AppUtils.logError("TrackerAppWidgetProvider", e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
