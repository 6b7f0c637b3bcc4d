/*
 * Spinner that also reports every `setSelection` call to an extra listener, including when the
 * position is unchanged.
 */
package com.nortaria.timetrackerlite.nortaria.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerPlus extends Spinner {

	/**
	 * Stays null until set, in which case `setSelection` behaves like a plain `Spinner`.
	 */
	AdapterView.OnItemSelectedListener listener;
		
	public SpinnerPlus(Context context) {
		super(context);
	}

	public SpinnerPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpinnerPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemSelectedEvenIfUnchangedListener(
			AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Called after `super`, so `getSelectedView` and the id already reflect the new position.
		if (listener != null)
			listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
	}
	
}
