/*
 * Fills a vehicle list row from a VehicleRow holding an AccidentVehicle: name, year-make-model,
 * insurance and plate lines, plus one thumbnail per stored photo. The row layout's root must be a
 * CustomListEntryView, which receives setData before binding and update(vehicleRow, null) after
 * it. Thumbnails load asynchronously through ThumbnailLoader.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the accident vehicles.
 */
public class VehicleListAdapter extends ArrayAdapter<VehicleRow> {
    int layoutResource;

    public VehicleListAdapter(Context context, int layoutResource, List<VehicleRow> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        VehicleRow vehicleRow = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(layoutResource, parent, false);
        }

        // getVehicle is cast to AccidentVehicle, so this adapter works only with rows built from
        // vehicles.
        AccidentVehicle vehicle = (AccidentVehicle) vehicleRow.getVehicle();

        CustomListEntryView customListEntryView = (CustomListEntryView)convertView;
        customListEntryView.setData(vehicleRow);

        TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
        TextView yearMakeModelTextView = (TextView)convertView.findViewById(R.id.yearMakeModelTextView);
        TextView insuranceTextView = (TextView)convertView.findViewById(R.id.insuranceTextView);
        TextView plateTextView = (TextView)convertView.findViewById(R.id.plateTextView);
        ViewGroup photosLayoutView = (ViewGroup)convertView.findViewById(R.id.photosLayout);

        // The name view always stays visible and is empty for null, while the other three lines
        // collapse when empty.
        nameTextView.setText(vehicle.name != null ? vehicle.name : "");
        setTextOrHide(yearMakeModelTextView, vehicle.yearMakeModel);
        setTextOrHide(insuranceTextView, vehicle.insurance);
        setTextOrHide(plateTextView, vehicle.plate);

        // Non-null photo slots are gathered in order, so a vehicle with only photo2Uri and
        // photo3Uri gets two thumbnails, photo2 first.
        List<Uri> photoUris = new ArrayList<Uri>();

        if (vehicle.photo1Uri != null) photoUris.add(vehicle.photo1Uri);
        if (vehicle.photo2Uri != null) photoUris.add(vehicle.photo2Uri);
        if (vehicle.photo3Uri != null) photoUris.add(vehicle.photo3Uri);

        // A recycled view still holds the previous vehicle's thumbnails, so they are cleared
        // before new ones are added; the layout is hidden when no slot has a photo.
        photosLayoutView.removeAllViews();
        photosLayoutView.setVisibility(photoUris.size() == 0 ? View.GONE : View.VISIBLE);

        for (Uri photoUri : photoUris) {
            // A new thumbnail view is made for each photo on each bind, so a late callback after
            // rebinding only affects a view no longer in the layout.
            final ThumbnailView thumbnail = (ThumbnailView)LayoutInflater.from(getContext()).inflate(R.layout.aa_thumbnail, null);

            ThumbnailLoader.load(getContext(), photoUri, new ThumbnailLoader.BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    // A failed decode hides only that thumbnail; the others stay visible.
                    if (bitmap == null) {
                        thumbnail.setVisibility(View.GONE);
                    } else {
                        thumbnail.showBitmap(bitmap, true);
                    }
                }
            });

            thumbnail.setEditing(false);
            photosLayoutView.addView(thumbnail);
        }

        customListEntryView.update(vehicleRow, null);

        return convertView;
    }

    /**
     * Null and "" both give empty text and GONE, so the line takes no space; any other string is
     * shown and made VISIBLE.
     */
    private static void setTextOrHide(TextView textView, String value) {
        boolean hasValue = value != null && !value.isEmpty();
        textView.setText(hasValue ? value : "");
        textView.setVisibility(hasValue ? View.VISIBLE : View.GONE);
    }
}
