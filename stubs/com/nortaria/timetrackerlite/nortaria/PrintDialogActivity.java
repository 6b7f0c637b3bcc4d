// Stand-in for a cloud print service, which can't be had here: it shows the title (extra "title")
// and the file (intent data) it was given, and prints nothing.
package com.nortaria.timetrackerlite.nortaria;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.nortaria.timetrackerlite.R;

public class PrintDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_dialog);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra("title");
        Uri file = getIntent().getData();
        setTitle(title);

        TextView info = (TextView) findViewById(R.id.print_info);
        info.setText(getString(R.string.print_info, title, String.valueOf(file)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
