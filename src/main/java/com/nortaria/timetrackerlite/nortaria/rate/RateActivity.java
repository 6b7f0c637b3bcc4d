/*
 * Asks the user how they like the app and routes them from there. The screen opens with only the
 * mood panel `ll` visible. Each of the two mood buttons hides it and shows one follow-up panel.
 * That panel's button closes the screen and either opens the store listing or sends a report
 * through `AppUtils`. The toolbar's up/clear icon just closes the screen.
 */
package com.nortaria.timetrackerlite.nortaria.rate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.nortaria.AppUtils;

public class RateActivity extends AppCompatActivity {

	// === OPEN STORE ===
	private void openStoreListing(){
		// The package name is used as the listing id in the store URL.
		String appPackageName = getPackageName();
	    // Any exception is swallowed, such as when no app can handle the https view intent, so the
	    // user simply sees the screen close.
	    try {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	    } catch (Exception e) {
	    }
	}
	// === OPEN STORE END ===
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
		
		setTitle(getString(R.string.nortaria_like_app));
		
		final LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		final LinearLayout llMood = (LinearLayout) findViewById(R.id.ll_mood);
		final LinearLayout llMoodBad = (LinearLayout) findViewById(R.id.ll_mood_bad);
		
		// Start state: only `ll` is shown, and each mood button later shows exactly one of the
		// other two panels.
		ll.setVisibility(View.VISIBLE);
		llMood.setVisibility(View.GONE);
		llMoodBad.setVisibility(View.GONE);
		
		((ImageButton)findViewById(R.id.mood)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ll.setVisibility(View.GONE);
				llMoodBad.setVisibility(View.GONE);
				llMood.setVisibility(View.VISIBLE);
			}
		});

		((ImageButton)findViewById(R.id.mood_bad)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ll.setVisibility(View.GONE);
				llMoodBad.setVisibility(View.VISIBLE);
				llMood.setVisibility(View.GONE);
			}
		});

		((Button)findViewById(R.id.rate)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Calling `finish` first removes this screen from the back stack, so returning
				// from the store does not land here again.
				finish();
				openStoreListing();
			}
		});
		
		((Button)findViewById(R.id.report)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				// The second argument is passed as an empty string.
				AppUtils.sendReport(RateActivity.this, "");
			}
		});

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// `android.R.id.home` is the up/clear icon enabled in `onCreate`.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
