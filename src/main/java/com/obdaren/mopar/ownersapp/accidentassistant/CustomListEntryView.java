/*
 * Row view for an expandable list entry that mirrors an observed VehicleRow. setData detaches from
 * the previous row, removing its observer registration and the click listeners it installed. It
 * then observes the new row and wires each of that row's listeners to the child view with the
 * matching id. On each notification, update compares the row's expanded flag with editMode to show
 * or hide the edit controls. It compares the row's selected flag with the local expanded flag to
 * animate the collapsible section open or closed.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CustomListEntryView extends FrameLayout implements Observer
{
	/**
	 * The colors are resolved once in onFinishInflate. applyColors reads them, so it must not run
	 * before inflation completes.
	 */
	private int borderColor;
	private int iconColor;
	private int selectedTextColor;
	private boolean editMode = false;
	private boolean expanded = false;
	/**
	 * Ids of the child views that received a listener from the current row, kept so setData can
	 * clear exactly those listeners later.
	 */
	private List<Integer> listenerViewIds = new ArrayList<Integer>();
	/**
	 * Held weakly so this view does not keep a replaced row alive. If the row was already
	 * collected, setData simply skips deleteObserver.
	 */
	private WeakReference<VehicleRow> dataRef;


	public CustomListEntryView(Context context) {
		super(context);
	}


	public CustomListEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public CustomListEntryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		ImageView arrow = (ImageView)findViewById( R.id.listEntryArrow );
		View borderView = findViewById( R.id.borderView );
		TextView nameTextView = (TextView)findViewById( R.id.nameTextView );
		ImageView editIcon = (ImageView)findViewById( R.id.editIcon );

		this.borderColor = MoparApp.brandMainColor;
		this.iconColor = MoparApp.brandSecondaryColor;
		this.selectedTextColor = getResources().getColor( R.color.k70 );

		borderView.setBackgroundColor( this.borderColor );
		arrow.setColorFilter( this.iconColor );
		editIcon.setColorFilter( this.iconColor );
		nameTextView.setTextColor( this.iconColor );
	}


	private void applyColors()
	{
		ImageView arrow = (ImageView)findViewById( R.id.listEntryArrow );
		View borderView = findViewById( R.id.borderView );
		TextView nameTextView = (TextView)findViewById( R.id.nameTextView );
		ImageView editIcon = (ImageView)findViewById( R.id.editIcon );

		if( this.expanded ) {
			borderView.setBackgroundColor( this.borderColor );
			arrow.setColorFilter( this.borderColor );
			editIcon.setColorFilter( this.borderColor );
			nameTextView.setTextColor( this.selectedTextColor );
		}
		else {
			borderView.setBackgroundColor( this.borderColor );
			arrow.setColorFilter( this.iconColor );
			editIcon.setColorFilter( this.iconColor );
			nameTextView.setTextColor( this.iconColor );
		}
	}


	public void setData(VehicleRow data)
	{
		//
		// Remove the current data observers & listeners
		//
		if( this.dataRef != null && this.dataRef.get() != null ) {
			this.dataRef.get().deleteObserver( this );
		}

		// Old listeners are cleared before new ones are attached, so a reused view cannot fire the
		// previous row's handlers.
		for( int id : this.listenerViewIds ) {
			View view = findViewById( id );
			if( view != null ) {
				view.setOnClickListener( null );
			}
		}
		this.listenerViewIds.clear();

		//
		// Add the new observer/listeners
		//
		if( data != null ) {
			this.dataRef = new WeakReference<>( data );
			data.addObserver( this );

			// The SparseArray keys are child view ids. An id with no matching view in this layout
			// is skipped and not recorded.
			SparseArray<OnClickListener> listeners = data.getClickListeners();
			if( listeners != null ) {
				for( int i=0; i<listeners.size(); i++ ) {
					//
					// Store the IDs entered to be able to remove the listeners later
					//
					int id = listeners.keyAt( i );
					OnClickListener listener = listeners.get( id );
					View view = findViewById( id );
					if( view != null ) {
						this.listenerViewIds.add( id );
						view.setOnClickListener( listener );
					}
				}
			}
		}
	}


	@Override
	public void update(Observable observable, Object data)
	{
		VehicleRow row = (VehicleRow)observable;
		boolean expanded = row.isExpanded();
		boolean selected = row.isSelected();

		// Edit mode follows the row's expanded flag, while the visual expansion follows its
		// selected flag. The two checks are independent, so one notification can change both.
		if( !this.editMode && expanded ) {
			showEditControls();
		}
		else if( this.editMode && !expanded ) {
			hideEditControls();
		}

		if( !this.expanded && selected ) {
			expand();
		}
		else if( this.expanded && !selected ) {
			collapse();
		}
	}


	private void expand()
	{
		// The guard makes repeated calls harmless. The arrow rotation and fill fade reuse the
		// duration returned by the section animation, so all three finish together.
		if( !this.expanded ) {
			this.expanded = true;

			View fillView = findViewById( R.id.fillView );
			final ImageView arrow = (ImageView)findViewById( R.id.listEntryArrow );
			final ViewGroup collapsableView = (ViewGroup)findViewById( R.id.collapsableView );

			// applyColors branches on the expanded flag, so it has to run after that flag is
			// flipped.
			applyColors();

			long duration = ViewAnimUtils.expandView( collapsableView );
			arrow.animate()
				.rotation( -180f )
				.setDuration( duration );

			fillView.animate()
				.alpha( 1 )
				.setDuration( duration );
		}
	}


	private void collapse()
	{
		if( this.expanded ) {
			this.expanded = false;

			View fillView = findViewById( R.id.fillView );
			final ImageView arrow = (ImageView)findViewById( R.id.listEntryArrow );
			final ViewGroup collapsableView = (ViewGroup)findViewById( R.id.collapsableView );

			applyColors();

			long duration = ViewAnimUtils.collapseView( collapsableView );
			arrow.animate()
				.rotation( 0 )
				.setDuration( duration );

			fillView.animate()
				.alpha( 0 )
				.setDuration( duration );
		}
	}


	private void showEditControls()
	{
		if( !this.editMode ) {
			View remButton = findViewById( R.id.removeEntryButton );
			View editButton = findViewById( R.id.editButton );
			View arrow = findViewById( R.id.listEntryArrow );
			View editIcon = findViewById( R.id.editIcon );
			View indent = findViewById( R.id.indentView );

			remButton.setVisibility( VISIBLE );
			editButton.setVisibility( VISIBLE );
			// In edit mode the arrow is replaced by the edit icon and the row content is indented.
			arrow.setVisibility( GONE );
			editIcon.setVisibility( VISIBLE );
			indent.setVisibility( VISIBLE );

			this.editMode = true;
		}
	}


	private void hideEditControls()
	{
		if( this.editMode ) {
			View remButton = findViewById( R.id.removeEntryButton );
			View editButton = findViewById( R.id.editButton );
			View arrow = findViewById( R.id.listEntryArrow );
			View editIcon = findViewById( R.id.editIcon );
			View indent = findViewById( R.id.indentView );

			remButton.setVisibility( GONE );
			editButton.setVisibility( GONE );
			arrow.setVisibility( VISIBLE );
			editIcon.setVisibility( GONE );
			indent.setVisibility( GONE );

			this.editMode = false;
		}
	}
}
