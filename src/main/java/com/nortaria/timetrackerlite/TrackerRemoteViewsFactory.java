package com.nortaria.timetrackerlite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nortaria.timetrackerlite.database.ProjectTable;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.ColorUtils;
import com.nortaria.timetrackerlite.projects.ProjectItem;

import java.util.ArrayList;

/**
 * Supplies the rows of the widget's project list. onDataSetChanged reloads projects from
 * ProjectTable with the period filter set to all time, and getViewAt turns each ProjectItem into a
 * RemoteViews row. A project whose isSelected is true is drawn as running, with its own color as
 * the background and a "since" timestamp. Other projects show totals and their last description on
 * white. Each row gets a fill-in intent with the project's id, name, client and running flag,
 * which completes the provider's template so a tap arrives at TrackerAppWidgetProvider.onReceive.
 */
class TrackerRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    /**
     * Null until the first onDataSetChanged; until then getCount reports 0.
     */
    private ArrayList<ProjectItem> projects;

    public TrackerRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public int getCount() {
        if (projects == null || projects.size() == 0) return 0;
        return projects.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions and hasStableIds is false, so the host keeps no row identity
        // across reloads.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }
    @Override
    public int getViewTypeCount() {
        // One type for each row layout: running and idle.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        final Bundle args = new Bundle();
        args.putInt("filterPeriod", AppUtils.PERIOD_ALL);

        // Runs when the host is notified of a data change; it replaces the whole list rather than
        // merging it.
        projects = (ArrayList<ProjectItem>)new ProjectTable()
                .getProjects(1, 0, args);
    }

    @Override
    public void onDestroy() {
    }


    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = null;

        // When projects is null no row is built, and null is returned.
        if (projects != null)
        if (projects.size() >= position) {
            ProjectItem item = projects.get(position);

            // Running rows use their own layout, chosen by isSelected.
            if (item.isSelected()) {
                rv = new RemoteViews(
                        context.getPackageName(), R.layout.tracker_appwidget_item_running);
            }
            else {
                rv = new RemoteViews(
                        context.getPackageName(), R.layout.tracker_appwidget_item);
            }

            rv.setTextViewText(R.id.project_name, item.getName());
            rv.setTextViewText(R.id.client_name, item.getClientName());

            if (item.isSelected()) {

                // Running rows use the project color as background, so the text turns black on
                // light colors and white on dark ones.
                if (ColorUtils.isLight(item.getColor())) {
                    rv.setInt(R.id.client_name, "setTextColor", Color.BLACK);
                    rv.setInt(R.id.project_name, "setTextColor", Color.BLACK);
                    rv.setInt(R.id.since, "setTextColor", Color.BLACK);
                    rv.setInt(R.id.duration, "setTextColor", Color.BLACK);
                    rv.setInt(R.id.cost, "setTextColor", Color.BLACK);
                }
                else {
                    rv.setInt(R.id.client_name, "setTextColor", Color.WHITE);
                    rv.setInt(R.id.project_name, "setTextColor", Color.WHITE);
                    rv.setInt(R.id.since, "setTextColor", Color.WHITE);
                    rv.setInt(R.id.lastDescription, "setTextColor", Color.WHITE);
                    rv.setInt(R.id.duration, "setTextColor", Color.WHITE);
                    rv.setInt(R.id.cost, "setTextColor", Color.WHITE);
                }

                // The date and then the time of getLastUsed, separated by a space, each in the
                // device's locale format.
                String since = DateFormat.getDateFormat(App.getContext())
                        .format(item.getLastUsed()) + " ";

                since = since + DateFormat.getTimeFormat(App.getContext())
                        .format(item.getLastUsed());

                rv.setTextViewText(R.id.since, AppUtils.getString(R.string.since) + " " + since);

                rv.setInt(R.id.back, "setBackgroundColor", item.getColor());

                // Running rows hide both duration and cost.
                rv.setViewVisibility(R.id.duration, View.GONE);
                rv.setViewVisibility(R.id.cost, View.GONE);
            }
            else {
                long minutes = item.getTotalMinutes();

                // Duration and cost appear only for a positive total; for example, 90 minutes is
                // shown through DurationFormat.formatHours(90), while 0 hides both fields.
                if (minutes > 0) {
                    rv.setViewVisibility(R.id.duration, View.VISIBLE);
                    rv.setTextViewText(R.id.duration, DurationFormat.formatHours(minutes));

                    rv.setViewVisibility(R.id.cost, View.VISIBLE);
                    rv.setTextViewText(R.id.cost, AppUtils.formatCost(item.getTotalCost()));
                }
                else {
                    rv.setViewVisibility(R.id.duration, View.GONE);
                    rv.setViewVisibility(R.id.cost, View.GONE);
                }

                String label = item.getLastDescription();

                // A null or all-whitespace description hides the field.
                if (label != null && !label.trim().isEmpty()) {
                    rv.setViewVisibility(R.id.lastDescription, View.VISIBLE);
                    rv.setTextViewText(R.id.lastDescription, label);
                }
                else {
                    rv.setViewVisibility(R.id.lastDescription, View.GONE);
                }

                // Idle rows show the project color only on the color strip, with a white
                // background.
                rv.setInt(R.id.project_color, "setBackgroundColor", item.getColor());
                rv.setInt(R.id.back, "setBackgroundColor", Color.WHITE);
            }

            // Next, set a fill-intent, which will be used to fill in the pending intent template
            // that is set on the collection view in TrackerAppWidgetProvider.
            Bundle extras = new Bundle();

            // These keys must match what TrackerAppWidgetProvider.onReceive reads;
            // EXTRA_ITEM_RUNNING carries the current state, and the receiver negates it.
            extras.putInt("com.nortaria.timetrackerlite.EXTRA_ITEM", position);
            extras.putBoolean("com.nortaria.timetrackerlite.EXTRA_ITEM_RUNNING", item.isSelected());
            extras.putLong("com.nortaria.timetrackerlite.EXTRA_ITEM_ID", item.getId());
            extras.putString("com.nortaria.timetrackerlite.EXTRA_ITEM_NAME", item.getName());
            extras.putString("com.nortaria.timetrackerlite.EXTRA_ITEM_CLIENTNAME", item.getClientName());

            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            // Attached to the row's back view, so a tap anywhere on it fires the provider's
            // template with these extras merged in.
            rv.setOnClickFillInIntent(R.id.back, fillInIntent);
        }
        return rv;
    }
}
