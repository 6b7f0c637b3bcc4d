package com.nortaria.timetrackerlite.nortaria.data;

/**
 * A database write that AsyncTable runs off the UI thread.
 */
public interface AsyncOperation {
    void perform();
}
