package com.nortaria.timetrackerlite.nortaria;

/**
 * Told when the custom period dialog is confirmed.
 */
public interface FilterListener {
    void onPeriodSelected(android.support.v4.app.DialogFragment dialog);
}
