/*
 * Edit field whose background follows focus and an error flag. After inflation it builds a
 * selector that draws a brand-colored stroked shape while focused and a normal shape otherwise.
 * setError swaps the whole background between that selector and a fixed error shape. setError
 * relies on both drawables already existing, so it is only usable once inflation has finished.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.FontEditText;
import com.obdaren.vehicleinfo.ram.R;

public class BrandEditText extends FontEditText
{
	private StateListDrawable backgroundDrawable;
	private GradientDrawable errorDrawable;
	private boolean error;


	public BrandEditText(Context context) {
		super( context );
	}


	public BrandEditText(Context context, AttributeSet attrs) {
		super( context, attrs );
	}


	@SuppressWarnings("deprecation")
	public BrandEditText(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		//
		// Load the appropriate background
		//
		Drawable normalDrawable = getResources().getDrawable( R.drawable.field_background_normal );
		GradientDrawable focusedDrawable = (GradientDrawable)getResources().getDrawable( R.drawable.field_background_focused );
		// The stroke is one density-independent pixel, truncated to whole pixels: density 2.0
		// gives 2 px, and density 1.5 gives 1 px.
		int strokeWidth = (int)(1.0f * getResources().getDisplayMetrics().density);
		focusedDrawable.setStroke( strokeWidth, MoparApp.brandMainColor );

		StateListDrawable bgSelector = new StateListDrawable();
        bgSelector.addState( new int[] {android.R.attr.state_focused}, focusedDrawable );
        // The empty state set matches every state, and the selector uses the first matching entry
        // in insertion order. It must therefore come after the focused entry, or the focused shape
        // would never show.
        bgSelector.addState( new int[0], normalDrawable );
        backgroundDrawable = bgSelector;

		//
		// Error drawable is static
		//
		errorDrawable = (GradientDrawable)getResources().getDrawable( R.drawable.field_background_error );

		//
		// Set to normal state
		//
		setError( false );
	}


	@SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	public void setError(boolean error)
	{
		this.error = error;
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable. Both
		// replace the entire background rather than tinting it.
		if( Build.VERSION.SDK_INT < 16 ) {
			setBackgroundDrawable( error ? errorDrawable : backgroundDrawable );			
		}
		else {
			setBackground( error ? errorDrawable : backgroundDrawable );
		}
	}
}
