/*
 * Turns a flat list of report rows into list items, using each row's level as its view type so
 * that the level picks both the inflated layout and how the row is bound. The owning screen hands
 * over rows through setRows, which redraws the whole list, and filter settings through
 * setSettings, which the title row reads for its client and project text. Levels 4 and 5 are the
 * title and totals rows; levels 2 and 3 also get a colour swatch and an optional tinted
 * background; other levels show only name, duration and cost.
 */
package com.nortaria.timetrackerlite.reports.job;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortaria.timetrackerlite.DurationFormat;
import com.nortaria.timetrackerlite.FilterParams;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.recycler.SwipeViewHolder;

import java.util.List;

public class JobsReportAdapter extends RecyclerView.Adapter<JobsReportAdapter.JobViewHolder> {
    private List<ReportRow> rows;
    private FilterParams settings;

    @Override
    public int getItemCount() {
        // Returns 0 until setRows has been called, so the list stays empty rather than failing
        // while the first load is still running.
        return rows != null ? rows.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The level doubles as the view type, which is why inflateViewHolder receives it and can
        // choose the layout per level.
        return rows.get(position).getLevel();
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override public void onBindViewHolder(JobViewHolder viewHolder, int i) {
        bindRow(viewHolder, i);
    }

    public void setSettings(FilterParams settings) {
        this.settings = settings;
    }
    /**
     * Writes one row into a holder whose layout was chosen from the same level. A recycled holder
     * still carries what it showed for an earlier row of that level, which is why the background
     * view is hidden again when a row is not highlighted.
     */
    public void bindRow(JobViewHolder holder, int i) {
        ReportRow row = rows.get(i);
        int level = row.getLevel();
        if (level == 4) {
            // The title shows the client and then the project if one is set, each after a bullet,
            // for example " • Home • Garden". With no settings or an empty client the title is
            // hidden.
            if (settings != null && !settings.getString("clientName").isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                String val = " \u2022 " + settings.getString("clientName");
                if (!settings.getString("projectName").isEmpty()) {
                    val += " \u2022 " + settings.getString("projectName");
                }
                holder.titleView.setText(val);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }

        } else if (level == 5) {
            holder.nameView.setText(AppUtils.getString(R.string.total));

            holder.durationView.setText(DurationFormat.formatHours(row.getDuration()));

            String val = AppUtils.formatCost(row.getCost());
            // A cost of exactly zero is shown as an empty cell instead of a formatted zero.
            if(row.getCost() == 0) {
                val = "";
            }
            holder.costView.setText(val);

        } else {
            holder.nameView.setText(row.getName());
            holder.durationView.setText(DurationFormat.formatHours(row.getDuration()));

            String val = AppUtils.formatCost(row.getCost());
            if(row.getCost() == 0) {
                val = "";
            }
            holder.costView.setText(val);
            if(level == 2 || level == 3) {
                if (row.isHighlighted()) {
                    // Only layouts that contain the back view get the highlight; for the others
                    // findViewById gave null.
                    if (holder.backView != null) {
                        // The highlight keeps the row colour's red, green and blue but uses alpha
                        // 30 out of 255, so an opaque 0xFFFF0000 becomes a faint 0x1EFF0000 tint.
                        int red = Color.red(row.getColor());
                        int green = Color.green(row.getColor());
                        int blue = Color.blue(row.getColor());
                        holder.backView.setBackgroundColor(Color.argb(30, red, green, blue));
                        holder.backView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.backView != null) {
                        holder.backView.setVisibility(View.GONE);
                    }
                }
                holder.colorView.setBackgroundColor(row.getColor());
            }
        }
    }

    public void setRows(List<ReportRow> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    public JobViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_jobs_item, parent, false);
        // The default item layout is inflated first and replaced for levels 2 to 5, so any other
        // level keeps the default.
        if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_jobs_project_item, parent, false);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_jobs_task_item, parent, false);
        } else if (viewType == 4) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.title_item, parent, false);
        } else if (viewType == 5) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_jobs_totals_item, parent, false);
        }
        return new JobViewHolder(v);
    }

    public static class JobViewHolder extends SwipeViewHolder {
        public TextView nameView;
        public TextView durationView;
        public TextView costView;
        public TextView colorView;
        public TextView titleView;
        public FrameLayout backView;

        /**
         * Looks up every view that any of the item layouts may hold; a view absent from the
         * inflated layout stays null, which bindRow has to allow for.
         */
        JobViewHolder(View v) {
            super(v);
            nameView = (TextView)v.findViewById(R.id.name);
            durationView = (TextView)v.findViewById(R.id.duration);
            costView = (TextView)v.findViewById(R.id.cost);
            colorView = (TextView)v.findViewById(R.id.job_color);
            titleView = (TextView)v.findViewById(R.id.title);
            backView = (FrameLayout)v.findViewById(R.id.back);
        }
    }
}
