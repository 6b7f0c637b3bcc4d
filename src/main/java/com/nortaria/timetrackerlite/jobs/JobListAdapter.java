/*
 * Feeds a list of JobRecord rows to a RecyclerView. Position 0, plus position 1 when the
 * large_layout resource is true, is a title row (view type 1), and all other positions are job
 * rows (type 2). Swiping a row removes it from the list and passes the removed record to the
 * deleter listener. Tapping a job row sends its id and record to the click listener.
 */
package com.nortaria.timetrackerlite.jobs;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetrackerlite.DurationFormat;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.ItemClickListener;
import com.nortaria.timetrackerlite.nortaria.recycler.ItemStateListener;
import com.nortaria.timetrackerlite.nortaria.recycler.ItemTouchAdapter;
import com.nortaria.timetrackerlite.nortaria.recycler.LongRangeListener;
import com.nortaria.timetrackerlite.nortaria.recycler.SwipeViewHolder;

import java.util.List;

public class JobListAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    private static boolean pickMode;
    /**
     * Null until setJobs is called, and getItemCount reports 0 while it is null.
     */
    private List<JobRecord> jobs;
    private final LongRangeListener deleter;
    private ItemClickListener clickListener;
    private Activity activity;

    public JobListAdapter(LongRangeListener deleter, ItemClickListener clickListener, Activity activity, boolean pickMode) {
        this.deleter = deleter;
        this.clickListener = clickListener;
        this.activity = activity;
        JobListAdapter.pickMode = pickMode;
    }


    @Override
    public int getItemCount() {
        return (null != jobs ? jobs.size() : 0);
    }

    /**
     * The same positions are tested again in bindJobItem, so the two must stay in step. For
     * example, on a layout where large_layout is false, position 1 is a job row.
     */
    @Override
    public int getItemViewType(int position) {
        if (activity.getResources().getBoolean(R.bool.large_layout)) {
            if (position == 0 || position == 1) {
                return 1;

            }
        } else {
            if (position == 0)
                return 1;
        }
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createJobViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindJobItem((JobViewHolder) holder, position);
    }

    public void bindJobItem(final JobViewHolder holder, final int position) {
        // The first title row takes its text from the record at position 0, as " • client" plus "
        // • project" when there is a project. It is hidden when the client name is empty.
        if (position == 0) {
            String clientName = jobs.get(position).getClientName();
            if (!clientName.isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                String title = " \u2022 " + clientName;
                if (!jobs.get(position).getProjectName().isEmpty()) {
                    title += " \u2022 " + jobs.get(position).getProjectName();
                }
                holder.titleView.setText(title);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
        } else if (position == 1 && activity.getResources().getBoolean(R.bool.large_layout)) {
            if (!jobs.get(position).getClientName().isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText("");
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
        } else {
            holder.projectName.setText(jobs.get(position).getProjectName() + " , " + jobs.get(position).getClientName());
            holder.colorView.setBackgroundColor(jobs.get(position).getColor());
            String durationText = DurationFormat.formatHours(jobs.get(position).getDuration());
            holder.durationView.setText(durationText);
            String costText = AppUtils.formatCost(jobs.get(position).getCost());
            // A zero cost is shown as an empty field instead of a formatted zero.
            if (jobs.get(position).getCost() == 0) {
                costText = "";
            }
            holder.costView.setText(costText);
            holder.notesView.setText(jobs.get(position).getNotes());
            String startTime = DateFormat.getTimeFormat(activity).format(jobs.get(position).getStartDate());
            String endTime = DateFormat.getTimeFormat(activity).format(jobs.get(position).getEndDate());
            String date = DateFormat.getMediumDateFormat(activity).format(jobs.get(position).getStartDate());
            // Text reads as "start - end , medium date", with the date taken from the start time.
            holder.dateTime.setText(startTime + " - " + endTime + " , " + date);
            RelativeLayout layout = (RelativeLayout) holder.rootView.findViewById(R.id.job_swipable_content);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row may have moved since it was bound, so its current position is used,
                    // and a plain tap is passed on through onItemPicked.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    clickListener.onItemPicked(getItemId(position), jobs.get(position));
                }
            });
        }
    }

    public void setJobs(List<JobRecord> jobs) {
        this.jobs = jobs;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for any position outside the list instead of throwing.
        return (position >= 0 && position <= jobs.size() - 1) ? jobs.get(position).getId() : 0;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemSwipe(int position, int direction) {

        // The row is removed and notified before deleter is called, so the listener sees a list
        // that no longer contains it.
        if (position >= 0 && position <= jobs.size() - 1) {
            final JobRecord removed = jobs.remove(position);
            notifyItemRemoved(position);
            deleter.onValueChanged(removed, removed.getId());
        }
    }

    @Override
    public void onItemClear() {

    }

    public JobViewHolder createJobViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Type 2 inflates the job row layout, and every other type inflates the title layout.
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.job_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.title_item, parent, false);
        }

        return new JobViewHolder(view);
    }

    /**
     * One holder class serves both layouts. background and foreground, inherited from
     * SwipeViewHolder, are the delete layer and the content layer that slides over it.
     */
    public static class JobViewHolder extends SwipeViewHolder implements ItemStateListener  {
        public TextView projectName;
        public TextView dateTime;
        public TextView colorView;
        public TextView durationView;
        public TextView costView;
        public TextView notesView;
        public TextView titleView;
        private View rootView;

        JobViewHolder(View rootView) {
            super(rootView);
            this.projectName = (TextView) rootView.findViewById(R.id.project_name);
            this.dateTime = (TextView) rootView.findViewById(R.id.dateTime);
            this.colorView = (TextView) rootView.findViewById(R.id.job_color);
            this.durationView = (TextView) rootView.findViewById(R.id.clientDuration);
            this.costView = (TextView) rootView.findViewById(R.id.clientCost);
            this.notesView = (TextView) rootView.findViewById(R.id.description);
            this.titleView = (TextView) rootView.findViewById(R.id.title);
            this.rootView = rootView;
            background = (LinearLayout) rootView.findViewById(R.id.job_item_delete);
            foreground = (RelativeLayout) rootView.findViewById(R.id.job_swipable_content);
        }

        @Override
        public void onSelected() {
            // Light grey (245, 245, 245) marks the row while it is being dragged or swiped.
            foreground.setBackgroundColor(Color.argb(255, 245, 245, 245));
        }

        @Override
        public void onClear() {
            foreground.setBackgroundResource(R.drawable.custom_bg);
            // Resets the swipe offset, so a recycled or released row does not stay shifted.
            foreground.setTranslationX(0);
        }

    }
}
