package com.nortaria.timetrackerlite.nortaria;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts a decimal number with at most digitsBeforePoint digits before the point and
 * digitsAfterPoint digits after it. An edit that would break this is rejected.
 */
public class DecimalInputFilter implements InputFilter {

    private Pattern pattern;

    public DecimalInputFilter(int digitsBeforePoint, int digitsAfterPoint) {
        pattern = Pattern.compile("[0-9]{0," + digitsBeforePoint + "}(\\.[0-9]{0," + digitsAfterPoint + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (pattern.matcher(result).matches()) {
            return null;
        }
        return "";
    }
}
