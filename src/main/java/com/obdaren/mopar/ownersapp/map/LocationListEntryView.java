/*
 * Row view for one location that observes its LocationModel and rebinds the name, address,
 * distance and list number whenever the model notifies. A model must be attached through setData,
 * because that call also moves the observer registration.
 */
package com.obdaren.mopar.ownersapp.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class LocationListEntryView extends RelativeLayout implements Observer
{

	protected LocationModel model;

	public LocationListEntryView(Context context)
	{
		super(context);
	}

	public LocationListEntryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LocationListEntryView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	protected String formatDistance(float distance)
	{
		// One decimal place, so 12.34 gives "12.3" followed by a space and the lowercased miles
		// string.
		DecimalFormat format = new DecimalFormat("0.0");
		
		// Get suffix string
		String miles = getResources().getString(R.string.Accident_Assistant_Find_a_Repair_Shop_Miles);

		// Set distance to [# miles] 
		String formattedDistance = format.format(distance);
		return formattedDistance + " " + miles.toLowerCase(Locale.ENGLISH);
	}

	public void setData(LocationModel data)
	{

		// Unregistering from the previous model stops a recycled row from rebinding when a model
		// it no longer shows changes.
		if (model != null)
		{
			model.deleteObserver(this);
		}

		model = data;

		if (model != null)
		{
			model.addObserver(this);
			// Binds at once, because adding an observer alone does not trigger update.
			update(model, null);
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		bindLocationViews();
		bindLocationNumber();
	}

	private void bindLocationViews()
	{
		// The inflated layout must contain all these ids, or the calls below throw
		// NullPointerException.
		TextView nameText = (TextView) findViewById(R.id.location_name);
		TextView addressText = (TextView) findViewById(R.id.location_address);
		TextView distanceText = (TextView) findViewById(R.id.location_distance);
		ImageView mapIndicator = (ImageView) findViewById(R.id.location_arrow);
		
		LocationInfo info = model.getLocation();

		mapIndicator.setColorFilter(MoparApp.brandMainColor);
		addressText.setText(info.getAddress());
		addressText.setTextColor(MoparApp.brandMainColor);
		
		nameText.setText(info.name);
		// A distance of exactly 0 leaves the distance text as it was.
		if (info.distance != 0)
			distanceText.setText(formatDistance(info.distance));
	}

	private void bindLocationNumber()
	{
		TextView t = (TextView) findViewById(R.id.location_number);
		t.setText(Integer.toString(model.getPosition()));
	}
}
