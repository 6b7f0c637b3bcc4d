/*
 * Wraps one SQLite database for the app. The constructor only builds an OpenHelper, so open() must
 * run before any read or write. Until then, and whenever the database is closed, insert returns
 * -1, query returns null, and update, delete and execSql do nothing. On first open, OpenHelper
 * creates the clients, attachments, projects, jobs and trackers tables, and it rebuilds them all
 * when the version rises. close() goes through the helper, and a later open() reopens because it
 * checks isOpen() rather than null alone.
 */
package com.nortaria.timetrackerlite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabase {
    private SQLiteDatabase database;
    private Context context;
    private OpenHelper helper;

    /**
     * This value is handed to SQLiteOpenHelper. Raising it above the version stored in the file
     * makes onUpgrade run on the next open, which wipes every table.
     */
    static private int VERSION = 1;
    static private String DATABASE = "timetrackerlite.db";

    static public int getVersion() {
        return VERSION;
    }

    static public String getDatabaseName() {
        return DATABASE;
    }

    public AppDatabase( Context ctx ) {
        context = ctx;
        helper = new OpenHelper( context );
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert. Returns -1 when the table name is empty
     * or the database is not open, which is the same value SQLite uses for a failed insert.
     */
    public long insert( String table, String nullColumnHack, ContentValues values) {
        if( ! table.isEmpty() && database != null && database.isOpen()) {
            return database.insert(table, nullColumnHack, values);
        }

        return -1;
    }

    /**
     * Returns null instead of a cursor when sql is empty or the database is closed, so callers
     * must test for null before moveToFirst. Whoever receives a cursor must close it.
     */
    public Cursor query( String sql, String[] selectionArgs ) {
        if( ! sql.isEmpty() && database != null && database.isOpen() ) {
            return database.rawQuery(sql, selectionArgs);
        }
        return null;
    }

    /**
     * An already open handle is kept. If opening for writing throws SQLiteException, the handle
     * comes from getReadableDatabase() instead.
     */
    public void open() {
        try {
            if (database == null || ! database.isOpen()) {
                database = helper.getWritableDatabase();
            }
        } catch( SQLiteException e ) {
            database = helper.getReadableDatabase();
        }
    }

    /**
     * The count of changed rows that SQLite reports is discarded, so callers cannot tell whether
     * the where clause matched anything.
     */
    public void update( String table, ContentValues values, String whereClause, String[] whereArgs ) {
        if( ! table.isEmpty() && database != null && database.isOpen()) {
            database.update(table, values, whereClause, whereArgs);
        }
    }

    public void delete( String table, String whereClause, String[] whereArgs ) {
        if( ! table.isEmpty() && database != null && database.isOpen()) {
            database.delete(table, whereClause, whereArgs);
        }
    }

    /**
     * Closes through the helper, which closes the handle it gave out. The field still holds that
     * handle, but isOpen() then reads false, so open() fetches a new one.
     */
    public void close() {
        if( helper != null ) {
            helper.close();
        }
    }

    /**
     * Runs a statement that returns no rows, with selectionArgs bound to its ? placeholders.
     */
    public void execSql( String sql, String[] selectionArgs ) {
        if( ! sql.isEmpty() && database != null && database.isOpen() ) {
            database.execSQL( sql, selectionArgs );
        }
    }

    private class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper( Context ctx ) {
            super( ctx, DATABASE, null, VERSION );
        }

        @Override
        public void onCreate( SQLiteDatabase db ) {
            // "_id INTEGER PRIMARY KEY" makes _id SQLite's rowid alias, so the id that insert()
            // returns is the _id of the new row.
            db.execSQL( "CREATE TABLE clients (_id INTEGER PRIMARY KEY," +
                    "name TEXT )" );

            db.execSQL( "CREATE TABLE attachments (_id INTEGER PRIMARY KEY," +
                    "name TEXT ," +
                    "kind INTEGER, " +
                    "aID INTEGER, " +
                    "atype INTEGER, " +
                    "size INTEGER, " +
                    "adate INTEGER, " +
                    "fileuri TEXT )" );

            db.execSQL( "CREATE TABLE projects (_id INTEGER PRIMARY KEY," +
                    "name TEXT ," +
                    "clientid INTEGER, " +
                    "rate REAL, " +
                    "archived INTEGER, " +
                    "color INTEGER, " +
                    "sortid INTEGER )" );

            db.execSQL( "CREATE TABLE jobs (_id INTEGER PRIMARY KEY," +
                    "name TEXT ," +
                    "clientid INTEGER, " +
                    "projectid INTEGER, " +
                    "startDate INTEGER, " +
                    "endDate INTEGER, " +
                    "duration INTEGER, " +
                    "cost REAL, " +
                    "price REAL, " +
                    "description TEXT )" );

            db.execSQL( "CREATE TABLE trackers (_id INTEGER PRIMARY KEY," +
                    "projectid INTEGER, " +
                    "description TEXT, " +
                    "running INTEGER, " +
                    "starttime INTEGER )" );
        }

        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL( "DROP TABLE IF EXISTS clients" );
            db.execSQL( "DROP TABLE IF EXISTS attachments" );
            db.execSQL( "DROP TABLE IF EXISTS projects" );
            db.execSQL( "DROP TABLE IF EXISTS jobs" );
            db.execSQL( "DROP TABLE IF EXISTS trackers" );
            onCreate(db);
        }
    }
}
