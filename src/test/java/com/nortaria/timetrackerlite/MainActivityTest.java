/*
 * Starts MainActivity under Robolectric and checks the first screen: the application class, the
 * fragment in the container, the toolbar title and the drawer's version label. It then calls the
 * drawer listener directly and checks which fragment replaces the first one. The shown helper
 * idles the main looper before each lookup, so fragment transactions posted by a selection are
 * committed before the container is read.
 */
package com.nortaria.timetrackerlite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.timetrackerlite.jobs.JobsFragment;
import com.nortaria.timetrackerlite.projects.ProjectsFragment;
import com.nortaria.timetrackerlite.reports.job.ReportJobsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The start: App + MainActivity come up on the Tracker screen; the drawer opens Jobs and Reports. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Walks the view tree depth first and prints the non-empty text of each visible TextView,
     * adding two spaces of indent per level. A view that is not VISIBLE returns before its
     * children are visited, so its whole subtree is left out.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static Fragment shown(MainActivity activity) {
        // Without this idle, a transaction queued by the last selection could still be pending and
        // the previous fragment would be returned.
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startsOnTheTrackerAndNavigatesToJobsAndReports() {
        // The controller is opened with setup(), which runs the activity through to resumed, and
        // it is closed when the block exits.
        try (ActivityController<MainActivity> controller =
                     Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertTrue(activity.getApplication() instanceof App);
            assertTrue(shown(activity) instanceof ProjectsFragment);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals(activity.getString(R.string.tracker), String.valueOf(toolbar.getTitle()));
            TextView version = activity.findViewById(R.id.nav_version);
            assertEquals(activity.getString(R.string.version_free), String.valueOf(version.getText()));

            System.out.println("First screen of " + activity.getString(R.string.app_name) + ":");
            // Printed for inspection only; no assertion reads this output.
            printTexts(activity.getWindow().getDecorView(), "");

            // The listener is called with a menu item that carries only the id, so the drawer
            // never has to be opened or tapped.
            activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_jobs));
            assertTrue(shown(activity) instanceof JobsFragment);
            activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_reports));
            assertTrue(shown(activity) instanceof ReportJobsFragment);
        }
    }
}
