/*
 * Edits an existing job or creates a new one. A job is a client, a project, a start and end time,
 * a cost and notes. Saving either inserts a copy straight into JobTable or hands the values back
 * to the caller as an activity result. Client and project are chosen in other activities and
 * stored in static fields, which ClientLoader and ProjectLoader read in the background before
 * onEntityLoaded fills the form. The pendingUpdate flag is set only by user actions (time picks,
 * client or project picks). It lets onTimeSet, applyPickedRate and updateCost act, and updateCost
 * clears it.
 */
package com.nortaria.timetrackerlite.jobs;

import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaria.timetrackerlite.DurationFormat;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.clients.Client;
import com.nortaria.timetrackerlite.clients.ClientsActivity;
import com.nortaria.timetrackerlite.database.ClientTable;
import com.nortaria.timetrackerlite.database.JobTable;
import com.nortaria.timetrackerlite.database.ProjectTable;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.CostSettings;
import com.nortaria.timetrackerlite.nortaria.DatePickerFragment;
import com.nortaria.timetrackerlite.nortaria.DecimalInputFilter;
import com.nortaria.timetrackerlite.nortaria.ListItem;
import com.nortaria.timetrackerlite.nortaria.TimePickerFragment;
import com.nortaria.timetrackerlite.nortaria.loader.BaseLoader;
import com.nortaria.timetrackerlite.projects.ProjectItem;
import com.nortaria.timetrackerlite.projects.ProjectPickActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class JobActivity extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener,
        LoaderManager.LoaderCallbacks,
        TimePickerDialog.OnTimeSetListener {
    /**
     * Static, so they outlive this instance and can be read by the nested static loaders.
     * ClientLoader reads clientId and ProjectLoader reads projectId.
     */
    private static long jobId;
    private static long clientId;
    private static long projectId;
    /**
     * Tells onTimeSet whether the time picker that just closed was editing the start (true) or the
     * end (false).
     */
    private static boolean pickingStart;
    /**
     * Epoch milliseconds. onCreate truncates both to the minute, and onDateSet always gives both
     * the same calendar date.
     */
    private long startDate;
    private long endDate;
    /**
     * Hourly price used to derive cost. It is shown by updateRateLabels and is recomputed as cost
     * / hours whenever the cost text changes.
     */
    private float price;
    /**
     * Rate of the last loaded project. It only reaches price through applyPickedRate, while
     * pendingUpdate is set.
     */
    private float rate;
    private boolean newCopy = false;
    /**
     * Set by time-picker clicks and by selectClient/selectProject, and saved across recreation.
     * While it is false, onTimeSet, applyPickedRate and updateCost do nothing.
     */
    private boolean pendingUpdate = false;

    /**
     * Clears seconds and milliseconds in the default time zone, for example 10:15:42.500 becomes
     * 10:15:00.000, so durations count whole minutes.
     */
    private long truncateToMinute(long date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Copies the project rate into price only after a user pick. Loading an existing job's project
     * in onCreate therefore leaves the job's stored price unchanged.
     */
    private void applyPickedRate() {
        if (pendingUpdate) {
            price = rate;
            updateRateLabels();
        }
    }

    /**
     * Recomputes cost as price times the duration in hours, rounded. For example, with price 20
     * and a duration that toHours reports as 1.5, the cost before rounding is 30. A zero price
     * leaves the cost text untouched. The flag is cleared either way, so a later call does nothing
     * until another user action sets it.
     */
    private void updateCost() {
        if (pendingUpdate) {
            if (price != 0) {
                float cost = AppUtils.roundMoney(price * AppUtils.toHours(AppUtils.durationMinutes(startDate, endDate)));
                ((EditText) findViewById(R.id.cost_edit)).setText(Float.toString(cost));
            }
            pendingUpdate = false;
        }
    }

    private void updateDuration() {
        ((TextView) findViewById(R.id.durationLabel)).setText(DurationFormat.formatHours(AppUtils.durationMinutes(startDate, endDate)));
    }

    private void updateRateLabels() {
        ((TextView) findViewById(R.id.rateLabel)).setText(AppUtils.formatCost(price));
        ((TextView) findViewById(R.id.costLabel)).setText(new CostSettings().getCurrencyLabel());
    }

    /**
     * Loader id 1 is the client and id 2 is the project, matching the request codes used in
     * onActivityResult. A null result leaves the form as it is.
     */
    public void onEntityLoaded(Loader<ListItem> loader, ListItem item) {
        if (item == null) return;
        EditText clientEdit = (EditText) findViewById(R.id.client_edit);
        if (loader.getId() == 1) {
            clientEdit.setText(item.getName());
            clientId = item.getId();
        } else if (loader.getId() == 2) {
            ((EditText) findViewById(R.id.project_edit)).setText(item.getName());
            projectId = item.getId();
            // Loader 2 always yields a ProjectItem, so the cast gets the project's rate and owning
            // client.
            rate = ((ProjectItem) item).getRate();
            // A project picked before any client also fills in that project's client.
            if (clientEdit.getText().toString().isEmpty()) {
                clientId = ((ProjectItem) item).getClientId();
                clientEdit.setText(((ProjectItem) item).getClientName());
            }
        }
        showRateViews();
        // Order matters here: price must take the new rate before updateCost multiplies it.
        // updateCost also clears pendingUpdate, so it has to run last.
        applyPickedRate();
        updateCost();
    }

    /**
     * Makes the rate and cost views visible. Called after each load, on creation and after
     * restore.
     */
    void showRateViews() {
        TextView rateLabel = (TextView) findViewById(R.id.rateLabel);
        TextView rateText = (TextView) findViewById(R.id.rateText);
        TextView costText = (TextView) findViewById(R.id.costText);
        EditText costEdit = (EditText) findViewById(R.id.cost_edit);
        TextView costLabel = (TextView) findViewById(R.id.costLabel);
        rateLabel.setVisibility(View.VISIBLE);
        rateText.setVisibility(View.VISIBLE);
        costText.setVisibility(View.VISIBLE);
        costEdit.setVisibility(View.VISIBLE);
        costLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing here.
        if (resultCode == RESULT_OK) {
            EditText projectEdit = (EditText) findViewById(R.id.project_edit);
            if (requestCode == 1) {
                clientId = data.getLongExtra("id", 0);
                // A newly picked client clears the project, so a project from another client is
                // not kept.
                projectEdit.setText("");
                projectId = 0;
                Bundle args = new Bundle();
                args.putLong("id", clientId);
                // restartLoader reruns the load even if loader 1 already ran. ClientLoader reads
                // the static clientId just set, not the args bundle.
                getLoaderManager().restartLoader(1, args, this);
            } else if (requestCode == 2) {
                projectId = data.getLongExtra("id", 0);
                Bundle args = new Bundle();
                args.putLong("id", projectId);
                getLoaderManager().restartLoader(2, args, this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        setTitle(AppUtils.getString(R.string.job) + " - " + AppUtils.getString(R.string.new_item_fm));
        Intent intent = getIntent();
        // A nonzero "id" extra means an existing job is being edited. Zero means a new job, either
        // blank or copied through the "newCopy" extra.
        jobId = intent.getLongExtra("id", 0);
        if (jobId != 0) {
            setTitle(AppUtils.getString(R.string.job) + " - " + AppUtils.getString(R.string.editing_item));
            startDate = intent.getLongExtra("startDate", 0);
            endDate = intent.getLongExtra("endDate", 0);
            price = intent.getFloatExtra("price", 0);
        } else {
            Calendar calendar = GregorianCalendar.getInstance();
            if (intent.getBooleanExtra("newCopy", false)) {
                newCopy = true;
            }
            if (newCopy) {
                startDate = intent.getLongExtra("startDate", 0);
                endDate = intent.getLongExtra("endDate", 0);
            } else {
                // A blank new job starts and ends at the start of today, so its duration is zero
                // until a time is picked.
                startDate = AppUtils.startOfDay(calendar.getTimeInMillis());
                endDate = startDate;
            }

        }
        // Dates from extras may carry seconds, and truncating them keeps duration and time display
        // whole-minute.
        startDate = truncateToMinute(startDate);
        endDate = truncateToMinute(endDate);
        final EditText clientEdit = (EditText) findViewById(R.id.client_edit);
        clientEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == clientEdit) {
                    if (hasFocus) {
                        // Focus, not a click, opens the client picker. selectClient receives a
                        // null view here.
                        selectClient(null);
                    }
                }
            }
        });
        final EditText projectEdit = (EditText) findViewById(R.id.project_edit);
        projectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == projectEdit) {
                    if (hasFocus) {
                        selectProject(null);
                    }
                }
            }
        });
        EditText startDateEdit = (EditText) findViewById(R.id.startDateEdit);
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
        startDateEdit.setText(dateFormat.format(startDate));
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putLong("mDate", startDate);
                newFragment.setArguments(args);
                // The date picker always edits the start. onDateSet then moves the end to the same
                // date.
                pickingStart = true;
                newFragment.show(getFragmentManager(), "start date picker");
            }
        });
        EditText startTimeEdit = (EditText) findViewById(R.id.startTimeEdit);
        startTimeEdit.setText(DateFormat.getTimeFormat(this).format(startDate));
        startTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment newFragment = new TimePickerFragment();
                Bundle args = new Bundle();
                args.putLong("mDate", startDate);
                newFragment.setArguments(args);
                pickingStart = true;
                // Without pendingUpdate, onTimeSet would ignore the picked time.
                pendingUpdate = true;
                newFragment.show(getFragmentManager(), "start time picker");
            }
        });
        EditText endTimeEdit = (EditText) findViewById(R.id.endTimeEdit);
        endTimeEdit.setText(DateFormat.getTimeFormat(this).format(endDate));
        endTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment newFragment = new TimePickerFragment();
                Bundle args = new Bundle();
                args.putLong("mDate", endDate);
                newFragment.setArguments(args);
                pickingStart = false;
                pendingUpdate = true;
                newFragment.show(getFragmentManager(), "end time picker");
            }
        });
        final EditText costEdit = (EditText) findViewById(R.id.cost_edit);
        CostSettings costSettings = new CostSettings();
        // The decimal filter is added only when the currency setting has decimal places. With zero
        // places, no filter is added.
        if (costSettings.getDecimalPlaces() > 0) {
            costEdit.setFilters(new InputFilter[]{new DecimalInputFilter(10, new CostSettings().getDecimalPlaces())});
        }
        costEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Typing a cost derives the hourly price, for example 45 over 1.5 hours gives
                    // 30. Unparsable text, such as an empty field, is ignored. A zero duration
                    // leaves price unchanged, so there is no division by zero.
                    float cost = Float.parseFloat(costEdit.getText().toString());
                    float hours = AppUtils.toHours(AppUtils.durationMinutes(startDate, endDate));
                    if (hours > 0) {
                        price = AppUtils.roundMoney(cost / hours);
                        updateRateLabels();
                    }
                } catch (Exception ex) {
                    // do nothing
                }
            }
        });
        // Resets the static ids, which may still hold values from an earlier instance, before
        // filling them from the extras for an edit or copy.
        clientId = 0;
        projectId = 0;
        updateDuration();
        showRateViews();
        if (jobId != 0 || newCopy) {
            clientId = intent.getLongExtra("clientId", 0);
            clientEdit.setText(intent.getStringExtra("clientName"));
            // Setting the cost text fires the TextWatcher, which recomputes price from cost and
            // duration. Price is therefore reassigned from the extra below, so the stored price
            // wins.
            costEdit.setText(Float.toString(intent.getFloatExtra("cost", 0)));
            final EditText notesEdit = (EditText) findViewById(R.id.notes_edit);
            notesEdit.setText(intent.getStringExtra("description"));
            Bundle args = new Bundle();
            projectId = intent.getLongExtra("projectId", 0);
            args.putLong("id", projectId);
            // initLoader loads the project name. pendingUpdate is false at this point, so the
            // loaded rate does not overwrite price.
            getLoaderManager().initLoader(2, args, this);
            price = intent.getFloatExtra("price", 0);
        }
        updateRateLabels();
    }

    @Override
    public Loader<ListItem> onCreateLoader(int id, Bundle args) {
        // Returns null for an unknown id or missing args. Neither loader reads args, and both use
        // the static ids instead.
        BaseLoader<ListItem> loader = null;
        if (id == 1) {
            if (args != null) {
                loader = new ClientLoader(this);
            }
        } else if (id == 2) {
            if (args != null) {
                loader = new ProjectLoader(this);
            }
        }
        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_common, menu);
        return true;
    }

    /**
     * Applies the picked date to both start and end while keeping their times, so a job always
     * stays within one day. This runs even when pendingUpdate is false.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(startDate);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month); //starts from 0
        calendar.set(Calendar.DAY_OF_MONTH, day);
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
        EditText startDateEdit = (EditText) findViewById(R.id.startDateEdit);
        startDateEdit.setText(dateFormat.format(calendar.getTimeInMillis()));
        startDate = calendar.getTimeInMillis();
        calendar.setTimeInMillis(endDate);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month); //starts from 0
        calendar.set(Calendar.DAY_OF_MONTH, day);
        endDate = calendar.getTimeInMillis();
    }

    @Override
    public void onLoadFinished(Loader loader, Object value) {
        onEntityLoaded(loader, (ListItem) value);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * The home (clear) button finishes without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Checks client, project, a nonzero duration and a non-empty cost, in that order. The
            // first failure shows a toast and keeps the screen open.
            case R.id.action_save:
                EditText client = (EditText) findViewById(R.id.client_edit);
                if (client.getText().toString().isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.client), Toast.LENGTH_SHORT).show();
                    return true;
                }
                EditText project = (EditText) findViewById(R.id.project_edit);
                if (project.getText().toString().isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.project), Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (AppUtils.toHours(AppUtils.durationMinutes(startDate, endDate)) == 0) {
                    Toast.makeText(this, getResources().getString(R.string.job_duration), Toast.LENGTH_SHORT).show();
                    return true;
                }
                EditText costEdit = (EditText) findViewById(R.id.cost_edit);
                String cost = costEdit.getText().toString();
                if (cost.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.fill_field) + " " + getResources().getString(R.string.cost), Toast.LENGTH_SHORT).show();
                    return true;
                }
                EditText description = (EditText) findViewById(R.id.notes_edit);
                boolean isReal = getIntent().getBooleanExtra("realCopy", false);
                // A copy that is not marked "realCopy" is inserted directly. The record gets id 0,
                // empty names and colour 0, and an "update" broadcast is sent.
                if (newCopy && !isReal) {// Inserts a new copy of an existing job
                    long duration = AppUtils.durationMinutes(startDate, endDate);
                    float flCost = 0;
                    try {
                        // Text that fails to parse is saved as a cost of 0.
                        flCost = Float.parseFloat(cost);
                    } catch (Exception e) {

                    }
                    JobRecord jobRecord = new JobRecord(clientId, "", projectId, "", 0, startDate, endDate, duration, flCost, description.getText().toString(), 0, price);
                    new JobTable().insert(jobRecord);
                    sendBroadcast(new Intent("update"));
                } else {
                    // Editing, or a copy marked "realCopy", returns the values to the caller. Cost
                    // is sent as its raw text String, not as a float.
                    Intent intent = new Intent();
                    intent.putExtra("clientId", clientId);
                    intent.putExtra("projectId", projectId);
                    intent.putExtra("id", jobId);
                    intent.putExtra("startDate", startDate);
                    intent.putExtra("endDate", endDate);
                    intent.putExtra("cost", cost);
                    intent.putExtra("description", description.getText().toString());
                    intent.putExtra("price", price);
                    setResult(RESULT_OK, intent);
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores ids, dates, price and pendingUpdate before super, so the labels refreshed afterwards
     * show the restored values and a picker left open still applies its value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("clientId")) {
            clientId = savedInstanceState.getLong("clientId", 0);
        }
        if (savedInstanceState.containsKey("projectId")) {
            projectId = savedInstanceState.getLong("projectId", 0);
        }
        if (savedInstanceState.containsKey("mStartDate")) {
            startDate = savedInstanceState.getLong("mStartDate", 0);
        }
        if (savedInstanceState.containsKey("mEndDate")) {
            endDate = savedInstanceState.getLong("mEndDate", 0);
        }
        if (savedInstanceState.containsKey("price")) {
            price = savedInstanceState.getFloat("price");
        }
        pendingUpdate = savedInstanceState.getBoolean("pendingUpdate");
        super.onRestoreInstanceState(savedInstanceState);
        updateDuration();
        updateRateLabels();
        showRateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("clientId", clientId);
        outState.putLong("projectId", projectId);
        outState.putLong("mStartDate", startDate);
        outState.putLong("mEndDate", endDate);
        outState.putFloat("price", price);
        outState.putBoolean("pendingUpdate", pendingUpdate);
        super.onSaveInstanceState(outState);
    }

    /**
     * Ignores picks made while pendingUpdate is false. The picked hour and minute are applied to
     * the start or the end according to pickingStart.
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        if (pendingUpdate) {
            GregorianCalendar calendar = new GregorianCalendar();
            if (pickingStart) {
                calendar.setTimeInMillis(startDate);
            } else {
                calendar.setTimeInMillis(endDate);
            }
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (pickingStart) {
                ((EditText) findViewById(R.id.startTimeEdit)).setText(DateFormat.getTimeFormat(this).format(calendar.getTimeInMillis()));
                startDate = calendar.getTimeInMillis();
                // Keeps start no later than end. For example, with start 09:00 and end 10:00,
                // picking a start of 11:00 also moves the end to 11:00, giving a zero duration.
                if (AppUtils.toDate(startDate).after(AppUtils.toDate(endDate))) {
                    endDate = startDate;
                    ((EditText) findViewById(R.id.endTimeEdit)).setText(DateFormat.getTimeFormat(this).format(endDate));
                }
            } else {
                ((EditText) findViewById(R.id.endTimeEdit)).setText(DateFormat.getTimeFormat(this).format(calendar.getTimeInMillis()));
                endDate = calendar.getTimeInMillis();
                // The mirror case: an end picked before the start pulls the start back to it.
                if (AppUtils.toDate(endDate).before(AppUtils.toDate(startDate))) {
                    startDate = endDate;
                    ((EditText) findViewById(R.id.startTimeEdit)).setText(DateFormat.getTimeFormat(this).format(startDate));
                }
            }
            updateDuration();
            // pendingUpdate is still set here, so the cost is recomputed from price before the
            // flag is cleared.
            updateCost();
            pendingUpdate = false;
        }
    }

    public void selectClient(View view) {
        Intent intent = new Intent(this, ClientsActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Set before launching so the client loaded on return triggers applyPickedRate and
                // updateCost. Failures are logged, not shown.
                pendingUpdate = true;
                intent.putExtra("pick", true);
                startActivityForResult(intent, 1);
            }
        } catch (Exception ex) {
            AppUtils.logError("ClientPickActivity.selectClient", ex);
        }
    }

    public void selectProject(View view) {
        Intent intent = new Intent(this, ProjectPickActivity.class);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Passes the current client id to the project picker. Request code 2 routes the
                // result to loader 2.
                intent.putExtra("clientId", clientId);
                pendingUpdate = true;
                startActivityForResult(intent, 2);
            }
        } catch (Exception ex) {
            AppUtils.logError("ClientPickActivity.selectProject", ex);
        }
    }

    public static class ClientLoader extends BaseLoader {
        public ClientLoader(Context context) {
            super(context);
        }

        /**
         * Runs on the loader's background thread and reads the static clientId of the activity.
         */
        public Client loadClient() {
            return new ClientTable().getRecord(clientId);
        }

        @Override
        public Object loadInBackground() {
            return loadClient();
        }
    }

    public static class ProjectLoader extends BaseLoader {
        public ProjectLoader(Context context) {
            super(context);
        }

        /**
         * Reads the static projectId, which onActivityResult or onCreate sets before the loader is
         * started.
         */
        public ProjectItem loadProject() {
            return new ProjectTable().getProject(projectId);
        }

        @Override
        public Object loadInBackground() {
            return loadProject();
        }
    }
}
