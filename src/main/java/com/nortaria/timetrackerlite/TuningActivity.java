/*
 * Edits a set of filter settings passed in as the "tuning" Bundle extra and returns it under the
 * same key with RESULT_OK on save. The settings live in a FilterParams. Picking a client starts
 * ClientsActivity (request 1) and picking a project starts ProjectPickActivity (request 2).
 * onActivityResult writes the returned ids into the settings and the names into the fields.
 * Clearing writes ids at once, but names and report type are copied back only when saving. The
 * close button finishes without setting a result. The bundle is saved and restored across
 * recreation.
 */
package com.nortaria.timetrackerlite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nortaria.timetrackerlite.clients.ClientsActivity;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.projects.ProjectPickActivity;

public class TuningActivity extends AppCompatActivity {

    /**
     * Holds the ids this screen edits (clientId, projectId, taskId, reportType) along with the
     * title, names and reports flag read in onCreate.
     */
    FilterParams settings;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK is handled, so a cancelled picker leaves both the settings and the fields
        // unchanged.
        switch (resultCode) {

            case (RESULT_OK): {

                final EditText clientEdit =
                        (EditText)findViewById(R.id.client_edit);

                final EditText projectEdit =
                        (EditText)findViewById(R.id.project_edit);

                // A newly chosen client also resets the project id and clears the project field.
                if (requestCode == 1) {

                    // client

                    settings.putLong("clientId", intent.getLongExtra("id", 0));

                    clientEdit.setText(intent.getStringExtra("name"));
                    projectEdit.setText("");
                    settings.putLong("projectId", 0);
                }
                else
                if (requestCode == 2) {

                    // project

                    settings.putLong("projectId", intent.getLongExtra("id", 0));
                    projectEdit.setText(intent.getStringExtra("name"));

                    // The result's client id and name fill the client only while the client field
                    // is empty; a client that is already chosen stays as it is.
                    if (clientEdit.getText().toString().isEmpty()) {
                        settings.putLong("clientId", intent.getLongExtra("clientId", 0));
                        clientEdit.setText(intent.getStringExtra("clientName"));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuning);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        Intent intent = getIntent();
        settings = new FilterParams();
        // Settings wrap the bundle taken from the launching intent, and that same object is
        // returned on save.
        settings.setBundle(intent.getBundleExtra("tuning"));
        // The toolbar title stays empty; the settings' "title" is shown below the settings heading
        // in tune_details.
        setTitle("");
        String details = settings.getString("title");

        TextView tuneDetails =
                (TextView) findViewById(R.id.tune_details);

        tuneDetails.setText(AppUtils.getString(R.string.action_settings) +
                System.getProperty("line.separator") + details);

        final EditText clientEdit =
                (EditText)findViewById(R.id.client_edit);
        // Focusing the client field opens the client picker instead of allowing typing.
        clientEdit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(v == clientEdit && hasFocus) {
                            selectClient(null);
                        }
                    }
                }
        );
        // Fields start from the stored names, which are "" when absent.
        clientEdit.setText(settings.getString("clientName"));


        final EditText projectEdit =
                (EditText)findViewById(R.id.project_edit);
        projectEdit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(v == projectEdit && hasFocus) {
                            selectProject(null);
                        }
                    }
                }
        );
        projectEdit.setText(settings.getString("projectName"));


        ImageView clientDelete =
                (ImageView)findViewById(R.id.client_delete);
        // Clearing the client also zeroes the project and task ids.
        clientDelete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settings.putLong("clientId", 0);
                        settings.putLong("projectId", 0);
                        settings.putLong("taskId", 0);
                        clientEdit.setText("");
                        projectEdit.setText("");
                    }
                }
        );

        ImageView projectDelete =
                (ImageView)findViewById(R.id.project_delete);
        // Clearing the project zeroes the task id but keeps the client.
        projectDelete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settings.putLong("projectId", 0);
                        settings.putLong("taskId", 0);
                        projectEdit.setText("");
                    }
                }
        );

        // reports section
        if (settings.getInt("reports") == 0) {
            // A "reports" value of 0 or an absent one hides the report section.
            LinearLayout reports =
                    (LinearLayout) findViewById(R.id.reports);
            reports.setVisibility(View.GONE);
        }
        else {
            // reportType stores a RadioButton view id. Only R.id.reportType2 selects the second
            // button; any other value, including 0, checks the first.
            if (settings.getInt("reportType") == R.id.reportType2) {
                RadioButton reportType2 =
                        (RadioButton) findViewById(R.id.reportType2);
                reportType2.setChecked(true);
            }
            else {
                RadioButton reportType1 =
                        (RadioButton) findViewById(R.id.reportType1);
                reportType1.setChecked(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialog_common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            case R.id.action_save: {

                final EditText clientEdit =
                        (EditText)findViewById(R.id.client_edit);

                final EditText projectEdit =
                        (EditText)findViewById(R.id.project_edit);

                // Names are written only at save; the ids were already written as each pick or
                // clear happened.
                settings.putString("clientName", clientEdit.getText().toString());
                settings.putString("projectName", projectEdit.getText().toString());

                RadioGroup reports =
                        (RadioGroup) findViewById(R.id.reports_radiogroup);

                // reportType is written only while the radio group itself is VISIBLE;
                // getCheckedRadioButtonId gives -1 when nothing is checked.
                if (reports.getVisibility() == View.VISIBLE) {
                    settings.putInt("reportType",
                            reports.getCheckedRadioButtonId());
                }

                Intent output = new Intent();
                // The edited bundle goes back under the same "tuning" key it arrived with.
                output.putExtra("tuning", settings.getBundle());
                setResult(RESULT_OK, output);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has built settings from the intent, so the saved bundle replaces it
        // and picks made before recreation survive.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("tuning")) {
                settings.setBundle(savedInstanceState.getBundle("tuning"));
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current bundle so onRestoreInstanceState can put it back after recreation.
        outState.putBundle("tuning", settings.getBundle());
        super.onSaveInstanceState(outState);
    }

    public void selectClient(View view) {

        Intent selectClientIntent =
                new Intent(this, ClientsActivity.class);

        try {
            // Starts the picker only if it resolves; any exception is logged instead of thrown.
            // The result comes back to onActivityResult with request code 1.
            if (selectClientIntent.resolveActivity(getPackageManager()) != null) {
                selectClientIntent.putExtra("pick", true);
                startActivityForResult(selectClientIntent, 1);
            }
        }
        catch (Exception e) {
            AppUtils.logError("TuningActivity.selectClient", e);
        }
    }

    public void selectProject(View view) {

        Intent selectProjectIntent =
                new Intent(this, ProjectPickActivity.class);

        try {
            if (selectProjectIntent.resolveActivity(getPackageManager()) != null) {
                // Sends the current clientId, which is 0 when none is chosen; the result comes
                // back with request code 2.
                selectProjectIntent.putExtra("clientId", settings.getLong("clientId"));
                startActivityForResult(selectProjectIntent, 2);
            }
        }
        catch (Exception e) {
            AppUtils.logError("TuningActivity.selectProject", e);
        }
    }
}
