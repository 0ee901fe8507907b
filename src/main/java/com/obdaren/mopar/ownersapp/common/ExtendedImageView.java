/*
 * ImageView that tints its image with a color read from index 5 of the Extensions styleable when
 * inflated from XML.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obdaren.mopar.ownersapp.StyleableAttrs;

public class ExtendedImageView extends ImageView {

	public ExtendedImageView(Context context) {
		super(context);
	}

	public ExtendedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleAttributes(context, attrs);
	}

	public ExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readStyleAttributes(context, attrs);
	}

	private void readStyleAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.Extensions);

		// Without that attribute the tint is black; SRC_ATOP colors only the image's own pixels.
		// The one-argument constructor applies no tint.
		int color = typedArray.getColor(5, context.getResources().getColor(android.R.color.black));
		setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		typedArray.recycle();
	}
}
