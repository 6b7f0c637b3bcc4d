package com.nortaria.timetrackerlite;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.nortaria.timetrackerlite.clients.ClientsActivity;
import com.nortaria.timetrackerlite.jobs.JobsFragment;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.rate.RateActivity;
import com.nortaria.timetrackerlite.projects.ProjectsFragment;
import com.nortaria.timetrackerlite.reports.job.ReportJobsFragment;

/**
 * The main screen: a toolbar, and a drawer that switches between the tracker, the jobs and the
 * reports, and opens the other screens. The tracker is shown first.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * The fragments find their views through this activity, so only one of them may be shown at a
     * time: each one replaces the last.
     */
    private void showFragment(Fragment fragment) {
        try {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.fragment_container, fragment);
            trans.commit();
        } catch (Exception e) {
            AppUtils.logError("MainActivity.showFragment", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_version))
                .setText(DurationFormat.getVersionName());

        // After a restart the fragment manager brings back the fragment that was shown.
        if (savedInstanceState == null) {
            showFragment(new ProjectsFragment());
            navigationView.setCheckedItem(R.id.nav_tracker);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true for the screens shown here, which then stay checked in the drawer, and false
     * for the activities it starts.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        boolean shown = true;

        switch (item.getItemId()) {
            case R.id.nav_tracker:
                showFragment(new ProjectsFragment());
                break;
            case R.id.nav_jobs:
                showFragment(new JobsFragment());
                break;
            case R.id.nav_reports:
                showFragment(new ReportJobsFragment());
                break;
            case R.id.nav_clients:
                startActivity(new Intent(this, ClientsActivity.class));
                shown = false;
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                shown = false;
                break;
            case R.id.nav_upgrade:
                startActivity(new Intent(this, UpgradeActivity.class));
                shown = false;
                break;
            case R.id.nav_rate:
                startActivity(new Intent(this, RateActivity.class));
                shown = false;
                break;
        }

        drawer.closeDrawer(GravityCompat.START);
        return shown;
    }
}
