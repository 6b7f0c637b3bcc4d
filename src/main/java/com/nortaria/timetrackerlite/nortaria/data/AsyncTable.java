package com.nortaria.timetrackerlite.nortaria.data;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base of the tables. Writes run one after another on a single background thread, in the order
 * they were started, and can tell a loader to reload when they are done.
 */
public class AsyncTable<T> {

    private static final Executor executor = Executors.newSingleThreadExecutor();

    public AsyncTable() {
    }

    /**
     * Runs op.perform() in the background. Afterwards, when notify is true and a loader is given,
     * loader.onContentChanged() is called on the main thread.
     */
    protected void runAsync(final AsyncOperation op, final Loader<?> loader, final boolean notify) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                op.perform();
                if (notify && loader != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loader.onContentChanged();
                        }
                    });
                }
            }
        });
    }
}
