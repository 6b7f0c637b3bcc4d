/*
 * Form for creating or editing a project. `onCreate` fills the fields from intent extras when
 * `recordId` is non-zero. Values with no view (`recordId`, `clientId`, `archived`, `sortId`) are
 * kept in `extras`, which survives recreation together with the color button's color. Focusing the
 * client field opens `ClientsActivity` in pick mode with request code 1, and the result updates
 * `clientId` and the shown name. Save checks the name and client, then returns every value as
 * result extras.
 */
package com.nortaria.timetrackerlite.projects;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.clients.ClientsActivity;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.ColorImageButton;
import com.nortaria.timetrackerlite.nortaria.CostSettings;
import com.nortaria.timetrackerlite.nortaria.DecimalInputFilter;

public class ProjectActivity extends AppCompatActivity {

	/**
	 * Holds `recordId`, `clientId`, `archived` and `sortId` for the return intent. A missing key
	 * reads back as 0 or false.
	 */
	Bundle extras;

	/**
	 * The soft keyboard is forced visible only if the view actually took focus.
	 */
	private void focusWithKeyboard(View view) {
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * A name that is blank after trimming, such as "   ", sets the error, focuses the field and
	 * returns false. Otherwise the error is cleared and the result is true.
	 */
	private boolean validateName() {
		final EditText name = (EditText) findViewById(R.id.name_edit);
		final TextInputLayout layoutName = (TextInputLayout) findViewById(R.id.input_layout_name);

		if (name.getText().toString().trim().isEmpty()) {
			layoutName.setError(getString(R.string.err_msg_name));
			focusWithKeyboard(name);
			return false;
		} else {
			layoutName.setErrorEnabled(false);
		}

		return true;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
      super.onActivityResult(requestCode, resultCode, returnIntent);
      
      // Only request code 1, sent by `selectClient`, is handled. Other codes and cancelled picks
      // leave the client unchanged.
      switch (requestCode) {
      case 1:
        if (resultCode == RESULT_OK) {
          // Defaults to 0 if the picker returned no id.
          extras.putLong("clientId", returnIntent.getLongExtra("id", 0));
            
          String clientName = returnIntent.getStringExtra("name");
            
          EditText client = (EditText) findViewById(R.id.client_edit);
          client.setText(clientName);
        }
        break;
      }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
		
		setTitle(AppUtils.getString(R.string.project) + " - " + AppUtils.getString(R.string.new_item));
		
		// On recreation this bundle is replaced in `onRestoreInstanceState`, which runs after
		// `onCreate`.
		extras = new Bundle();
		
		EditText rateText = (EditText) findViewById(R.id.rate_edit);
		// With 0 decimal places no input filter is installed.
		if (new CostSettings().getDecimalPlaces() > 0) {
			rateText.setFilters(new InputFilter[] {
					new DecimalInputFilter(10, new CostSettings().getDecimalPlaces())});
		}

		TextView rateLabelText = (TextView) findViewById(R.id.rateLabel);
		rateLabelText.setText(new CostSettings().getRateLabel());

		Intent intent = getIntent();
		// A `recordId` of 0 means a new project; any other value switches to editing and loads the
		// extras below.
		extras.putLong("recordId", intent.getLongExtra("recordId", 0));

		if (intent.getLongExtra("recordId", 0) != 0) {
			setTitle(AppUtils.getString(R.string.project) + " - " + AppUtils.getString(R.string.editing_item));
			extras.putLong("clientId", intent.getLongExtra("clientId", 0));
			extras.putBoolean("archived", intent.getBooleanExtra("archived", false));
			extras.putLong("sortId", intent.getLongExtra("sortId", 0));
			
			ColorImageButton colorPicker = (ColorImageButton) findViewById(R.id.colorButton);
			int color = intent.getIntExtra("color", 0);
			colorPicker.setColor(color);
			
			EditText client = (EditText) findViewById(R.id.client_edit);
			client.setText(intent.getStringExtra("clientName"));

			EditText name = (EditText) findViewById(R.id.name_edit);
			name.setText(intent.getStringExtra("name"));

			EditText rate = (EditText) findViewById(R.id.rate_edit);
			// `Float.toString` shows the rate with at least one decimal, for example 12.5f becomes
			// "12.5" and 0 becomes "0.0".
			rate.setText(Float.toString(intent.getFloatExtra("rate", 0)));
		}

		final EditText name = (EditText) findViewById(R.id.name_edit);
		name.addTextChangedListener(new NameWatcher(name));

		final EditText client = (EditText) findViewById(R.id.client_edit);
		// Gaining focus on the client field opens the client picker.
		client.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			    if (v == client && hasFocus)
			       selectClient(null);
			}
		});
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores `extras` and the button color that `onCreate` just reset. `super` then restores
		// the text fields.
		if (savedInstanceState.containsKey("activityData"))
			extras = savedInstanceState.getBundle("activityData");
		
		if (savedInstanceState.containsKey("color")) {
			ColorImageButton colorPicker = (ColorImageButton) findViewById(R.id.colorButton);
			int color = savedInstanceState.getInt("color", 0);
			colorPicker.setColor(color);
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The color lives only in the button, so it is read out and saved under `"color"` for
		// `onRestoreInstanceState`.
		savedInstanceState.putBundle("activityData", extras);
		
        ColorImageButton colorPicker = (ColorImageButton) findViewById(R.id.colorButton);
        int color = colorPicker.getBtnColor();
        savedInstanceState.putInt("color", color);
 
        super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dialog_common, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_save) {
			// The name is checked first, then the client. Either failure keeps the screen open and
			// still consumes the menu event.
			if (!validateName()) {
				return true;
			}
			
			EditText client = (EditText) findViewById(R.id.client_edit);
			// The check looks at the displayed client text, not at `clientId`, and does not trim
			// it.
			if (client.getText().toString().isEmpty())
			{
				Toast.makeText(
						this,
						getResources().getString(R.string.fill_field) + " "
								+ getResources().getString(R.string.client),
								Toast.LENGTH_SHORT).show();
				return true;
			}
						
			EditText name = (EditText) findViewById(R.id.name_edit);
			ColorImageButton colorPicker = (ColorImageButton) findViewById(R.id.colorButton);
			EditText rate = (EditText) findViewById(R.id.rate_edit);

			Intent returnIntent = new Intent();
			returnIntent.putExtra("name", name.getText().toString());
			returnIntent.putExtra("clientId", extras.getLong("clientId"));
			returnIntent.putExtra("recordId", extras.getLong("recordId"));
			returnIntent.putExtra("color", colorPicker.getBtnColor());
			returnIntent.putExtra("archived", extras.getBoolean("archived"));
			returnIntent.putExtra("sortId", extras.getLong("sortId"));
			// Rate is returned as the raw field text, which may be empty, so the receiver must
			// parse it.
			returnIntent.putExtra("rate", rate.getText().toString());
			setResult(RESULT_OK, returnIntent);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The `view` argument is not used. The picker starts only if the intent resolves, and failures
	 * are logged instead of thrown.
	 */
	public void selectClient(View view) {
	    Intent selectIntent = new Intent(this, ClientsActivity.class);
	    try {
	      // проверяем доступность активити ClientsActivity
	      if (selectIntent.resolveActivity(getPackageManager()) != null) {
	        // указываем, что нам нужно вернуть первый выбранный элемент
	        selectIntent.putExtra("pick", true);
	        // запускаем с кодом 1
	        startActivityForResult(selectIntent, 1);
	      }
	    } catch (Exception e) {
	    	AppUtils.logError("ProjectActivity.selectClient", e);
	    }
	  }
	
	private class NameWatcher implements TextWatcher {

		private View view;

		private NameWatcher(View view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Switches on the watched view's id. Only `name_edit` triggers validation, so every
			// edit re-checks the name as the user types.
			switch (view.getId()) {
			case R.id.name_edit:
				validateName();
				break;
			}
		}
	}
}
