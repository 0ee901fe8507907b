/*
 * Fills one list entry per insurance row: getView reuses or inflates the entry view, copies the
 * row's InsuranceRecord into its text fields and starts a thumbnail load through a callback. Each
 * image view carries the record it was bound for as a tag, and the callback applies a bitmap only
 * while that tag still matches, because list entry views get rebound to other rows.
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

/**
 * Adapter for the insurance list view
 *
 */
public class AccidentListAdapter extends ArrayAdapter<VehicleRow> {
    /**
     * Layout inflated when no view is offered for reuse; its root must be a CustomListEntryView,
     * since getView casts the whole row view to that type.
     */
    int layoutResId;

    public AccidentListAdapter(Context context, int resource, List<VehicleRow> insuranceList) {
        super(context, resource, insuranceList);

        layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VehicleRow row = getItem(position);

        /*
            if convertView is null, we inflate our XML layout, otherwise it is reused
         */
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }

        // Each row's vehicle must be an InsuranceRecord, or the cast throws ClassCastException; it
        // is final so the callback below can compare it against the image view's tag.
        final InsuranceRecord record = (InsuranceRecord)row.getVehicle();
        CustomListEntryView listEntryView = (CustomListEntryView)convertView;

        listEntryView.setData(row);

        TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
        TextView streetTextView = (TextView) convertView.findViewById(R.id.streetTextView);
        TextView cityTextView = (TextView) convertView.findViewById(R.id.cityTextView);
        TextView policyNumberTextView = (TextView) convertView.findViewById(R.id.policyNumberTextView);
        TextView startDateTextView = (TextView) convertView.findViewById(R.id.startDateTextView);
        TextView endDateTextView = (TextView) convertView.findViewById(R.id.endDateTextView);
        TextView carInfoTextView = (TextView) convertView.findViewById(R.id.carInfoTextView);
        TextView vinTextView = (TextView) convertView.findViewById(R.id.vinTextView);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

        nameTextView.setText(record.name);
        // Concatenation turns null fields into the text "null". For example, a null address2 shows
        // as "Main St null".
        streetTextView.setText(record.address + " " + record.address2);
        cityTextView.setText(record.city + ", " + record.state + " " + record.zip);
        policyNumberTextView.setText(record.policyNumber);
        startDateTextView.setText(record.startDate);
        endDateTextView.setText(record.endDate);

        carInfoTextView.setText(record.carInfo);
        vinTextView.setText(record.vin);

        // load the insurance image
        imageView.setTag(R.id.imageView, record);
        // The record was stored in the image view's tag just before this call, so the callback can
        // tell whether the view still shows this row when the bitmap arrives.
        ThumbnailLoader.load(getContext(), record.photoUri, new ThumbnailLoader.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                // Reference comparison: if the view has since been rebound to another record, this
                // bitmap belongs to an old row and is dropped so the wrong photo is never shown.
                if (imageView.getTag(R.id.imageView) != record) {
                    return;
                }
                if (bitmap == null) {
                    // A record without a loadable photo hides the image view completely.
                    imageView.setVisibility(View.GONE);
                } else {
                    // fade in the image

                    imageView.setVisibility(View.VISIBLE);
                    // VISIBLE is set first because an earlier row may have left this reused view
                    // GONE; alpha then goes from 0 to 1 over 500 ms.
                    imageView.setAlpha(0.0f);
                    imageView.animate().alpha(1.0f).setDuration(500);

                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        // Runs after every field has been filled from the record.
        listEntryView.update(row, null);

        return convertView;
    }
}
