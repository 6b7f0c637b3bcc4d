/*
 * Holds filter settings in a Bundle behind typed put and get helpers. A missing number reads back
 * as 0 and a missing string as "". setBundle swaps in the given bundle object itself, so later
 * puts write straight into it.
 */
package com.nortaria.timetrackerlite;

import android.os.Bundle;

public class FilterParams {

    private Bundle values;

    public FilterParams() {
        values = new Bundle();
    }

    public void setBundle(Bundle bundle) {
        values = bundle;
    }

    public Bundle getBundle() {
        return values;
    }

    public void putLong(String key, long value) {
        values.putLong(key, value);
    }

    public void putInt(String key, int value) {
        values.putInt(key, value);
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public long getLong(String key) {
        return values.getLong(key, 0);
    }

    public int getInt(String key) {
        return values.getInt(key, 0);
    }

    /**
     * Only an absent key gives ""; a key stored with a null value still returns null.
     */
    public String getString(String key) {
        if (values.containsKey(key)) {
            return values.getString(key);
        }
        else {
            return "";
        }
    }
}
