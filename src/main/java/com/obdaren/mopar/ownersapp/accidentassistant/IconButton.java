/*
 * Round or rectangular button made of a background view and an inset icon, colored by state.
 * Constructors read the icon, six color resource ids, the shape, the outline flag and the inset
 * ratio from XML attributes. onFinishInflate resolves the color ids, falling back to brand colors
 * or fixed color resources when an id is missing. It then inflates the child layout and picks one
 * of four background drawables. Touch events, setEnabled and the public apply methods tint the
 * background and icon with the normal, pressed or disabled pair.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.StyleableAttrs;
import com.obdaren.vehicleinfo.ram.R;

public class IconButton extends FrameLayout
{
	private View backgroundView;
	private Drawable backgroundDrawable;

	private ImageView iconView;
	private int iconResId;

	/**
	 * -1 marks an attribute that was not given. Until onFinishInflate these fields hold resource
	 * ids; afterwards they hold resolved color values.
	 */
	private int normalBgColor = -1;
	private int pressedBgColor = -1;
	private int disabledBgColor = -1;
	private int normalIconColor = -1;
	private int pressedIconColor = -1;
	private int disabledIconColor = -1;

	/**
	 * A shape of 0 selects a circle and any other value a rectangle. An outlined value of 0
	 * selects a filled drawable and any other value a stroked one.
	 */
	private int shape = 0;
	private int outlined = 0;

	/**
	 * Fraction of the width and of the height left as padding on each side of the icon.
	 */
	private float insetRatio = 0.1667f;

	boolean active = false;

	/**
	 * Without an AttributeSet nothing is read, so the -1 color defaults make onFinishInflate use
	 * every fallback color.
	 */
	public IconButton(Context context) {
		super( context );
	}


	public IconButton(Context context, AttributeSet attrs) {
		super( context, attrs );
		readAttributes( context, attrs );
	}


	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		readAttributes( context, attrs );
	}


	private void readAttributes(Context context, AttributeSet attrs)
	{
		TypedArray ext = context.obtainStyledAttributes( attrs, StyleableAttrs.Extensions );
		TypedArray pressable = context.obtainStyledAttributes( attrs, StyleableAttrs.Pressable );
		TypedArray iconButton = context.obtainStyledAttributes( attrs, StyleableAttrs.IconButton );

		// A missing icon attribute yields -1, which setIconResource later treats as no icon.
		this.iconResId = ext.getResourceId( 3, -1 );

		this.normalBgColor = pressable.getResourceId( 0, -1 );
		this.pressedBgColor = pressable.getResourceId( 1, -1 );
		this.disabledBgColor = pressable.getResourceId( 2, -1 );

		this.normalIconColor = pressable.getResourceId( 3, -1 );
		this.pressedIconColor = pressable.getResourceId( 4, -1 );
		this.disabledIconColor = pressable.getResourceId( 5, -1 );

		this.shape = pressable.getInt( 6, 0 );
		this.outlined = pressable.getInt( 7, 0 );

		this.insetRatio = iconButton.getFloat( 0, 0.1667f );

		ext.recycle();
		pressable.recycle();
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		//
		// Convert bg/icon styles into real colors
		//
		Resources res = getResources();
		// Each color falls back when its id is -1. Normal and pressed use the shared brand colors,
		// and disabled uses fixed color resources.
		this.normalBgColor = -1 == this.normalBgColor ? MoparApp.brandMainColor : res.getColor( this.normalBgColor );
		this.pressedBgColor = -1 == this.pressedBgColor ? MoparApp.brandPressedColor : res.getColor( this.pressedBgColor );
		this.normalIconColor = -1 == this.normalIconColor ? MoparApp.brandSecondaryColor : res.getColor( this.normalIconColor );
		this.pressedIconColor = -1 == this.pressedIconColor ? MoparApp.brandSecondaryPressedColor : res.getColor( this.pressedIconColor );
		this.disabledBgColor = -1 == this.disabledBgColor ? res.getColor( R.color.k40 ) : res.getColor( this.disabledBgColor );
		this.disabledIconColor = -1 == this.disabledIconColor? res.getColor( R.color.k216 ) : res.getColor( this.disabledIconColor );

		//
		// Load the view
		//
		inflate( getContext(), R.layout.aa_button_icon, this );

		//
		// Load view refs
		//
		this.backgroundView = findViewById( R.id.backgroundLayout );
		this.iconView = (ImageView)findViewById( R.id.iconImageView );

		if( this.shape == 0 ) {
			if( this.outlined == 0 ) {
				this.backgroundView.setBackgroundResource( R.drawable.solid_circle );
			}
			else {
				this.backgroundView.setBackgroundResource( R.drawable.stroke_circle );
			}
		}
		else {
			if( this.outlined == 0 ) {
				this.backgroundView.setBackgroundResource( R.drawable.solid_rectangle );
			}
			else {
				this.backgroundView.setBackgroundResource( R.drawable.stroke_rectangle );
			}
		}
		// The inflated background drawable is kept so the apply methods can tint it through a
		// MULTIPLY color filter instead of replacing it.
		this.backgroundDrawable = this.backgroundView.getBackground();

		//
		// Initialize to the desired state
		//
		setIconResource( this.iconResId );
		// Icon and colors are applied only here, because both calls dereference child views that
		// exist only after the inflate above.
		applyNormalColors();
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout( changed, l, t, r, b );

		int width = getWidth();
		int height = getHeight();

		// With the default ratio 0.1667, a 120 px by 90 px button gets 20 px of horizontal and 15
		// px of vertical padding on each side of the icon.
		int iconPadX = (int)(this.insetRatio * width);
		int iconPadY = (int)(this.insetRatio * height);

		// The children are placed by hand after the superclass layout. The background always fills
		// the button, and the icon fills the inset box.
		this.backgroundView.layout( 0, 0, width, height );
		this.iconView.layout( iconPadX, iconPadY, width-iconPadX, height-iconPadY );
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A disabled button changes no colors and returns false, so the event is not consumed
		// here.
		if( isEnabled() ) {
			boolean handled = false;

			//
			// Intercept press events that should change to the pressed state and apply the state changes.
			//
			switch( event.getActionMasked() ) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				applyPressedColors();
				handled = true;
				break;
			// Up, pointer up and cancel all restore the normal colors, so the pressed tint does
			// not stay after an interrupted gesture.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				applyNormalColors();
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


	public void setIconResource(int resId)
	{
		// -1 removes the icon view from layout, leaving only the background.
		if( -1 == resId ) {
			this.iconView.setVisibility( GONE );
		}
		else {
			this.iconView.setVisibility( VISIBLE );
			this.iconView.setImageResource( resId );
		}
	}


	@Override
	public void setEnabled(boolean enabled)
	{
		// The tint follows the enabled state immediately rather than waiting for the next touch.
		super.setEnabled( enabled );
		if( enabled ) {
			applyNormalColors();
		}
		else {
			applyDisabledColors();
		}
	}


	public void applyNormalColors()
	{
		this.backgroundDrawable.setColorFilter( this.normalBgColor, PorterDuff.Mode.MULTIPLY );
		this.iconView.setColorFilter( this.normalIconColor );
	}


	public void applyPressedColors()
	{
		this.backgroundDrawable.setColorFilter( this.pressedBgColor, PorterDuff.Mode.MULTIPLY );
		this.iconView.setColorFilter( this.pressedIconColor );
	}


	public void applyDisabledColors()
	{
		this.backgroundDrawable.setColorFilter( this.disabledBgColor, PorterDuff.Mode.MULTIPLY );
		this.iconView.setColorFilter( this.disabledIconColor );
	}
}
