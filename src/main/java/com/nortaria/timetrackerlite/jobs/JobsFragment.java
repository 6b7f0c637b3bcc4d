/*
 * Shows the job records in a RecyclerView, fed by loader 0, and lets the user add, edit, copy,
 * swipe-delete, share and export them as a spreadsheet. Filtering state lives in `settings`
 * together with periodFilter, periodStart and periodEnd. These are restored from preferences and
 * then from saved instance state in onActivityCreated, and each filter change restarts loader 0
 * with a bundle. JobActivity answers through onActivityResult with request 1 for new or copied
 * jobs and 2 for edits, and TuningActivity answers with 3. The menu, load and pick callbacks read
 * settings, adapter and bottomSheet, which onActivityCreated creates.
 */
package com.nortaria.timetrackerlite.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.FilterParams;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.TuningActivity;
import com.nortaria.timetrackerlite.UpgradeActivity;
import com.nortaria.timetrackerlite.database.JobTable;
import com.nortaria.timetrackerlite.database.ProjectTable;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.AppUtils.CustomPeriodDialog;
import com.nortaria.timetrackerlite.nortaria.BillingManager;
import com.nortaria.timetrackerlite.nortaria.CostSettings;
import com.nortaria.timetrackerlite.nortaria.FilterListener;
import com.nortaria.timetrackerlite.nortaria.ItemClickListener;
import com.nortaria.timetrackerlite.nortaria.ListItem;
import com.nortaria.timetrackerlite.nortaria.recycler.LongRangeListener;
import com.nortaria.timetrackerlite.nortaria.recycler.SwipeTouchCallback;
import com.nortaria.timetrackerlite.nortaria.loader.BaseLoader2;
import com.nortaria.timetrackerlite.nortaria.bottomsheet.BottomSheet;
import com.nortaria.timetrackerlite.nortaria.bottomsheet.BottomSheetAdapter;
import com.nortaria.timetrackerlite.nortaria.bottomsheet.BottomSheetItem;
import com.nortaria.timetrackerlite.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timetrackerlite.nortaria.spinner.SpinnerPlus;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the callbacks for loader 0, as the pick listener handed to JobListAdapter and as the
 * listener given to CustomPeriodDialog, so list, dialog and loader events all land in this class.
 */
