package com.nortaria.timetrackerlite;

import android.os.Bundle;

/**
 * The settings: how durations are shown, and the currency and decimal places of money.
 */
public class SettingsActivity extends DelegatePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
