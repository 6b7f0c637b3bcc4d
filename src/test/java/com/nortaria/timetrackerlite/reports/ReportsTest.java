package com.nortaria.timetrackerlite.reports;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.DurationFormat;
import com.nortaria.timetrackerlite.MainActivity;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.TestUtil;
import com.nortaria.timetrackerlite.TuningActivity;
import com.nortaria.timetrackerlite.clients.Client;
import com.nortaria.timetrackerlite.database.ClientTable;
import com.nortaria.timetrackerlite.database.JobTable;
import com.nortaria.timetrackerlite.database.ProjectTable;
import com.nortaria.timetrackerlite.jobs.JobRecord;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.projects.ProjectItem;
import com.nortaria.timetrackerlite.reports.chart.ChartActivity;
import com.nortaria.timetrackerlite.reports.job.ReportJobsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jxl.Sheet;
import jxl.Workbook;
import jxl.format.CellFormat;
import jxl.format.Colour;

/** The Reports screen: both report types, Tuning's filter, the .xls export and preview, the chart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ReportsTest {

    private static final long DAY = 86400000L;
    private TimeZone zone;
    private long d;
    private MainActivity act;
    private ReportJobsFragment frag;

    @Before
    public void utc() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    private static String q(String sql) {
        try (Cursor c = App.getDatabase().query(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void job(long client, long project, long day, long min, float cost, String what) {
        long start = day + DAY / 2;
        JobTable.addAsync(new JobRecord(client, "", project, "", 0, start, start + min * 60000, min, cost, what, 0, 10), null);
    }

    private static <T> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Acme/Site and Zeta/Shop with jobs on 5 and 6 March 2024 and one ten days before; the custom range is 5-6 March. */
    private void open() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 5);
        d = c.getTimeInMillis();
        ClientTable.add(new Client("Acme"), null);
        ClientTable.add(new Client("Zeta"), null);
        ProjectTable.addProject(new ProjectItem("Site", 1, "", 0xFF2196F3, false, 10, 0, 0, false, 0, ""), null);
        ProjectTable.addProject(new ProjectItem("Shop", 2, "", 0xFF4CAF50, false, 10, 0, 0, false, 0, ""), null);
        job(1, 1, d, 60, 10, "design");
        job(1, 1, d, 30, 5, "design");
        job(1, 1, d + DAY, 45, 7.5f, "build");
        job(2, 2, d, 120, 20, "audit");
        job(1, 1, d - 10 * DAY, 600, 100, "old");
        TestUtil.waitFor(() -> "5".equals(q("select count(*) from jobs")));
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.onNavigationItemSelected(new RoboMenuItem(R.id.nav_reports));
        shadowOf(getMainLooper()).idle();
        frag = (ReportJobsFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((android.widget.Spinner) ((Toolbar) act.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.nortaria_filter).getActionView()).setSelection(9);
        shadowOf(getMainLooper()).idle();
        AppUtils.CustomPeriodDialog dialog = (AppUtils.CustomPeriodDialog)
                act.getSupportFragmentManager().findFragmentByTag("CustomPeriod");
        List<DatePicker> pickers = all(dialog.getDialog().getWindow().getDecorView(), DatePicker.class, new ArrayList<>());
        pickers.get(0).updateDate(2024, Calendar.MARCH, 5);
        pickers.get(1).updateDate(2024, Calendar.MARCH, 6);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String r(String name, long min, float cost) {
        return name + " " + DurationFormat.formatHours(min) + " " + AppUtils.formatCost(cost) + " |";
    }

    private String day(int plus) {
        return DateFormat.getMediumDateFormat(act).format(d + plus * DAY);
    }

    /** The shown rows, each as its visible texts followed by "|". */
    private String rows(int count) {
        RecyclerView rv = act.findViewById(R.id.rv);
        TestUtil.waitFor(() -> rv.getAdapter().getItemCount() == count && rv.getChildCount() == count);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            for (TextView t : all(rv.getChildAt(i), TextView.class, new ArrayList<>()))
                if (t.isShown() && t.length() > 0) s.append(t.getText()).append(' ');
            s.append('|');
        }
        return s.toString();
    }

    private String siteRows() {
        return r(day(0), 90, 15) + r("design", 90, 15) + r(day(1), 45, 7.5f) + r("build", 45, 7.5f);
    }

    private String clientRows() {
        return r("Acme", 135, 22.5f) + r("Site", 135, 22.5f) + siteRows()
                + r("Zeta", 120, 20) + r("Shop", 120, 20) + r(day(0), 120, 20) + r("audit", 120, 20);
    }

    /** Goes through Tuning: the report type, then the picked client and project (0 = none). */
    private void tune(int type, String client, long project) {
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_tune));
        Intent tuning = shadowOf(act).getNextStartedActivity();
        TuningActivity ta = Robolectric.buildActivity(TuningActivity.class, tuning).setup().get();
        ta.findViewById(type).performClick();
        ta.findViewById(R.id.client_edit).performClick();
        Intent pick = shadowOf(ta).getNextStartedActivity();
        shadowOf(ta).receiveResult(pick, RESULT_OK, new Intent().putExtra("id", 1L).putExtra("name", client));
        if (project != 0) {
            ta.findViewById(R.id.project_edit).performClick();
            pick = shadowOf(ta).getNextStartedActivity();
            shadowOf(ta).receiveResult(pick, RESULT_OK, new Intent().putExtra("id", project).putExtra("name", "Site"));
        }
        ta.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(act).receiveResult(tuning, RESULT_OK, shadowOf(ta).getResultIntent());
    }

    private Sheet exported() throws Exception {
        shadowOf(act.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        act.findViewById(R.id.fab).performClick();
        TestUtil.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return Workbook.getWorkbook(new File(file.getPath())).getSheet(0);
    }

    private static String cells(Sheet s, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i <= to; i++)
            b.append(s.getCell(0, i).getContents()).append(' ').append(s.getCell(1, i).getContents())
                    .append(' ').append(s.getCell(2, i).getContents()).append(" |");
        return b.toString();
    }

    @Test
    public void reportByProjectsSumsClientProjectDayTaskRowsOfTheCustomRange() {
        open();
        assertEquals(act.getString(R.string.report_type_by_projects_title), act.getTitle().toString());
        assertEquals("|" + r(act.getString(R.string.total), 255, 42.5f) + clientRows(), rows(12));
    }

    @Test
    public void tuningSwitchesToTheReportByDatesNarrowedToTheClient() {
        open();
        rows(12);
        tune(R.id.reportType2, "Acme", 0);
        assertEquals(act.getString(R.string.report_type_by_dates_title), act.getTitle().toString());
        assertEquals(" \u2022 Acme |" + r(act.getString(R.string.total), 135, 22.5f)
                + r(day(0), 90, 15) + r("Site", 90, 15) + r("design", 90, 15)
                + r(day(1), 45, 7.5f) + r("Site", 45, 7.5f) + r("build", 45, 7.5f), rows(8));
    }

    @Test
    public void exportWritesTitlePeriodRowsTotalsAndFooterToTheSharedXls() throws Exception {
        open();
        rows(12);
        Sheet s = exported();
        java.text.DateFormat df = DateFormat.getDateFormat(act);
        assertEquals(act.getString(R.string.report_completion), s.getCell(0, 0).getContents());
        assertEquals(act.getString(R.string.reportDate) + ": " + DateFormat.getMediumDateFormat(act)
                .format(System.currentTimeMillis()), s.getCell(0, 2).getContents());
        assertEquals(act.getString(R.string.period) + ": " + df.format(d) + " - " + df.format(d + 2 * DAY - 1),
                s.getCell(0, 3).getContents());
        assertEquals(act.getString(R.string.job) + " " + act.getString(R.string.reportDuration) + " "
                + act.getString(R.string.reportCost) + ", $ |" + clientRows()
                + r(act.getString(R.string.total), 255, 42.5f), cells(s, 5, 16));
        assertEquals(act.getString(R.string.poweredBy) + " " + act.getString(R.string.app_name) + " - "
                + act.getString(R.string.app_description), s.getCell(0, 20).getContents());
        CellFormat client = s.getCell(0, 6).getCellFormat(), project = s.getCell(0, 7).getCellFormat();
        CellFormat date = s.getCell(0, 8).getCellFormat(), task = s.getCell(0, 9).getCellFormat();
        assertEquals(Colour.LIGHT_GREEN.getValue(), client.getBackgroundColour().getValue());
        assertEquals(Colour.VERY_LIGHT_YELLOW.getValue(), project.getBackgroundColour().getValue());
        assertEquals("2 3 4 9 10", project.getIndentation() + " " + date.getIndentation() + " "
                + task.getIndentation() + " " + task.getFont().getPointSize() + " " + date.getFont().getPointSize());
    }

    @Test
    public void clientAndProjectFilterNarrowTheReportAndAddTheFilterLinesToTheExport() throws Exception {
        open();
        rows(12);
        tune(R.id.reportType1, "Acme", 1);
        assertEquals(" \u2022 Acme \u2022 Site |" + r(act.getString(R.string.total), 135, 22.5f) + siteRows(), rows(6));
        Sheet s = exported();
        assertEquals(act.getString(R.string.client) + ": Acme", s.getCell(0, 4).getContents());
        assertEquals(act.getString(R.string.project) + ": Site", s.getCell(0, 5).getContents());
        assertEquals(siteRows() + r(act.getString(R.string.total), 135, 22.5f), cells(s, 8, 12));
        assertEquals("0 1", s.getCell(0, 8).getCellFormat().getIndentation() + " "
                + s.getCell(0, 9).getCellFormat().getIndentation());
    }

    @Test
    public void withoutPermissionBothAskThenPreviewOpensTheFileOrToastsWithoutViewer() throws Exception {
        open();
        rows(12);
        shadowOf(act.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        act.findViewById(R.id.fab).performClick();
        int code = shadowOf(act).getLastRequestedPermission().requestCode;
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        act.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertEquals(act.getString(R.string.message_permissionExternal), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());

        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        code = shadowOf(act).getLastRequestedPermission().requestCode;
        shadowOf(act.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        act.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        for (int i = 0; i < 50; i++) { shadowOf(getMainLooper()).idle(); try { Thread.sleep(20); } catch (Exception e) {} }
        System.out.println("DBG " + code + " " + ShadowToast.getTextOfLatestToast() + " " + shadowOf(act).peekNextStartedActivity());
        TestUtil.waitFor(() -> act.getString(R.string.no_excel_view).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(act).peekNextStartedActivity());

        ComponentName viewer = new ComponentName("org.sheets", "org.sheets.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("application/vnd.ms-excel");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        TestUtil.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.ms-excel", view.getAction() + " " + view.getType());
        assertEquals(true, new File(view.getData().getPath()).getName().endsWith(".xls"));
    }

    @Test
    public void chartShowsTheDurationsPerClientOfTheStoredPeriodAsBars() {
        open();
        rows(12);
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_chart));
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        java.text.DateFormat df = DateFormat.getDateFormat(act);
        assertEquals(act.getString(R.string.period) + ": " + df.format(d) + " - " + df.format(d + 2 * DAY - 1),
                ((TextView) chart.findViewById(R.id.chart_period)).getText().toString());
        LinearLayout container = chart.findViewById(R.id.chart_container);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            s.append(((TextView) row.findViewById(R.id.chart_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.chart_duration)).getText()).append(' ')
                    .append(((LinearLayout.LayoutParams) row.findViewById(R.id.chart_bar).getLayoutParams()).weight).append(':')
                    .append(((LinearLayout.LayoutParams) row.findViewById(R.id.chart_gap).getLayoutParams()).weight).append('|');
        }
        assertEquals("Acme " + DurationFormat.formatHours(135) + " 135.0:0.0|Zeta "
                + DurationFormat.formatHours(120) + " 120.0:15.0|", s.toString());
        assertEquals(View.GONE, chart.findViewById(R.id.chart_empty).getVisibility());
    }
}
