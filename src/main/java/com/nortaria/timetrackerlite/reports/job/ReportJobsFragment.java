/*
 * Shows the jobs report for a chosen period in a list and lets the user change the period, tune
 * the report and export it as an Excel file. A period spinner in the action bar writes the period
 * into the shared FilterParams and restarts loader 0 with its bundle; ReportLoader queries
 * ReportJobTable off the main thread, and onLoadFinished adds a title and a totals row before
 * handing everything to JobsReportAdapter. onActivityCreated has to run before the menu and loader
 * callbacks, since it creates the adapter and settings they use and restores the period from
 * preferences and saved state. Export runs in ReportExportTask after a storage permission check.
 */
package com.nortaria.timetrackerlite.reports.job;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.FilterParams;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.TuningActivity;
import com.nortaria.timetrackerlite.nortaria.FilterListener;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.PrintDialogActivity;
import com.nortaria.timetrackerlite.nortaria.loader.BaseLoader2;
import com.nortaria.timetrackerlite.nortaria.spinner.SpinAdapterPlus;
import com.nortaria.timetrackerlite.nortaria.spinner.SpinnerPlus;
import com.nortaria.timetrackerlite.reports.chart.ChartActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReportJobsFragment extends Fragment implements FilterListener, LoaderManager.LoaderCallbacks<List<ReportRow>> {
    private FilterParams settings;

    private JobsReportAdapter adapter;
    /**
     * Rows last shown, title and totals included; stays null until the first load finishes, and an
     * export started before then writes nothing.
     */
    ArrayList<ReportRow> rows;

    /**
     * True while the spinner selection is being set from code rather than by the user; the
     * selection listener then keeps the stored period instead of the clicked position, skips the
     * custom range dialog and clears the flag.
     */
    private boolean filterChanging;
    private long periodStart;
    private long periodEnd;
    /**
     * Position in the period list from AppUtils.getPeriodNames, used directly as the spinner
     * selection.
     */
    private int period;
    /**
     * Chooses what showResult does with the exported file: 1 shares it (floating button), 2 opens
     * it in a viewer (preview item), 3 sends it to the print activity.
     */
    private int exportMode = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_reportjobs, container, false);
    }

    @Override
    public android.support.v4.content.Loader<List<ReportRow>> onCreateLoader(int id, Bundle bundle) {
        return new ReportJobsFragment.ReportLoader(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<ReportRow>> loader, List<ReportRow> data) {
        // The list is rebuilt on every load with the title row first and the totals row second, so
        // totals sit above the data they sum. Only level 3 rows that are not highlighted are added
        // up: two such rows with durations 90 and 120 and costs 30 and 40 give totals of 210 and
        // 70, whatever other rows the data holds.
        long duration = 0;
        float cost = 0;
        rows = new ArrayList<>();
        rows.add(new ReportRow("title",0,0, 4,0, false));
        // Settings are handed over before setRows so the title row binds with the current client
        // and project.
        adapter.setSettings(settings);
        ReportRow totals = new ReportRow("totals",0,0, 5,0, false);
        rows.add(totals);
        if (data != null) {
            for (ReportRow row : data) {
                rows.add(row);
                if (row.getLevel() == 3 && !row.isHighlighted()) {
                    cost += row.getCost();
                    duration += row.getDuration();
                }
            }
        }
        // The totals row is already in the list, so filling it in after the loop updates the row
        // that will be shown.
        totals.setCost(cost);
        totals.setDuration(duration);

        if (adapter != null) {
            adapter.setRows(rows);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<ReportRow>> loader) {
        if(adapter != null) {
            // An empty list clears the screen while the loader's previous data is released.
            adapter.setRows(new ArrayList<ReportRow>());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Marks the selection made at the end of this method as coming from code, so the listener
        // restores the saved period without opening the range dialog.
        filterChanging = true;
        inflater.inflate(R.menu.report_menu, menu);
        View item = menu.findItem(R.id.nortaria_filter).getActionView();
        if (item instanceof SpinnerPlus) {
            final SpinnerPlus spinner = (SpinnerPlus) item;
            ArrayList<String> list = AppUtils.getPeriodNames();
            SpinAdapterPlus spinAdapter = new SpinAdapterPlus(((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().getThemedContext(),
                    R.layout.nortaria_spinner_item, list);
            spinner.setAdapter(spinAdapter);
            final ReportJobsFragment callbacks = this;
            spinner.setOnItemSelectedEvenIfUnchangedListener(
                    new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // A selection made from code keeps the stored period; a user pick replaces it
                    // with the clicked position.
                    if (filterChanging) {
                        settings.putInt("filter", period);
                    } else {
                        settings.putInt("filter", pos);
                        period = pos;
                    }
                    // The period is saved on every selection, so loadInt in onActivityCreated
                    // restores it next time.
                    AppUtils.savePreferenceInt("ReportsPeriod", period);

                    // The last custom range goes into the filter on every selection, whichever
                    // period is chosen.
                    settings.putLong("filterPeriodStart", periodStart);
                    settings.putLong("filterPeriodEnd", periodEnd);

                    // period 9 is the user-defined range, picked in a dialog
                    if (period == AppUtils.PERIOD_CUSTOM && !filterChanging) {
                        AppUtils.CustomPeriodDialog periodDialog = new AppUtils.CustomPeriodDialog();
                        periodDialog.setListener(callbacks);
                        periodDialog.setCancelable(true);
                        periodDialog.setArguments(settings.getBundle());
                        periodDialog.setPeriodStart(periodStart);
                        periodDialog.setPeriodEnd(periodEnd);
                        periodDialog.setSpinner(spinner);
                        periodDialog.show(getFragmentManager(), "CustomPeriod");
                    } else {
                        // Any other period, or the custom one selected from code, reloads the
                        // report at once with the updated filter.
                        getLoaderManager().restartLoader(0, settings.getBundle(), callbacks);
                    }
                    if (filterChanging) {
                        filterChanging = false;
                    }
                    // The spinner adapter is given the current range after every selection.
                    SpinAdapterPlus spinAdapter = (SpinAdapterPlus) spinner.getAdapter();
                    if (spinAdapter != null) {
                        spinAdapter.setRange(periodStart, periodEnd);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // The first report load comes from the listener reacting to this selection; no other
            // code starts the loader when the screen opens.
            if (filterChanging) {
                spinner.setSelection(period);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_tune) {
            Intent intent = new Intent(
                    getActivity(),
                    TuningActivity.class);
            // The tuning screen receives the whole filter bundle with reports set to 1, and its
            // result comes back under request code 3 in onActivityResult.
            settings.putInt("reports", 1);
            intent.putExtra("tuning", settings.getBundle());
            try {
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, 3);
                }
            } catch (Exception e) {
                AppUtils.logError("ReportJobsActivity.onOptionsItemSelected1", e);
            }
        } else if (id == R.id.action_preview) {
            // On API 23 and later without write access, permission is requested first and
            // onRequestPermissionsResult starts the export in this mode once granted.
            exportMode = 2;
            if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            } else {
                ReportExportTask task = new ReportExportTask();
                // The export works on the rows currently shown, title and totals rows included.
                task.execute(new ArrayList[]{rows});
            }
        } else if (id == R.id.action_chart) {
            try {
                Intent intent = new Intent(getActivity(), ChartActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                AppUtils.logError("ReportJobFragment.onOptionsItemSelected2", e);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is the tune request, so the title follows the new report type and the report
        // reloads.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            // The returned bundle replaces all filter settings, including reportType, which the
            // restarted loader reads to choose the grouping.
            settings.setBundle(data.getBundleExtra("tuning"));
            if (settings.getInt("reportType") == R.id.reportType1) {
                getActivity().setTitle(AppUtils.getString(R.string.report_type_by_projects_title));
            } else {
                getActivity().setTitle(AppUtils.getString(R.string.report_type_by_dates_title));
            }
            getLoaderManager().restartLoader(0, settings.getBundle(), this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // Request code 100 serves both the floating button and the preview item; exportMode,
            // set before the request, tells showResult which of them asked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ReportExportTask task = new ReportExportTask();
                task.execute(new ArrayList[]{rows});
            } else {
                AppUtils.showMessage(getActivity(), "", AppUtils.getString(R.string.message_permissionExternal));
            }
        }
    }

    class ReportExportTask extends AsyncTask {
        /**
         * Runs on the background thread; a null list means no report has loaded yet and yields no
         * file.
         */
        protected File buildFile(ArrayList<ReportRow>[] values) {
            ArrayList<ReportRow> data = values[0];
            if(data == null) {
                return null;
            }
            ReportExporter exporter = new ReportExporter(settings);
            return exporter.writeExcel(data);
        }

        /**
         * Runs on the main thread with the file from buildFile and passes it to another screen or
         * app according to exportMode.
         */
        protected void showResult(File file) {
            super.onPostExecute(file);
            // No file was written, so there is nothing to share or open.
            if (file == null) return;
            if (exportMode == 1) {
                // The share text joins the report completion string and the description of the
                // filter's period with a comma.
                int period = settings.getInt("filter");
                String periodDescription = AppUtils.getPeriodDescription(period, AppUtils.getString(R.string.period), settings.getBundle());
                AppUtils.shareFile(getActivity(), file,
                            AppUtils.getString(R.string.report_completion) + ", " + periodDescription,
                            "application/vnd.ms-excel");
            } else if (exportMode == 3) {
                ReportExporter exporter = new ReportExporter(settings);
                // Printing writes a fresh workbook from the fragment's current rows and passes
                // that file's Uri to the print activity.
                File printFile = exporter.writeExcel(rows);
                Uri uri = Uri.fromFile(printFile);
                try {
                    Intent printIntent = new Intent(getActivity(), PrintDialogActivity.class);
                    printIntent.setDataAndType(uri, "application/vnd.ms-excel");
                    printIntent.putExtra("title", AppUtils.getString(R.string.report_completion));
                    startActivity(printIntent);
                } catch (Exception e) {
                    AppUtils.logError("ReportJobsActivity.onPostExecute1", e);
                }
            } else {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri outputPath = Uri.fromFile(file);
                    i.setDataAndType(outputPath, "application/vnd.ms-excel");
                    // When no installed app can view the Excel type, a toast is shown instead of
                    // starting the view intent.
                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(i);
                    } else {
                        Toast.makeText(App.getContext(), AppUtils.getString(R.string.no_excel_view),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    AppUtils.logError("ReportJobsActivity.onPostExecute2", e);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] p) {
            // The task is a raw AsyncTask, so the varargs array is cast back to the array of row
            // lists passed to execute.
            return buildFile((ArrayList<ReportRow>[]) p);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((File) result);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title starts as the by-projects report, matching the reportType default set below.
        getActivity().setTitle(AppUtils.getString(R.string.report_type_by_projects_title));
        RecyclerView	rv = (RecyclerView)getActivity().findViewById(R.id.rv);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity().getApplicationContext());
        rv.setLayoutManager(lm);
        adapter = new JobsReportAdapter();
        rv.setAdapter(adapter);

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportMode = 1;
                if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    ReportExportTask task = new ReportExportTask();
                    task.execute(new ArrayList[]{rows});
                }
            }
        });

        // Settings are rebuilt here: defaults first, then the stored preferences, then saved
        // instance state overwrite them, so a recreated screen keeps its tuned bundle and period.
        settings = new FilterParams();
        settings.putString("title", getActivity().getTitle().toString());
        settings.putInt("reportType", R.id.reportType1);

        period = AppUtils.loadInt("ReportsPeriod");
        periodStart = AppUtils.loadLong("ReportsPeriodStart");
        periodEnd = AppUtils.loadLong("ReportsPeriodEnd");

        if (savedInstanceState != null) {
            // Saved state takes precedence over the preferences read above; missing keys fall back
            // to 0.
            period = savedInstanceState.getInt("ReportsPeriod", 0);
            settings.setBundle(savedInstanceState.getBundle("tuning"));
            periodStart = savedInstanceState.getLong("ReportsPeriodStart", 0);
            periodEnd = savedInstanceState.getLong("ReportsPeriodEnd", 0);
        }
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("ReportsPeriod", period);
        outState.putLong("ReportsPeriodStart", periodStart);
        outState.putLong("ReportsPeriodEnd", periodEnd);
        // These keys match the ones read back in onActivityCreated.
        outState.putBundle("tuning", settings.getBundle());
    }

    @Override
    public void onPeriodSelected(android.support.v4.app.DialogFragment dialog) {
        // The dialog result is only used when both ends of the range are non-zero and the dialog
        // has parameters; otherwise nothing changes and the report is not reloaded.
        AppUtils.CustomPeriodDialog customDialog = (AppUtils.CustomPeriodDialog) dialog;
        if (customDialog != null) {
            long start = customDialog.getPeriodStart();
            long end = customDialog.getPeriodEnd();
            Bundle args = customDialog.getParams();
            if (start != 0 && end != 0 && args != null) {
                periodStart = start;
                periodEnd = end;
                // The range is stored so the next launch reads it back in onActivityCreated.
                AppUtils.savePreferenceLong("ReportsPeriodStart", periodStart);
                AppUtils.savePreferenceLong("ReportsPeriodEnd", periodEnd);
                // The range is also written into the dialog's parameter bundle, which is the
                // bundle the reload below uses.
                args.putLong("filterPeriodStart", periodStart);
                args.putLong("filterPeriodEnd", periodEnd);
                SpinnerPlus spinner = customDialog.getSpinner();
                if (spinner != null) {
                    SpinAdapterPlus spinnerAdapter = (SpinAdapterPlus) spinner.getAdapter();
                    // Setting the adapter again and selecting the stored period refreshes the
                    // spinner from code, with filterChanging set so the listener neither reopens
                    // the dialog nor overwrites the period.
                    filterChanging = true;
                    spinner.setAdapter(spinnerAdapter);
                    spinner.setSelection(period);
                }
                getLoaderManager().restartLoader(0, args, this);
            }
        }
    }

    public static class ReportLoader extends BaseLoader2<List<ReportRow>> {
        Bundle args;
        /**
         * The bundle is the filter bundle passed to restartLoader and is only read in
         * loadInBackground.
         */
        public ReportLoader(Context context, Bundle bundle) {
            super(context);
            args = bundle;
        }

        @Override
        public List<ReportRow> loadInBackground() {
            int reportType;
            // Without a reportType the report is grouped by client, the same as the default report
            // type.
            if (args.containsKey("reportType")) {
                reportType = args.getInt("reportType");
            } else {
                reportType = R.id.reportType1;
            }
            List<ReportRow> result;
            // reportType1 lists records by client and any other type lists them by day; both
            // queries get zeros for their first two arguments plus the filter bundle.
            if(reportType == R.id.reportType1) {
                ReportJobTable reportTable = new ReportJobTable();
                result = reportTable.getRecordsByClient(0, 0, args);
            } else {
                ReportJobTable reportTable = new ReportJobTable();
                result = reportTable.getRecordsByDay(0, 0, args);
            }
            return result;
        }
    }
}
