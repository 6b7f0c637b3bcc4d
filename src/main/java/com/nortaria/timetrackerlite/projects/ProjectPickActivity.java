/*
 * Lets the user pick a project and returns it as the activity result. `onCreate` hands
 * `ProjectsFragment` the arguments pick=true and the caller's `clientId`, then shows it in the
 * container. When an item is chosen, the fragment calls `onItemPicked` through
 * `ItemClickListener`. The activity then returns the id, name and client fields, and finishes.
 */
package com.nortaria.timetrackerlite.projects;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.ItemClickListener;
import com.nortaria.timetrackerlite.nortaria.ListItem;

public class ProjectPickActivity extends AppCompatActivity implements ItemClickListener {

	/**
	 * Replaces any fragment already in `R.id.pick_project_fragment_container`. Errors are logged,
	 * not thrown, leaving the container empty.
	 */
	private void showFragment(Fragment fragment) {
		try {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			trans.replace(R.id.pick_project_fragment_container, fragment);
			trans.commit();

		} catch (Exception e) {
			AppUtils.logError("ProjectActivity.InsertFragment", e);
		}
	}

	// Обработчик клика элемента списка
	@Override
	public void onItemPicked(long id, ListItem item) {
		Intent returnIntent = new Intent();
		
		returnIntent.putExtra("id", id);
		
		// The item must be a `ProjectItem` or null. Null returns only the id.
		ProjectItem pItem = (ProjectItem) item;
		if (pItem != null) {
			returnIntent.putExtra("name", pItem.getName());
			returnIntent.putExtra("clientName", pItem.getClientName());
			returnIntent.putExtra("clientId", pItem.getClientId());			
		}
		
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_pick);

		Bundle args = new Bundle();
		args.putBoolean("pick", true);
		// `clientId` is 0 when the caller passed none.
		args.putLong("clientId", getIntent().getLongExtra("clientId", 0));
		
		ProjectsFragment fragment = new ProjectsFragment();
		fragment.setArguments(args);

		showFragment(fragment);
	}
}
