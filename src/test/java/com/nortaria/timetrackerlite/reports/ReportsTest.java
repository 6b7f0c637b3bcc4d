/*
 * Checks the reports screen end to end under Robolectric with a fixed default time zone. open
 * seeds two clients, two projects and five jobs through the app's table classes, opens the reports
 * section of MainActivity and sets a custom period of 5 to 6 March. Each test then compares row
 * texts, an exported workbook or the chart against strings built from the same formatters. rows
 * joins visible row texts and cells joins sheet cells in the shape r produces, so one expected
 * string serves both screen and sheet. tune and answer stand in for TuningActivity and the
 * permission dialog by feeding results back to the activity.
 */
package com.nortaria.timetrackerlite.reports;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.*;
import android.widget.*;

import com.nortaria.timetrackerlite.*;
import com.nortaria.timetrackerlite.clients.Client;
import com.nortaria.timetrackerlite.database.*;
import com.nortaria.timetrackerlite.jobs.JobRecord;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.projects.ProjectItem;
import com.nortaria.timetrackerlite.reports.chart.ChartActivity;
import com.nortaria.timetrackerlite.reports.job.ReportJobsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

import jxl.*;

/** The Reports screen: both report types, Tuning's filter, the .xls export and preview, the chart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ReportsTest {

    private static final long DAY = 86400000L, D = 19787 * DAY; // 5 March 2024, UTC
    /**
     * Default zone captured at construction. Tests set UTC or New York on this process-wide
     * default, and restore puts the captured zone back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity act;
    private ReportJobsFragment frag;

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    private static void job(long client, long project, long day, long min, float cost, String what) {
        // Jobs start at noon of the chosen day, leaving half a day of margin on either side in
        // UTC. Day -10 is ten days before 5 March.
        long start = D + day * DAY + DAY / 2;
        JobTable.addAsync(new JobRecord(client, "", project, "", 0, start, start + min * 60000, min, cost, what, 0, 10), null);
    }

    private static <T> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Acme/Site and Zeta/Shop, jobs on 5 and 6 March and ten days before; the custom range 5-6 March. */
    private void open() {
        // Set to UTC before any write, so dates are formatted and grouped in the zone the expected
        // strings assume.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The two clients, and later the two projects, are expected to receive ids 1 and 2, which
        // the job calls use.
        ClientTable.add(new Client("Acme"), null);
        ClientTable.add(new Client("Zeta"), null);
        // In the range 5 to 6 March, Site of client 1 has 90 minutes on 5 March and 45 on 6 March,
        // and Shop of client 2 has 120 on 5 March: 255 minutes and 42.5 in all. The 600-minute job
        // lies outside the range.
        job(1, 1, 0, 60, 10, "design");
        job(1, 1, 0, 30, 5, "design");
        job(1, 1, 1, 45, 7.5f, "build");
        job(2, 2, 0, 120, 20, "audit");
        job(1, 1, -10, 600, 100, "old");
        ProjectTable.addProject(new ProjectItem("Site", 1, "", 0, false, 10, 0, 0, false, 0, ""), null);
        ProjectTable.addProject(new ProjectItem("Shop", 2, "", 0, false, 10, 0, 0, false, 0, ""), null);
        // the writes run in order on one thread
        TestUtil.waitFor(() -> new ProjectTable().countActiveProjects() == 2);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.onNavigationItemSelected(new RoboMenuItem(R.id.nav_reports));
        shadowOf(getMainLooper()).idle();
        frag = (ReportJobsFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Index 9 opens the custom period dialog. Its two pickers take the start and the end date,
        // month 2 being March in zero-based months.
        period(9);
        AppUtils.CustomPeriodDialog dialog = (AppUtils.CustomPeriodDialog)
                act.getSupportFragmentManager().findFragmentByTag("CustomPeriod");
        List<DatePicker> pickers = all(dialog.getDialog().getWindow().getDecorView(), DatePicker.class, new ArrayList<>());
        pickers.get(0).updateDate(2024, 2, 5);
        pickers.get(1).updateDate(2024, 2, 6);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Twelve rows: a header with no visible text, the total, then client, project, day and
        // task rows.
        rows(12);
    }

    private void period(int index) {
        ((Spinner) ((Toolbar) act.findViewById(R.id.toolbar)).getMenu().findItem(R.id.nortaria_filter)
                .getActionView()).setSelection(index);
        shadowOf(getMainLooper()).idle();
    }

    private String s(int id) {
        return act.getString(id);
    }

    private String r(String name, long min, float cost) {
        // One row's expected text in the format rows() produces: name, hours and cost, each
        // followed by a space, then a closing bar.
        return name + " " + DurationFormat.formatHours(min) + " " + AppUtils.formatCost(cost) + " |";
    }

    private String day(int plus) {
        return DateFormat.getMediumDateFormat(act).format(D + plus * DAY);
    }

    private String range() {
        java.text.DateFormat df = DateFormat.getDateFormat(act);
        // The period line ends at D + 2 days - 1 ms, the last instant of 6 March, so the custom
        // range includes both days.
        return s(R.string.period) + ": " + df.format(D) + " - " + df.format(D + 2 * DAY - 1);
    }

    /** Each shown row's visible texts, then "|". */
    private String rows(int count) {
        RecyclerView rv = act.findViewById(R.id.rv);
        // Both counts must match. With the h2000dp qualifier the tall screen lays out every row,
        // so getChildAt(i) is the row at position i.
        TestUtil.waitFor(() -> rv.getAdapter().getItemCount() == count && rv.getChildCount() == count);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Hidden and empty text views are skipped, so a row with neither adds only its bar, as
            // the header does.
            for (TextView t : all(rv.getChildAt(i), TextView.class, new ArrayList<>()))
                if (t.isShown() && t.length() > 0) b.append(t.getText()).append(' ');
            b.append('|');
        }
        return b.toString();
    }

    private String siteRows() {
        return r(day(0), 90, 15) + r("design", 90, 15) + r(day(1), 45, 7.5f) + r("build", 45, 7.5f);
    }

    private String zetaRows() {
        return r("Zeta", 120, 20) + r("Shop", 120, 20) + r(day(0), 120, 20) + r("audit", 120, 20);
    }

    /** Tuning: the report type and, unless 0, client Acme and the project. */
    private void tune(int type, long client, long project) {
        // Each pick's result is faked with the given id and a fixed name. The saved tuning result
        // then goes back to MainActivity as the real flow would deliver it.
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_tune));
        Intent tuning = shadowOf(act).getNextStartedActivity();
        TuningActivity ta = Robolectric.buildActivity(TuningActivity.class, tuning).setup().get();
        // type is the id of the report type control to tap.
        ta.findViewById(type).performClick();
        if (client != 0) {
            ta.findViewById(R.id.client_edit).performClick();
            shadowOf(ta).receiveResult(shadowOf(ta).getNextStartedActivity(), RESULT_OK,
                    new Intent().putExtra("id", client).putExtra("name", "Acme"));
        }
        if (project != 0) {
            ta.findViewById(R.id.project_edit).performClick();
            shadowOf(ta).receiveResult(shadowOf(ta).getNextStartedActivity(), RESULT_OK,
                    new Intent().putExtra("id", project).putExtra("name", "Site"));
        }
        ta.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(act).receiveResult(tuning, RESULT_OK, shadowOf(ta).getResultIntent());
    }

    /** Answers as the system's permission dialog. */
    private void answer(int result) {
        Intent request = shadowOf(act).getNextStartedActivity();
        // Prefix of the extras the platform's permission request carries. The same NAMES array
        // comes back with RESULTS, where 0 grants and -1 denies.
        String key = "android.content.pm.extra.REQUEST_PERMISSIONS_";
        String[] asked = request.getStringArrayExtra(key + "NAMES");
        assertEquals(WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(act).receiveResult(request, RESULT_OK,
                new Intent().putExtra(key + "NAMES", asked).putExtra(key + "RESULTS", new int[]{result}));
        shadowOf(getMainLooper()).idle();
    }

    private Sheet exported() throws Exception {
        shadowOf(act.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        act.findViewById(R.id.fab).performClick();
        // The export runs after the click returns, so the test waits for the share intent to be
        // started.
        TestUtil.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        // The started intent wraps the send intent in EXTRA_INTENT. The path of its stream URI is
        // opened as a file with jxl.
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", send.getType());
        return Workbook.getWorkbook(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())).getSheet(0);
    }

    private static String cells(Sheet s, int from, int to) {
        StringBuilder b = new StringBuilder();
        // Three columns per row, joined like r() so export rows compare against the same strings
        // as screen rows.
        for (int i = from; i <= to; i++)
            for (int j = 0; j < 3; j++) b.append(s.getCell(j, i).getContents()).append(j < 2 ? " " : " |");
        return b.toString();
    }

    /** Background, indent and font size of column A. */
    private static String formats(Sheet s, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i <= to; i++) {
            jxl.format.CellFormat f = s.getCell(0, i).getCellFormat();
            b.append(f.getBackgroundColour().getDescription() + " " + f.getIndentation() + " " + f.getFont().getPointSize() + "|");
        }
        return b.toString();
    }

    private static float weight(View row, int id) {
        // Layout weight of one child of a chart row; the chart sets its bar lengths through these
        // weights.
        return ((LinearLayout.LayoutParams) row.findViewById(id).getLayoutParams()).weight;
    }

    /**
     * With the custom range, client 1 holds 90 + 45 = 135 minutes. Index 8 widens the period to
     * include the 600-minute job ten days back: 855 minutes and 142.5 in all, two more rows, and
     * the old day listed first under Site.
     */
    @Test
    public void reportByProjectsSumsClientProjectDayTaskRowsOfThePeriod() {
        open();
        assertEquals(s(R.string.report_type_by_projects_title), act.getTitle().toString());
        assertEquals("|" + r(s(R.string.total), 255, 42.5f) + r("Acme", 135, 22.5f) + r("Site", 135, 22.5f)
                + siteRows() + zetaRows(), rows(12));
        period(8);
        assertEquals(true, rows(14).startsWith("|" + r(s(R.string.total), 855, 142.5f) + r("Acme", 735, 122.5f)
                + r("Site", 735, 122.5f) + r(day(-10), 600, 100) + r("old", 600, 100)));
    }

    /**
     * Report by dates with a client filter: a filter line opens the list, and day rows come before
     * project and task rows.
     */
    @Test
    public void tuningSwitchesToTheReportByDatesNarrowedToTheClient() {
        open();
        tune(R.id.reportType2, 1, 0);
        assertEquals(s(R.string.report_type_by_dates_title), act.getTitle().toString());
        assertEquals(" \u2022 Acme |" + r(s(R.string.total), 135, 22.5f) + r(day(0), 90, 15) + r("Site", 90, 15)
                + r("design", 90, 15) + r(day(1), 45, 7.5f) + r("Site", 45, 7.5f) + r("build", 45, 7.5f), rows(8));
    }

    /**
     * A synchronous insert adds a 30-minute job of client 2 on the Site project. By projects, Site
     * then appears under both clients with only that client's jobs, 135 and 150 minutes. By dates,
     * 5 March sums 90 + 30 + 120 = 240 and lists both clients under it.
     */
    @Test
    public void aProjectWithJobsOfTwoClientsListsUnderEachClientOnlyItsJobs() {
        open();
        long start = D + DAY / 2;
        new JobTable().insert(new JobRecord(2, "", 1, "", 0, start, start + 1800000, 30, 5, "zeta task", 0, 10));
        tune(R.id.reportType1, 0, 0);
        assertEquals("|" + r(s(R.string.total), 285, 47.5f) + r("Acme", 135, 22.5f) + r("Site", 135, 22.5f) + siteRows()
                + r("Zeta", 150, 25) + r("Site", 30, 5) + r(day(0), 30, 5) + r("zeta task", 30, 5)
                + r("Shop", 120, 20) + r(day(0), 120, 20) + r("audit", 120, 20), rows(15));
        tune(R.id.reportType2, 0, 0);
        assertEquals("|" + r(s(R.string.total), 285, 47.5f) + r(day(0), 240, 40) + r("Acme", 90, 15) + r("Site", 90, 15)
                + r("design", 90, 15) + r("Zeta", 150, 25) + r("Site", 30, 5) + r("zeta task", 30, 5) + r("Shop", 120, 20)
                + r("audit", 120, 20) + r(day(1), 45, 7.5f) + r("Acme", 45, 7.5f) + r("Site", 45, 7.5f)
                + r("build", 45, 7.5f), rows(15));
    }

    @Test
    public void westOfUtcTheDayRowsFollowTheLocalDay() {
        // New York is set before the writes. With period 8, both one-hour jobs fall on one local
        // day row of 120 minutes rather than on two UTC days.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ClientTable.add(new Client("Acme"), null);
        ProjectTable.addProject(new ProjectItem("Site", 1, "", 0, false, 10, 0, 0, false, 0, ""), null);
        // 10:00 and 21:00 on 5 March in New York, the second one 6 March in UTC
        for (long start : new long[]{D + 15 * 3600000L, D + 26 * 3600000L})
            JobTable.addAsync(new JobRecord(1, "", 1, "", 0, start, start + 3600000, 60, 10, "work", 0, 10), null);
        TestUtil.waitFor(() -> new ProjectTable().countActiveProjects() == 1);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.onNavigationItemSelected(new RoboMenuItem(R.id.nav_reports));
        shadowOf(getMainLooper()).idle();
        period(8);
        // The expected day label is formatted in the same zone from the first job's start.
        assertEquals("|" + r(s(R.string.total), 120, 20) + r("Acme", 120, 20) + r("Site", 120, 20)
                + r(DateFormat.getMediumDateFormat(act).format(D + 15 * 3600000L), 120, 20) + r("work", 120, 20), rows(6));
    }

    /**
     * Row 0 holds the title, row 2 today's report date, row 3 the period and row 5 the column
     * headers. Rows 6 to 16 hold the table with the total last, and row 20 holds the footer. Rows
     * 6 to 9 are client, project, day and task rows, checked for colour, growing indent and the
     * smaller task font.
     */
    @Test
    public void exportWritesTitlePeriodRowsTotalsAndFooterToTheSharedXls() throws Exception {
        open();
        Sheet s = exported();
        assertEquals(s(R.string.report_completion), s.getCell(0, 0).getContents());
        assertEquals(s(R.string.reportDate) + ": " + DateFormat.getMediumDateFormat(act)
                .format(System.currentTimeMillis()), s.getCell(0, 2).getContents());
        assertEquals(range(), s.getCell(0, 3).getContents());
        assertEquals(s(R.string.job) + " " + s(R.string.reportDuration) + " " + s(R.string.reportCost) + ", $ |"
                + r("Acme", 135, 22.5f) + r("Site", 135, 22.5f) + siteRows() + zetaRows()
                + r(s(R.string.total), 255, 42.5f), cells(s, 5, 16));
        assertEquals(s(R.string.poweredBy) + " " + s(R.string.app_name) + " - " + s(R.string.app_description),
                s.getCell(0, 20).getContents());
        assertEquals("light green 0 10|very light yellow 2 10|white 3 10|default background 4 9|", formats(s, 6, 9));
    }

    /**
     * Client and project filters add two lines at rows 4 and 5, which pushes the table down to
     * start at row 8. With the project fixed, the day row becomes the outermost level and is not
     * indented.
     */
    @Test
    public void clientAndProjectFilterNarrowTheReportAndAddTheFilterLinesToTheExport() throws Exception {
        open();
        tune(R.id.reportType1, 1, 1);
        assertEquals(" \u2022 Acme \u2022 Site |" + r(s(R.string.total), 135, 22.5f) + siteRows(), rows(6));
        Sheet s = exported();
        assertEquals(s(R.string.client) + ": Acme", s.getCell(0, 4).getContents());
        assertEquals(s(R.string.project) + ": Site", s.getCell(0, 5).getContents());
        assertEquals(siteRows() + r(s(R.string.total), 135, 22.5f), cells(s, 8, 12));
        assertEquals("light green 0 10|default background 1 9|", formats(s, 8, 9));
    }

    /**
     * A denied answer shows the permission message. Preview is then requested, with the grant
     * given before the pending request is answered. With no activity for the Excel type, only a
     * toast appears. Once a viewer is registered for ACTION_VIEW and that type, preview starts it
     * with the report's .xls file.
     */
    @Test
    public void bothAskForPermissionAndPreviewOpensTheFileOrSaysNoViewer() throws Exception {
        open();
        shadowOf(act.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        act.findViewById(R.id.fab).performClick();
        answer(-1);
        assertEquals(s(R.string.message_permissionExternal), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());

        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        shadowOf(act.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // 0 answers the pending request as granted.
        answer(0);
        TestUtil.waitFor(() -> s(R.string.no_excel_view).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(act).peekNextStartedActivity());

        ComponentName viewer = new ComponentName("a", "a.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.ms-excel");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        TestUtil.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.ms-excel " + s(R.string.report_completion) + ".xls",
                view.getAction() + " " + view.getType() + " " + view.getData().getLastPathSegment());
    }

    /**
     * Each chart row shows the client and its formatted hours. The bar weight equals the client's
     * minutes, and the gap weight is the rest up to the largest, 135 - 120 = 15 for the second
     * client.
     */
    @Test
    public void chartShowsTheDurationsPerClientOfTheStoredPeriodAsBars() {
        open();
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_chart));
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        assertEquals(range(), ((TextView) chart.findViewById(R.id.chart_period)).getText().toString());
        LinearLayout bars = chart.findViewById(R.id.chart_container);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bars.getChildCount(); i++) {
            View row = bars.getChildAt(i);
            for (TextView t : all(row, TextView.class, new ArrayList<>())) b.append(t.getText()).append(' ');
            b.append(weight(row, R.id.chart_bar) + ":" + weight(row, R.id.chart_gap) + "|");
        }
        assertEquals("Acme " + DurationFormat.formatHours(135) + " 135.0:0.0|Zeta "
                + DurationFormat.formatHours(120) + " 120.0:15.0|", b.toString());
    }
}
