/*
 * Filled button with an optional icon, text and trailing arrow, colored by state. Constructors
 * read the icon id, text and arrow flag from XML attributes. onFinishInflate sets the colors from
 * brand values and fixed resources and inflates the content layout. It then applies the stored
 * icon, text and arrow and adds the content to the button. Touch handling and setEnabled switch
 * the content background, and the tint shared by icon, text and arrow, between normal, pressed and
 * disabled.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.StyleableAttrs;
import com.obdaren.vehicleinfo.ram.R;

public class SolidButton extends FrameLayout
{
	private ImageView iconView;
	private int iconResId;
	private TextView textView;
	/**
	 * The icon id and text are held from the attributes until onFinishInflate creates the views
	 * they are applied to.
	 */
	private String text;

	private ImageView arrowView;
	private boolean showArrow;

	private View contentView;

	/**
	 * These colors are not read from attributes; onFinishInflate always assigns them.
	 */
	private int normalBgColor;
	private int pressedBgColor;
	private int disabledBgColor;
	private int normalTextColor;
	private int pressedTextColor;
	private int disabledTextColor;


	/**
	 * Without an AttributeSet nothing is read. text stays null, so setText hides the label, and
	 * showArrow stays false.
	 */
	public SolidButton(Context context) {
		super( context );
	}


	public SolidButton(Context context, AttributeSet attrs) {
		super( context, attrs );
		readAttributes( context, attrs );
	}


	public SolidButton(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		readAttributes( context, attrs );
	}


	private void readAttributes(Context context, AttributeSet attrs)
	{
		TypedArray ext = context.obtainStyledAttributes( attrs, StyleableAttrs.Extensions );
		TypedArray solid = context.obtainStyledAttributes( attrs, StyleableAttrs.SolidButton );

		this.iconResId = ext.getResourceId( 3, -1 );
		this.text = ext.getString( 2 );

		this.showArrow = solid.getBoolean( 0, false );

		ext.recycle();
		solid.recycle();
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		//
		// Convert bg/icon styles into real colors
		//
		Resources res = getResources();

		this.normalBgColor = MoparApp.brandMainColor;
		this.pressedBgColor = MoparApp.brandPressedColor;
		this.disabledBgColor = res.getColor( R.color.k40 );

		this.normalTextColor = MoparApp.brandSecondaryColor;
		this.pressedTextColor = MoparApp.brandSecondaryPressedColor;
		this.disabledTextColor = res.getColor( R.color.k216 );

		//
		// Load the view
		//
		this.contentView = View.inflate( getContext(), R.layout.aa_button_solid, null );

		//
		// Load view refs
		//
		this.iconView = (ImageView)this.contentView.findViewById( R.id.imageView );
		this.textView = (TextView)this.contentView.findViewById( R.id.textView );
		this.arrowView = (ImageView)this.contentView.findViewById( R.id.arrow );

		//
		// Apply initial state
		//
		setIconResource( this.iconResId );
		setText( this.text );
		setShowArrow( this.showArrow );

		// The content was inflated with a null root, so it is attached here by hand. The apply
		// methods color this content view rather than the button itself.
		addView( this.contentView );

		// The initial colors are set only after the content exists, because the apply methods
		// dereference its views.
		applyNormalState();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A disabled button keeps its disabled colors and does not consume the event.
		if( isEnabled() ) {
			boolean handled = false;

			//
			// Intercept press events that should change to the pressed state and apply the state changes.
			//
			switch( event.getActionMasked() ) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				applyPressedState();
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
			// Up, pointer up and cancel all restore the normal state, so the pressed colors do not
			// stay after an interrupted gesture.
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				applyNormalState();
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
		// -1 means no icon, and the icon view is removed from layout.
		if( resId == -1 ) {
			this.iconView.setVisibility( GONE );
		}
		else {
			this.iconView.setVisibility( VISIBLE );
			this.iconView.setImageResource( resId );
		}
	}


	public void setText(String text)
	{
		// Null and empty text both hide the label; for example, setText("") leaves only the icon
		// and arrow visible.
		if( text == null || text.length() == 0 ) {
			this.textView.setVisibility( GONE );
		}
		else {
			this.textView.setVisibility( VISIBLE );
			this.textView.setText( text );
		}
	}


	public void setShowArrow(boolean show)
	{
		this.arrowView.setVisibility( show ? VISIBLE : GONE );
	}


	@Override
	public void setEnabled(boolean enabled)
	{
		// The apply methods use the content view, so this override only works once onFinishInflate
		// has run.
		super.setEnabled( enabled );
		if( enabled ) {
			applyNormalState();
		}
		else {
			applyDisabledState();
		}
	}


	private void applyNormalState()
	{
		// In every state the icon, text and arrow share a single color.
		this.contentView.setBackgroundColor( this.normalBgColor );
		this.iconView.setColorFilter( this.normalTextColor );
		this.textView.setTextColor( this.normalTextColor );
		this.arrowView.setColorFilter( this.normalTextColor );
	}


	private void applyPressedState()
	{
		this.contentView.setBackgroundColor( this.pressedBgColor );
		this.iconView.setColorFilter( this.pressedTextColor );
		this.textView.setTextColor( this.pressedTextColor );
		this.arrowView.setColorFilter( this.pressedTextColor );
	}


	private void applyDisabledState()
	{
		this.contentView.setBackgroundColor( this.disabledBgColor );
		this.iconView.setColorFilter( this.disabledTextColor );
		this.textView.setTextColor( this.disabledTextColor );
		this.arrowView.setColorFilter( this.disabledTextColor );
	}
}
