/*
 * Builds the strings the app shows for its version label and for durations. The version label
 * comes from the purchase state reported by BillingManager. Durations are shown either in
 * chronometer style, with zero-padded hour, minute and second parts and unit suffixes, or as
 * decimal hours. The pref_DurationFormat shared preference picks the style, and it is read again
 * on every call, so a change takes effect on the next call.
 */
package com.nortaria.timetrackerlite;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.BillingManager;

import java.text.DecimalFormat;

public class DurationFormat {

    /**
     * Returns the pro label only when BillingManager reports "pro_version" as purchased; in every
     * other case it returns the free label.
     */
    public static String getVersionName() {
        String versionName = AppUtils.getString(R.string.version_free);

        if (BillingManager.isPurchased("pro_version")) {
            return AppUtils.getString(R.string.version_pro);
        }
        else {
            return versionName;
        }
    }

    public static String formatHours(long minutes) {

        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        String timeFormat = sharedPref.getString("pref_DurationFormat",
                AppUtils.getString(R.string.durationFormat));

        final boolean isChronometer;
        // Chronometer style is used when the stored value equals the durationFormat resource, and
        // also when the preference is unset, since that resource is the default; any other stored
        // value gives decimal hours.
        isChronometer = timeFormat.equals(AppUtils.getString(R.string.durationFormat));

        // The cast binds to minutes before the division. Example: 125 minutes gives hours 2 and
        // minutesRem 5, which is shown as "02" plus the hour suffix and "05" plus the minute
        // suffix.
        final int hours = (int) minutes / 60;
        final int minutesRem = (int) minutes % 60;

        String d;

        if (isChronometer) {
            // The "00" pattern pads to at least two digits but does not cap the value, so 125
            // hours prints as "125".
            DecimalFormat formatter = new DecimalFormat("00");
            String hh = formatter.format(hours);
            String mm = formatter.format(minutesRem);
            d = hh + AppUtils.getString(R.string.hour) + " "
                    + mm + AppUtils.getString(R.string.minute);
        }
        else {
            // Decimal branch: the value from AppUtils.toHours is always printed with exactly two
            // decimals, followed by the hour suffix.
            DecimalFormat formatter = new DecimalFormat("0.00");
            d = formatter.format(AppUtils.toHours(minutes)) + " "
                    + AppUtils.getString(R.string.hour);
        }

        return d;
    }

    public static String formatDuration(long milliseconds) {

        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        String timeFormat = sharedPref.getString("pref_DurationFormat",
                AppUtils.getString(R.string.durationFormat));

        final boolean isChronometer;
        isChronometer = timeFormat.equals(AppUtils.getString(R.string.durationFormat));

        // Example: 3,723,000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3723 % 60 = 3,
        // shown as 01, 02 and 03 with their unit suffixes.
        final int hours = (int) (milliseconds / 3600000);
        final int minutes = (int) (milliseconds / 60000) % 60;
        final int seconds = (int) (milliseconds / 1000) % 60;

        String d;
        if (isChronometer) {
            DecimalFormat formatter = new DecimalFormat("00");
            String hh = formatter.format(hours);
            String mm = formatter.format(minutes);
            String ss = formatter.format(seconds);
            d = hh + AppUtils.getString(R.string.hour) + " "
                    + mm + AppUtils.getString(R.string.minute) + " "
                    + ss + AppUtils.getString(R.string.second);
        }
        else {
            DecimalFormat formatter = new DecimalFormat("0.00");
            // The milliseconds are cut to whole minutes before conversion, so seconds never change
            // the decimal result.
            d = formatter.format(AppUtils.toHours(milliseconds / 60000)) + " "
                    + AppUtils.getString(R.string.hour);
        }

        return d;
    }
}
