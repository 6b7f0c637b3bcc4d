/*
 * Gathers the static helpers that code without a context of its own calls; each reaches resources
 * and default shared preferences through App.getContext(), so App.onCreate must have run first.
 * The period helpers turn a filter index 0..9 into an inclusive millisecond range: getPeriodStart
 * and getPeriodEnd both begin from getPeriodCalendar, the end adding one period length and
 * stepping back one millisecond, and getPeriodDescription formats both ends. Money is rounded and
 * formatted with the decimal places read from a new CostSettings on each call. CustomPeriodDialog
 * keeps the chosen range in its fields, which its listener reads back through the getters.
 */
package com.nortaria.timetrackerlite.nortaria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.nortaria.spinner.SpinnerPlus;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shared helpers: resources, preferences, periods, money and time arithmetic, sharing, dialogs
 * and logging.
 */
public class AppUtils {

    /**
     * Used only by logEvent; logError logs under the tag its caller passes.
     */
    private static final String TAG = "TimeTrackerLite";

    /** Period index that applies no date filter. */
    public static final int PERIOD_ALL = 8;
    /** Period index of the custom range held in "filterPeriodStart" / "filterPeriodEnd". */
    public static final int PERIOD_CUSTOM = 9;

    /**
     * App.getContext() returns a static field that stays null until App.onCreate has run.
     */
    public static String getString(int resId) {
        return App.getContext().getString(resId);
    }

    // preferences

    private static SharedPreferences getPreferences() {
        // Each call fetches the preferences again. The writes below use apply(), which updates the
        // in-memory values at once and writes to disk in the background.
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public static void savePreferenceInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void savePreferenceLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    /**
     * A missing key reads as 0, the same as a stored 0; loadLong follows the same rule.
     */
    public static int loadInt(String key) {
        return getPreferences().getInt(key, 0);
    }

    public static long loadLong(String key) {
        return getPreferences().getLong(key, 0);
    }

    /**
     * Adds one to the counter stored under key and returns the new value, so the first call
     * returns 1.
     */
    public static int getCounter(String key) {
        // A missing key counts as 0, so a stored 4 becomes 5, and 5 is both saved and returned.
        int counter = getPreferences().getInt(key, 0) + 1;
        getPreferences().edit().putInt(key, counter).apply();
        return counter;
    }

    // periods

    /**
     * The names of the period filter, by index: 0 today, 1 yesterday, 2 this week, 3 last week,
     * 4 this month, 5 last month, 6 this year, 7 last year, 8 all time (no date filter),
     * 9 custom range.
     */
    public static ArrayList<String> getPeriodNames() {
        // The order must match PERIOD_ALL (8), PERIOD_CUSTOM (9) and the case numbers in
        // getPeriodCalendar and getPeriodEnd; reordering these lines would shift every filter.
        ArrayList<String> names = new ArrayList<>();
        names.add(getString(R.string.period_today));
        names.add(getString(R.string.period_yesterday));
        names.add(getString(R.string.period_this_week));
        names.add(getString(R.string.period_last_week));
        names.add(getString(R.string.period_this_month));
        names.add(getString(R.string.period_last_month));
        names.add(getString(R.string.period_this_year));
        names.add(getString(R.string.period_last_year));
        names.add(getString(R.string.period_all));
        names.add(getString(R.string.period_custom));
        return names;
    }

    /**
     * First ms of the period. Index 9 reads "filterPeriodStart" from args; index 8 gives 0.
     */
    public static long getPeriodStart(int filterIndex, Bundle args) {
        // Only the custom index reads args, so other indexes may pass null. A custom bundle
        // without the key gives 0.
        if (filterIndex == PERIOD_CUSTOM) {
            return args.getLong("filterPeriodStart");
        }
        if (filterIndex == PERIOD_ALL) {
            // 0 is the epoch, so every date from then on passes the filter.
            return 0;
        }
        return getPeriodCalendar(filterIndex).getTimeInMillis();
    }

    /**
     * Last ms of the period (inclusive). Index 9 reads "filterPeriodEnd" from args; index 8 gives
     * Long.MAX_VALUE.
     */
    public static long getPeriodEnd(int filterIndex, Bundle args) {
        if (filterIndex == PERIOD_CUSTOM) {
            return args.getLong("filterPeriodEnd");
        }
        if (filterIndex == PERIOD_ALL) {
            return Long.MAX_VALUE;
        }
        Calendar calendar = getPeriodCalendar(filterIndex);
        // Adds one period length to the period's start. For index 4 on 15 March: the start is 1
        // March 00:00, one month later is 1 April 00:00, and the return below gives 31 March
        // 23:59:59.999. The default branch serves 6 and 7.
        switch (filterIndex) {
            case 0:
            case 1:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case 2:
            case 3:
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                break;
            case 4:
            case 5:
                calendar.add(Calendar.MONTH, 1);
                break;
            default:
                calendar.add(Calendar.YEAR, 1);
                break;
        }
        // Minus one millisecond makes the end inclusive, so a job starting exactly at the next
        // period's first millisecond is not counted in both.
        return calendar.getTimeInMillis() - 1;
    }

    /**
     * The start of the preset period filterIndex (0..7), counted from now.
     */
    private static Calendar getPeriodCalendar(int filterIndex) {
        Calendar calendar = Calendar.getInstance();
        // Local midnight today. Index 0 keeps this value because no case below changes it.
        calendar.setTimeInMillis(startOfDay(calendar.getTimeInMillis()));
        switch (filterIndex) {
            case 1:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 2:
            case 3:
                // Days since the locale's first day of the week. With Monday first (2) and today
                // Thursday (5): (5 - 2 + 7) % 7 = 3, so three days back. The + 7 keeps the result
                // positive: Monday first and today Sunday (1) gives (1 - 2 + 7) % 7 = 6.
                int daysIntoWeek = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
                calendar.add(Calendar.DAY_OF_MONTH, -daysIntoWeek);
                if (filterIndex == 3) {
                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                }
                break;
            case 4:
            case 5:
                // The day is set to 1 before the month steps back, so index 5 lands on the first
                // of the previous month; add() carries January back into December of the year
                // before.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                if (filterIndex == 5) {
                    calendar.add(Calendar.MONTH, -1);
                }
                break;
            case 6:
            case 7:
                // Same for years: 1 January of this year, and for index 7 one year earlier.
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                if (filterIndex == 7) {
                    calendar.add(Calendar.YEAR, -1);
                }
                break;
        }
        return calendar;
    }

