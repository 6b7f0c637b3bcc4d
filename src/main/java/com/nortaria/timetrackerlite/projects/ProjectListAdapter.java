/*
 * Feeds a RecyclerView with ProjectItem rows, each drawn either as a running card (view type 1,
 * layout project_item_running) or as a plain card (project_item). Tapping a card toggles whether
 * an active project runs, saving its start time, cleared note and running flag through
 * TrackerQueries, then reports the pick to the ItemClickListener. A per-row popup menu sends
 * archive, delete, edit and attach actions to the ProjectActionListener. Drag moves reorder the
 * list in place and report the ids and sort ids of both ends to the LongRangeListener. Read-only
 * mode is a static flag that the view holder also reads when it is built.
 */
package com.nortaria.timetrackerlite.projects;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.DurationFormat;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.UpgradeActivity;
import com.nortaria.timetrackerlite.database.ProjectTable;
import com.nortaria.timetrackerlite.trackers.TrackerQueries;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.BillingManager;
import com.nortaria.timetrackerlite.nortaria.ColorUtils;
import com.nortaria.timetrackerlite.nortaria.ItemClickListener;
import com.nortaria.timetrackerlite.nortaria.ProjectActionListener;
import com.nortaria.timetrackerlite.nortaria.recycler.ItemTouchAdapter;
import com.nortaria.timetrackerlite.nortaria.recycler.LongRangeListener;
import com.nortaria.timetrackerlite.nortaria.recycler.SwipeViewHolder;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The ItemTouchAdapter methods onItemMove, onItemSwipe and onItemClear are the drag hooks; all
 * other methods serve normal binding.
 */
public class ProjectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {
    /**
     * Held by reference, not copied, so removals and moves made here change the list passed to
     * setProjects, and getProjects returns that same list.
     */
    private List<ProjectItem> projects;
    private ProjectActionListener actionListener;
    private ItemClickListener clickListener;
    private Activity activity;
    /**
     * Static, so the value from the latest constructor call applies to every adapter instance and
     * to ProjectViewHolder, a static nested class that cannot reach instance fields.
     */
    private static boolean readOnly;
    private final LongRangeListener moveListener;
    private FragmentManager fragmentManager;

    /**
     * Stores the collaborators only; the list stays null, so getItemCount reports 0 until
     * setProjects is called.
     */
    public ProjectListAdapter(ProjectActionListener actionListener, ItemClickListener clickListener, Activity activity, boolean readOnly, LongRangeListener moveListener, FragmentManager fragmentManager) {
        this.actionListener = actionListener;
        this.clickListener = clickListener;
        this.activity = activity;
        this.readOnly = readOnly;
        this.moveListener = moveListener;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount() {
        return projects != null ? projects.size() : 0;
    }

    /**
     * Type 1 picks the running layout in inflateViewHolder. Read-only and archived rows get 2 even
     * when selected, so a selected archived project is drawn as a plain card. A null list gives 0,
     * which also inflates the plain layout. Example: an active selected item gives 1; the same
     * item deselected gives 2.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (projects == null)
            return 0;

        if (readOnly || projects.get(position).getArchived())
            viewType = 2;
        else
            viewType = projects.get(position).isSelected() ? 1 : 2;

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only factory and it always returns a
        // ProjectViewHolder.
        bindProject((ProjectViewHolder) holder, position);
    }

    /**
     * Sets name and client text on every row, then takes one of three paths: read-only shows only
     * the color strip; a selected active item shows live duration and cost since its last use plus
     * an editable note; any other item shows stored totals, its last description and the menu
     * button. Each path resets visibility because holders are recycled between rows.
     */
    public void bindProject(final ProjectViewHolder holder, final int position) {
        final ProjectItem item = projects.get(position);
        // The item is handed this holder's duration and cost views; because holders are recycled,
        // these views end up with whichever item was bound to the holder last.
        item.setDurationView(holder.durationView);
        item.setCostView(holder.costView);
        holder.projectName.setText(projects.get(position).getName());
        holder.clientName.setText(projects.get(position).getClientName());
        CardView cardView = (CardView) holder.itemView.findViewById(R.id.project_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row may have moved since it was bound, so its current position is used.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                // Only writable, non-archived rows toggle. When a row becomes selected, touch()
                // stamps it, its last-used time is saved as the start time, and its note is
                // cleared both in memory and in storage. The running flag is written whether the
                // row was selected or deselected.
                if (!readOnly && !item.getArchived()) {
                    item.setSelected(!item.isSelected());
                    if (item.isSelected()) {
                        item.touch();
                        new TrackerQueries().updateStartTime(item.getLastUsed(), item.getId());
                        item.setNote("");
                        new TrackerQueries().updateDescription("",item.getId());
                    }
                    // notifyItemChanged makes getItemViewType run again, so the row switches
                    // between the running and plain layouts.
                    notifyItemChanged(position);
                    new TrackerQueries().updateRunning(item.isSelected(), item.getId());
                }

                // pick project
                clickListener.onItemPicked(getItemId(position), projects.get(position));
            }
        });

