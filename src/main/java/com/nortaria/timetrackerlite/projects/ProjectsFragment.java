/*
 * Shows the project list in a RecyclerView, fed by loader 0 (ProjectsLoader) whose argument bundle
 * carries the archived filter, the period spinner position, the custom range and pick mode, while
 * the client filter comes from a static field. The spinner, the archive toggle, a custom period
 * dialog and any "update" broadcast all apply their filters by restarting that loader with a fresh
 * bundle. Each finished load refills the adapter and restarts a one-second Timer, which posts work
 * to the main thread to redraw the duration and cost of running projects. Tapping a project starts
 * or stops tracking and shows or cancels an ongoing notification; edit, delete, archive, attach
 * and drag actions write through ProjectTable and related stores. Filter state is read from
 * preferences first, then overridden by saved instance state.
 */
package com.nortaria.timetrackerlite.projects;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.nortaria.timetrackerlite.MainActivity;
import com.nortaria.timetrackerlite.NotificationReceiver;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.TrackerAppWidgetProvider;
import com.nortaria.timetrackerlite.UpgradeActivity;
import com.nortaria.timetrackerlite.DurationFormat;
import com.nortaria.timetrackerlite.database.JobTable;
import com.nortaria.timetrackerlite.database.ProjectTable;
import com.nortaria.timetrackerlite.nortaria.recycler.LongRangeListener;
import com.nortaria.timetrackerlite.nortaria.recycler.SwipeTouchCallback;
import com.nortaria.timetrackerlite.nortaria.attachments.AttachmentTarget;
import com.nortaria.timetrackerlite.nortaria.attachments.AttachmentsActivity;
import com.nortaria.timetrackerlite.nortaria.data.AttachmentStore;
import com.nortaria.timetrackerlite.nortaria.loader.BaseLoader2;
import com.nortaria.timetrackerlite.nortaria.FilterListener;
import com.nortaria.timetrackerlite.nortaria.ItemClickListener;
import com.nortaria.timetrackerlite.nortaria.ProjectActionListener;
import com.nortaria.timetrackerlite.nortaria.ListItem;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.AppUtils.CustomPeriodDialog;
import com.nortaria.timetrackerlite.nortaria.BillingManager;
import com.nortaria.timetrackerlite.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timetrackerlite.nortaria.spinner.SpinnerPlus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own loader callbacks and as the range, filter, click and action listener;
 * onActivityCreated hands this one instance to the adapter for all of those roles.
 */
public class ProjectsFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<List<ProjectItem>>, LongRangeListener, FilterListener, ItemClickListener, ProjectActionListener {

    /**
     * Created in onActivityCreated and null before that, which is why onLoaderReset and
     * onLoadFinished check it.
     */
    private ProjectListAdapter projectsAdapter;
    /**
     * Set from the "pick" argument. When true, item taps go to the host activity, the filter
     * spinner and the new-project item are hidden, and the loader forces filter 1.
     */
    private boolean pickMode = false;
    /**
     * Static, so every instance and the static ProjectsLoader share it; the loader reads it on its
     * background thread instead of taking it from the bundle.
     */
    private static long selectedClientId = 0;

    /**
     * Bounds of the custom period, loaded from preferences or saved state and sent to the loader
     * as filterPeriodStart and filterPeriodEnd.
     */
    private long periodStart;
    private long periodEnd;
    /**
     * Position in the period spinner, also saved under "projectPeriod" on each selection.
     */
    private int periodFilter;
    /**
     * Switches between 1 and 2 through the archive menu item and starts at 1; only the value 1
     * lets a null load show the empty state.
     */
    private int archivedFilter;
    private BroadcastReceiver updateReceiver;
    private Timer refreshTimer;
    /**
     * Set before the spinner is selected from code, so the next onItemSelected keeps periodFilter
     * and opens no dialog instead of taking the position; that callback clears it.
     */
    private boolean periodSelectionPending;

