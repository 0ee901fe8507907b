/*
 * Linear layout that swaps its background color between a normal and a pressed color while
 * touched. Both colors come from the Pressable attribute set and default to transparent. The
 * code-only constructor uses transparent for both. Subclasses inherit the touch handling and can
 * read the protected colors.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.obdaren.mopar.ownersapp.StyleableAttrs;

public class PressableLayout extends LinearLayout
{
	protected int normalColor;
	protected int pressedColor;


	public PressableLayout(Context context) {
		super( context );
		this.normalColor = getResources().getColor( android.R.color.transparent );
		this.pressedColor = getResources().getColor( android.R.color.transparent );
	}


	public PressableLayout(Context context, AttributeSet attrs) {
		super( context, attrs );
		readAttributes( context, attrs );
	}


	public PressableLayout(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		readAttributes( context, attrs );
	}


	private void readAttributes(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes( attrs, StyleableAttrs.Pressable );

		int aNormalColor = a.getColor( 0, -1 );
		int aPressedColor = a.getColor( 1, -1 );

		int trans = getResources().getColor( android.R.color.transparent );

		// getColor returns the -1 default when an attribute is absent, and transparent is used in
		// that case.
		this.normalColor = -1 == aNormalColor ? trans : aNormalColor;
		this.pressedColor = -1 != aPressedColor ? aPressedColor : trans;

		a.recycle();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A disabled layout keeps its current background and does not consume the event.
		if( isEnabled() ) {
			boolean handled = false;

			//
			// Intercept press events that should change to the pressed state and apply the state changes.
			//
			switch( event.getActionMasked() ) {
			// The event is still passed to the LinearLayout handler after the color change, so
			// click listeners fire as usual.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				setBackgroundColor( this.pressedColor );
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				setBackgroundColor( this.normalColor );
				handled = true;
				break;
			}

			//
			// Let the parent handle the event as well.
			//
			return super.onTouchEvent( event ) || handled;
		}
		else {
			return false;
		}
	}
}
