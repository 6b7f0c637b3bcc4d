package com.nortaria.timetrackerlite.nortaria.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Framework loader that loads in the background each time it is started.
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

    public BaseLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
