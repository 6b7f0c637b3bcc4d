package com.nortaria.timetrackerlite;

import android.app.Application;
import android.content.Context;

import com.nortaria.timetrackerlite.database.AppDatabase;

/**
 * The application: gives the code that has no context of its own the application context and the
 * one database of the app, opened at start.
 */
public class App extends Application {

    private static App instance;
    private static AppDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        database = new AppDatabase(this);
        database.open();
    }

    public static Context getContext() {
        return instance;
    }

    public static AppDatabase getDatabase() {
        return database;
    }
}
