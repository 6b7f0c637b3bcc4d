/*
 * onCreate sets up the screen and calls showChart once. showChart reads the stored report period
 * and sums job durations per client in one query. It then inflates one row per result and sizes
 * each bar with layout weights against the longest duration. names and durations are kept in step
 * by index. If the query throws, the error is logged and the chart shows whatever rows were read
 * before that.
 */
package com.nortaria.timetrackerlite.reports.chart;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.DurationFormat;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.AppUtils.CursorReader;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar chart of the report: the tracked duration per client in the report period that
 * ReportJobsFragment stored, one row per client, drawn with plain views.
 */
public class ChartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(AppUtils.getString(R.string.chart_title));

        showChart();
    }

    private void showChart() {
        // The same period the report shows. Period 8 has no date range; period 9 is the custom
        // range, read from the two dates in args.
        int period = AppUtils.loadInt("ReportsPeriod");
        Bundle args = new Bundle();
        args.putLong("filterPeriodStart", AppUtils.loadLong("ReportsPeriodStart"));
        args.putLong("filterPeriodEnd", AppUtils.loadLong("ReportsPeriodEnd"));

        TextView periodText = (TextView) findViewById(R.id.chart_period);
        periodText.setText(AppUtils.getPeriodDescription(period, AppUtils.getString(R.string.period), args));

        String selection = "";
        String[] selectionArgs = null;
        // For PERIOD_ALL the selection stays empty and selectionArgs null, so the query has no
        // placeholders. Otherwise both bounds are inclusive and are bound as decimal strings.
        if (period != AppUtils.PERIOD_ALL) {
            selection = " where (j.startDate >= ? AND j.startDate <= ?) ";
            selectionArgs = new String[]{
                    Long.toString(AppUtils.getPeriodStart(period, args)),
                    Long.toString(AppUtils.getPeriodEnd(period, args))};
        }

        List<String> names = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        // This stays 0 when no rows come back.
        long longest = 0;

        try {
            // As in the report, the left join keeps jobs whose client row is missing; they are
            // summed under a null name.
            Cursor c = App.getDatabase().query("select c._id as clientId, c.name as clientName, " +
                            "SUM(j.duration) as duration from jobs as j " +
                            "left join clients as c on c._id = j.clientId" + selection +
                            " group by clientName, clientId order by clientName ",
                    selectionArgs);

            // moveToFirst is false on an empty result, so both lists stay empty and only
            // chart_empty is shown.
            if (c != null && c.moveToFirst()) {
                do {
                    long duration = CursorReader.getLong(c, "duration");
                    names.add(CursorReader.getString(c, "clientName"));
                    durations.add(duration);
                    longest = Math.max(longest, duration);
                } while (c.moveToNext());
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // Rows added before the failure stay in the lists and are still drawn.
            AppUtils.logError("ChartActivity.showChart", e);
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.chart_container);
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < names.size(); i++) {
            long duration = durations.get(i);
            View row = inflater.inflate(R.layout.chart_row, container, false);

            ((TextView) row.findViewById(R.id.chart_name)).setText(names.get(i));
            ((TextView) row.findViewById(R.id.chart_duration)).setText(DurationFormat.formatHours(duration));

            // The bar takes duration / longest of the width, the gap the rest.
            View bar = row.findViewById(R.id.chart_bar);
            LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
            // Weights are relative to longest. With durations 3 and 1, the first row gets bar 3
            // and gap 0, a full-length bar. The second gets bar 1 and gap 2, a third of the
            // length.
            barParams.weight = duration;
            bar.setLayoutParams(barParams);

            View gap = row.findViewById(R.id.chart_gap);
            LinearLayout.LayoutParams gapParams = (LinearLayout.LayoutParams) gap.getLayoutParams();
            gapParams.weight = longest - duration;
            gap.setLayoutParams(gapParams);

            container.addView(row);
        }

        // The empty message is shown only when the query gave no row.
        findViewById(R.id.chart_empty).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow, enabled in onCreate, closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
