/*
 * Shows one FilterItem as a checkable tile and observes it, so a change the item announces to its
 * observers re-binds the label, colours and click listener. The look combines the model's checked
 * state with a local pressed flag tracked in onTouchEvent, choosing one of four palettes. Brand
 * colours are read once from MoparApp statics in onFinishInflate, so they must already be set when
 * the view is inflated.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.util.Observable;
import java.util.Observer;

public class FilterItemView extends FrameLayout implements Observer {

	/**
	 * With no model bound, the tile shows unchecked colours, an empty label and no click listener.
	 */
	private FilterItem						filter;

	private ImageView						iconView;
	private TextView						labelView;
	private View							contentView;
	private GradientDrawable				backgroundDrawable;

	private int								checkedBackground;
	private int								checkedPressedBackground;
	private int								uncheckedPressedBackground;
	private int								uncheckedBackground;
	private int								uncheckedTextColor;
	private int								checkedTextColor;
	private int								uncheckedPressedTextColor;
	private int								checkedPressedTextColor;

	/**
	 * Press state is kept here instead of relying on the view's own pressed state, so updateColors
	 * can pick a palette from both flags.
	 */
	private boolean							pressed;

	public FilterItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FilterItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FilterItemView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		checkedBackground = MoparApp.brandMainColor;
		checkedPressedBackground = MoparApp.brandPressedColor;
		checkedTextColor = MoparApp.brandSecondaryColor;
		checkedPressedTextColor = MoparApp.brandSecondaryPressedColor;
		uncheckedTextColor = getResources().getColor(R.color.k40);
		uncheckedPressedTextColor = getResources().getColor(R.color.k40);
		uncheckedBackground = getResources().getColor(android.R.color.transparent);
		uncheckedPressedBackground = getResources().getColor(R.color.filter_unchecked_pressed);
		iconView = (ImageView) findViewById(R.id.imageView);
		labelView = (TextView) findViewById(R.id.textView);
		contentView = findViewById(R.id.innerLayout);
		backgroundDrawable = (GradientDrawable) findViewById(R.id.backgroundView).getBackground();
		// Paints the unchecked look so the tile has colours before any model is bound.
		applyUnchecked();
	}

	public void setModel(FilterItem filter) {
		this.filter = filter;
		// Registering as an observer is what makes update() run when the item notifies its
		// observers.
		filter.addObserver(this);
		refresh();
	}

	@Override
	public void update(Observable observable, Object data) {
		refresh();
	}

	private void refresh() {
		updateLabel();
		updateColors();
		if (filter != null) {
			// The click action comes from the model, so tapping runs whatever listener the owner
			// attached to the FilterItem.
			setOnClickListener(filter.getClickListener());
		}
		else {
			setOnClickListener(null);
		}
	}

	private void updateLabel() {
		if (filter != null) {
			// Precedence is recent, then upcoming, then category; an item with none of these keeps
			// its previous label text.
			if (filter.getRecent()) {
				labelView.setText(R.string.Vehicle_Maintenance_History_Filter_DealerMaintenance);
			}
			else if (filter.getUpcoming()) {
				labelView.setText(R.string.Vehicle_Maintenance_Content_Non_Dealer_Maintenance);
			}
			else if (filter.getCategory() != null) {
				labelView.setText(filter.getCategory().getName());
			}
		}
		else {
			labelView.setText("");
		}
	}

	private void updateColors() {
		boolean isChecked = false;
		if (filter != null) {
			isChecked = filter.getChecked();
		}

		// Pressed and checked combine into four cases, e.g. a checked tile under a finger uses the
		// brand pressed colours.
		if (pressed) {
			if (isChecked) {
				applyCheckedPressed();
			}
			else {
				applyUncheckedPressed();
			}
		}
		else {
			if (isChecked) {
				applyChecked();
			}
			else {
				applyUnchecked();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled tile neither shows press feedback nor consumes the touch.
		if (!isEnabled()) {
			return false;
		}

		boolean changed = false;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			pressed = true;
			changed = true;
			break;
		}
		// Any pointer going up clears the pressed look, even while other fingers remain down.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
		{
			pressed = false;
			changed = true;
			break;
		}
		}

		if (changed) {
			updateColors();
		}
		// Returning true on a state change keeps the gesture coming to this view even if super did
		// not consume it; super still handles the click on release.
		return super.onTouchEvent(event) || changed;

	}

	/**
	 * In unchecked states the background drawable is tinted with the text colour, while the
	 * checked states below tint it with the background colour.
	 */
	private void applyUnchecked() {
		iconView.setColorFilter(uncheckedTextColor, PorterDuff.Mode.SRC_ATOP);
		labelView.setTextColor(uncheckedTextColor);
		contentView.setBackgroundColor(uncheckedBackground);
		backgroundDrawable.setColorFilter(uncheckedTextColor, PorterDuff.Mode.SRC_ATOP);
	}

	private void applyUncheckedPressed() {
		iconView.setColorFilter(uncheckedPressedTextColor, PorterDuff.Mode.SRC_ATOP);
		labelView.setTextColor(uncheckedPressedTextColor);
		contentView.setBackgroundColor(uncheckedPressedBackground);
		backgroundDrawable.setColorFilter(uncheckedPressedTextColor, PorterDuff.Mode.SRC_ATOP);
	}

	private void applyChecked() {
		iconView.setColorFilter(checkedTextColor, PorterDuff.Mode.SRC_ATOP);
		labelView.setTextColor(checkedTextColor);
		contentView.setBackgroundColor(checkedBackground);
		backgroundDrawable.setColorFilter(checkedBackground, PorterDuff.Mode.SRC_ATOP);
	}

	private void applyCheckedPressed() {
		iconView.setColorFilter(checkedPressedTextColor, PorterDuff.Mode.SRC_ATOP);
		labelView.setTextColor(checkedPressedTextColor);
		contentView.setBackgroundColor(checkedPressedBackground);
		backgroundDrawable.setColorFilter(checkedPressedBackground, PorterDuff.Mode.SRC_ATOP);
	}
}
