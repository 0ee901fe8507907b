/*
 * Shows or hides a row's edit and remove actions whenever an observed RowState changes. When the
 * row is checked, select is disabled and edit and remove appear; when it is unchecked, the reverse
 * happens. Repeated notifications with an unchanged checked value do nothing.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obdaren.vehicleinfo.ram.R;

import java.util.Observable;
import java.util.Observer;

public class AaInsuranceEntryView extends FrameLayout implements Observer
{
	/**
	 * Records which set of buttons is currently applied, so update only acts when the observed
	 * checked value differs from it.
	 */
	private boolean actionsShown = false;

	public AaInsuranceEntryView(Context context) {
		super(context);
	}

	public AaInsuranceEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AaInsuranceEntryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	public void update(Observable observable, Object data)
	{
		// Only RowState observables may notify this view; any other Observable makes this cast
		// throw ClassCastException.
		boolean checked = ((RowState)observable).isChecked();
		if( checked && !this.actionsShown ) {
			showActions();
		}
		else if( !checked && this.actionsShown ) {
			hideActions();
		}
	}

	private void showActions()
	{
		this.actionsShown = true;

		View selectButton = findViewById(R.id.selectButton);
		View editButton = findViewById(R.id.editButton);
		View removeButton = findViewById(R.id.removeButton);

		selectButton.setEnabled(false);
		editButton.setVisibility(VISIBLE);
		removeButton.setVisibility(VISIBLE);
	}

	private void hideActions()
	{
		this.actionsShown = false;

		View selectButton = findViewById(R.id.selectButton);
		View editButton = findViewById(R.id.editButton);
		View removeButton = findViewById(R.id.removeButton);

		selectButton.setEnabled(true);
		editButton.setVisibility(GONE);
		removeButton.setVisibility(GONE);
	}
}
