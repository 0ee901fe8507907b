/*
 * A frame layout that, once inflated from XML, inflates its own filter-button layout into itself
 * and tints the count badge with the brand colours. setCount shows a non-negative number in the
 * badge and hides the badge for any negative value.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

public class FilterButton extends FrameLayout {

	private TextView countView;

	public FilterButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FilterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FilterButton(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View.inflate(getContext(), R.layout.vm_filter_button, this);
		countView = (TextView) findViewById(R.id.countTextView);
		// MULTIPLY blends the brand colour into the badge background drawable rather than
		// replacing it.
		countView.getBackground().setColorFilter(MoparApp.brandMainColor, PorterDuff.Mode.MULTIPLY);
		countView.setTextColor(MoparApp.brandSecondaryColor);
	}

	/**
	 * countView is only assigned in onFinishInflate, so this must not be called before inflation
	 * completes.
	 */
	public void setCount(int count) {
		if (count < 0) {
			countView.setVisibility(View.GONE);
		}
		else {
			countView.setText(Integer.toString(count));
			countView.setVisibility(View.VISIBLE);
		}
	}

}
