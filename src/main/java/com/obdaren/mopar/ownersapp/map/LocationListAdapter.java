/*
 * Adapts a list of locations to row views, wrapping each in a LocationModel that carries its
 * 1-based list number and a selected flag. getView binds a row to its model and routes taps on the
 * row or its address to the LocationClickListener, passing that row's LocationInfo.
 * setSelectedLocation updates the models, and each bound row observes its model, so visible rows
 * rebind as the flags change.
 */
package com.obdaren.mopar.ownersapp.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends ArrayAdapter<LocationModel> {

	Context context;
	int layoutResId;
	LocationClickListener listener;

	public LocationListAdapter(Context context, int layoutResourceId,
								   List<LocationInfo> locations, LocationClickListener listener) {
		super(context, layoutResourceId, toItems(locations));
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, and setData moves the row's observer to the new model. The click
		// listeners are replaced on each bind, so a tap always reports the location currently
		// shown.
		LocationListEntryView view = (LocationListEntryView) convertView;
		if (view == null) {
			view = (LocationListEntryView) LocationListEntryView.inflate(this
					.getContext(), layoutResId, null);
		}

		View addressView = view.findViewById(R.id.location_address);
		final LocationModel model = getItem(position);
		final LocationInfo dealer = model.getLocation();

		view.setData(model);

		if (addressView != null) {
			addressView
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							listener.onAddressClick(dealer);
						}
					});
		}

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onItemClick(dealer);
			}
		});

		return view;
	}

	public void setSelectedLocation(LocationInfo dealer) {
		for (int i = 0; i < getCount(); i++) {
			LocationModel item = getItem(i);
			// Matches by reference, not equals, so only the same LocationInfo instance becomes
			// selected; every item notifies its observers, even when its flag does not change.
			item.setSelected(dealer == item.getLocation());
		}
	}

	/**
	 * A null list gives an empty adapter; numbering starts at 1, so the third location shows 3.
	 */
	private static List<LocationModel> toItems(List<LocationInfo> locations) {
		List<LocationModel> items = new ArrayList<LocationModel>();
		if (locations != null) {
			int i = 1;
			for (LocationInfo location : locations) {
				LocationModel item = new LocationModel();
				item.setPosition(i++);
				item.setLocation(location);
				item.setSelected(false);
				items.add(item);
			}
		}
		return items;
	}

	public interface LocationClickListener {
		void onItemClick(LocationInfo location);

		void onAddressClick(LocationInfo location);
	}
}
