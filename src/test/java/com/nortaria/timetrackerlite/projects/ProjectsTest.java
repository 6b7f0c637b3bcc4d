/*
 * Drives the project list of MainActivity under Robolectric against the app's real database. Each
 * test seeds rows with insert and project and opens the activity with open. It then acts through
 * cards, card menus, toolbar items, editors and notifications, and checks both the shown card
 * texts and the stored rows read with q. The shared fields act, frag and rv are set by open, or
 * directly in pick mode, and every helper that reads a card depends on them. Helpers poll through
 * TestUtil.waitFor because list loads and database writes finish after the call that triggers
 * them. Main-looper idling is used where only queued UI work must run first.
 */
package com.nortaria.timetrackerlite.projects;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.DurationFormat;
import com.nortaria.timetrackerlite.MainActivity;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.TestUtil;
import com.nortaria.timetrackerlite.TuningActivity;
import com.nortaria.timetrackerlite.UpgradeActivity;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.BillingManager;
import com.nortaria.timetrackerlite.nortaria.ColorImageButton;
import com.nortaria.timetrackerlite.nortaria.spinner.SpinnerPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/** The Tracker screen: projects added, edited, archived, deleted, sorted, filtered, timed and picked. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    private MainActivity act;
    private ProjectsFragment frag;
    private RecyclerView rv;
    /**
     * Last sortid handed out by project. JUnit builds a fresh instance for each test, so this
     * starts at 0 and seeded projects get sortid 1, 2, 3 in creation order, which the drag test's
     * stored order relies on.
     */
    private int sort;

    /**
     * Inserts one row from alternating column and value pairs, storing each value as its
     * String.valueOf text. An odd number of arguments throws on kv[i + 1]. The returned id is
     * passed on by tests as a foreign key.
     */
    private static long insert(String table, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return App.getDatabase().insert(table, null, v);
    }

    /**
     * Runs a query with every argument turned into a string and returns the first column of the
     * first row, or null when no row comes back. Tests concatenate several columns into that one
     * value so a single comparison checks them all.
     */
    private static String q(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < a.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = App.getDatabase().query(sql, a)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Seeds a project plus one non-running tracker row for it, with starttime 0 and an empty
     * description. The delete test expects this tracker to go with its project, and the editor
     * test counts exactly one tracker per project.
     */
    private long project(String name, long client, int rate, int archived) {
        long id = insert("projects", "name", name, "clientid", client, "rate", rate, "archived", archived,
                "color", 0xFF2196F3, "sortid", ++sort);
        insert("trackers", "projectid", id, "running", 0, "starttime", 0, "description", "");
        return id;
    }

    /**
     * Builds and resumes a fresh MainActivity, idles the main looper so queued fragment work runs,
     * then waits for the given card count. Calling it again replaces act, frag and rv, as the
     * reload in the drag test does.
     */
    private void open(int cards) {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        frag = (ProjectsFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        rv = act.findViewById(R.id.rv);
        cards(cards);
    }

    private void cards(int n) {
        // Waits until both the adapter count and the laid-out child count equal n. The adapter can
        // report its items before layout, and card() needs a bound view holder for every position.
        TestUtil.waitFor(() -> rv.getAdapter().getItemCount() == n && rv.getChildCount() == n);
    }

    private View card(int pos) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers first wait with cards or waitFor.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private String text(int pos, int id) {
        return ((TextView) card(pos).findViewById(id)).getText().toString();
    }

    private void waitText(int pos, int id, String text) {
        TestUtil.waitFor(() -> text.equals(text(pos, id)));
    }

    /**
     * Collects every view of the given type under v into out, depth first. A matching ViewGroup is
     * added but not searched further.
     */
    private static <T> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Opens the card's menu and taps the item, as the user does; returns the item's title. */
    private String cardMenu(int pos, int itemId) {
        card(pos).findViewById(R.id.button_frame).performClick();
        shadowOf(getMainLooper()).idle();
        // The card's popup menu is the most recently added window, so the last view the shadow
        // window manager holds is searched and its first ListView is taken.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
        ListView list = all(windows.get(windows.size() - 1), ListView.class, new ArrayList<>()).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            MenuItem m = (MenuItem) list.getItemAtPosition(i);
            if (m.getItemId() == itemId) {
                // getChildAt(i) is taken as the row of position i, which assumes the list's first
                // child is position 0.
                list.performItemClick(list.getChildAt(i), i, i);
                // Idling lets the click's queued handling run before the caller checks its effect.
                shadowOf(getMainLooper()).idle();
                return m.getTitle().toString();
            }
        }
        // Reached when the popup has no item with that id, which fails the test.
        throw new AssertionError("no menu item");
    }

    private String next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call reports the next
        // start in order.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static void save(Activity editor) {
        // Triggers the editor's save action by passing a fake menu item straight to its handler,
        // without going through the toolbar.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) act.getSystemService(Activity.NOTIFICATION_SERVICE));
    }

    /**
     * Starts card 0's timer with a tap and waits for the since line that a running card shows,
     * then types the description. The tracker's start is then moved back by minutesAgo minutes, so
     * the elapsed time is known without waiting. The shift is done only once the since line shows
     * the timer running.
     */
    private void startTimer(long project, String description, long minutesAgo) {
        card(0).performClick();
        TestUtil.waitFor(() -> card(0).findViewById(R.id.since) != null);
        ((EditText) card(0).findViewById(R.id.description)).setText(description);
        // For 90 minutes this subtracts 5,400,000 ms, and the tests then expect a 90-minute job.
        App.getDatabase().execSql("update trackers set starttime = starttime - ? where projectid = ?",
                new String[]{String.valueOf(minutesAgo * 60000), String.valueOf(project)});
    }

    /**
     * Walks the editor's checks in order. An empty name sets the layout error, typing clears it,
     * and a missing client shows a toast; only with both name and client set does save finish.
     * Once this second active project is stored, the same menu item opens UpgradeActivity instead
     * of the editor.
     */
    @Test
    public void newProjectIsAddedThroughTheEditorUntilTheFreeLimit() {
        long acme = insert("clients", "name", "Acme");
        project("Old", acme, 10, 0);
        open(1);
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_newproject));
        Intent started = shadowOf(act).getNextStartedActivity();
        ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class, started).setup().get();
        TextInputLayout nameLayout = pa.findViewById(R.id.input_layout_name);
        save(pa);
        assertEquals(pa.getString(R.string.err_msg_name), String.valueOf(nameLayout.getError()));
        ((EditText) pa.findViewById(R.id.name_edit)).setText("Site");
        // The error is cleared as soon as text is typed, before any further save.
        assertNull(nameLayout.getError());
        save(pa);
        assertEquals(pa.getString(R.string.fill_field) + " " + pa.getString(R.string.client),
                ShadowToast.getTextOfLatestToast());

        pa.findViewById(R.id.client_edit).performClick();
        Intent pick = shadowOf(pa).getNextStartedActivity();
        // The client field opens a picker flagged with pick=true. Its result is faked with the id
        // and name the picker returns.
        assertTrue(pick.getBooleanExtra("pick", false));
        shadowOf(pa).receiveResult(pick, RESULT_OK, new Intent().putExtra("id", acme).putExtra("name", "Acme"));
        EditText rate = pa.findViewById(R.id.rate_edit);
        rate.setText("12.25");
        // Appending a third decimal digit is refused, so 12.25 plus 9 stays 12.25 and the field
        // keeps at most two decimals.
        rate.append("9");
        assertEquals("12.25", rate.getText().toString());
        // Item 2 of the colour dialog is expected to be stored as 0xFFF44336 in the query below.
        pa.findViewById(R.id.colorButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        save(pa);
        assertTrue(pa.isFinishing());

        // The editor's result is handed to MainActivity explicitly, because the two activities
        // were built separately.
        shadowOf(act).receiveResult(started, RESULT_OK, shadowOf(pa).getResultIntent());
        cards(2);
        assertEquals("Site", text(1, R.id.project_name));
        assertEquals("Acme", text(1, R.id.client_name));
        // The new project gets _id 2 after Old. The rate 12.25, archived 0, the picked colour and
        // a tracker count of 1 show that the editor stored every field and created exactly one
        // tracker.
        assertEquals("Site|1|12.25|0|" + 0xFFF44336 + "|1", q("select p.name||'|'||p.clientid||'|'||p.rate||'|'"
                + "||p.archived||'|'||p.color||'|'||count(t._id) from projects p join trackers t on t.projectid = p._id"
                + " where p._id = 2"));

        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_newproject));
        assertEquals(UpgradeActivity.class.getName(), next(act));
    }

    /**
     * Editing card 1 opens the editor prefilled from that project, and the query ordered by _id
     * confirms that only Beta changed.
     */
    @Test
    public void editFromTheCardMenuUpdatesThatProject() {
        long acme = insert("clients", "name", "Acme");
        project("Alpha", acme, 10, 0);
        project("Beta", acme, 20, 0);
        open(2);
        cardMenu(1, R.id.action_edit);
        Intent started = shadowOf(act).getNextStartedActivity();
        ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class, started).setup().get();
        EditText name = pa.findViewById(R.id.name_edit);
        assertEquals("Beta", name.getText().toString());
        assertEquals("Acme", ((EditText) pa.findViewById(R.id.client_edit)).getText().toString());
        // The rate stored as 20 is shown in the editor as 20.0.
        assertEquals("20.0", ((EditText) pa.findViewById(R.id.rate_edit)).getText().toString());
        assertEquals(0xFF2196F3, ((ColorImageButton) pa.findViewById(R.id.colorButton)).getBtnColor());
        name.setText("Beta 2");
        save(pa);
        shadowOf(act).receiveResult(started, RESULT_OK, shadowOf(pa).getResultIntent());
        waitText(1, R.id.project_name, "Beta 2");
        assertEquals("Alpha:10.0|Beta 2:20.0",
                q("select group_concat(name||':'||rate, '|') from (select * from projects order by _id)"));
    }

    /**
     * Archiving hides the project from the active list and stores archived 1. The toolbar toggle
     * switches to the archived list, and its title then names the other list. There the archive
     * item is titled Restore and clears the flag.
     */
    @Test
    public void archiveAndRestoreMoveTheProjectBetweenTheLists() {
        long acme = insert("clients", "name", "Acme");
        long alpha = project("Alpha", acme, 10, 0);
        project("Beta", acme, 10, 0);
        open(2);
        cardMenu(0, R.id.action_archive);
        cards(1);
        assertEquals("Beta", text(0, R.id.project_name));
        assertEquals("1", q("select archived from projects where _id = ?", alpha));

        // The real toolbar item is used rather than a fake one, so its title change can be
        // checked.
        MenuItem toggle = ((Toolbar) act.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_projects);
        frag.onOptionsItemSelected(toggle);
        assertEquals(act.getString(R.string.active), toggle.getTitle().toString());
        waitText(0, R.id.project_name, "Alpha");
        assertEquals(act.getString(R.string.restore), cardMenu(0, R.id.action_archive));
        cards(0);
        assertEquals("0", q("select archived from projects where _id = ?", alpha));
        frag.onOptionsItemSelected(toggle);
        cards(2);
    }

    /**
     * Starts with one active and one archived project, so a new project is still allowed. Gamma is
     * then written straight to the database to make two active projects, after which restoring
     * Beta opens UpgradeActivity and leaves Beta archived.
     */
    @Test
    public void restoreAndNewProjectObeyTheFreeLimitOfActiveProjects() throws Exception {
        long acme = insert("clients", "name", "Acme");
        project("Alpha", acme, 10, 0);
        long beta = project("Beta", acme, 10, 1);
        open(1);
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_newproject));
        assertEquals(ProjectActivity.class.getName(), next(act));
        project("Gamma", acme, 10, 0);
        // A fake item with the toggle's id switches the list to archived projects.
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_projects));
        waitText(0, R.id.project_name, "Beta");
        cardMenu(0, R.id.action_archive);
        assertEquals(UpgradeActivity.class.getName(), next(act));
        assertEquals("1", q("select archived from projects where _id = ?", beta));

        // BillingManager's static purchased set is reached by reflection and given pro_version.
        // With it, the same restore goes through, giving three active projects, and a new project
        // still opens the editor.
        Field field = BillingManager.class.getDeclaredField("purchased");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Set<String> purchased = (Set<String>) field.get(null);
        purchased.add("pro_version");
        try {
            cardMenu(0, R.id.action_archive);
            cards(0);
            assertEquals("3", q("select count(*) from projects where archived = 0"));
            frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_newproject));
            assertEquals(ProjectActivity.class.getName(), next(act));
        } finally {
            // Cleared in finally so the static set is empty again even when an assertion fails,
            // keeping the purchase out of later tests that share the class.
            purchased.clear();
        }
    }

    /**
     * Each of the two projects gets one job and one attachment. After Alpha is deleted all its
     * counts must be zero while Beta keeps one of each, which shows the delete reaches only the
     * chosen project.
     */
    @Test
    public void deleteAfterConfirmRemovesProjectJobsAndAttachments() {
        long acme = insert("clients", "name", "Acme");
        long alpha = project("Alpha", acme, 10, 0);
        long beta = project("Beta", acme, 10, 0);
        for (long p : new long[]{alpha, beta}) {
            insert("jobs", "projectid", p, "clientid", acme, "duration", 60, "description", "work");
            insert("attachments", "kind", 0, "aID", p, "name", "plan.txt");
        }
        open(2);
        cardMenu(0, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cards(1);
        // ?1 binds the same first argument in all four subqueries. The counts are joined in the
        // order project, jobs, attachments, trackers, so 0000 means all four are gone.
        String counts = "select (select count(*) from projects where _id = ?1)||(select count(*) from jobs where projectid = ?1)"
                + "||(select count(*) from attachments where aID = ?1)||(select count(*) from trackers where projectid = ?1)";
        // Polled because the rows are removed after the dialog click returns.
        TestUtil.waitFor(() -> "0000".equals(q(counts, alpha)));
        assertEquals("1111", q(counts, beta));
        assertEquals("Beta", text(0, R.id.project_name));
    }

    /**
     * onItemMove(0, 2) turns A, B, C into B, C, A on screen without a reload. The menu's edit on
     * card 0 must then open B, and a tap on card 1 must start C's timer.
     */
    @Test
    public void afterADragTheMenuAndTheTapActOnTheCardShown() {
        long acme = insert("clients", "name", "Acme");
        project("A", acme, 10, 0);
        project("B", acme, 10, 0);
        long c = project("C", acme, 10, 0);
        open(3);
        ((ProjectListAdapter) rv.getAdapter()).onItemMove(0, 2);
        shadowOf(getMainLooper()).idle();
        // the moved cards keep the positions they were bound at until the list reloads
        assertEquals("B", text(0, R.id.project_name));
        cardMenu(0, R.id.action_edit);
        assertEquals("B", shadowOf(act).getNextStartedActivity().getStringExtra("name"));
        card(1).performClick();
        // The notification id is the project id cast to int.
        assertEquals(act.getString(R.string.stop), notifications().getNotification((int) c).actions[0].title.toString());
    }

    /**
     * Moving 0 to 1 and then 1 to 2 gives B, A, C and then B, C, A. onItemClear stores that order
     * as sortid 1 to 3, and a freshly opened activity shows it.
     */
    @Test
    public void dragReorderIsStoredAndSurvivesAReload() {
        long acme = insert("clients", "name", "Acme");
        for (String name : new String[]{"A", "B", "C"}) project(name, acme, 10, 0);
        open(3);
        ProjectListAdapter adapter = (ProjectListAdapter) rv.getAdapter();
        adapter.onItemMove(0, 1);
        adapter.onItemMove(1, 2);
        adapter.onItemClear();
        TestUtil.waitFor(() -> "B1 C2 A3".equals(
                q("select group_concat(name||sortid, ' ') from (select * from projects order by sortid)")));
        open(3);
        assertEquals("B C A", text(0, R.id.project_name) + " " + text(1, R.id.project_name) + " " + text(2, R.id.project_name));
    }

    @Test
    public void periodFilterShowsTotalsOfThePeriodAndTheLastDescription() {
        long acme = insert("clients", "name", "Acme");
        long p = project("Alpha", acme, 60, 0);
        // Both jobs start at a local midnight, today and ten days earlier. Their costs are stored
        // directly, so the card sums the stored costs rather than applying the rate of 60.
        long day = AppUtils.startOfDay(System.currentTimeMillis());
        long old = day - 10 * 86400000L;
        insert("jobs", "projectid", p, "clientid", acme, "startDate", day, "endDate", day + 1, "duration", 90,
                "cost", 90, "description", "today work");
        insert("jobs", "projectid", p, "clientid", acme, "startDate", old, "endDate", old + 1, "duration", 30,
                "cost", 30, "description", "old work");
        open(1);
        waitText(0, R.id.duration, DurationFormat.formatHours(90));
        assertEquals(AppUtils.formatCost(90), text(0, R.id.cost));
        assertEquals("today work", text(0, R.id.lastDescription));

        SpinnerPlus spinner = (SpinnerPlus) ((Toolbar) act.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.nortaria_filter).getActionView();
        // Index 8 is a period that also covers the job ten days back, so the card shows 90 + 30 =
        // 120 minutes.
        spinner.setSelection(8);
        waitText(0, R.id.duration, DurationFormat.formatHours(120));
        assertEquals(AppUtils.formatCost(120), text(0, R.id.cost));

        // Index 9 opens the custom period dialog.
        spinner.setSelection(9);
        shadowOf(getMainLooper()).idle();
        AppUtils.CustomPeriodDialog dialog = (AppUtils.CustomPeriodDialog)
                act.getSupportFragmentManager().findFragmentByTag("CustomPeriod");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(old);
        // Every date picker in the dialog is set to the old day, so the custom range is that
        // single day and only the 30-minute job counts.
        for (DatePicker picker : all(dialog.getDialog().getWindow().getDecorView(), DatePicker.class, new ArrayList<>()))
            picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(0, R.id.duration, DurationFormat.formatHours(30));
        assertEquals(AppUtils.formatCost(30), text(0, R.id.cost));
        // The last description still comes from today's job although the period excludes it.
        assertEquals("today work", text(0, R.id.lastDescription));
    }

    /**
     * At a rate of 40 per hour, 90 minutes cost 60 both while running and after stopping. The stop
     * writes the job with duration 90, cost 60.0 and the typed description, and resets running to
     * 0.
     */
    @Test
    public void cardTapStartsTheTimerAndTheNextTapStoresTheJob() {
        long acme = insert("clients", "name", "Acme");
        long p = project("Alpha", acme, 40, 0);
        open(1);
        startTimer(p, "Fixing bugs", 90);
        assertTrue(text(0, R.id.since).startsWith(act.getString(R.string.since)));
        Notification n = notifications().getNotification((int) p);
        assertEquals(act.getString(R.string.stop), n.actions[0].title.toString());
        assertEquals("1Fixing bugs", q("select running||description from trackers where projectid = ?", p));

        // The update broadcast makes the card show the running time.
        act.sendBroadcast(new Intent("update"));
        // Drops the last space-separated unit of the formatted 90 minutes, so only the leading
        // part has to match.
        String hoursMinutes = DurationFormat.formatDuration(90 * 60000).replaceAll(" \\S+$", "");
        TestUtil.waitFor(() -> text(0, R.id.duration).startsWith(hoursMinutes));
        String shown = text(0, R.id.duration);
        // Waits for the shown duration to change without any further action, which shows the
        // running card keeps refreshing.
        TestUtil.waitFor(() -> !shown.equals(text(0, R.id.duration)));
        assertEquals(AppUtils.formatCost(60), text(0, R.id.cost));
        assertEquals("Fixing bugs", text(0, R.id.description));

        card(0).performClick();
        TestUtil.waitFor(() -> card(0).findViewById(R.id.since) == null);
        waitText(0, R.id.duration, DurationFormat.formatHours(90));
        assertEquals("Fixing bugs", text(0, R.id.lastDescription));
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals("90|60.0|Fixing bugs|0", q("select j.duration||'|'||j.cost||'|'||j.description||'|'||t.running"
                + " from jobs j join trackers t on t.projectid = j.projectid where j.projectid = ?", p));
    }

    /**
     * Same start as the card test, but the timer is stopped through the notification's first
     * action. 45 minutes at a rate of 40 store cost 30.0. The jobs screen is then opened and
     * polled until one of its text views shows the description.
     */
    @Test
    public void stopInTheNotificationStoresTheJobThatTheJobsScreenLists() throws Exception {
        long acme = insert("clients", "name", "Acme");
        long p = project("Alpha", acme, 40, 0);
        open(1);
        startTimer(p, "Review", 45);
        notifications().getNotification((int) p).actions[0].actionIntent.send();
        TestUtil.waitFor(() -> notifications().getAllNotifications().isEmpty() && card(0).findViewById(R.id.since) == null);
        assertEquals("45|30.0|Review|0", q("select j.duration||'|'||j.cost||'|'||j.description||'|'||t.running"
                + " from jobs j join trackers t on t.projectid = j.projectid where j.projectid = ?", p));

        act.onNavigationItemSelected(new RoboMenuItem(R.id.nav_jobs));
        TestUtil.waitFor(() -> {
            View jobs = act.findViewById(R.id.jobs_rv);
            if (jobs == null) return false;
            for (TextView t : all(jobs, TextView.class, new ArrayList<>()))
                if (t.getText().toString().equals("Review")) return true;
            return false;
        });
    }

    /**
     * Starting and stopping with no elapsed time stores no job, clears the notification and resets
     * running. The query joins the job count and the running flag into 0|0.
     */
    @Test
    public void timerStoppedWithinAMinuteStoresNoJob() {
        long p = project("Alpha", insert("clients", "name", "Acme"), 40, 0);
        open(1);
        card(0).performClick();
        TestUtil.waitFor(() -> card(0).findViewById(R.id.since) != null);
        card(0).performClick();
        TestUtil.waitFor(() -> card(0).findViewById(R.id.since) == null);
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals("0|0", q("select (select count(*) from jobs)||'|'||running from trackers where projectid = ?", p));
    }

    /**
     * TuningActivity receives clientId in its tuning bundle, and the picker it opens lists only
     * that client's project Beta, not Alpha of the other client. Tapping a card in pick mode
     * finishes with id and clientId instead of starting a timer. The editor then fills both fields
     * from that result.
     */
    @Test
    public void pickModeReturnsTheTappedProjectOfTheClientToTheEditor() {
        long acme = insert("clients", "name", "Acme");
        project("Alpha", insert("clients", "name", "Other"), 10, 0);
        long beta = project("Beta", acme, 10, 0);
        Bundle tuning = new Bundle();
        tuning.putLong("clientId", acme);
        TuningActivity ta = Robolectric.buildActivity(TuningActivity.class,
                new Intent().putExtra("tuning", tuning)).setup().get();
        ta.selectProject(null);
        Intent started = shadowOf(ta).getNextStartedActivity();
        ProjectPickActivity pick = Robolectric.buildActivity(ProjectPickActivity.class, started).setup().get();
        shadowOf(getMainLooper()).idle();
        // The picker is its own activity, so rv is pointed at its list before cards() and text()
        // are used.
        rv = pick.findViewById(R.id.rv);
        cards(1);
        assertEquals("Beta", text(0, R.id.project_name));
        card(0).performClick();
        assertTrue(pick.isFinishing());
        assertEquals("0", q("select running from trackers where projectid = ?", beta));
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(beta, result.getLongExtra("id", 0));
        assertEquals(acme, result.getLongExtra("clientId", 0));
        shadowOf(ta).receiveResult(started, RESULT_OK, result);
        assertEquals("Beta", ((EditText) ta.findViewById(R.id.project_edit)).getText().toString());
        assertEquals("Acme", ((EditText) ta.findViewById(R.id.client_edit)).getText().toString());
    }
}
