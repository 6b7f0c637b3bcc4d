/*
 * Opens the drawer entries that start separate activities (upgrade, rate and settings) and checks
 * the limits of the free tier. fromDrawer captures the intent MainActivity starts, checks its
 * target and launches that activity. project inserts bare project rows straight into the database.
 * Purchase state is changed through reflection on BillingManager's static purchased set and
 * cleared in a finally block, so later tests start unpaid.
 */
package com.nortaria.timetrackerlite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.timetrackerlite.jobs.JobActivity;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.BillingManager;
import com.nortaria.timetrackerlite.nortaria.rate.RateActivity;
import com.nortaria.timetrackerlite.projects.ProjectActivity;
import com.nortaria.timetrackerlite.reports.chart.ChartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;

/** Upgrade screen with the unpaid billing stand-in, the free limit, the rate screen and settings. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeRateSettingsTest {

    /** Opens the activity that MainActivity's drawer item starts. */
    private static <T extends Activity> T fromDrawer(int item, Class<T> type) {
        // A fresh MainActivity is set up each time, and the drawer listener is called directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The captured intent is passed on, so the target receives the same extras the drawer
        // sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Only name and archived are set; every other project column gets its database default.
     */
    private static void project(String name, int archived) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("archived", archived);
        App.getDatabase().insert("projects", null, values);
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
        // see consecutive starts. If nothing was started, the null result makes the test fail with
        // an exception.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view and returns the next intent the activity started, or null if there was none.
     */
    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void upgradeShowsPriceAndLinksAndBuyingBuysNothing() {
        UpgradeActivity upgrade = fromDrawer(R.id.nav_upgrade, UpgradeActivity.class);
        assertEquals(upgrade.getString(R.string.price), text(upgrade, R.id.standardPriceLabel));
        // The standard price field stays empty when no price has been loaded.
        assertEquals("", text(upgrade, R.id.priceStandard));
        assertEquals(Intent.ACTION_VIEW, clickAndGetStarted(upgrade, R.id.badge).getAction());
        assertEquals(Intent.ACTION_VIEW, clickAndGetStarted(upgrade, R.id.gt_ref).getAction());

        ArrayList<View> buy = new ArrayList<>();
        // The buy button is found by its text. findViewsWithText matches views whose text contains
        // the string, and the first match is clicked.
        upgrade.getWindow().getDecorView().findViewsWithText(buy, upgrade.getString(R.string.ui_buy), View.FIND_VIEWS_WITH_TEXT);
        buy.get(0).performClick();
        // Buying shows the billing-unavailable toast, and the product is still not marked as
        // purchased afterwards.
        assertEquals(upgrade.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.isPurchased("pro_version"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void newProjectOpensUpgradeAtTheFreeLimitUntilPaid() throws Exception {
        // Two active projects are enough to make the new-project action open the upgrade screen
        // instead of the editor.
        project("A", 0);
        project("B", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment tracker = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        tracker.onOptionsItemSelected(new RoboMenuItem(R.id.action_newproject));
        assertEquals(UpgradeActivity.class.getName(), started(main));

        // The static purchased set is reached by reflection and the pro product id is added, so
        // the same action now opens the project editor.
        Field field = BillingManager.class.getDeclaredField("purchased");
        field.setAccessible(true);
        Set<String> purchased = (Set<String>) field.get(null);
        purchased.add("pro_version");
        try {
            tracker.onOptionsItemSelected(new RoboMenuItem(R.id.action_newproject));
            assertEquals(ProjectActivity.class.getName(), started(main));
        } finally {
            // Clearing in finally keeps the purchase from leaking into tests that run later in the
            // same process.
            purchased.clear();
        }
    }

    @Test
    public void archivedProjectsDoNotCountAndNewJobsStopAtThreeActiveProjects() {
        project("A", 0);
        // B is archived, so only A counts and a new project is still allowed.
        project("B", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment tracker = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        tracker.onOptionsItemSelected(new RoboMenuItem(R.id.action_newproject));
        assertEquals(ProjectActivity.class.getName(), started(main));

        // With C there are two active projects; adding a job is still allowed.
        project("C", 0);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_jobs));
        // Idling commits the Jobs fragment, so fab_jobs exists before it is clicked.
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.fab_jobs).performClick();
        assertEquals(JobActivity.class.getName(), started(main));
        // D makes three active projects. The next job click opens the upgrade screen and shows the
        // limits toast.
        project("D", 0);
        main.findViewById(R.id.fab_jobs).performClick();
        assertEquals(UpgradeActivity.class.getName(), started(main));
        assertEquals(main.getString(R.string.sub_limits), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateGoodMoodOpensStoreAndBadMoodSendsReport() {
        RateActivity rate = fromDrawer(R.id.nav_rate, RateActivity.class);
        assertEquals(View.VISIBLE, rate.findViewById(R.id.ll).getVisibility());
        // The good-mood choice hides the first panel and shows the follow-up panel.
        rate.findViewById(R.id.mood).performClick();
        assertEquals(View.GONE, rate.findViewById(R.id.ll).getVisibility());
        assertEquals(View.VISIBLE, rate.findViewById(R.id.ll_mood).getVisibility());
        Intent store = clickAndGetStarted(rate, R.id.rate);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with this app's package name, and the rate screen finishes after
        // opening it.
        assertTrue(store.getDataString().endsWith("id=" + rate.getPackageName()));
        assertTrue(rate.isFinishing());

        RateActivity bad = Robolectric.buildActivity(RateActivity.class).setup().get();
        bad.findViewById(R.id.mood_bad).performClick();
        assertEquals(View.VISIBLE, bad.findViewById(R.id.ll_mood_bad).getVisibility());
        assertEquals(View.GONE, bad.findViewById(R.id.ll_mood).getVisibility());
        Intent chooser = clickAndGetStarted(bad, R.id.report);
        // The report button starts a chooser; the mail intent it wraps is read from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void settingsChangeShownDurationsAndCosts() {
        ContentValues job = new ContentValues();
        job.put("name", "Fix");
        job.put("duration", 90);
        App.getDatabase().insert("jobs", null, job);
        // Sets the reports period used by the chart screen, so the inserted job falls inside the
        // charted range.
        AppUtils.savePreferenceInt("ReportsPeriod", 8);
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        // With default settings, 90 minutes is shown as hours and minutes and the rate label uses
        // the dollar sign.
        assertEquals("01h 30m", text(chart, R.id.chart_duration));
        assertEquals("$/h", text(Robolectric.buildActivity(ProjectActivity.class).setup().get(), R.id.rateLabel));

        // ListPreference.setValue and EditTextPreference.setText persist to shared preferences, so
        // activities created afterwards read the new values.
        SettingsActivity settings = fromDrawer(R.id.nav_settings, SettingsActivity.class);
        ((ListPreference) settings.findPreference("pref_DurationFormat"))
                .setValue(settings.getString(R.string.pref_duration_decimal_value));
        ((EditTextPreference) settings.findPreference("pref_Currency")).setText("€");
        ((ListPreference) settings.findPreference("pref_DecimalPlaces")).setValue("1");

        chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        // The same 90 minutes now appear in decimal hours: 90 / 60 = 1.50.
        assertEquals("1.50 h", text(chart, R.id.chart_duration));
        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        assertEquals("€/h", text(project, R.id.rateLabel));
        EditText rate = project.findViewById(R.id.rate_edit);
        // Digits are appended one at a time, as typing would add them. With one decimal place
        // allowed, the second decimal digit is rejected and 2.55 stays 2.5.
        for (char typed : "2.55".toCharArray()) rate.append(String.valueOf(typed));
        assertEquals("2.5", rate.getText().toString());
    }
}
