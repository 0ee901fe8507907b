/*
 * Adapts a list of RowState items to row views, reusing recycled views. A row view that implements
 * Observer becomes the only observer of its current row and is refreshed at once, so later changes
 * to that row redraw it. The select, edit and remove buttons take their click listeners from the
 * row. Rows tagged with an InsuranceRecord also get its text fields filled in and a thumbnail
 * loaded asynchronously.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.vehicleinfo.ram.R;

import java.util.List;
import java.util.Observer;

public class AccidentInfoAdapter extends ArrayAdapter<RowState>
{
	/**
	 * Layout inflated for each new row view when no recycled view is supplied.
	 */
	int layoutResId;

	public AccidentInfoAdapter(Context context, int resource, List<RowState> objects) {
		super(context, resource, objects);
		layoutResId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowState row = getItem(position);

		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);

		// First every observer of this row is cleared, then the recycled view is detached from
		// every row it may still observe, so each view tracks one row and each row one view;
		// update(row, null) syncs the view right away.
		row.deleteObservers();
		if (convertView instanceof Observer) {
			Observer ob = (Observer) convertView;
			for (int i = 0; i < getCount(); i++)
				getItem(i).deleteObserver(ob);
			row.addObserver(ob);
			ob.update(row, null);
		}

		bindButtons(convertView, row);

		if (row.getTag() instanceof InsuranceRecord)
		{
			bindAccidentInfo(convertView, (InsuranceRecord) row.getTag());
		}
		return convertView;
	}

	private void bindButtons(View convertView, RowState row) {
		View buyButton = convertView.findViewById(R.id.selectButton);
		View editButton = convertView.findViewById(R.id.editButton);
		View deleteButton = convertView.findViewById(R.id.removeButton);

		// A listener is set only when the button exists in the inflated layout and the row
		// supplies one.
		if (buyButton != null && row.getSelectClickListener() != null)
			buyButton.setOnClickListener(row.getSelectClickListener());

		if (editButton != null && row.getEditClickListener() != null)
			editButton.setOnClickListener(row.getEditClickListener());

		if (deleteButton != null && row.getRemoveClickListener() != null)
			deleteButton.setOnClickListener(row.getRemoveClickListener());
	}

	private void bindAccidentInfo(View rowView, final InsuranceRecord accident)
	{
		TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
		TextView streetTextView = (TextView) rowView.findViewById(R.id.streetTextView);
		TextView cityTextView = (TextView) rowView.findViewById(R.id.cityTextView);
		TextView policyNumberTextView = (TextView) rowView.findViewById(R.id.policyNumberTextView);
		TextView startDateTextView = (TextView) rowView.findViewById(R.id.startDateTextView);
		TextView endDateTextView = (TextView) rowView.findViewById(R.id.endDateTextView);
		TextView carInfoTextView = (TextView) rowView.findViewById(R.id.carInfoTextView);
		TextView vinTextView = (TextView) rowView.findViewById(R.id.vinTextView);
		final ImageView photoView = (ImageView) rowView.findViewById(R.id.imageView);

		// Bind values
		nameTextView.setText(accident.name);
		streetTextView.setText(accident.address + " " + accident.address2);
		cityTextView.setText(accident.city + ", " + accident.state + " " + accident.zip);
		policyNumberTextView.setText(accident.policyNumber);
		startDateTextView.setText(accident.startDate);
		endDateTextView.setText(accident.endDate);
		carInfoTextView.setText(accident.carInfo);
		vinTextView.setText(accident.vin);
		// The record is stored on the image view under the imageView key, so the asynchronous
		// callback below can tell whether the view has been rebound since.
		photoView.setTag(R.id.imageView, accident);
		ThumbnailLoader.load(getContext(), accident.photoUri, new ThumbnailLoader.BitmapCallback() {
			@Override
			public void onBitmap(Bitmap bitmap)
			{
				// If the recycled view now shows a different record, the late bitmap is ignored;
				// the comparison is by object identity.
				if(photoView.getTag(R.id.imageView) != accident)
				{
					return;
				}
				// A missing bitmap hides the image; a loaded one fades in from alpha 0 to 1 over
				// 500 ms.
				if(bitmap == null)
				{
					photoView.setVisibility(View.GONE);
				}
				else
				{
					photoView.setVisibility(View.VISIBLE);
					photoView.setAlpha(0);
					photoView.animate().alpha(1).setDuration(500);
					photoView.setImageBitmap(bitmap);
				}

			}
		});
	}
}
