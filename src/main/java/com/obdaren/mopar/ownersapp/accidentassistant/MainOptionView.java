/*
 * Pressable row for a menu option that renders an observed ListItemModel. onFinishInflate tints
 * the arrow and the link color with the brand main color once. Each update stores the model and
 * fills the icon, title and subtitle. It shows a tappable detail text only when the model has both
 * detail text and a secondary listener. The primary listener is attached to the whole row, and a
 * disabled model dims and disables the row.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.util.Observable;
import java.util.Observer;

public class MainOptionView extends PressableLayout implements Observer
{
	/**
	 * The last model received through update; null until the first notification arrives.
	 */
	public ListItemModel option;


	public MainOptionView(Context context) {
		super( context );
	}


	public MainOptionView(Context context, AttributeSet attrs) {
		super( context, attrs );
	}


	public MainOptionView(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		int brandMainColor = MoparApp.brandMainColor;
		ImageView arrow = (ImageView)findViewById( R.id.arrow );
		TextView linkView = (TextView)findViewById( R.id.subTextView );

		arrow.setColorFilter( brandMainColor );

		linkView.setLinkTextColor( brandMainColor );
	}


	@Override
	public void update(Observable observable, Object data)
	{
		// Only ListItemModel observables may notify this view; any other Observable makes this
		// cast throw ClassCastException.
		ListItemModel itemData = (ListItemModel)observable;
		this.option = itemData;

		//
		// Initialize view references
		//
		ImageView icon = (ImageView)findViewById( R.id.iconView );
		TextView text = (TextView)findViewById( R.id.textView );
		TextView subText = (TextView)findViewById( R.id.subTextView );
		TextView detailText = (TextView)findViewById( R.id.subTextLink );

		//
		// Load data into the views
		//
		icon.setImageResource( itemData.getImageResId() );
		text.setText( itemData.getTitle() );
		subText.setText( itemData.getSubtitle() );

		//
		// Decide whether to show the secondary text view or not.
		//
		if( itemData.getDetail() != null && itemData.getSecondaryClickListener() != null ) {
			detailText.setText( itemData.getDetail() );
			detailText.setTextColor( MoparApp.brandMainColor );
			detailText.setOnClickListener( itemData.getSecondaryClickListener() );
			detailText.setVisibility( VISIBLE );
		}
		else {
			subText.setText( itemData.getSubtitle() );
			detailText.setVisibility( GONE );
		}

		//
		// Setup listeners
		//
		setOnClickListener( itemData.getPrimaryClickListener() );

		//
		// Set alpha/enabled state
		//
		if( itemData.isEnabled() ) {
			setAlpha( 1 );
			setEnabled( true );
		}
		else {
			// A disabled row is drawn at half opacity. setEnabled(false) also makes the inherited
			// PressableLayout touch handling ignore presses.
			setAlpha( 0.5f );
			setEnabled( false );
		}
	}
}
