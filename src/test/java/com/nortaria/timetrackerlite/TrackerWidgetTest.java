/*
 * Tests the home-screen widget against a widget created on the shadow AppWidgetManager, the
 * RemoteViewsFactory that TrackerRemoteViewsService returns for that widget id, and the app
 * database. Helpers add rows through the table classes and then drain the background write queue.
 * They read single numbers with raw SQL and render a factory row the way the host would. They
 * simulate a tap by sending the list's PendingIntent template merged with the row's fill-in
 * intent. Update broadcasts aimed at this widget id are counted, so each test can check how many
 * refreshes a change requested.
 */
package com.nortaria.timetrackerlite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.nortaria.timetrackerlite.clients.Client;
import com.nortaria.timetrackerlite.database.ClientTable;
import com.nortaria.timetrackerlite.database.JobTable;
import com.nortaria.timetrackerlite.database.ProjectTable;
import com.nortaria.timetrackerlite.jobs.JobRecord;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.data.AsyncTable;
import com.nortaria.timetrackerlite.projects.ProjectItem;
import com.nortaria.timetrackerlite.projects.ProjectListAdapter;
import com.nortaria.timetrackerlite.trackers.TrackerQueries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.atomic.AtomicBoolean;

/** The home-screen widget: its project list, the tap that starts and stops a timer, its updates. */
@RunWith(RobolectricTestRunner.class)
public class TrackerWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the widget manager; it creates the widget and later renders the widget's main view
     * for tap().
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private RemoteViewsService.RemoteViewsFactory factory;
    private long clientId;
    private int widgetId;

    /**
     * Order matters here. The client must be written and drained before max(_id) can see it, and
     * the widget must exist before the factory, because the factory's intent carries its id.
     * onCreate runs before any onDataSetChanged, as it would under a real host.
     */
    @Before
    public void setUp() {
        ClientTable.add(new Client("Acme"), null);
        drain();
        clientId = (long) num("select max(_id) from clients");
        widgetId = widgets.createWidget(TrackerAppWidgetProvider.class, R.layout.tracker_appwidget);
        factory = Robolectric.setupService(TrackerRemoteViewsService.class).onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
    }

    /** Waits until the table writes started so far are done (they run one after another). */
    private static void drain() {
        // An anonymous AsyncTable subclass queues one marker task from its instance initializer.
        // Once the marker sets the flag, every write queued before it has finished.
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTable<Object>() {{ runAsync(() -> done.set(true), null, false); }};
        TestUtil.waitFor(done::get);
    }

    /**
     * Each argument is turned into a string with String.valueOf to serve as a selection argument.
     * The result is column 0 of the first row, read as a double, so an id from max(_id) has to be
     * cast back to long.
     */
    private static double num(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < a.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = App.getDatabase().query(sql, a)) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    /**
     * Builds a project for the client from setUp with the given colour and hourly rate, waits for
     * the write, and returns the newest project id.
     */
    private long addProject(String name, int color, float rate) {
        ProjectTable.addProject(new ProjectItem(name, clientId, "", color, false, rate, 0, 0, false, 0, ""), null);
        drain();
        return (long) num("select max(_id) from projects");
    }

    private void startedMinutesAgo(long projectId, int minutes) {
        // Moves the tracker's start back by minutes × 60000 ms, for example 90 → 5,400,000 ms. The
        // next stop then measures about that long. The L suffix keeps the product in long
        // arithmetic.
        App.getDatabase().execSql("update trackers set starttime = ? where projectid = ?", new String[] {
                "" + (System.currentTimeMillis() - minutes * 60000L), "" + projectId});
    }

    /** The row as the host shows it in the list after the data changed. */
    private View row(int position) {
        // Reloads the factory from the database first, so the row reflects writes made since the
        // last render.
        factory.onDataSetChanged();
        RemoteViews rv = factory.getViewAt(position);
        // The row is flagged as a collection child, as the host flags list items, before apply
        // inflates it into a real View under a throwaway FrameLayout parent.
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return rv.apply(app, new FrameLayout(app));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row as the host does: sends the list's template filled in with the row's intent. */
    private void tap(int position) throws Exception {
        View back = row(position).findViewById(R.id.back);
        // The fill-in intent the factory set on R.id.back is stored under a framework-internal
        // view tag. That tag's id is looked up by name in the android package, and
        // getLaunchOptions returns it as the first element of a pair.
        int tag = app.getResources().getIdentifier("fillInIntent", "id", "android");
        Intent fillIn = ((RemoteViews.RemoteResponse) back.getTag(tag)).getLaunchOptions(back).first;
        ((PendingIntent) widgets.getViewFor(widgetId).findViewById(R.id.projects_list).getTag())
                .send(app, 0, fillIn);
        // Sending only queues the broadcast; idling the main looper runs the receiver before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private int updateRequests() {
        int n = 0;
        // Counts every update broadcast sent so far, so tests compare against a count taken
        // earlier rather than an absolute number. The action is checked before ids is read, so
        // unrelated broadcasts without an id array are never dereferenced.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            int[] ids = i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()) && ids.length == 1
                    && ids[0] == widgetId) n++;
        }
        return n;
    }

    /** The app is in the background while the widget is used; back in front its list reloads. */
    private void trackerListShows(ActivityController<MainActivity> main, boolean running) {
        // Brings the activity to the front and waits until the adapter's first project reports the
        // expected selection, then sends the activity back to the background. It assumes that
        // project is the one the widget changed.
        main.restart().resume();
        RecyclerView rv = main.get().findViewById(R.id.rv);
        TestUtil.waitFor(() -> ((ProjectListAdapter) rv.getAdapter()).getProjects().get(0).isSelected() == running);
        main.pause().stop();
    }

    @Test
    public void listsActiveProjectsWithTotalsAndTheRunningOneInItsColour() {
        // With no projects yet, the factory must report zero rows.
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());
        long site = addProject("Site", 0xFF203080, 60);
        long logo = addProject("Logo", 0xFFFFE080, 30);
        long old = addProject("Old", 0xFF808080, 10);
        // Old is rewritten with true in the position where the other projects pass false, and the
        // count of 2 below shows it then drops out of the list.
        ProjectTable.updateProject(new ProjectItem("Old", clientId, "", 0, true, 10, old, old, false, 0, ""), null);
        drain();
        // A stored job of 5,400,000 ms (90 minutes) with cost 90, which Site's row should total.
        new JobTable().insert(new JobRecord(clientId, "", site, "", 0, 0, 5400000, 90, 90f, "Homepage", 0, 60f));
        // A fixed start time, so the since text can be compared with the device time format for
        // that instant.
        long start = 1500000000000L;
        new TrackerQueries().updateStartTime(start, logo);
        new TrackerQueries().updateRunning(true, logo);

        View row = row(0);
        assertEquals(2, factory.getCount());
        // A project that is not running has no since view in its row at all.
        assertNull(row.findViewById(R.id.since));
        assertEquals("Site", text(row, R.id.project_name));
        assertEquals("Acme", text(row, R.id.client_name));
        assertEquals(DurationFormat.formatHours(90), text(row, R.id.duration));
        assertEquals(AppUtils.formatCost(90f), text(row, R.id.cost));
        assertEquals("Homepage", text(row, R.id.lastDescription));
        assertEquals(0xFF203080, ((ColorDrawable) row.findViewById(R.id.project_color).getBackground()).getColor());

        row = row(1);
        assertEquals("Logo", text(row, R.id.project_name));
        String since = text(row, R.id.since);
        assertTrue(since, since.startsWith(app.getString(R.string.since) + " ")
                && since.endsWith(DateFormat.getTimeFormat(app).format(start)));
        // The running row takes the project's colour as its background. On this light colour the
        // name is black; on Site's dark blue the since text is white, as the next test shows.
        assertEquals(0xFFFFE080, ((ColorDrawable) row.findViewById(R.id.back).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.project_name)).getCurrentTextColor());
        assertEquals(View.GONE, row.findViewById(R.id.duration).getVisibility());
    }

    @Test
    public void tappingAProjectStartsItsTimerAndTappingAgainStoresTheJob() throws Exception {
        long site = addProject("Site", 0xFF203080, 60);
        // The activity is set up and then paused and stopped, so the widget is used while the app
        // is in the background.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        int requests = updateRequests();

        tap(0);
        assertEquals(1, num("select running from trackers where projectid = ?", site), 0);
        // The notification id is the project id cast to int, and its title is the project name.
        assertEquals("Site", String.valueOf(shadowOf(notifications).getNotification((int) site)
                .extras.getCharSequence("android.title")));
        TextView since = row(0).findViewById(R.id.since);
        assertEquals(Color.WHITE, since.getCurrentTextColor());
        // Starting the timer requests exactly one widget update.
        assertEquals(requests + 1, updateRequests());
        trackerListShows(main, true);

        startedMinutesAgo(site, 90);
        tap(0);
        assertNull(shadowOf(notifications).getNotification((int) site));
        assertEquals(0, num("select running from trackers where projectid = ?", site), 0);
        // 90 minutes at 60 per hour gives duration 90 and cost 90.
        assertEquals(90, num("select duration from jobs where projectid = ?", site), 0);
        assertEquals(90, num("select cost from jobs where projectid = ?", site), 0.001);
        assertEquals(DurationFormat.formatHours(90), text(row(0), R.id.duration));
        // Stopping and storing the job raise the total to four requests since the start, which is
        // three more than the start requested.
        assertEquals(requests + 4, updateRequests());
        trackerListShows(main, false);
    }

    @Test
    public void everyMarkedChangeOfClientsProjectsAndJobsRequestsAWidgetUpdate() {
        // The baseline already includes the client added in setUp. Each of the eight calls below
        // counts once: add, update and re-sort a project, insert, update and delete a job, delete
        // the project, and rename the client.
        int requests = updateRequests();
        long site = addProject("Site", 0, 60);
        ProjectItem item = new ProjectItem("Site", clientId, "", 0, false, 60, site, site, false, 0, "");
        ProjectTable.updateProject(item, null);
        ProjectTable.updateSortIdAsync(site, site, site, site, null);
        JobRecord job = new JobRecord(clientId, "", site, "", 0, 0, 60000, 1, 1f, "", 0, 60f);
        new JobTable().insert(job);
        new JobTable().updateAsync(job, null);
        new JobTable().deleteJobAsync(job, null);
        ProjectTable.deleteProject(item, null);
        ClientTable.update(new Client("Acme Ltd", clientId), null);
        // The asynchronous calls are drained before counting, so their broadcasts have all been
        // sent.
        drain();
        assertEquals(requests + 8, updateRequests());
    }

    @Test
    public void startClearsTheDescriptionAndStopRoundsTheCostButKeepsNothingUnderAMinute() throws Exception {
        long site = addProject("Site", 0, 10);
        // Two taps in a row stop the timer well under a minute after start, and the following
        // checks show that no job is stored and the tracker is stopped.
        tap(0);
        tap(0);
        assertEquals(0, num("select count(*) from jobs"), 0);
        assertEquals(0, num("select running from trackers where projectid = ?", site), 0);

        new TrackerQueries().updateDescription("Old note", site);
        // Starting the timer empties the stored description, so the note from an earlier run is
        // not carried into the new job.
        tap(0);
        assertEquals(0, num("select length(description) from trackers where projectid = ?", site), 0);
        new TrackerQueries().updateDescription("Design", site);
        startedMinutesAgo(site, 50);
        tap(0);
        assertEquals(50, num("select duration from jobs where description = 'Design'"), 0);
        // At rate 10, 50 minutes cost 10 × 50 / 60 = 8.333…. The 0.001 tolerance accepts only a
        // value rounded to 8.33.
        assertEquals(8.33, num("select cost from jobs where description = 'Design'"), 0.001);
    }
}
