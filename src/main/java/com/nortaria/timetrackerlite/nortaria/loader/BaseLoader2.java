package com.nortaria.timetrackerlite.nortaria.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Support-library loader that loads in the background each time it is started.
 */
public abstract class BaseLoader2<D> extends AsyncTaskLoader<D> {

    public BaseLoader2(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
