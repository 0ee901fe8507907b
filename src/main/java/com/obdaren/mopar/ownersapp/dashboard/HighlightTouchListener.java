/*
 * Tints a view's background while a finger is down, to show it is pressed. A multiply colour
 * filter uses one colour on press and white when the touch ends or is cancelled.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import com.obdaren.vehicleinfo.ram.R;

public class HighlightTouchListener implements View.OnTouchListener {
	View view;
	Context context;
	
	public HighlightTouchListener(View view, Context context) {
		this.view = view;
		this.context = context;
	}

	/**
	 * The view argument is not used; the view given to the constructor is the one tinted.
	 * Returning false leaves the event unconsumed, so the view's click listener still runs.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			 applyHighlight();
		break;
		case MotionEvent.ACTION_POINTER_DOWN:
			 applyHighlight();
		break;
		case MotionEvent.ACTION_MOVE:
		break;
		case MotionEvent.ACTION_UP:
			restoreColor();
		break;
		case MotionEvent.ACTION_POINTER_UP:
			restoreColor();
		break;
		case MotionEvent.ACTION_CANCEL:
			restoreColor();
		break;
		default:
		break;
		}

		return false;
	}
	
	private void restoreColor() {
		if (view.getBackground() != null) {
			// Multiplying by white leaves every colour channel unchanged, which undoes the press
			// tint. Views without a background are skipped.
			view.getBackground().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
		}
	}
	
	private void applyHighlight() {
		if (view.getBackground() != null) {
			view.getBackground().setColorFilter(context.getResources().getColor(R.color.k216), PorterDuff.Mode.MULTIPLY);
		}
	}
}
