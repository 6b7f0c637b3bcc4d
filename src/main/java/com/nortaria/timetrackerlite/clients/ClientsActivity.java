/*
 * Client list screen that loads all clients in the background into ClientsAdapter and sends add,
 * edit, delete and undo through ClientTable, passing loader 0 with each change. The floating
 * button opens ClientActivity with request code 1 to add a client. Tapping a row opens
 * ClientActivity with the row's id and request code 2 to edit it. onActivityResult turns the
 * returned name and id into an add or an update. With the "pick" extra set, a tap instead returns
 * the chosen client's id and name to the caller. Swipe deletions come back from the adapter
 * through onValueChanged.
 */
package com.nortaria.timetrackerlite.clients;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.database.ClientTable;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.loader.BaseLoader2;
import com.nortaria.timetrackerlite.nortaria.recycler.LongRangeListener;
import com.nortaria.timetrackerlite.nortaria.recycler.RecyclerTapListener;
import com.nortaria.timetrackerlite.nortaria.recycler.SwipeTouchCallback;

import java.util.ArrayList;
import java.util.List;

public class ClientsActivity
        extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<Client>>,
        LongRangeListener
{
    private ClientsAdapter     adapter   = null;
    /**
     * True when launched to choose a client; it changes the title and makes a tap return a result
     * instead of opening the editor.
     */
    private boolean            pickMode  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clients);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        pickMode = getIntent().getBooleanExtra("pick", false);

        // The up arrow is enabled only outside pick mode.
        if (pickMode == false)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(AppUtils.getString(R.string.clients));
        }
        else
        {
            setTitle(AppUtils.getString(R.string.choose_client));
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(ClientsActivity.this, ClientActivity.class);
                // Request code 1 marks an add in onActivityResult; no id extra is sent, so
                // ClientActivity starts as a new item.
                startActivityForResult(intent, 1);
            }
        });

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        rv.setLayoutManager(llm);


        adapter = new ClientsAdapter(this, this);
        rv.setAdapter(adapter);

        // Swipe handling is built around the adapter and limited to the ItemTouchHelper.START
        // direction.
        SwipeTouchCallback swipeTouchCallback = new SwipeTouchCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper helper = new ItemTouchHelper(swipeTouchCallback);
        helper.attachToRecyclerView(rv);

        rv.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                onClientClicked(position);
            }
        }));

        // Loader id 0 is the same loader later fetched with getLoader(0) and passed with every
        // ClientTable change.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Client>> onCreateLoader(int id, Bundle args)
    {
        return new ClientListLoader(this);
    }

    @Override
    public void onLoaderReset(Loader<List<Client>> loader)
    {
        // The list is emptied so the adapter no longer shows the reset loader's data.
        if (adapter != null)
            adapter.setClients(new ArrayList<Client>());
    }

    @Override
    public void onLoadFinished(Loader<List<Client>> loader, List<Client> data)
    {
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.empty_state);

        // Only a null result shows the help text; an empty list hides it and simply shows no rows.
        if (data == null)
        {
            TextView help = (TextView) findViewById(R.id.empty_state_text);
            help.setText(AppUtils.getString(R.string.help_clients));
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);

            // The result is copied into a new ArrayList, so the adapter's swaps and removals
            // change this copy and not the loader's list.
            ArrayList<Client> list = new ArrayList<Client>();

            for (Client client : data)
            {
                list.add(client);
            }

            if (adapter != null)
                adapter.setClients(list);
        }
    }

    @Override
    public void onRangeChanged(long from, long to, long totLoaded, long totTime)
    {
    }

    @Override
    public void onValueChanged(final Object item, long deletedId)
    {
        // By the time this runs, the swipe has already taken the row out of the adapter. A Client
        // holding just the deleted id is passed to the table delete.
        ClientTable.delete(new Client("", deletedId), getSupportLoaderManager().getLoader(0));   // truly delete item now

        //show snackbar to allow user cancel it
        Snackbar.make(findViewById(R.id.fab), AppUtils.getString(R.string.client) + " " + AppUtils.getString(R.string.deleted), Snackbar.LENGTH_LONG)
                .setAction(AppUtils.getString(R.string.undo), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Undo adds back the same Client object that the adapter removed.
                        ClientTable.add((Client) item, getSupportLoaderManager().getLoader(0));
                    }
                }).show();
    }

    /**
     * Tap item - return the picked client or open it for editing
     */
    public void onClientClicked(int position)
    {
        // Any failure, such as getClient on a position outside the list, is logged instead of
        // ending the tap with a crash.
        try
        {
            if (pickMode == true)
            {
                Intent data = new Intent();
                // getItemId gives 0 for a position outside the list.
                data.putExtra("id", adapter.getItemId(position));

                Client client = adapter.getClient(position);
                if (client != null)
                    data.putExtra("name", client.getName());

                setResult(RESULT_OK, data);
                finish();
            }
            else
            {
                Intent intent = new Intent(ClientsActivity.this, ClientActivity.class);
                intent.putExtra("id", adapter.getItemId(position));
                // Request code 2 marks an edit, and ClientActivity sends this id back with the new
                // name.
                startActivityForResult(intent, 2);
            }
        }
        catch (Exception ex)
        {
            AppUtils.logError("ClientsActivity.OnClick", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Finishing ClientActivity through the home button sets no result, so nothing is added or
        // updated.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 1)       // adding
            {
                String name = data.getStringExtra("name");

                Client item = new Client(name);
                ClientTable.add(item, getSupportLoaderManager().getLoader(0));
            }
            else if (requestCode == 2)  // editing
            {
                String name = data.getStringExtra("name");
                long id = data.getLongExtra("id", 0);

                // For example, client 7 renamed to "Acme" comes back as name "Acme" and id 7,
                // which becomes new Client("Acme", 7) for the update.
                Client item = new Client(name, id);
                ClientTable.update(item, getSupportLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Client List Loader
     */
    public static class ClientListLoader
            extends BaseLoader2<List<Client>>
    {
        public ClientListLoader(Context context)
        {
            super(context);
        }

        @Override
        public List<Client> loadInBackground()
        {
            ClientTable table = new ClientTable();
            // A null result here makes onLoadFinished show the help text instead of a list.
            return table.getAllRecords(0, 0, null);
        }
    }
}
