/*
 * Fills a people list row from a VehicleRow whose getVehicle() holds an AccidentPerson, showing
 * text fields, brand-coloured contact lines and at most one photo thumbnail. The inflated layout's
 * root must be a CustomListEntryView containing the named text views and photosLayout. setData is
 * called before the fields are filled, and update(vehicleRow, null) is called after them.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.util.List;

public class PeopleListAdapter extends ArrayAdapter<VehicleRow> {
    int layoutResource;

    public PeopleListAdapter(Context context, int layoutResource, List<VehicleRow> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        VehicleRow vehicleRow = getItem(position);

        // A recycled view keeps the previous person's text, visibility and thumbnails, so every
        // field below is set or hidden on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    layoutResource, parent, false);
        }

        int deleteButtonColor = MoparApp.brandMainColor;

        // The cast throws ClassCastException if the row holds anything other than an
        // AccidentPerson.
        AccidentPerson person = (AccidentPerson)vehicleRow.getVehicle();

        CustomListEntryView textEdit2View = (CustomListEntryView)convertView;
        textEdit2View.setData(vehicleRow);

        TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
        TextView roleTextView = (TextView)convertView.findViewById(R.id.roleTextView);
        TextView licenseTextView = (TextView)convertView.findViewById(R.id.licenseTextView);
        TextView addressTextView = (TextView)convertView.findViewById(R.id.addressButton);
        TextView phoneNumberTextView = (TextView)convertView.findViewById(R.id.phoneNumberButton);
        TextView emailTextView = (TextView)convertView.findViewById(R.id.emailButton);
        ViewGroup photosLayoutView = (ViewGroup)convertView.findViewById(R.id.photosLayout);

        // The name view stays visible and shows empty text for a null name, while the other fields
        // are hidden when empty.
        nameTextView.setText(person.name != null ? person.name : "");
        setTextOrHide(roleTextView, person.role);
        setTextOrHide(licenseTextView, person.license);
        setTextOrHide(addressTextView, person.address);
        setTextOrHide(phoneNumberTextView, person.phone);
        setTextOrHide(emailTextView, person.email);

        // Address, phone and email text take the brand main colour, the same value the report uses
        // for highlighted values.
        addressTextView.setTextColor(deleteButtonColor);
        phoneNumberTextView.setTextColor(deleteButtonColor);
        emailTextView.setTextColor(deleteButtonColor);

        final ThumbnailView thumbnail;

        // Clearing first removes any thumbnail left from the person this recycled view showed
        // before.
        photosLayoutView.removeAllViews();

        if (person.photoUri != null) {
            photosLayoutView.setVisibility(View.VISIBLE);
            // Each bind inflates a new thumbnail, so a load that finishes after the row is rebound
            // only touches a view already removed from the layout.
            thumbnail = (ThumbnailView)LayoutInflater.from(getContext()).inflate(R.layout.aa_thumbnail, null);

            ThumbnailLoader.load(getContext(), person.photoUri, new ThumbnailLoader.BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    // A null bitmap hides the thumbnail rather than leaving an empty frame.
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
        else {
            photosLayoutView.setVisibility(View.GONE);
        }

        textEdit2View.update(vehicleRow, null);

        return convertView;
    }

    /**
     * Null and "" both clear the text and collapse the view with GONE, so it takes no space; "abc"
     * sets the text and makes the view VISIBLE.
     */
    private static void setTextOrHide(TextView textView, String value) {
        boolean hasValue = value != null && !value.isEmpty();
        textView.setText(hasValue ? value : "");
        textView.setVisibility(hasValue ? View.VISIBLE : View.GONE);
    }
}