    /**
     * A readable text of the period, for example "Period: This month (3/1/24 - 3/31/24)".
     */
    public static String getPeriodDescription(int filterIndex, String label, Bundle args) {
        // All time has no range to show, since its ends are 0 and Long.MAX_VALUE.
        if (filterIndex == PERIOD_ALL) {
            return label + ": " + getPeriodNames().get(PERIOD_ALL);
        }
        // Follows the device's short date setting. The end passed is the inclusive last
        // millisecond, so the second date shown is the period's last day, not the day after.
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(App.getContext());
        String range = dateFormat.format(getPeriodStart(filterIndex, args)) + " - "
                + dateFormat.format(getPeriodEnd(filterIndex, args));
        if (filterIndex == PERIOD_CUSTOM) {
            return label + ": " + range;
        }
        return label + ": " + getPeriodNames().get(filterIndex) + " (" + range + ")";
    }

    // time and money

    /**
     * Whole minutes from startMs to endMs.
     */
    public static long durationMinutes(long startMs, long endMs) {
        // Integer division truncates: 119999 ms gives 1, and anything under 60000 ms gives 0.
        return (endMs - startMs) / 60000;
    }

    public static float toHours(long minutes) {
        // For example, 90 minutes gives 1.5.
        return minutes / 60f;
    }

    /**
     * Rounds to the decimal places of the cost settings.
     */
    public static float roundMoney(float value) {
        // Going through Float.toString hands BigDecimal the float's short decimal text, not its
        // exact binary value, so 2.675f rounds HALF_UP to 2.68 at two places instead of 2.67. The
        // result is turned back into a float.
        return new BigDecimal(Float.toString(value))
                .setScale(new CostSettings().getDecimalPlaces(), RoundingMode.HALF_UP)
                .floatValue();
    }

    public static long startOfDay(long ms) {
        // Works in the default time zone, so the periods and the custom dialog all start at local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static Date toDate(long ms) {
        return new Date(ms);
    }

    /**
     * The amount with the decimal places and locale of the cost settings, without the currency.
     */
    public static String formatCost(float value) {
        CostSettings costSettings = new CostSettings();
        // Minimum and maximum fraction digits are set to the same count, so the number of decimals
        // is fixed: with 2 places, 5 becomes "5.00" and 1234.5 becomes "1,234.50" in an English
        // locale.
        NumberFormat format = NumberFormat.getNumberInstance(costSettings.getLocale());
        format.setMinimumFractionDigits(costSettings.getDecimalPlaces());
        format.setMaximumFractionDigits(costSettings.getDecimalPlaces());
        return format.format(value);
    }

    // sharing

