/*
 * Edit screen for one client that works only through its intent extras and result. It reads an
 * "id" extra, and when it is nonzero, loads that client in the background through ClientLoader to
 * prefill the name field. Saving checks that the name is not blank, then returns the name and the
 * id (0 for a new client) to the caller as the activity result. The screen writes nothing itself,
 * so the caller decides whether to add or update.
 */
package com.nortaria.timetrackerlite.clients;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.database.ClientTable;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.loader.BaseLoader;

public class ClientActivity
        extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Client>
{
    /**
     * Id of the client being edited, where 0 means a new client; it is sent back unchanged on
     * save.
     */
    long clientId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_client);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        setTitle(AppUtils.getString(R.string.client) + " - " + AppUtils.getString(R.string.new_item));

        // A missing "id" extra gives 0, which keeps the new-item title and skips loading.
        clientId = getIntent().getLongExtra("id", 0);

        if (clientId != 0)
        {
            setTitle(AppUtils.getString(R.string.client) + " - " + AppUtils.getString(R.string.editing_item));
            // Loader 0 takes no args, and onCreateLoader reads clientId, so clientId must be set
            // before this call.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.dialog_add_client, menu);
        return true;
    }

    private void focusAndShowKeyboard(View v)
    {
        // The soft keyboard is forced visible only when the view actually took focus.
        if (v.requestFocus())
        {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Validating name
     */
    private boolean validateName()
    {
        EditText nameView = (EditText) findViewById(R.id.name_edit);
        TextInputLayout layout = (TextInputLayout) findViewById(R.id.input_layout_name);

        // Whitespace-only names count as empty, but the name sent back on save is not trimmed.
        if (nameView.getText().toString().trim().isEmpty())
        {
            layout.setError(getString(R.string.err_msg_name));
            focusAndShowKeyboard(nameView);
            return false;
        }
        else
        {
            // Turning the error off clears a message left from an earlier failed save.
            layout.setErrorEnabled(false);
        }

        return true;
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

        if (id == R.id.action_save)
        {
            // Returning true consumes the click, so the screen stays open with the error shown.
            if (!validateName())
                return true;

            EditText edit = (EditText) findViewById(R.id.name_edit);

            Intent data = new Intent();
            data.putExtra("name", edit.getText().toString());
            // The caller uses this id to tell an edit from a new client; for a new client it is 0.
            data.putExtra("id", clientId);

            setResult(RESULT_OK, data);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Client> onCreateLoader(int id, Bundle args)
    {
        return new ClientLoader(this, clientId);
    }

    @Override
    public void onLoadFinished(Loader<Client> loader, final Client client)
    {
        if (client != null)
        {
            // The name is set 50 ms later through a Handler on the calling thread; a null client
            // leaves the field as it is.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    EditText nameView = (EditText) findViewById(R.id.name_edit);
                    nameView.setText(client.getName());
                }
            }, 50);
        }
    }

    @Override
    public void onLoaderReset(Loader<Client> loader)
    {
    }

    /**
     * Client Loader (for updating)
     */
    public static class ClientLoader
            extends BaseLoader
    {
        /**
         * Id looked up with ClientTable.getRecord when the loader runs.
         */
        private long clientId = 0;

        public ClientLoader(Context context, long clientId)
        {
            super(context);
            this.clientId = clientId;
        }

        public Client loadClient()
        {
            return new ClientTable().getRecord(clientId);
        }

        @Override
        public Client loadInBackground()
        {
            return loadClient();
        }
    }
}
