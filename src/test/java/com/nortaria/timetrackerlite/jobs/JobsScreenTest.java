/*
 * Robolectric tests that drive the jobs list of MainActivity together with JobActivity, the
 * per-job bottom sheet, swipe delete with undo, TuningActivity filtering and the XLS export, all
 * against the app's database. Helpers add clients and projects through the table classes and poll
 * SQL until the rows exist. Jobs are inserted directly, and openJobs waits until the adapter
 * reaches the expected item count, which includes a header item at position 0 plus one item per
 * listed job. A sub-screen is tested by taking the intent the main screen started, building that
 * activity from it with build, and handing its result back with back. openJobs sets the fields
 * controller, main, jobs and rv, and the controller is closed after each test.
 */
package com.nortaria.timetrackerlite.jobs;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.MainActivity;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.TestUtil;
import com.nortaria.timetrackerlite.TuningActivity;
import com.nortaria.timetrackerlite.UpgradeActivity;
import com.nortaria.timetrackerlite.clients.Client;
import com.nortaria.timetrackerlite.clients.ClientsActivity;
import com.nortaria.timetrackerlite.database.ClientTable;
import com.nortaria.timetrackerlite.database.JobTable;
import com.nortaria.timetrackerlite.database.ProjectTable;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.BillingManager;
import com.nortaria.timetrackerlite.nortaria.spinner.SpinnerPlus;
import com.nortaria.timetrackerlite.projects.ProjectItem;
import com.nortaria.timetrackerlite.projects.ProjectPickActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import jxl.Sheet;
import jxl.Workbook;

