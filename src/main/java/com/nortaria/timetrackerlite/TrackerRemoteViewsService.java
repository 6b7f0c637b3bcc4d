package com.nortaria.timetrackerlite;

import android.content.Intent;
import android.widget.RemoteViewsService;

// an intermediate service to provide the RemoteViewsFactory to show the data in
// the list (scrollable collection) view.
public class TrackerRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TrackerRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