public class JobsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<JobRecord>>,
        LongRangeListener, FilterListener, ItemClickListener {
    /**
     * In pick mode, picked items go to the host activity, the add button is hidden and
     * swipe-to-delete is not attached.
     */
    private boolean pickMode = false;

    private JobListAdapter adapter;
    /**
     * Last list built by onLoadFinished, placeholders included; it is what ExportTask receives, so
     * it is null until the first load finishes.
     */
    ArrayList<JobRecord> jobs;
    /**
     * Holds the record last tapped through setItem; editItem, copyItem and openItem read it back
     * when a sheet action is chosen.
     */
    private BottomSheet bottomSheet;

    /**
     * Filter parameters sent to the loader, the tuning screen and the period dialog;
     * onLoadFinished also reads the client and project ids and names from it.
     */
    private FilterParams settings;

    @Override
    public Loader<List<JobRecord>> onCreateLoader(int id, Bundle args) {
        // JobsLoader keeps the bundle given to initLoader or restartLoader and passes it to
        // JobTable when loading.
        return new JobsLoader(getActivity(), args);
    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jobs, container, false);
    }

    @Override
    public void onActivityResult (int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);

        // Cancelled or failed results are ignored, so the list stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (request == 1) {
                // Missing extras fall back to 0, so a result without dates yields a non-positive
                // duration and is not stored.
                long clientId = data.getLongExtra("clientId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                long startDate = data.getLongExtra("startDate", 0);
                long endDate = data.getLongExtra("endDate", 0);

                long duration = AppUtils.durationMinutes(startDate, endDate);

                float cost = 0.0f;
                float price = 0.0f;
                // "cost" arrives as text and "price" as a float. The price is read first, so a
                // cost text that is missing or not a number leaves only the cost at 0. For example,
                // cost "abc" with price 12.5 is stored as 0 and 12.5.
                try {
                    price = data.getFloatExtra("price", 0.0f);
                    cost = Float.parseFloat(data.getStringExtra("cost"));
                } catch (Exception  ex) {
                    cost = 0.0f;
                }
                String description = data.getStringExtra("description");

                // Only a positive duration is saved. A zero or negative result from durationMinutes
                // drops the entry with no message.
                if (duration > 0) {
                    // The new record has id 0 and empty client and project names; only the ids,
                    // times, amounts and description from the result are kept.
                    JobTable.addAsync(new JobRecord(clientId, "", projectId, "",
                                    0, startDate, endDate, duration, cost, description, 0, price),
                            getLoaderManager().getLoader(0));
                }
            }
            else if (request == 2) {
                // Request 2 is an edit: the id sent by editItem comes back here and picks the
                // record that update replaces.
                long id = data.getLongExtra("id", 0);
                long clientId = data.getLongExtra("clientId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                long startDate = data.getLongExtra("startDate", 0);
                long endDate = data.getLongExtra("endDate", 0);

                float cost = 0.0f;
                float price = 0.0f;
                try {
                    price = data.getFloatExtra("price", 0.0f);
                    cost = Float.parseFloat(data.getStringExtra("cost"));
                } catch (Exception  ex) {
                    cost = 0.0f;
                }

                // As with new entries, a duration that is not positive skips the update with no
                // message.
                long duration = AppUtils.durationMinutes(startDate, endDate);
                String description = data.getStringExtra("description");
                if (duration > 0) {
                    JobTable.update(new JobRecord(clientId, "", projectId, "",
                                    id, startDate, endDate, duration, cost, description, 0, price),
                            getLoaderManager().getLoader(0));
                }
            }
            else if (request == 3) {
                // TuningActivity returns the same "tuning" bundle key that onOptionsItemSelected
                // sent. Its contents replace the filter and the list reloads with them.
                Bundle bundle = data.getBundleExtra("tuning");
                settings.setBundle(bundle);
                getLoaderManager().restartLoader(0, settings.getBundle(), this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 100 is the code used when onOptionsItemSelected asks for storage permission before
        // exporting.
        if(requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Export resumes with whatever list is current when the permission is granted.
                new ExportTask().execute(jobs);
            }
            else {
                // On refusal only a message is shown and no file is written.
                AppUtils.showMessage(getActivity(),"", AppUtils.getString(R.string.message_permissionExternal));
            }
        }
    }

    /**
     * Range changes are not acted on here.
     */
    @Override
    public void onRangeChanged(long start, long end, long minDate, long maxDate) {
    }

    @Override
    public void onItemPicked(long id, ListItem item) {
        // In pick mode the host activity must implement ItemClickListener, or this cast throws.
        if (pickMode) {
            ((ItemClickListener) getActivity()).onItemPicked(id, item);
        }
        else {
            // The item is stored on the sheet so the later edit, copy or share action knows which
            // record to use.
            bottomSheet.setItem(item);
            bottomSheet.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and its period spinner would not be set up.
        setHasOptionsMenu(true);
    }

    /**
     * Custom period bounds, kept in preferences under "JobsPeriodStart" and "JobsPeriodEnd" and in
     * instance state; copied into settings on every spinner selection.
     */
    private long periodStart, periodEnd;
    /**
     * Spinner position of the chosen period; compared with AppUtils.PERIOD_CUSTOM to decide
     * whether to open the range dialog.
     */
    private int periodFilter;
    /**
     * True while the spinner selection is being set by code. The listener then reapplies
     * periodFilter instead of the reported position and does not open the dialog. It clears the
     * flag after one event.
     */
    private boolean suppressFilter;
    @Override
    public void onPeriodSelected(android.support.v4.app.DialogFragment dialog) {
        CustomPeriodDialog cpd =
                (CustomPeriodDialog)dialog;

        // Casting a null dialog yields null, so this check covers a null argument.
        if (cpd != null) {
            long start = cpd.getPeriodStart();
            long end = cpd.getPeriodEnd();
            Bundle bundle = cpd.getParams();
            // A range with a zero start or end, or a missing bundle, is ignored: nothing is saved
            // and the list is not reloaded.
            if (start != 0 &&
                    end != 0 && bundle != null) {
                // The new range is kept in the fields, in preferences and in the dialog's bundle,
                // so later spinner events and a restart both see it.
                periodStart = start;
                periodEnd = end;
                AppUtils.savePreferenceLong("JobsPeriodStart", periodStart);
                AppUtils.savePreferenceLong("JobsPeriodEnd", periodEnd);
                bundle.putLong("filterPeriodStart", periodStart);
                bundle.putLong("filterPeriodEnd", periodEnd);
                SpinnerPlus filterSpinner = cpd.getSpinner();
                if (filterSpinner != null) {
                    SpinAdapterPlus sadapter = (SpinAdapterPlus) filterSpinner.getAdapter();
                    // The flag is raised before the spinner is reset and reselected. Then a
                    // selection event from these calls keeps periodFilter and does not reopen the
                    // dialog.
                    suppressFilter = true;
                    filterSpinner.setAdapter(sadapter);
                    filterSpinner.setSelection(periodFilter);
                }
                // The loader gets the dialog's bundle, which now carries the picked range, not
                // settings.getBundle().
                getLoaderManager().restartLoader(0, bundle, this);
            }
        }
    }

    /**
     * Static nested loader, so it holds no reference to the fragment. It runs the JobTable query
     * off the main thread with the bundle given at creation.
     */
    public static class JobsLoader extends BaseLoader2<List<JobRecord>> {
        Bundle bundle;
        public JobsLoader(Context context, Bundle b) {
            super(context);
            bundle = b;
        }

        @Override
        public List<JobRecord> loadInBackground() {
            JobTable jobTable = new JobTable();
            return jobTable.getAllRecords(0, 0L, bundle);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<JobRecord>> loader) {
        // The adapter is emptied so it keeps no rows from the reset loader.
        if (adapter != null) {
            adapter.setJobs(new ArrayList<JobRecord>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<JobRecord>> loader,
                               List<JobRecord> data) {

        // Empty-state views belong to the activity layout, so they are looked up through
        // getActivity().
        LinearLayout emptyState = (LinearLayout) getActivity().findViewById(R.id.empty_state);

        // Only a null result can show the help text, and only when the "jobsEmptyState" counter
        // equals 1. A non-null list, even an empty one, hides it.
        if (data == null) {
            if (AppUtils.getCounter("jobsEmptyState") == 1) {
                ((TextView) getActivity().findViewById(R.id.empty_state_text)).setText(AppUtils.getString(R.string.help_jobs));
                emptyState.setVisibility(View.VISIBLE);
            }
        }
        else {
            emptyState.setVisibility(View.GONE);
        }

        // placeholder records ahead of the loaded ones
        jobs = new ArrayList<JobRecord>();
        // Each placeholder has id 0 and zero times, and carries the client and project of the
        // current filter. A large layout, which uses the two-column grid, gets a second one.
        jobs.add(new JobRecord(settings.getLong("clientId"), settings.getString("clientName"),
                settings.getLong("projectId"), settings.getString("projectName"),
                0, 0, 0, 0, 0.0f, "", 0, 0.0f));
        if (getResources().getBoolean(R.bool.large_layout)) {
            jobs.add(new JobRecord(settings.getLong("clientId"), settings.getString("clientName"),
                    settings.getLong("projectId"), settings.getString("projectName"),
                    0, 0, 0, 0, 0.0f, "", 0, 0.0f));
        }

        // With null data the list holds only the placeholders.
        if (data != null) {
            // add the rest of the records
            for (JobRecord j : data)
                jobs.add(j);
        }

        // Before onActivityCreated has built the adapter, the list is kept in jobs but not shown.
        if (adapter != null) {
            adapter.setJobs(jobs);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Raised before the spinner is filled, so the first selection event restores the saved
        // period instead of opening the dialog or resetting the filter.
        suppressFilter = true;

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.job_menu, menu);

        // filter
        MenuItem filterItem = menu.findItem(R.id.nortaria_filter);
        View actionView = filterItem.getActionView();
        // All of the filter setup, including the super call, runs only when the menu item's action
        // view is a SpinnerPlus.
        if (actionView instanceof SpinnerPlus) {
            final SpinnerPlus filterSpinner = (SpinnerPlus) actionView;

            ArrayList<String> periodNames = AppUtils.getPeriodNames();
            // The themed action bar context requires the host to be an AppCompatActivity with a
            // support action bar.
            SpinAdapterPlus dataAdapter = new SpinAdapterPlus(((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(),
                    R.layout.nortaria_spinner_item, periodNames);
            filterSpinner.setAdapter(dataAdapter);

            // Inside the anonymous listener `this` is the listener, so the fragment is captured
            // here for the loader and the dialog.
            final JobsFragment callbacks = this;
            filterSpinner.setOnItemSelectedEvenIfUnchangedListener(
                    new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // while suppressed, keep the stored filter
                    if (suppressFilter) {
                        settings.putInt("filter", periodFilter);
                    }
                    else {
                        settings.putInt("filter", position);
                        periodFilter = position;

                    }
                    // The stored preference is periodFilter, so a suppressed event writes back the
                    // old value. For example, with 2 saved and the spinner reporting 0 during
                    // setup, both "filter" and the preference stay 2.
                    AppUtils.savePreferenceInt("JobsPeriod", periodFilter);
                    // The custom range goes into settings on every selection, even for non-custom
                    // periods.
                    settings.putLong("filterPeriodStart", periodStart);
                    settings.putLong("filterPeriodEnd", periodEnd);

                    // pick period manually
                    if (periodFilter == AppUtils.PERIOD_CUSTOM && !suppressFilter) {
                        // Opened only for a custom pick the user made. The dialog starts from the
                        // current filter bundle and range, and gets the spinner so
                        // onPeriodSelected can reselect it.
                        CustomPeriodDialog dialog = new CustomPeriodDialog();
                        dialog.setListener(callbacks);
                        dialog.setCancelable(true);

                        dialog.setArguments(settings.getBundle());

                        dialog.setPeriodStart(periodStart);
                        dialog.setPeriodEnd(periodEnd);

                        dialog.setSpinner(filterSpinner);
                        dialog.show(getFragmentManager(), "CustomPeriod");
                    }
                    else {
                        // Other periods, and suppressed events, reload at once with the filter
                        // bundle.
                        getLoaderManager().restartLoader(0, settings.getBundle(), callbacks);
                    }

                    // The flag covers only one event: later selections are treated as the user's.
                    if (suppressFilter) {
                        suppressFilter = false;
                    }

                    // pass the period range to the spinner adapter
                    SpinAdapterPlus spinAdapter = (SpinAdapterPlus) filterSpinner.getAdapter();
                    if (spinAdapter != null) spinAdapter.setRange(periodStart, periodEnd);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Puts the spinner back on the saved period; the listener then sees suppressFilter and
            // clears it.
            if (suppressFilter) {
                filterSpinner.setSelection(periodFilter);
            }

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Deletes by id alone, using a throwaway record. The original record stays captured in `value`
     * so the snackbar's undo can hand it back to addAsync.
     */
    @Override
    public void onValueChanged(final Object value, long id) {
        JobTable.deleteAsync(new JobRecord(0, "", 0, "",
                        id, 0, 0, 0, 0.0f, "", 0, 0.0f),
                getLoaderManager().getLoader(0));

        // The snackbar is anchored to the add button's view in the activity.
        Snackbar.make(getActivity().findViewById(R.id.fab_jobs),
                AppUtils.getString(R.string.job) + " " + AppUtils.getString(R.string.deleted_fm), Snackbar.LENGTH_LONG)
                .setAction(AppUtils.getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JobTable.addAsync((JobRecord) value, getLoaderManager().getLoader(0));
                    }
                }).show();
    }

    /**
     * Inner class, so the background work reads the fragment's settings and getActivity() while it
     * runs.
     */
    class ExportTask extends AsyncTask<ArrayList<JobRecord>, Void, Void> {
        @Override
        protected Void doInBackground(ArrayList<JobRecord>... params) {
            // Receives the jobs field. Before the first load that is null and nothing is written
            // or shared.
            ArrayList<JobRecord> jobs = params[0];
            if (jobs == null) return null;
            // The workbook goes to the app's external cache directory, named after the trimmed
            // jobs title plus ".xls".
            String fileName = AppUtils.getString(R.string.jobs).trim() + ".xls";
            File outputFile = new File(App.getContext().getExternalCacheDir(), fileName);
            WorkbookSettings ws = new WorkbookSettings();
            // Cell locale comes from CostSettings when one is set, otherwise US English.
            if (new CostSettings().getLocale() != null) {
                Locale locale = new CostSettings().getLocale();
                ws.setLocale(locale);
            }
            else {
                Locale locale = new Locale("en", "US");
                ws.setLocale(locale);
            }

            try {
                // Creates the jxl workbook with one sheet named after the app; an IOException here
                // or on write abandons the export.
                WritableWorkbook workbook = Workbook.createWorkbook(outputFile, ws);
                WritableSheet sheet = workbook.createSheet(AppUtils.getString(R.string.app_name), 0);
                try {
                    // header
                    sheet.addCell(new Label(0, 0, AppUtils.getString(R.string.client)));

                    sheet.addCell(new Label(1, 0, AppUtils.getString(R.string.project)));

                    sheet.addCell(new Label(2, 0, AppUtils.getString(R.string.from)));

                    sheet.addCell(new Label(3, 0, AppUtils.getString(R.string.to)));

                    sheet.addCell(new Label(4, 0, AppUtils.getString(R.string.minutes)));

                    sheet.addCell(new Label(5, 0, AppUtils.getString(R.string.hrate) + ", " + new CostSettings().getCurrency()));

                    sheet.addCell(new Label(6, 0, AppUtils.getString(R.string.cost)));

                    sheet.addCell(new Label(7, 0, AppUtils.getString(R.string.description)));

                    // Row 0 holds the header, so data rows start at 1 and advance only for real
                    // records.
                    int row = 1;
                    // The placeholders ahead of the jobs (id 0) are skipped. One or two
                    // placeholders plus 3 jobs fill rows 1 to 3 under the header.
                    for (JobRecord jobRecord : jobs) {
                        if (jobRecord.getId() == 0) {
                            continue;
                        }

                        // client name
                        sheet.addCell(new Label(0, row, jobRecord.getClientName()));

                        // project name
                        sheet.addCell(new Label(1, row, jobRecord.getProjectName()));

                        // start date
                        sheet.addCell(new Label(2, row, DateFormat.getDateTimeInstance(
                                DateFormat.SHORT, DateFormat.SHORT).format(jobRecord.getStartDate())));

                        // end date
                        sheet.addCell(new Label(3, row, DateFormat.getDateTimeInstance(
                                DateFormat.SHORT, DateFormat.SHORT).format(jobRecord.getEndDate())));

                        // minutes
                        sheet.addCell(new Label(4, row, Long.toString(jobRecord.getDuration())));

                        // hourly rate
                        sheet.addCell(new Label(5, row, Float.toString(jobRecord.getPrice())));

                        // cost
                        sheet.addCell(new Label(6, row, Float.toString(jobRecord.getCost())));

                        // description
                        sheet.addCell(new Label(7, row, jobRecord.getNotes()));

                        row += 1;
                    }
                } catch (RowsExceededException e) {
                    // A failed cell write stops filling rows. The workbook is still written,
                    // closed and shared with the rows added so far.
                    e.printStackTrace();
                } catch (WriteException e) {
                    e.printStackTrace();
                }

                workbook.write();
                try {
                    workbook.close();
                } catch (WriteException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                // Nothing is shared when the file could not be created or written.
                e.printStackTrace();
                return null;
            }

            // The share subject names the app, the jobs title and a description of the current
            // period filter.
            String description = AppUtils.getPeriodDescription(settings.getInt("filter"), AppUtils.getString(R.string.period), settings.getBundle());
            // Shared with the spreadsheet MIME type so receiving apps can pick it up as an .xls
            // file.
            AppUtils.shareFile(getActivity(), outputFile, AppUtils.getString(R.string.app_name) + ", " + AppUtils.getString(R.string.jobs) + ", " + description, "application/vnd.ms-excel");

            return null;
        }

    }

    /**
     * Shares the tapped job's notes as text, with "project, client" as the subject. Any failure is
     * only logged.
     */
    void openItem() {
        try {
            JobRecord job = (JobRecord) bottomSheet.getItem();
            if (job != null) {
                String body = job.getNotes();
                AppUtils.shareText(getActivity(), job.getProjectName() + ", " + job.getClientName(), body);
            }
        }
        catch (Exception e) {
            AppUtils.logError("JobsFragment.openItem", e);
        }
    }

    /**
     * Opens JobActivity prefilled from the tapped job but without its id, and with request 1. The
     * returned result is therefore stored as a new record.
     */
    void copyItem() {
        try {
            JobRecord oldItem = (JobRecord) bottomSheet.getItem();
            if (oldItem != null) {
                Intent intent = new Intent(getActivity(), JobActivity.class);
                intent.putExtra("newCopy", true);
                intent.putExtra("realCopy", true);
                intent.putExtra("clientId", oldItem.getClientId());
                intent.putExtra("clientName", oldItem.getClientName());
                intent.putExtra("projectId", oldItem.getProjectId());
                intent.putExtra("projectName", oldItem.getProjectName());
                intent.putExtra("startDate", oldItem.getStartDate());
                intent.putExtra("endDate", oldItem.getEndDate());
                intent.putExtra("cost", oldItem.getCost());
                intent.putExtra("description", oldItem.getNotes());
                intent.putExtra("price", oldItem.getPrice());
                startActivityForResult(intent, 1);
            }
        }
        catch (Exception e) {
            AppUtils.logError("JobsFragment.copyItem", e);
        }
    }

    /**
     * Like copyItem, but sends the record id and uses request 2, so the result replaces the
     * existing record.
     */
    void editItem() {
        try {
            JobRecord oldItem = (JobRecord) bottomSheet.getItem();
            if (oldItem != null) {
                Intent intent = new Intent(getActivity(), JobActivity.class);
                intent.putExtra("id", oldItem.getId());
                intent.putExtra("clientId", oldItem.getClientId());
                intent.putExtra("clientName", oldItem.getClientName());
                intent.putExtra("projectId", oldItem.getProjectId());
                intent.putExtra("projectName", oldItem.getProjectName());
                intent.putExtra("startDate", oldItem.getStartDate());
                intent.putExtra("endDate", oldItem.getEndDate());
                intent.putExtra("cost", oldItem.getCost());
                intent.putExtra("price", oldItem.getPrice());
                intent.putExtra("description", oldItem.getNotes());
                startActivityForResult(intent, 2);
            }
        }
        catch (Exception e) {
            AppUtils.logError("JobsFragment.openItem", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sends the current filter as "tuning"; the edited bundle returns through request 3. The
        // screen opens only if an activity resolves the intent.
        if (id == R.id.action_tune) {
            Intent intent = new Intent(getActivity(), TuningActivity.class);
            intent.putExtra("tuning", settings.getBundle());

            try {
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            }
            catch (Exception e) {
                AppUtils.logError("JobsFragment.onOptionsItemSelected", e);
            }
        }
        else if (id == R.id.action_export) {
            // Runtime permission checks exist only from API 23. Older versions grant it at install
            // and export directly.
            if (Build.VERSION.SDK_INT >= 23) {
                int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // The answer arrives in onRequestPermissionsResult with code 100, which then
                    // starts the export.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                }
                else {
                    new ExportTask().execute(jobs);
                }
            }
            else {
                new ExportTask().execute(jobs);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the list, the add button, swipe handling, the bottom sheet and the filter state. Most
     * of the other callbacks depend on these.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.jobs);

        // Without arguments, pick mode stays off.
        Bundle args = getArguments();
        if (args != null) {
            pickMode = args.getBoolean("pick");
        }

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_jobs);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding is allowed with the purchased "pro_version", or while fewer than 3
                // projects are active. Otherwise the upgrade screen opens with a limits message.
                boolean allowed = false;

                if (BillingManager.isPurchased("pro_version")) {
                    allowed = true;
                }
                else {
                    if (new ProjectTable().countActiveProjects() < 3) {
                        allowed = true;
                    }
                }

                if (allowed) {
                    Intent intent = new Intent(getActivity(), JobActivity.class);
                    // Request 1 routes the new job back through onActivityResult to be stored.
                    startActivityForResult(intent, 1);
                }
                else {
                    Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                    startActivity(intent);
                    Toast.makeText(getActivity(), getString(R.string.sub_limits), Toast.LENGTH_LONG).show();
                }
            }
        });

        if (pickMode) {
            fab.setVisibility(View.GONE);
        }

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.jobs_rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());

        RecyclerView.LayoutManager manager;
        // Large layouts get a two-column grid, others a vertical list; onLoadFinished adds a
        // second placeholder to match.
        if (getResources().getBoolean(R.bool.large_layout)) {
            manager = new GridLayoutManager(getActivity(), 2);
        }
        else {
            manager = llm;
        }
        rv.setLayoutManager(manager);

        // the adapter takes the jobs list from the loader
        adapter = new JobListAdapter(this, this, getActivity(), pickMode);
        rv.setAdapter(adapter);

        // Swipes toward the start edge go through SwipeTouchCallback to the adapter; the helper is
        // attached only outside pick mode.
        SwipeTouchCallback swipeTouchCallback = new SwipeTouchCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeTouchCallback);
        if (!pickMode) itemTouchHelper.attachToRecyclerView(rv);

        bottomSheet = new BottomSheet(getActivity());
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.nortaria_bottom_sheet, null);
        RecyclerView sheetRV = (RecyclerView) sheetView.findViewById(R.id.bs_rv);
        sheetRV.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        sheetRV.setLayoutManager(layoutManager);
        // Sheet action ids are 1 for edit, 2 for copy and 3 for share; the click handler sends any
        // id other than 1 or 2 to openItem.
        ArrayList<BottomSheetItem> items = new ArrayList<BottomSheetItem>();
        items.add(new BottomSheetItem(R.drawable.ic_edit_black_24dp, AppUtils.getString(R.string.edit), 1));
        items.add(new BottomSheetItem(R.drawable.ic_content_copy_black_24dp, AppUtils.getString(R.string.copy), 2));
        items.add(new BottomSheetItem(R.drawable.ic_send_black_24dp, AppUtils.getString(R.string.export), 3));
        BottomSheetAdapter bottomSheetAdapter = new BottomSheetAdapter(items, new BottomSheetAdapter.BottomSheetAdapterListener() {
            @Override
            public void onItemClick(BottomSheetItem item) {
                // The sheet is closed before the action runs, and the action reads the item still
                // stored on it.
                bottomSheet.dismiss();
                if (item.getId() == 1) {
                    editItem();
                }
                else if (item.getId() == 2) {
                    copyItem();
                }
                else {
                    openItem();
                }
            }
        });
        sheetRV.setAdapter(bottomSheetAdapter);
        bottomSheet.setContentView(sheetView);

        // A fresh filter is created on each activity creation; any saved bundle replaces its
        // contents below.
        settings = new FilterParams();
        settings.putString("title", AppUtils.getString(R.string.jobs));

        // restore state
        periodFilter = AppUtils.loadInt("JobsPeriod");
        // Preferences give the starting values, and a saved instance state overrides them, with 0
        // for missing keys.
        periodStart = AppUtils.loadLong("JobsPeriodStart");
        periodEnd = AppUtils.loadLong("JobsPeriodEnd");
        // restore state
        if (savedInstanceState != null) {
            periodFilter = savedInstanceState.getInt("JobsPeriod", 0);
            periodStart = savedInstanceState.getLong("JobsPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("JobsPeriodEnd", 0);
            // get saved params
            Bundle bundle = savedInstanceState.getBundle("tuning");
            // Restores the filter bundle that onSaveInstanceState stored under "tuning".
            settings.setBundle(bundle);
        }
    }

    /**
     * Saves the same keys that onActivityCreated reads back, so the period and filter survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("JobsPeriod", periodFilter);
        outState.putLong("JobsPeriodStart", periodStart);
        outState.putLong("JobsPeriodEnd", periodEnd);
        outState.putBundle("tuning", settings.getBundle());
    }
}
