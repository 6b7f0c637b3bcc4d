package com.nortaria.timetrackerlite.nortaria;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.R;

import java.util.Locale;

/**
 * Money settings from the default preferences: the currency (key "pref_Currency") and the number
 * of decimal places (key "pref_DecimalPlaces", stored as a String).
 */
public class CostSettings {

    private SharedPreferences preferences;

    public CostSettings() {
        preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public String getCurrency() {
        return preferences.getString("pref_Currency", "$");
    }

    /**
     * Shown next to a cost field.
     */
    public String getCurrencyLabel() {
        return getCurrency();
    }

    /**
     * Shown next to an hourly rate field, for example "$/h".
     */
    public String getRateLabel() {
        return App.getContext().getString(R.string.rate_label_format, getCurrency());
    }

    public int getDecimalPlaces() {
        return Integer.parseInt(preferences.getString("pref_DecimalPlaces", "2"));
    }
}
