/*
 * Reads and writes the clients table. Lookups run synchronously on the calling thread and return
 * Client objects or null. Add, update and delete wrap the write in a local AsyncOperation that is
 * handed to runAsync together with a Loader. Each static helper builds a fresh ClientTable and
 * calls the matching instance method. buildDeleteWarning queries projects and jobs by client id to
 * list what still refers to a client, and all access goes through App.getDatabase(), with
 * exceptions logged rather than thrown.
 */
package com.nortaria.timetrackerlite.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.TrackerAppWidgetProvider;
import com.nortaria.timetrackerlite.clients.Client;
import com.nortaria.timetrackerlite.nortaria.data.AsyncOperation;
import com.nortaria.timetrackerlite.nortaria.data.AsyncTable;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.AppUtils.CursorReader;

import java.util.ArrayList;
import java.util.List;

public class ClientTable extends AsyncTable<Client> {

    public static void add( Client client, Loader<?> client_added ) {
        ClientTable clients = new ClientTable();
        clients.addAsync(client, client_added);
    }

    /**
     * Returns null when no project or job refers to the client, or when the query fails. Otherwise
     * it returns a text that begins with a line break and has one line for each project, plus one
     * line for jobs.
     */
    public static String getDeleteWarning(long clientId ) {
        ClientTable clients = new ClientTable();
        return clients.buildDeleteWarning( clientId );
    }

    private String buildDeleteWarning( long clientId ) {
        String warning = null;

        try {
            // Lists each project name that belongs to the client, plus one literal "jobs" row if
            // any job references it, because group by name collapses all job rows into one. UNION
            // also drops duplicate project names. isJobs keeps a project named "jobs" apart from
            // the jobs row.
            Cursor c = App.getDatabase().query("select name, 0 as isJobs from projects where clientId = ? UNION " +
                            " select \"jobs\" as name, 1 as isJobs from jobs where clientId = ? group by name ",
                    new String[]{Long.toString(clientId), Long.toString(clientId)});

            if (c != null && c.moveToFirst()) {

                // The text starts with a separator, and each entry adds another in front of
                // itself, so the text begins with a blank line. For rows A, B and jobs in that
                // order, it is sep, sep + project label 'A', sep + project label 'B', then sep +
                // jobs label. Both labels come from string resources.
                warning = System.getProperty( "line.separator");

                do {
                    String projectName = CursorReader.getString(c, "name");

                    // A row is treated as the jobs entry by the flag that the query selects for
                    // jobs.
                    if( CursorReader.getInt(c, "isJobs") == 1 ) {
                        warning += System.getProperty( "line.separator") + AppUtils.getString(R.string.jobs);
                    } else {
                        warning += System.getProperty( "line.separator") + AppUtils.getString(R.string.project) +
                                " '" +  projectName + "'";
                    }

                } while (c.moveToNext());
            } else {
                warning = null;
            }

            if (c != null) {
                c.close();
            }

        } catch (Exception e) {
            // Any exception is logged, and warning keeps what was built so far, which is null if
            // the failure came before the first row.
            AppUtils.logError("ClientTable.checkForDelete", e);
        }

        return warning;
    }

    public static void update(Client client, Loader<?> client_updated ) {
        ClientTable clients = new ClientTable();
        clients.updateAsync(client, client_updated);
    }

    public static void delete( Client client, Loader<?> after ) {
        ClientTable clients = new ClientTable();
        clients.deleteAsync( client, after );
    }

    /**
     * Builds the Client from the name column and uses recordId itself as the id. Returns null when
     * no row matches, when the database is closed, or when the query throws.
     */
    public Client getRecord(long recordId) {
        Client client = null;

        try {
            Cursor c = App.getDatabase().query("select * from clients where _id = ?",
                    new String[]{Long.toString(recordId)});

            if (c != null && c.getCount() > 0) {

                c.moveToFirst();

                String name = CursorReader.getString(c, "name");

                client = new Client(name, recordId);
            } else {
                client = null;
            }

            if (c != null) {
                c.close();
            }

        } catch (Exception e) {
            AppUtils.logError("ClientTable.getRecord", e);
        }

        return client;
    }

    /**
     * Loads every client sorted by name. Returns null, not an empty list, when the table is empty
     * or the query cannot run.
     */
    public List<Client> getAllRecords(int pageNumber, long firstRecordId, Bundle bundle ) {
        List<Client> clients = null;
        try {
            Cursor c = App.getDatabase().query("select * from clients order by name",
                    null);

            if (c != null && c.moveToFirst()) {
                clients = new ArrayList<>();

                do {
                    // Because each row has its own try, a row that cannot be read is logged and
                    // skipped, and the loop goes on to the next row.
                    try {
                        String name = CursorReader.getString(c, "name");
                        long clientId = CursorReader.getLong(c, "_id");

                        clients.add(new Client(name, clientId));
                    } catch (Exception e) {
                        AppUtils.logError("ClientTable.getAllRecords", e);
                    }
                } while (c.moveToNext());
            } else {
                clients = null;
            }

            if (c != null) {
                c.close();
            }

        } catch (Exception e) {
            AppUtils.logError("ClienttTable.getAllRecords", e);
        }

        return clients;
    }

    /**
     * The local task class holds the client in its own field, and perform() runs later through
     * runAsync. Only the name is inserted, so SQLite assigns the new _id and the id on the passed
     * Client is not used.
     */
    public void addAsync( Client client, Loader<?> client_added ) {

        class AddClientTask implements AsyncOperation {
            private Client client;

            public AddClientTask( Client the_client ) {
                client = the_client;
            }

            @Override
            public void perform() {
                ContentValues values = new ContentValues();
                values.put("name", client.getName());

                try {
                    App.getDatabase().insert("clients", null, values);
                } catch (Exception e) {
                    AppUtils.logError("ClientTable.add_async", e);
                }
            }
        }

        runAsync( new AddClientTask(client), client_added, true );
    }

    /**
     * Overwrites the name of the row whose _id equals client.getId(). An id with no matching row
     * changes nothing.
     */
    public void updateAsync( Client client, Loader<?> client_updated ) {

        class UpdateClientTask implements AsyncOperation {
            private Client client;

            public UpdateClientTask( Client the_client ) {
                client = the_client;
            }

            @Override
            public void perform() {
                ContentValues values = new ContentValues();
                values.put("name", client.getName());

                try {
                    App.getDatabase().update("clients", values, " _id=? ",
                        new String[] { Long.toString(client.getId())} );

                    // Reached only when update() did not throw. Of the three client writes here,
                    // this is the only one that asks the widget to refresh.
                    TrackerAppWidgetProvider.requestWidgetUpdate();
                } catch (Exception e) {
                    AppUtils.logError("ClientTable.update_async", e);
                }
            }
        }

        runAsync( new UpdateClientTask(client), client_updated, true );
    }

    /**
     * Removes only the clients row. Projects and jobs rows that carry this client id are not
     * touched here.
     */
    public void deleteAsync( Client client, Loader<?> after ) {

        class DeleteClientTask implements AsyncOperation {
            private Client client;

            public DeleteClientTask( Client the_client ) {
                client = the_client;
            }

            @Override
            public void perform() {

                try {
                    App.getDatabase().delete("clients", " _id=? ",
                            new String[]{Long.toString(client.getId())});
                } catch (Exception e) {
                    AppUtils.logError("ClientTable.delete_async", e);
                }
            }
        }

        runAsync( new DeleteClientTask(client), after, true );
    }

}