    /**
     * Offers the file to other apps. It may be called from a background thread; the chooser is
     * started on the UI thread.
     */
    public static void shareFile(final Activity activity, File file, String subject, String mimeType) {
        // The intent and chooser are built on the calling thread; only startActivity is handed to
        // the UI thread.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        final Intent chooser = Intent.createChooser(intent, getString(R.string.share_chooser));
        // runOnUiThread runs the task at once when already on the UI thread, and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(chooser);
            }
        });
    }

    public static void shareText(Activity activity, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, getString(R.string.share_chooser)));
    }

    /**
     * Opens an e-mail app with a report about the app, with text as its body.
     */
    public static void sendReport(Activity activity, String text) {
        // A "mailto:" URI with no address limits ACTION_SENDTO to e-mail apps and leaves the
        // recipient empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                App.getContext().getString(R.string.report_subject, getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, getString(R.string.report_chooser)));
    }

    // dialogs

    public static void showMessage(Activity activity, String title, String text) {
        // With a null listener the OK button only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showHint(Activity activity, String title, String text) {
        showMessage(activity, title, text);
    }

    // logging

    public static void logError(String tag, Exception e) {
        // Passing e as the throwable adds its stack trace to the log entry.
        Log.e(tag, e.toString(), e);
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    /**
     * Reads a column of the current cursor row by column name.
     */
    public static class CursorReader {

        public static String getString(Cursor c, String column) {
            // The column must be in the query's projection; getColumnIndex returns -1 for an
            // unknown name. The other getters follow the same rule.
            return c.getString(c.getColumnIndex(column));
        }

        public static long getLong(Cursor c, String column) {
            return c.getLong(c.getColumnIndex(column));
        }

        public static float getFloat(Cursor c, String column) {
            return c.getFloat(c.getColumnIndex(column));
        }

        public static int getInt(Cursor c, String column) {
            return c.getInt(c.getColumnIndex(column));
        }

        /**
         * An INTEGER column holding 0 or 1.
         */
        public static boolean getBoolean(Cursor c, String column) {
            // Any nonzero value reads as true.
            return c.getInt(c.getColumnIndex(column)) != 0;
        }
    }

    /**
     * Lets the user pick a start and an end day. On OK the period runs from the start of the
     * first day to the end of the last day, and the listener is told.
     */
    public static class CustomPeriodDialog extends DialogFragment {

        private FilterListener listener;
        /**
         * Range bounds in ms, set before the dialog is shown and replaced on OK. 0 makes its
         * picker open on today.
         */
        private long periodStart;
        private long periodEnd;
        /**
         * Kept only for the listener to read through getSpinner; the dialog itself never uses it.
         */
        private SpinnerPlus spinner;
        private DatePicker startPicker;
        private DatePicker endPicker;

        /**
         * DialogFragment needs a public no-argument constructor so the system can recreate it.
         */
        public CustomPeriodDialog() {
        }

        public void setListener(FilterListener listener) {
            this.listener = listener;
        }

        public void setPeriodStart(long periodStart) {
            this.periodStart = periodStart;
        }

        public void setPeriodEnd(long periodEnd) {
            this.periodEnd = periodEnd;
        }

        public void setSpinner(SpinnerPlus spinner) {
            this.spinner = spinner;
        }

        public long getPeriodStart() {
            return periodStart;
        }

        public long getPeriodEnd() {
            return periodEnd;
        }

        /**
         * The fragment arguments, or null when none were set.
         */
        public Bundle getParams() {
            return getArguments();
        }

        public SpinnerPlus getSpinner() {
            return spinner;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The Holo theme gives the compact spinner-style date pickers on every API level.
            Context pickerContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            // 16 dp in pixels: with density 2.0 this is 32. The bottom stays 0 because the dialog
            // buttons follow.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, 0);

            TextView startLabel = new TextView(getActivity());
            startLabel.setText(getString(R.string.from));
            layout.addView(startLabel);
            startPicker = createPicker(pickerContext, periodStart);
            layout.addView(startPicker);

            TextView endLabel = new TextView(getActivity());
            endLabel.setText(getString(R.string.to));
            layout.addView(endLabel);
            endPicker = createPicker(pickerContext, periodEnd);
            layout.addView(endPicker);

            // The scroll view lets both pickers fit on short or landscape screens.
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(layout);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.period_custom)
                    .setView(scrollView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The start becomes local midnight of the chosen day.
                            periodStart = startOfDay(pickedDay(startPicker));
                            Calendar end = Calendar.getInstance();
                            // Same inclusive end as getPeriodEnd: 31 March picked becomes 1 April
                            // 00:00 minus 1 ms, which is 31 March 23:59:59.999.
                            end.setTimeInMillis(startOfDay(pickedDay(endPicker)));
                            end.add(Calendar.DAY_OF_MONTH, 1);
                            periodEnd = end.getTimeInMillis() - 1;
                            // A dialog recreated by the system (after rotation) has no listener.
                            if (listener != null) {
                                listener.onPeriodSelected(CustomPeriodDialog.this);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        /**
         * A date picker showing the day of ms, or today when ms is 0.
         */
        private static DatePicker createPicker(Context context, long ms) {
            Calendar calendar = Calendar.getInstance();
            // Calendar.getInstance() starts at now, so skipping the set for 0 keeps today.
            if (ms != 0) {
                calendar.setTimeInMillis(ms);
            }
            DatePicker picker = new DatePicker(context);
            picker.setCalendarViewShown(false);
            picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            return picker;
        }

        private static long pickedDay(DatePicker picker) {
            Calendar calendar = Calendar.getInstance();
            // set() changes only the date, and the time of day from getInstance() remains, so the
            // callers pass the result through startOfDay. Month is 0-based in both DatePicker and
            // Calendar.
            calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            return calendar.getTimeInMillis();
        }
    }
}