/** The Jobs screen with JobActivity, the bottom sheet, TuningActivity and the export, on the app's database. */
@RunWith(RobolectricTestRunner.class)
public class JobsScreenTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long H = 3600000;
    /**
     * Nine in the morning of the current day, so today9 - 9 * H is today's midnight and offsets of
     * a few hours keep jobs on today's date.
     */
    private final long today9 = AppUtils.startOfDay(System.currentTimeMillis()) + 9 * H;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private JobsFragment jobs;
    private RecyclerView rv;

    /**
     * Closes the activity a test opened; tests that never call openJobs leave controller null,
     * hence the check.
     */
    @After
    public void close() {
        if (controller != null) controller.close();
    }

    /**
     * Returns the first column of the first row as a long, or -1 when the result is empty, so a
     * count or an id lookup can be compared directly.
     */
    private static long query(String sql) {
        Cursor c = App.getDatabase().query(sql, null);
        long n = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return n;
    }

    /**
     * Flattens a whole result into one string, with columns joined by "|" and each row ended by
     * ";", so one row of two columns reads as "1|edited;".
     */
    private static String queryText(String sql) {
        Cursor c = App.getDatabase().query(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) s.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : ";");
        c.close();
        return s.toString();
    }

    /**
     * Adds a client and returns its _id once a row with that name is visible; with several clients
     * of the same name the lookup returns the first row's id.
     */
    private static long client(String name) {
        ClientTable.add(new Client(name), null);
        TestUtil.waitFor(() -> query("select count(*) from clients where name='" + name + "'") > 0);
        return query("select _id from clients where name='" + name + "'");
    }

    /**
     * Adds a project and returns its _id; the wait joins on trackers, so it returns only once the
     * project has a tracker row as well as its own row.
     */
    private static long project(String name, long clientId, int color, float rate) {
        ProjectTable.addProject(new ProjectItem(name, clientId, "", color, false, rate, 0, 0, false, 0, ""), null);
        TestUtil.waitFor(() -> query("select count(*) from projects p join trackers t on t.projectid = p._id where p.name='" + name + "'") > 0);
        return query("select _id from projects where name='" + name + "'");
    }

    /**
     * The end is start plus minutes × 60,000 ms, so 90 minutes ends 5,400,000 ms after start;
     * nothing waits here, and the tests rely on openJobs or waitRows to see the job listed.
     */
    private static void job(long clientId, long projectId, long start, long minutes, float cost, String notes) {
        new JobTable().insert(new JobRecord(clientId, "", projectId, "", 0, start, start + minutes * 60000, minutes, cost, notes, 0, 20f));
    }

    private void openJobs(int rows) {
        // setup() takes MainActivity through create, start and resume before the jobs screen is
        // selected.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_jobs));
        // Lets the fragment transaction run so the jobs fragment and its RecyclerView exist for
        // the lookups below.
        shadowOf(getMainLooper()).idle();
        jobs = (JobsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        rv = main.findViewById(R.id.jobs_rv);
        // rows includes the header item, so a screen with no listed jobs is openJobs(1) and one
        // with two jobs is openJobs(3).
        waitRows(rows);
    }

    /**
     * Polls until the adapter exists and holds exactly rows items, since the list is loaded from
     * the database and a check without waiting could still see the previous list.
     */
    private void waitRows(int rows) {
        TestUtil.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
    }

    private View row(int pos) {
        // A position must be scrolled into view and laid out before
        // findViewHolderForAdapterPosition returns a holder; for an unbound position it returns
        // null.
        rv.scrollToPosition(pos);
        shadowOf(getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Depth-first walk that adds every view of the given type under v, v included, to out, which
     * is also returned.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private SpinnerPlus spinner() {
        // The period filter is the action view of a toolbar menu item, and its selected position
        // decides which jobs the list loads.
        return (SpinnerPlus) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.nortaria_filter).getActionView();
    }

    /** Starts the intent the app started last, as a JobActivity or TuningActivity would be. */
    private <T extends android.app.Activity> T build(Class<T> type, Intent intent) {
        // Fails if the app started a different screen than expected, before that screen is built
        // from the same intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands what the sub-screen returned back to the screen that started it. */
    private static void back(android.app.Activity from, android.app.Activity to, Intent started) {
        // The sub-screen must have called finish; its result code and data then reach the
        // starter's onActivityResult as if the system had delivered them.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Opens a field's time picker, sets the time and confirms; this relies on the click showing a
     * TimePickerDialog as the latest dialog.
     */
    private static void pickTime(android.app.Activity a, int field, int hour, int minute) {
        a.findViewById(field).performClick();
        shadowOf(getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(BUTTON_POSITIVE).performClick();
    }

    private static void save(android.app.Activity a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
    }

    /**
     * Answers the project picker with only an id, and the screen fills the project field from that
     * id, so the wait lasts until the field is no longer empty.
     */
    private static void pickProject(JobActivity a, long id) {
        a.findViewById(R.id.project_edit).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(ProjectPickActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, RESULT_OK, new Intent().putExtra("id", id));
        TestUtil.waitFor(() -> !text(a, R.id.project_edit).isEmpty());
    }

    /**
     * With the default period only today's jobs are listed; spinner position 8 widens the list to
     * all four jobs, and position 9 opens a date dialog that narrows it to the old job.
     */
    @Test
    public void listsTheJobsOfTheChosenPeriodNewestFirst() {
        long c = client("Acme");
        long p = project("Site", c, 0xFF4CAF50, 20f);
        // A job dated 400 days back is not listed by the default period.
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(today9);
        old.add(Calendar.DAY_OF_MONTH, -400);
        job(c, p, old.getTimeInMillis(), 60, 20f, "old work");
        job(c, p, today9, 90, 30f, "today work");
        // A job starting exactly at today's midnight counts as today, while the next one, a minute
        // earlier at 23:59 yesterday, stays out, so the default list holds the header plus 2 jobs.
        job(c, p, today9 - 9 * H, 30, 0f, "midnight");
        job(c, p, today9 - 9 * H - 60000, 1, 1f, "yesterday");
        openJobs(3);
        // Row 0 is the header item, hidden here while no client or project filter is chosen.
        assertEquals(View.GONE, row(0).getVisibility());
        // Newest first: the 9:00 job is row 1 and the midnight job is row 2.
        View r = row(1);
        assertEquals("Site , Acme", text(r, R.id.project_name));
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(main);
        assertEquals(time.format(today9) + " - " + time.format(today9 + 90 * 60000) + " , "
                + android.text.format.DateFormat.getMediumDateFormat(main).format(today9), text(r, R.id.dateTime));
        // 90 minutes is shown as 01h 30m.
        assertEquals("01h 30m", text(r, R.id.clientDuration));
        assertEquals(AppUtils.formatCost(30f), text(r, R.id.clientCost));
        assertEquals("today work", text(r, R.id.description));
        assertEquals(0xFF4CAF50, ((android.graphics.drawable.ColorDrawable) r.findViewById(R.id.job_color).getBackground()).getColor());
        // A job with cost 0 shows an empty cost field, not a formatted zero.
        assertEquals("", text(row(2), R.id.clientCost));
        assertEquals("midnight", text(row(2), R.id.description));

        // Position 8 lists all four jobs, giving 5 items with the header.
        spinner().setSelection(8);
        waitRows(5);
        assertEquals("yesterday", text(row(3), R.id.description));
        assertEquals("old work", text(row(4), R.id.description));

        // Position 9 opens a dialog; every DatePicker in it gets the old job's date, and after
        // confirming only that job is listed.
        spinner().setSelection(9);
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (DatePicker picker : find(dialog.getWindow().getDecorView(), DatePicker.class, new ArrayList<>())) {
            picker.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
        }
        dialog.getButton(BUTTON_POSITIVE).performClick();
        waitRows(2);
        assertEquals("old work", text(row(1), R.id.description));
    }

    @Test
    public void showsTheJobsHelpOnceWhenThereAreNoJobs() {
        // With no jobs the adapter still holds the header item, and the empty state shows the jobs
        // help text.
        openJobs(1);
        View empty = main.findViewById(R.id.empty_state);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.help_jobs), text(main, R.id.empty_state_text));
        // Opening the jobs screen a second time leaves the empty state hidden, so the help appears
        // only the first time.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_jobs));
        shadowOf(getMainLooper()).idle();
        rv = main.findViewById(R.id.jobs_rv);
        waitRows(1);
        assertEquals(View.GONE, main.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void plusButtonAddsANewJob() {
        long c = client("Acme");
        long p = project("Site", c, 0xFF2196F3, 20f);
        openJobs(1);
        // Position 8 is chosen so the job dated 2020 below is listed once saved.
        spinner().setSelection(8);
        main.findViewById(R.id.fab_jobs).performClick();
        // The intent the plus button started is used both to build JobActivity and to return its
        // result later.
        Intent started = shadowOf(main).getNextStartedActivity();
        JobActivity a = build(JobActivity.class, started);
        pickProject(a, p);
        assertEquals("Site", text(a, R.id.project_edit));
        assertEquals("Acme", text(a, R.id.client_edit));
        // Picking the project fills in its client and shows the project's hourly rate of 20.
        assertEquals(AppUtils.formatCost(20f), text(a, R.id.rateLabel));

        a.findViewById(R.id.startDateEdit).performClick();
        shadowOf(getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2020, Calendar.MARCH, 14);
        date.getButton(BUTTON_POSITIVE).performClick();
        pickTime(a, R.id.startTimeEdit, 9, 0);
        pickTime(a, R.id.endTimeEdit, 10, 30);
        // 9:00 to 10:30 is 90 minutes, and 1.5 hours at 20 gives the cost of 30.0.
        assertEquals("01h 30m", text(a, R.id.durationLabel));
        assertEquals("30.0", text(a, R.id.cost_edit));
        ((TextView) a.findViewById(R.id.cost_edit)).setText("60");
        // Typing a cost of 60 recomputes the rate: 60 / 1.5 hours = 40.
        assertEquals(AppUtils.formatCost(40f), text(a, R.id.rateLabel));
        ((TextView) a.findViewById(R.id.notes_edit)).setText("Design");
        save(a);
        back(a, main, started);
        // Header plus the saved job.
        waitRows(2);
        assertEquals("Design", text(row(1), R.id.description));
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2020, Calendar.MARCH, 14, 9, 0);
        // The stored row keeps duration 90, cost 60 and the derived price 40, starting at 9:00
        // local time on the chosen date.
        assertEquals(c + "|" + p + "|" + start.getTimeInMillis() + "|90|60|40|Design;",
                queryText("select clientid, projectid, startDate, duration, cost, price, description from jobs"));
    }

    @Test
    public void newJobIsSavedOnlyWithClientProjectDurationAndCost() {
        long c = client("Acme");
        long p = project("Site", c, 0xFF2196F3, 25f);
        // Built without an intent, the screen starts a new job; each save below is refused on the
        // first missing field, in the order Client, Project, duration, Cost.
        JobActivity a = Robolectric.buildActivity(JobActivity.class).setup().get();
        save(a);
        assertEquals("Please fill in: Client", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.client_edit).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(ClientsActivity.class.getName(), pick.getComponent().getClassName());
        // The client list is opened in pick mode through the pick extra.
        assertTrue(pick.getBooleanExtra("pick", false));
        shadowOf(a).receiveResult(pick, RESULT_OK, new Intent().putExtra("id", c).putExtra("name", "Acme"));
        TestUtil.waitFor(() -> text(a, R.id.client_edit).equals("Acme"));
        save(a);
        assertEquals("Please fill in: Project", ShadowToast.getTextOfLatestToast());
        pickProject(a, p);
        save(a);
        // With the start equal to the end the duration is zero, and the save is refused.
        assertEquals(a.getString(R.string.job_duration), ShadowToast.getTextOfLatestToast());
        // 50 minutes at 25 an hour is 20.8333, rounded to the two decimal places of the settings
        pickTime(a, R.id.endTimeEdit, 0, 50);
        assertEquals("20.83", text(a, R.id.cost_edit));
        ((TextView) a.findViewById(R.id.cost_edit)).setText("");
        // An emptied cost field is refused even though the duration is now valid.
        save(a);
        assertEquals("Please fill in: Cost", ShadowToast.getTextOfLatestToast());
        // a start after the end moves the end along: zero duration again
        pickTime(a, R.id.startTimeEdit, 1, 0);
        assertEquals(text(a, R.id.startTimeEdit), text(a, R.id.endTimeEdit));
        assertEquals("00h 00m", text(a, R.id.durationLabel));
        // Every save was refused, so the screen stays open and no job was written.
        assertFalse(a.isFinishing());
        assertEquals(0, query("select count(*) from jobs"));
    }

    /**
     * In the free version, three active projects block adding a job, and the pro purchase lifts
     * the block.
     */
    @Test
    public void freeVersionAddsJobsOnlyBelowThreeActiveProjects() throws Exception {
        long c = client("Acme");
        // Three projects on one client reach the limit.
        project("A", c, 0, 1f);
        project("B", c, 0, 1f);
        project("C", c, 0, 1f);
        openJobs(1);
        main.findViewById(R.id.fab_jobs).performClick();
        // The plus button leads to UpgradeActivity with the limits toast instead of JobActivity.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.sub_limits), ShadowToast.getTextOfLatestToast());

        // The purchase set is a private static field of BillingManager, reached by reflection;
        // adding pro_version makes the app treat the pro version as bought.
        Field field = BillingManager.class.getDeclaredField("purchased");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Set<String> purchased = (Set<String>) field.get(null);
        purchased.add("pro_version");
        try {
            main.findViewById(R.id.fab_jobs).performClick();
            assertEquals(JobActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The set is static, so it is cleared in finally to keep the purchase out of later
            // tests in the same process.
            purchased.clear();
        }
    }

    /**
     * Taps a job row to open its bottom sheet, then clicks the action at the given position; in
     * these tests 0 edits, 1 copies and 2 shares the job.
     */
    private void tapJobAndChoose(View row, int action) {
        row.findViewById(R.id.job_swipable_content).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RecyclerView actions = sheet.findViewById(R.id.bs_rv);
        actions.findViewHolderForAdapterPosition(action).itemView.performClick();
        // Choosing an action dismisses the sheet.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void bottomSheetEditsCopiesAndExportsAJob() {
        long c = client("Acme");
        long p = project("Site", c, 0, 20f);
        job(c, p, today9, 90, 30f, "first");
        openJobs(2);

        // Edit opens JobActivity loaded with the job's project, client, cost and 90-minute
        // duration.
        tapJobAndChoose(row(1), 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        JobActivity a = build(JobActivity.class, edit);
        TestUtil.waitFor(() -> text(a, R.id.project_edit).equals("Site"));
        assertEquals("Acme", text(a, R.id.client_edit));
        assertEquals("30.0", text(a, R.id.cost_edit));
        assertEquals("01h 30m", text(a, R.id.durationLabel));
        ((TextView) a.findViewById(R.id.notes_edit)).setText("edited");
        save(a);
        back(a, main, edit);
        TestUtil.waitFor(() -> "edited".equals(text(row(1), R.id.description)));
        // Saving an edit updates the same row: there is still one job, now with the new notes.
        assertEquals("1|edited;", queryText("select count(*), description from jobs"));

        // Copy opens a prefilled JobActivity, and saving it adds a second job.
        tapJobAndChoose(row(1), 1);
        Intent copy = shadowOf(main).getNextStartedActivity();
        JobActivity b = build(JobActivity.class, copy);
        TestUtil.waitFor(() -> text(b, R.id.project_edit).equals("Site"));
        save(b);
        back(b, main, copy);
        waitRows(3);
        // Both jobs share one start time, cost 30 and the notes, so the copy keeps the original's
        // values.
        assertEquals("2|1|30|edited;", queryText("select count(*), count(distinct startDate), cost, description from jobs"));

        // Share starts a chooser around an ACTION_SEND intent whose subject is "project, client"
        // and whose text is the job's notes.
        tapJobAndChoose(row(1), 2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Site, Acme", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("edited", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void swipeDeletesAJobAndUndoAddsItBack() {
        long c = client("Acme");
        long p = project("Site", c, 0, 20f);
        job(c, p, today9, 90, 30f, "keep me");
        openJobs(2);
        View r = row(1);
        // The gesture starts at 90% of the list width, at the middle of row 1.
        float y = r.getTop() + r.getHeight() / 2f, x = rv.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of one twelfth of the width each carry the touch about 83% of the width to the
        // left, and the release lands 85% left of the start, which the list treats as a swipe.
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x - i * rv.getWidth() / 12f, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x - rv.getWidth() * 0.85f, y, 0));
        // Two seconds of looper time let the swipe animation and the delete run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitRows(1);
        // The job is removed from the database, not only from the list.
        TestUtil.waitFor(() -> query("select count(*) from jobs") == 0);

        TextView snack = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Job deleted", snack.getText().toString());
        // The snackbar's undo action writes the job back with its client, project, duration and
        // cost.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitRows(2);
        assertEquals("keep me", text(row(1), R.id.description));
        assertEquals("1|" + c + "|" + p + "|90|30", queryText("select count(*), clientid, projectid, duration, cost from jobs").replace(";", ""));
    }

    @Test
    public void tapOnTheLastRowAfterASwipeOpensThatRowsJob() {
        long c = client("Acme");
        long p = project("Site", c, 0, 20f);
        job(c, p, today9 - 2 * H, 60, 20f, "older");
        job(c, p, today9, 90, 30f, "newer");
        openJobs(3);
        // Binds row 2's holder before the swipe; onItemSwipe(1, 0) then removes the newer job at
        // position 1 directly.
        View last = row(2);
        ((JobListAdapter) rv.getAdapter()).onItemSwipe(1, 0);
        // the row below keeps the position it was bound at until the list reloads
        tapJobAndChoose(last, 2);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share from the kept row carries the older job's notes, so the tap acts on that row's
        // own job.
        assertEquals("older", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens TuningActivity from the jobs menu and clears the current client. It then sets a client
     * filter when projectId is 0, or a project filter otherwise, and saves back to the jobs
     * screen.
     */
    private void tune(long clientId, String client, long projectId) {
        jobs.onOptionsItemSelected(new RoboMenuItem(R.id.action_tune));
        Intent started = shadowOf(main).getNextStartedActivity();
        TuningActivity a = build(TuningActivity.class, started);
        a.findViewById(R.id.client_delete).performClick();
        Intent pick;
        if (projectId == 0) {
            a.findViewById(R.id.client_edit).performClick();
            pick = shadowOf(a).getNextStartedActivity();
            assertEquals(ClientsActivity.class.getName(), pick.getComponent().getClassName());
            shadowOf(a).receiveResult(pick, RESULT_OK, new Intent().putExtra("id", clientId).putExtra("name", client));
        } else {
            a.findViewById(R.id.project_edit).performClick();
            pick = shadowOf(a).getNextStartedActivity();
            assertEquals(ProjectPickActivity.class.getName(), pick.getComponent().getClassName());
            // The project answer also carries its client, and the project name is always Site.
            shadowOf(a).receiveResult(pick, RESULT_OK, new Intent().putExtra("id", projectId).putExtra("name", "Site")
                    .putExtra("clientId", clientId).putExtra("clientName", client));
        }
        save(a);
        back(a, main, started);
    }

    @Test
    public void tuneFiltersTheListByClientAndProject() {
        // Acme has Site and Shop, Beta has Other, and each project has one job, so the unfiltered
        // list holds the header and three jobs.
        long acme = client("Acme"), beta = client("Beta");
        long site = project("Site", acme, 0, 20f), shop = project("Shop", acme, 0, 20f), other = project("Other", beta, 0, 20f);
        job(acme, site, today9, 60, 20f, "site");
        job(acme, shop, today9 - H, 60, 20f, "shop");
        job(beta, other, today9 - 2 * H, 60, 20f, "other");
        openJobs(4);

        tune(beta, "Beta", 0);
        // The header row shows the filter as a bullet-prefixed client name, and only Beta's job
        // remains.
        TestUtil.waitFor(() -> ((TextView) row(0)).getText().toString().equals(" \u2022 Beta"));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("other", text(row(1), R.id.description));

        // A project filter lists only Site's job and names both the client and the project in the
        // header.
        tune(acme, "Acme", site);
        TestUtil.waitFor(() -> ((TextView) row(0)).getText().toString().equals(" \u2022 Acme \u2022 Site"));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("site", text(row(1), R.id.description));
    }

    @Test
    public void exportAsksForStorageAndWritesTheListedJobsToXls() throws Exception {
        long c = client("Acme");
        long p = project("Site", c, 0, 20f);
        job(c, p, today9 - 2 * H, 60, 20f, "older");
        job(c, p, today9, 90, 30f, "newer");
        openJobs(3);
        // Export writes Jobs.xls into the external cache directory.
        File file = new File(main.getExternalCacheDir(), "Jobs.xls");

        // With the storage permission denied, export first asks for it.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        jobs.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Discards the next started intent, if any, so the later check sees only the share from
        // the granted export.
        shadowOf(main).getNextStartedActivity();
        // A refusal shows the storage message and writes no file.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.message_permissionExternal), ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertFalse(file.exists());

        // Once the permission is granted, export runs without asking, and the test waits until a
        // started intent appears.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        jobs.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        TestUtil.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a file URI for the written workbook.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Workbook book = Workbook.getWorkbook(file);
        Sheet sheet = book.getSheet(0);
        // One header row plus one row per listed job, newest first.
        assertEquals(3, sheet.getRows());
        assertEquals("Client", sheet.getCell(0, 0).getContents());
        assertEquals("Description", sheet.getCell(7, 0).getContents());
        // Expected cells of the newer job, with null columns not compared; 90, 20.0 and 30.0 match
        // its minutes, the 20 passed by job and its cost.
        String[] newer = {"Acme", "Site", null, null, "90", "20.0", "30.0", "newer"};
        for (int col = 0; col < 8; col++) {
            if (newer[col] != null) assertEquals(newer[col], sheet.getCell(col, 1).getContents());
        }
        assertEquals("older", sheet.getCell(7, 2).getContents());
        book.close();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void exportOnALargeScreenWritesNoPlaceholderRows() throws Exception {
        long c = client("Acme");
        job(c, project("Site", c, 0, 20f), today9, 90, 30f, "only");
        openJobs(3);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        jobs.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        TestUtil.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Workbook book = Workbook.getWorkbook(new File(main.getExternalCacheDir(), "Jobs.xls"));
        assertEquals(2, book.getSheet(0).getRows());
        assertEquals("Client", book.getSheet(0).getCell(0, 0).getContents());
        assertEquals("only", book.getSheet(0).getCell(7, 1).getContents());
        book.close();
    }
}
