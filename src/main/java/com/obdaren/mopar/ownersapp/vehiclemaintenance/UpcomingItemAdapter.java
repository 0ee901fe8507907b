/*
 * Turns a list of strings into text rows for a list container, each prefixed with a bullet.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdaren.vehicleinfo.ram.R;

import java.util.List;

/** Arrayadapter for upcoming maintenance items list */
public class UpcomingItemAdapter extends ArrayAdapter<String> {

	public UpcomingItemAdapter(Context context, List<String> items) {
		super(context, R.layout.vm_upcoming_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is passed in; the row layout's root must be a TextView
		// for both casts to hold.
		TextView view = (TextView)convertView;
		String item = getItem(position);
		
		if (view == null) {
			view = (TextView)View.inflate(getContext(), R.layout.vm_upcoming_item, null);
		}
		
		view.setText("\u2022 " + item);
		return view;
	}
}