        // The description, duration and cost views are hidden on every bind as well, not only when
        // the holder is built.
        if (readOnly) {
            holder.colorView.setBackgroundColor(projects.get(position).getColor());
            holder.lastDescriptionView.setVisibility(View.GONE);
            holder.durationView.setVisibility(View.GONE);
            holder.costView.setVisibility(View.GONE);
        } else {
            if (item.isSelected() && !item.getArchived()) {
                holder.backLayout.setBackgroundColor(projects.get(position).getColor());
                // The since label is the locale's date format, a space, then the locale's time
                // format, both applied to the last-used time.
                String timeStr = DateFormat.getDateFormat(App.getContext()).format(item.getLastUsed()) + " ";
                timeStr += DateFormat.getTimeFormat(App.getContext()).format(item.getLastUsed());
                holder.sinceView.setText(AppUtils.getString(R.string.since) + " " + timeStr);

                long curTime = Calendar.getInstance().getTimeInMillis();
                String duration = DurationFormat.formatDuration(curTime - item.getLastUsed());
                holder.durationView.setText(duration);
                // Elapsed milliseconds are cut to whole minutes before the conversion to hours, so
                // a partial minute adds no cost: 150000 ms becomes 2 minutes, and the rate is
                // multiplied by AppUtils.toHours(2).
                float cost = item.getRate() * AppUtils.toHours((curTime -item.getLastUsed()) / 60000);
                holder.costView.setText(AppUtils.formatCost(cost));
                holder.durationView.setVisibility(View.VISIBLE);
                holder.costView.setVisibility(View.VISIBLE);
                // The text color follows the card color: black when ColorUtils.isLight is true for
                // it, white otherwise.
                if (ColorUtils.isLight(projects.get(position).getColor())) {
                    holder.clientName.setTextColor(Color.BLACK);
                    holder.projectName.setTextColor(Color.BLACK);
                    holder.sinceView.setTextColor(Color.BLACK);
                    holder.descriptionEdit.setTextColor(Color.BLACK);
                    holder.durationView.setTextColor(Color.BLACK);
                    holder.costView.setTextColor(Color.BLACK);
                } else {
                    holder.clientName.setTextColor(Color.WHITE);
                    holder.projectName.setTextColor(Color.WHITE);
                    holder.sinceView.setTextColor(Color.WHITE);
                    holder.descriptionEdit.setTextColor(Color.WHITE);
                    holder.durationView.setTextColor(Color.WHITE);
                    holder.costView.setTextColor(Color.WHITE);
                }

                // The watcher is pointed at this row before setText, so the text change that
                // setText fires is compared against this row's note; the two are equal, so no
                // storage write follows.
                holder.watcher.setPosition(position);
                holder.descriptionEdit.setText(item.getNote());
            } else {
                holder.colorView.setBackgroundColor(projects.get(position).getColor());

                // Totals are in minutes. Zero or less hides both duration and cost; otherwise the
                // duration uses formatHours and the cost shows the stored total rather than a live
                // figure.
                long duration = item.getTotalMinutes();
                if (duration > 0) {
                    holder.durationView.setVisibility(View.VISIBLE);
                    holder.durationView.setText(DurationFormat.formatHours(duration));

                    holder.costView.setText(AppUtils.formatCost(item.getTotalCost()));
                    holder.costView.setVisibility(View.VISIBLE);
                } else {
                    holder.durationView.setVisibility(View.GONE);
                    holder.costView.setVisibility(View.GONE);
                }

                String desc = projects.get(position).getLastDescription();
                // A null or blank description hides the view rather than showing empty space, again
                // resetting any recycled holder.
                if (desc != null && !desc.trim().isEmpty()) {
                    holder.lastDescriptionView.setText(projects.get(position).getLastDescription());
                    holder.lastDescriptionView.setVisibility(View.VISIBLE);
                } else
                    holder.lastDescriptionView.setVisibility(View.GONE);

                // Only non-running rows get a menu listener here; read-only holders already hid
                // this frame in their constructor.
                FrameLayout btnFrame = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
                btnFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row may have moved since it was bound, so its current position is
                        // used.
                        final int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        View v = view.findViewById(R.id.project_menu);
                        PopupMenu popup = new PopupMenu(view.getContext(), v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.project_menu, popup.getMenu());

                        // Archived rows reuse the archive entry, retitled as restore, so the same
                        // branch below handles both directions.
                        if (projects.get(position).getArchived())
                            popup.getMenu().findItem(R.id.action_archive).setTitle(R.string.restore);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.action_archive) {
                                    // Archiving is always allowed. Restoring is allowed with the
                                    // pro_version purchase, or without it while
                                    // countActiveProjects returns under 2. Example: with 1 active
                                    // project a restore goes through; with 2 the upgrade screen
                                    // opens instead and nothing changes.
                                    boolean canArchive = false;
                                    if (!projects.get(position).getArchived()) {
                                        canArchive = true;
                                    } else {
                                        // restore archived project
                                        if (BillingManager.isPurchased("pro_version"))
                                            canArchive = true;
                                        else {
                                            ProjectTable projectTable = new ProjectTable();
                                            int count = projectTable.countActiveProjects();
                                            if (count < 2)
                                                canArchive = true;
                                        }
                                    }

                                    if (canArchive) {
                                        // The archived flag is flipped in memory before the
                                        // listener is called, so the listener receives the item
                                        // already in its new state, along with the menu item id.
                                        projects.get(position).setArchived(!projects.get(position).getArchived());
                                        actionListener.onItemAction(position, item.getItemId(), projects.get(position));
                                    } else {
                                        Intent intent = new Intent(activity, UpgradeActivity.class);
                                        activity.startActivity(intent);
                                    }
                                } else
                                if (item.getItemId() == R.id.action_delete) {
                                    // Deletion waits for confirmation. The positive button removes
                                    // the row from the list, notifies the removal, and only then
                                    // passes the removed item to the listener.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(R.string.delete_project);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The row is read again, as it may have moved or gone
                                            // while the dialog was open. Out of range returns with
                                            // no change.
                                            int position = holder.getAdapterPosition();
                                            if (position < 0 || position > projects.size() - 1)
                                                return;
                                            ProjectItem item = projects.remove(position);
                                            notifyItemRemoved(position);
                                            actionListener.onItemAction(position, R.id.action_delete, item);
                                        }
                                    });

                                    // Cancel adds no action; the dialog closes and the list is
                                    // untouched.
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                                    AlertDialog messageBox = builder.create();
                                    messageBox.show();
                                } else if (item.getItemId() == R.id.action_edit) {
                                    ProjectItem projectItem = projects.get(position);
                                    actionListener.onItemAction(position, item.getItemId(), projectItem);
                                } else if (item.getItemId() == R.id.action_attach) {
                                    ProjectItem projectItem = projects.get(position);
                                    actionListener.onItemAction(position, item.getItemId(), projectItem);
                                }
                                // True marks every menu click as handled, including item ids not
                                // matched above.
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }
        }
    }

    /**
     * Replaces the list reference and redraws every row, since no finer change information is
     * available.
     */
    public void setProjects(List<ProjectItem> projects) {
        this.projects = projects;
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions, such as RecyclerView.NO_POSITION (-1), give 0 instead of throwing;
     * otherwise the result is the project's id.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position > projects.size() - 1)
            return 0;
        return projects.get(position).getId();
    }

    /**
     * Reports the ids and sort ids of both end positions before the list changes, since afterwards
     * those positions hold different items. The swaps then move the item one step at a time so
     * everything between shifts by one: moving 0 to 3 on [A,B,C,D] gives [B,C,D,A], not a swap of
     * A and D.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        moveListener.onRangeChanged(getItemId(fromPosition), getSortId(fromPosition), getItemId(toPosition), getSortId(toPosition));

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(projects, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(projects, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Only type 1 gets the running layout; types 2 and 0 both get project_item. Each holder gets
     * its own DescriptionWatcher, an inner class that reads this adapter's list.
     */
    public ProjectViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == 1)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_item_running, parent, false);
        else
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_item, parent, false);
        return new ProjectViewHolder(itemView, new DescriptionWatcher());
    }

    @Override
    public void onItemSwipe(int fromPosition, int toPosition) {

    }

    @Override
    public void onItemClear() {
        // When a drag ends, sends -33 in all four arguments to the move listener, unlike
        // onItemMove, which sends real ids and sort ids.
        moveListener.onRangeChanged(-33, -33, -33, -33);
    }

    /**
     * Caches the row's views once per holder; fields whose ids are missing from the inflated
     * layout are left null.
     */
    public static class ProjectViewHolder extends SwipeViewHolder {
        public TextView projectName;
        public TextView clientName;
        public TextView colorView;
        public TextView durationView;
        public TextView costView;
        public TextView lastDescriptionView;
        public EditText descriptionEdit;
        public RelativeLayout backLayout;
        public TextView sinceView;
        public DescriptionWatcher watcher;
        private View itemView;

        ProjectViewHolder(View itemView, DescriptionWatcher watcher) {
            super(itemView);
            projectName = (TextView) itemView.findViewById(R.id.project_name);
            colorView = (TextView) itemView.findViewById(R.id.project_color);
            clientName = (TextView) itemView.findViewById(R.id.client_name);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            costView = (TextView) itemView.findViewById(R.id.cost);

            // Reads the adapter's static readOnly flag at construction, so a holder keeps its
            // button frame hidden for its whole life. This path expects the layout to contain
            // button_frame.
            if (readOnly) {
                FrameLayout btnFrame = (FrameLayout) itemView.findViewById(R.id.button_frame);
                btnFrame.setVisibility(View.GONE);
                costView.setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
            }

            lastDescriptionView = (TextView) itemView.findViewById(R.id.lastDescription);
            descriptionEdit = (EditText) itemView.findViewById(R.id.description);
            backLayout = (RelativeLayout) itemView.findViewById(R.id.back);
            sinceView = (TextView) itemView.findViewById(R.id.since);
            // The watcher is attached once and lives as long as the holder; bindProject only
            // changes which row it points at.
            this.watcher = watcher;
            // The null check lets a layout without the description field still build a holder.
            if (descriptionEdit != null) {
                descriptionEdit.addTextChangedListener(this.watcher);
            }
            this.itemView = itemView;
        }
    }

    /**
     * Saves the running project's description while it is edited.
     */
    private class DescriptionWatcher implements TextWatcher {
        /**
         * Set by bindProject for running rows only; a negative value makes onTextChanged write
         * nothing.
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void afterTextChanged(Editable s) {}

        /**
         * Compares the new text with the item's in-memory note and writes to storage, keyed by the
         * project's id, only when they differ.
         */
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            if (position < 0)
                return;
            if (!s.toString().equals(projects.get(position).getNote())) {
                new TrackerQueries().updateDescription(s.toString(),projects.get(position).getId());
            }
        }
    }

    /**
     * Paired with getItemId in onItemMove to report both ends of a drag.
     */
    public long getSortId(int position) {
        // 0 for an out-of-range position.
        if(position < 0 || position > projects.size() - 1)
            return 0;

        return projects.get(position).getSortId();
    }

    /**
     * Returns the live list itself, so callers see moves and removals made by this adapter.
     */
    public List<ProjectItem> getProjects() {
        return this.projects;
    }
}
