/*
 * ProgressBar whose tint comes from index 5 of the Extensions styleable or from setColor. The tint
 * is applied lazily during drawing to whichever drawable is active, indeterminate or progress.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.obdaren.mopar.ownersapp.StyleableAttrs;

public class ExtendedProgressBar extends ProgressBar {

	/**
	 * White also means no tint: applyColorFilter skips it and leaves the drawable's own colors.
	 */
	private int color = Color.WHITE;
	boolean colorApplied = false;

	public ExtendedProgressBar(Context context) {
		super(context);
	}

	public ExtendedProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomStyleAttributes(attrs);
	}

	public ExtendedProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomStyleAttributes(attrs);
	}

	public void setColor(int color) {
		this.color = color;
		// Clearing the flag makes the next onDraw apply the new color; setColor itself does not
		// trigger a redraw.
		colorApplied = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		applyColorFilter();
	}

	private void applyColorFilter() {
		if (!colorApplied && color != Color.WHITE) {
			// The flag limits the filter to once per color change instead of every frame.
			colorApplied = true;
			if (isIndeterminate())
				getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			else
				getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setCustomStyleAttributes(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableAttrs.Extensions);
		color = typedArray.getColor(5, Color.WHITE);
		typedArray.recycle();
	}
}