    // Inflates the project list layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_projects, container, false);
    }

    // Refreshes the elapsed time and amount of running projects every second
    private void startTimer() {
        // onLoadFinished calls this after every load, so the old timer is cancelled first to keep
        // timers from piling up.
        if (refreshTimer != null) refreshTimer.cancel();

        // Handler() binds to the looper of the calling thread, the main thread when called from
        // onLoadFinished. The TimerTask runs on the Timer's own thread, so the update is posted
        // back to change items on the main thread.
        final Handler handler = new Handler();
        TimerTask t = new TimerTask() {
            @Override
            public void run() {

                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            List<ProjectItem> list = projectsAdapter.getProjects();
                            if (list != null) {
                                for (ProjectItem item: list) {
                                    // Only running projects (selected and not archived) change;
                                    // the others keep the text they were loaded with.
                                    if (!item.getArchived() && item.isSelected()) {
                                        // Elapsed time counts from the project's last-used time up
                                        // to now, so it keeps growing until tracking stops.
                                        long timeElapsed = Calendar.getInstance().getTimeInMillis() - item.getLastUsed();
                                        item.setDurationText(DurationFormat.formatDuration(timeElapsed));
                                        float rate = item.getRate();
                                        // Integer division drops partial minutes before
                                        // AppUtils.toHours, so the cost moves once a minute:
                                        // 150000 ms elapsed gives 2 minutes.
                                        item.setCostText(AppUtils.formatCost(AppUtils.toHours(timeElapsed / 60000) * rate));
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ignored) {}
            }
        };

        refreshTimer = new Timer();
        // The first run is one second after scheduling and then it repeats every second until
        // cancel.
        refreshTimer.schedule(t, 1000, 1000);
    }

    @Override
    public android.support.v4.content.Loader<List<ProjectItem>> onCreateLoader(int id, Bundle arguments) {
        // The bundle passed to restartLoader reaches the loader here and is read in
        // loadInBackground.
        return new ProjectsLoader(getActivity(), arguments);
    }

    // Stores a project created or edited in ProjectActivity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 comes from the new-project menu item and 2 from the edit action, so
            // each result is routed to add or update.
            if (requestCode == 1) {
                String name = data.getStringExtra("name");
                long clientId = data.getLongExtra("clientId", 0);
                long projectId = data.getLongExtra("recordId", 0);
                float rate = 0;
                // Any parse failure, including a missing extra, leaves the rate at 0.
                try {rate = Float.parseFloat(data.getStringExtra("rate"));} catch (Exception ignored) {}

                // Without a color extra an opaque default color built from fixed RGB values is
                // used.
                int color = data.getIntExtra("color", Color.argb(255, 244, 67, 54));

                // A new project starts unarchived with sort id 0; loader 0 is passed along with
                // the item to addProject.
                ProjectItem item = new ProjectItem(name, clientId, "", color, false, rate, projectId, 0, false, 0, "");
                ProjectTable.addProject(item, getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                String name = data.getStringExtra("name");
                long clientId = data.getLongExtra("clientId", 0);
                // "recordId" identifies the edited project; it goes in the id slot, which
                // updateProject binds as the row id.
                long projectId = data.getLongExtra("recordId", 0);
                float rate = 0;
                try {rate = Float.parseFloat(data.getStringExtra("rate"));} catch (Exception ignored) {}
                int color = data.getIntExtra("color", Color.argb(255, 244, 67, 54));
                boolean archived = data.getBooleanExtra("archived", false);
                long sortId = data.getLongExtra("sortId", 0);

                // Archived state and sort id are read back from the result so an edit keeps them.
                ProjectItem item = new ProjectItem(name, clientId, "", color, archived, rate, projectId, sortId, false, 0, "");
                ProjectTable.updateProject(item, getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemAction(int position, int actionId, ListItem listItem) {
        // Casting a null item gives null, so a null listItem falls through without any action.
        ProjectItem item = (ProjectItem) listItem;
        if (item != null) {
            switch (actionId) {
                case R.id.action_edit:
                    Intent edit = new Intent(getActivity(), ProjectActivity.class);
                    edit.putExtra("recordId", item.getId());
                    edit.putExtra("name", item.getName());
                    edit.putExtra("clientId", item.getClientId());
                    edit.putExtra("clientName", item.getClientName());
                    edit.putExtra("color", item.getColor());
                    edit.putExtra("archived", item.getArchived());
                    edit.putExtra("sortId", item.getSortId());
                    edit.putExtra("rate", item.getRate());
                    // Request code 2 routes the result to updateProject in onActivityResult.
                    startActivityForResult(edit, 2);
                    break;

                case R.id.action_delete:
                    // Attachments and then jobs of the project are deleted before the project row
                    // itself.
                    AttachmentStore.deleteAttachments(AttachmentTarget.Kind.Project.ordinal(), item.getId(), getLoaderManager().getLoader(0));
                    JobTable.deleteForProject(item.getId(), getLoaderManager().getLoader(0));

                    // Only the id is set: deleteProject removes the project row and its tracker
                    // by the row id alone.
                    ProjectItem fakeItem = new ProjectItem("", 0, "", 0, false, 0, item.getId(), 0, false, 0, "");
                    ProjectTable.deleteProject(fakeItem, getLoaderManager().getLoader(0));
                    break;

                case R.id.action_attach:
                    Intent attach = new Intent(getActivity(), AttachmentsActivity.class);
                    attach.putExtra("attachmentKind", AttachmentTarget.Kind.Project);
                    attach.putExtra("attachmentId", item.getId());
                    attach.putExtra("attachmentName1", item.getName());
                    attach.putExtra("attachmentName2", item.getClientName());
                    startActivity(attach);
                    break;

                case R.id.action_archive:
                    // The item goes to updateProject just as the adapter holds it; no field is
                    // changed here.
                    ProjectTable.updateProject(item, getLoaderManager().getLoader(0));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRangeChanged(long itemId, long fromSortId, long toItemId, long toSortId) {
        // For itemId -33 no sort position is stored. Any other id is moved from fromSortId to
        // toSortId, with toItemId passed along.
        if (itemId == -33) {
            // No sort update is written; the loader only reloads its content.
            getLoaderManager().getLoader(0).onContentChanged();
        } else {
            ProjectTable.updateSortIdAsync(itemId, fromSortId, toItemId, toSortId, getLoaderManager().getLoader(0));
        }
    }

    @Override
    public void onItemPicked(long itemId, ListItem listItem) {
        // Any exception in this handler, including a failed cast of the host activity, is caught
        // and logged, so a tap never crashes the list.
        try {
            if (pickMode) {
                ((ItemClickListener) getActivity()).onItemPicked(itemId, listItem);
            } else {
                final ProjectItem item = (ProjectItem) listItem;
                if (item != null) {
                    // A selected item has just been started; an unselected one has just been
                    // stopped.
                    if (item.isSelected()) {
                        // The project id cast to int is the notification id, and the stop branch
                        // cancels with the same cast so it finds this notification.
                        int notifyId = (int) item.getId();

                        //Take user to the main activity when notification clicked
                        Intent timerIntent = new Intent(getActivity(), MainActivity.class);
                        timerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 0 with no flags, so every project notification opens the
                        // same main-activity PendingIntent.
                        PendingIntent pendingTimerIntent = PendingIntent.getActivity(getActivity(), 0, timerIntent, 0);

                        //Show notification with current project name and stop action
                        Intent stopIntent = new Intent();
                        stopIntent.setAction("stop");
                        stopIntent.putExtra("projectId", item.getId());

                        // The project id as request code and FLAG_CANCEL_CURRENT give each project
                        // its own stop PendingIntent with the current projectId extra.
                        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(getActivity(), (int) item.getId(), stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        // setOngoing keeps the notification from being swiped away while the
                        // project runs.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity())
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(item.getName())
                                .setContentText(item.getClientName())
                                .setTicker(item.getName())
                                .setOngoing(true)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setAutoCancel(true)
                                .setContentIntent(pendingTimerIntent)
                                .addAction(R.drawable.ic_stop_white_24dp, AppUtils.getString(R.string.stop), pendingStopIntent);

                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(notifyId, builder.build());
                        // The home-screen widget is asked to update so it shows the new running
                        // project.
                        TrackerAppWidgetProvider.requestWidgetUpdate();
                    } else {
                        //Cancel running timer notification
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel((int) item.getId());

                        // Tracking is stopped through the same path the notification's stop action
                        // uses.
                        new NotificationReceiver().stopTracking(item.getId());
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logError("ProjectsFragment.onItemPicked", ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // selectedClientId is static and read by ProjectsLoader, so it is cleared on every
        // creation to keep an earlier client filter out of this list. onActivityCreated may set it
        // again from the arguments.
        selectedClientId = 0;
    }

    @Override
    public void onPeriodSelected(android.support.v4.app.DialogFragment dialog) {
        CustomPeriodDialog d = (CustomPeriodDialog)dialog;
        if (d != null) {
            long start = d.getPeriodStart();
            long end = d.getPeriodEnd();
            Bundle args = d.getParams();
            // A zero start or end or missing params drops the selection; nothing is saved and the
            // loader is not restarted.
            if (start != 0 && end != 0 && args != null) {
                periodStart = start;
                periodEnd = end;

                // Saved under the keys onActivityCreated loads, so the custom range survives a
                // restart.
                AppUtils.savePreferenceLong("projectPeriodStart", periodStart);
                AppUtils.savePreferenceLong("projectPeriodEnd", periodEnd);

                // The new range goes into the dialog's params bundle, which is then the loader's
                // arguments.
                args.putLong("filterPeriodStart", periodStart);
                args.putLong("filterPeriodEnd", periodEnd);

                SpinnerPlus spinner = d.getSpinner();
                if (spinner != null) {
                    SpinAdapterPlus spa = (SpinAdapterPlus) spinner.getAdapter();
                    // The flag is set before the adapter is reset and the selection restored, so
                    // if the spinner fires onItemSelected for this, the listener keeps
                    // periodFilter and does not reopen the dialog.
                    periodSelectionPending = true;
                    spinner.setAdapter(spa);
                    spinner.setSelection(periodFilter);
                }

                getLoaderManager().restartLoader(0, args, this);
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<ProjectItem>> loader) {
        // An empty list makes the adapter drop rows from data the loader no longer holds.
        if (projectsAdapter != null) projectsAdapter.setProjects( new ArrayList<ProjectItem>());
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<ProjectItem>> loader, List<ProjectItem> projects) {
        LinearLayout empty = (LinearLayout) getActivity().findViewById(R.id.empty_state);
        // The empty state shows only for a null result with archivedFilter 1; a non-null empty
        // list hides it.
        if (projects == null && archivedFilter == 1) {
            empty.setVisibility(View.VISIBLE);
        } else {
            int firstProject = AppUtils.getCounter("FirstProject");
            // The tracker hint appears only when the "FirstProject" counter returns 1.
            if (firstProject == 1) {
                AppUtils.showHint(getActivity(), AppUtils.getString(R.string.hint), AppUtils.getString(R.string.help_tracker));
            }
            empty.setVisibility(View.GONE);
        }

        // The result is copied into a new list, and a null result becomes an empty one.
        List<ProjectItem> updatedProjects = new ArrayList<>();
        if (projects != null) {
            for (ProjectItem item: projects) {
                updatedProjects.add(item);
            }
        }

        if (projectsAdapter != null) {
            projectsAdapter.setProjects(updatedProjects);
        }

        // The sort hint needs at least two projects and a "ProjectsTwo" counter value of 1.
        if (updatedProjects.size() > 1) {
            int projectsTwo = AppUtils.getCounter("ProjectsTwo");
            if (projectsTwo == 1) {
                AppUtils.showHint(getActivity(), AppUtils.getString(R.string.hint), AppUtils.getString(R.string.help_sort));
            }
        }

        // The refresh timer restarts after every load so it works on the adapter's current items.
        startTimer();
    }

    // Sets up the period filter spinner in the options menu
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Set before the listener is attached so the first callback restores the saved
        // periodFilter instead of the spinner's position.
        periodSelectionPending = true;
        inflater.inflate(R.menu.menu_projects, menu);
        final View view = menu.findItem(R.id.nortaria_filter).getActionView();
        if (view instanceof SpinnerPlus) {
            final SpinnerPlus spinner = (SpinnerPlus) view;
            ArrayList<String> periods = AppUtils.getPeriodNames();
            // The themed context comes from the support action bar, so the host must be an
            // AppCompatActivity.
            SpinAdapterPlus spa = new SpinAdapterPlus(((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item, periods);
            spinner.setAdapter(spa);
            final ProjectsFragment fragment = this;
            spinner.setOnItemSelectedEvenIfUnchangedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isPick", pickMode);

                            // During a pending selection the position is ignored; periodFilter was
                            // restored from preferences, saved state or the dialog.
                            if (periodSelectionPending) {
                                bundle.putInt("filterPeriod", periodFilter);
                            } else {
                                bundle.putInt("filterPeriod", position);
                                periodFilter = position;
                            }

                            // Saved on every selection, pending or not, so onActivityCreated reads
                            // the last period next time.
                            AppUtils.savePreferenceInt("projectPeriod", periodFilter);

                            bundle.putInt("filter", archivedFilter);
                            bundle.putLong("filterPeriodStart", periodStart);
                            bundle.putLong("filterPeriodEnd", periodEnd);

                            // Period 9 asks the user for a custom range
                            if (periodFilter == AppUtils.PERIOD_CUSTOM && !periodSelectionPending) {
                                CustomPeriodDialog dialog = new CustomPeriodDialog();
                                dialog.setListener(fragment);
                                dialog.setCancelable(true);
                                dialog.setArguments(bundle);
                                dialog.setPeriodStart(periodStart);
                                dialog.setPeriodEnd(periodEnd);
                                dialog.setSpinner(spinner);
                                dialog.show(getFragmentManager(), "CustomPeriod");
                            } else {
                                getLoaderManager().restartLoader(0, bundle, fragment);
                            }

                            // Cleared after the first callback so later user picks take the
                            // spinner position.
                            if (periodSelectionPending) periodSelectionPending = false;

                            SpinAdapterPlus spinAdapterPlus = (SpinAdapterPlus) spinner.getAdapter();
                            if (spinAdapterPlus != null) {
                                // The adapter gets the current range, which may have just come
                                // from the dialog.
                                spinAdapterPlus.setRange(periodStart, periodEnd);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            // Restores the stored period into the spinner for the first callback.
            if (periodSelectionPending)
                spinner.setSelection(periodFilter);

            // In pick mode neither period filtering nor creating projects is offered.
            if (pickMode) {
                MenuItem item = menu.findItem(R.id.nortaria_filter);
                if (item != null) item.setVisible(false);

                item = menu.findItem(R.id.action_newproject);
                if (item != null) item.setVisible(false);
            }

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onValueChanged(Object value, long id) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.action_newproject) {
            try {
                boolean enabled;
                // With the "pro_version" purchase creation is always open; otherwise it is open
                // only below 2 active projects, so with 2 active ones the upgrade screen opens.
                if (BillingManager.isPurchased("pro_version")) {
                    enabled = true;
                } else {
                    ProjectTable projectTable = new ProjectTable();
                    enabled = projectTable.countActiveProjects() < 2;
                }

                if (enabled) {
                    startActivityForResult(new Intent(getActivity(), ProjectActivity.class), 1);
                }
                else {
                    startActivity(new Intent(getActivity(), UpgradeActivity.class));
                }
            }
            catch (Exception ex) {
                AppUtils.logError("ProjectsFragment.onOptionsItemSelected", ex);
            }
        } else {
            if (id == R.id.action_projects) {
                // The toggle moves between 1 and 2, and the title names the list the next tap
                // switches to.
                if (archivedFilter == 1) {
                    archivedFilter = 2;
                    item.setTitle(AppUtils.getString(R.string.active));
                } else {
                    archivedFilter = 1;
                    item.setTitle(AppUtils.getString(R.string.archived));
                }

                // This bundle carries no isPick key, so the loader uses the filter value as it is.
                Bundle args = new Bundle();
                args.putInt("filterPeriod", periodFilter);
                args.putInt("filter", archivedFilter);
                args.putLong("filterPeriodStart", periodStart);
                args.putLong("filterPeriodEnd", periodEnd);

                getLoaderManager().restartLoader(0, args, this);
            }
            // After the archive toggle, super still handles the item and its result is returned.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // Sets up the project list, restores the filter state and listens for updates
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.tracker);

        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean("pick")) {
                pickMode = true;
                getActivity().setTitle(R.string.choose_project);
            }

            // Runs after onCreate cleared the static client id, so only an explicit "clientId"
            // argument filters by client.
            if (args.containsKey("clientId")) selectedClientId = args.getLong("clientId");
        }

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // Large layouts use a grid of 2 columns in landscape and 1 in portrait; other layouts use
        // 2 columns in landscape and a plain list in portrait.
        if (getResources().getBoolean(R.bool.large_layout)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutManager = new GridLayoutManager(getActivity(), 2);
            } else {
                layoutManager = new GridLayoutManager(getActivity(), 1);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutManager = new GridLayoutManager(getActivity(), 2);
            }
        }
        rv.setLayoutManager(layoutManager);

        // This fragment fills several listener roles of the adapter at once.
        projectsAdapter = new ProjectListAdapter(this, this, getActivity(), pickMode, this, getFragmentManager());
        rv.setAdapter(projectsAdapter);

        SwipeTouchCallback stc = new SwipeTouchCallback(projectsAdapter, true, false, 0);
        new android.support.v7.widget.helper.ItemTouchHelper(stc).attachToRecyclerView(rv);

        // Preferences give the defaults; archivedFilter has no saved preference and starts at 1.
        periodFilter = AppUtils.loadInt("projectPeriod");
        periodStart = AppUtils.loadLong("projectPeriodStart");
        periodEnd = AppUtils.loadLong("projectPeriodEnd");
        archivedFilter = 1;

        // Saved instance state overrides the preferences, with 0 for missing period values and 1
        // for a missing archive filter.
        if (savedInstanceState != null) {
            periodFilter = savedInstanceState.getInt("projectPeriod", 0);
            periodStart = savedInstanceState.getLong("projectPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("projectPeriodEnd", 0);
            archivedFilter = savedInstanceState.getInt("projectArchived", 1);
        }

        // Any "update" broadcast reloads the list with the current filters. The receiver is
        // unregistered in onDetach().
        IntentFilter filter = new IntentFilter("update");
        final ProjectsFragment callbacks = this;
        // The receiver reads the fields when a broadcast arrives, so it always reloads with the
        // filters current at that time.
        updateReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle args = new Bundle();
                args.putBoolean("isPick", pickMode);
                args.putInt("filterPeriod", periodFilter);
                args.putLong("filterPeriodStart", periodStart);
                args.putLong("filterPeriodEnd", periodEnd);
                args.putInt("filter", archivedFilter);

                getLoaderManager().restartLoader(0, args, callbacks);
            }
        };
        // Registered on the activity, not the fragment, so it outlives views and must be
        // unregistered in onDetach.
        getActivity().registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onDetach() {
        // Unregistering and cancelling the timer here stop broadcasts and posted refreshes from
        // reaching a detached fragment.
        if(updateReceiver != null) {
            getActivity().unregisterReceiver(updateReceiver);
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match those read back in onActivityCreated.
        outState.putInt("projectPeriod", periodFilter);
        outState.putLong("projectPeriodStart", periodStart);
        outState.putLong("projectPeriodEnd", periodEnd);
        outState.putInt("projectArchived", archivedFilter);
    }

    /**
     * Static nested class, so it cannot see instance fields; the client filter reaches it only
     * through the static selectedClientId.
     */
    public static class ProjectsLoader extends BaseLoader2<List<ProjectItem>> {

        Bundle arguments;

        public ProjectsLoader(Context context, Bundle args) {
            super(context);
            arguments = args;
        }

        @Override
        public List<ProjectItem> loadInBackground() {
            int argsFilter = 0;
            // The filter defaults to 0 without a "filter" key, and isPick true forces 1: filter 2
            // with isPick true loads with 1.
            if (arguments != null && arguments.containsKey("filter")) argsFilter = arguments.getInt("filter");
            if (arguments != null && arguments.containsKey("isPick")) if (arguments.getBoolean("isPick")) argsFilter = 1;

            ProjectTable projectTable = new ProjectTable();
            // The full bundle is passed along so getProjects can read the period keys as well.
            return projectTable.getProjects(argsFilter, selectedClientId, arguments);
        }
    }
}
