/*
 * Spinner adapter for a list of period labels. In the closed spinner, the `AppUtils.PERIOD_CUSTOM`
 * position shows the range stored by `setRange` instead of its label: both dates in the device's
 * short date format, on two lines. Every other position, and every dropdown row, shows its label.
 * Until `setRange` is called, both bounds are 0, so the custom entry shows the epoch date twice.
 */
package com.nortaria.timetrackerlite.nortaria.spinner;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.nortaria.AppUtils;

import java.util.ArrayList;

public class SpinAdapterPlus extends ArrayAdapter<String> {
	private ArrayList<String> values;
	private Context context;
	private int textId;
	/**
	 * `startDate` and `endDate` are millisecond timestamps passed to `DateFormat.format`, and stay
	 * 0 until `setRange`.
	 */
	private long startDate;
	private long endDate;

	public SpinAdapterPlus(Context ctx, int txtViewResourceId,
			ArrayList<String> objects) {
		super(ctx, txtViewResourceId, objects);
		context = ctx;
		values = objects;
		textId = txtViewResourceId;
	}
	
    @Override 
	public int getCount() {
		return values.size();
	}

	@Override
	public String getItem(int index) {
		return values.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is simply the position, so ids match indexes in `values`.
		return index;
	}

	@Override
	public View getView(int position, View cnvtView, ViewGroup prnt) {
		if (cnvtView == null) {
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			// The layout in `textId` must contain `R.id.spinTextView`, or the `findViewById` below
			// returns null.
			cnvtView = inflater.inflate(textId, null);
		}
		
		TextView textView = ((TextView)cnvtView.findViewById(R.id.spinTextView));
				
		// position 9 shows the custom date range instead of its label
		if (position == AppUtils.PERIOD_CUSTOM) {
			textView.setText(DateFormat.getDateFormat(App.getContext()).format(startDate) + "\n" + DateFormat.getDateFormat(App.getContext()).format(endDate));
			textView.setTextSize(16);
		} else
			textView.setText(values.get(position));

		return cnvtView;

	}

	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		if (cnvtView == null) {
			cnvtView = LayoutInflater.from(getContext()).inflate(textId, null);
		}
		((TextView) cnvtView.findViewById(R.id.spinTextView)).setText(values.get(position));
		return cnvtView;
	}
	
	/**
	 * This only stores the bounds. The displayed text changes the next time `getView` runs for the
	 * custom position.
	 */
	public void setRange(long startDate, long endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}
}
