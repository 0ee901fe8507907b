/*
 * Shows the accident's saved location, a map image plus the address kept in the accident's
 * description, and lets the user choose a new one or remove it. The map button asks for location
 * permissions, and the permission result opens the save-location dialog through the parent
 * fragment. Removal happens in two steps: markRemoved only hides the views and sets a flag, and
 * the stored address, coordinates and map image are erased and saved when setEditing(false) is
 * called later. While editing, the map button is disabled and the remove button is visible.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.PermissionHelper;
import com.obdaren.mopar.ownersapp.data.ConProvAccident;
import com.obdaren.vehicleinfo.ram.R;

/**
 * Shows the saved accident location with its map image and lets the user pick or remove it.
 */
public class AccidentLocationFragment extends ParentForwardingFragment implements Editable2 {

    /**
     * Last value passed to setEditing; refreshButtons reads it to switch the two buttons.
     */
    private boolean editing = false;
    /**
     * Pending removal set by markRemoved; it is cleared by unmarkRemoved or after
     * setEditing(false) has erased the stored location. While it is true, a rebuilt view hides the
     * location.
     */
    private boolean locationRemoved = false;
    /**
     * Null until onCreateView runs; refreshButtons checks it so setEditing may come first, but
     * markRemoved requires the view to exist.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.aa_accident_location_fragment, container, false);

        ConProvAccident prov = ConProvAccident.getInstance(getActivity());
        final AccidentData accident = prov.getAccident();

        View mapLocationButton = rootView.findViewById(R.id.mapLocationButton);
        View thumbnailLayout = rootView.findViewById(R.id.thumbnailLayout);
        TextView addressTextView = (TextView)rootView.findViewById(R.id.addressTextView);
        final ImageView mapImageView = (ImageView)rootView.findViewById(R.id.mapImageView);
        ImageView markerImageView = (ImageView)rootView.findViewById(R.id.markerImageView);
        View removeButton = rootView.findViewById(R.id.removeButton);

        mapLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ask for location permissions; the result opens the save-location dialog
                PermissionHelper.requestPermissionsForFragment((MainAct)getActivity(), AccidentLocationFragment.this, 1,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AccidentLocationFragment.this.markRemoved();

            }
        });
        markerImageView.setColorFilter(MoparApp.brandMainColor);

        Uri photoUri = accident.photoUri;
        String address = accident.description;

        // The location is shown only when no removal is pending and both the map URI and the
        // address exist; for example, an address saved without a map image hides both views.
        if (locationRemoved || photoUri == null || address == null) {
            // if there's no location data, there's nothing to show

            thumbnailLayout.setVisibility(View.GONE);

            addressTextView.setVisibility(View.GONE);
        } else {
            // load the map image into mapImageView

            ThumbnailLoader.load(getActivity(), photoUri, new ThumbnailLoader.BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    // A failed load hides only the map image, and the address text stays visible.
                    if (bitmap == null) {
                        mapImageView.setVisibility(View.GONE);
                    } else {
                        // fade in the map

                        mapImageView.setAlpha(0.0f);
                        mapImageView.animate().alpha(1.0f).setDuration(500);

                        mapImageView.setImageBitmap(bitmap);
                    }
                }
            });
            addressTextView.setText(address);
            thumbnailLayout.setVisibility(View.VISIBLE);
            addressTextView.setVisibility(View.VISIBLE);
        }

        // Applies any editing state set before the view was created.
        refreshButtons();

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Neither the request code nor the grant results are examined, so the dialog opens after
        // any permission response; request code 1 matches the map button's request.
        showDialogViaParent(new SaveLocationFragment(), "SaveLocation", 1);
    }

    /*
        implementation of Editable2
     */
    @Override
    public void setEditing(boolean editing) {
        this.editing = editing;

        refreshButtons();

        // Leaving editing commits a pending removal: markRemoved followed by setEditing(false)
        // erases and saves the location, while an unmarkRemoved in between cancels it.
        if (!editing && locationRemoved) {
            clearLocation();
            locationRemoved = false;
        }
    }

    private void refreshButtons() {

        if (rootView != null) {

            View mapLocationButton = rootView.findViewById(R.id.mapLocationButton);
            View removeButton = rootView.findViewById(R.id.removeButton);

            // The map button can be used only outside editing.
            mapLocationButton.setEnabled(!editing);

            removeButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        }
    }

    private void clearLocation() {

        ConProvAccident prov = ConProvAccident.getInstance(getActivity());
        AccidentData accident = prov.getAccident();

        // clear the address, the coordinates and the map image

        accident.description = null;
        accident.latitude = 0.0;
        accident.longitude = 0.0;
        accident.photoUri = null;

        // Persists the cleared fields, so a later onCreateView finds a null photoUri and
        // description and hides the location.
        prov.saveAccident(accident);
    }

    @Override
    public void markRemoved() {
        View thumbnailLayout = rootView.findViewById(R.id.thumbnailLayout);
        View addressTextView = rootView.findViewById(R.id.addressTextView);

        // the stored location is cleared when editing ends
        locationRemoved = true;

        thumbnailLayout.setVisibility(View.GONE);
        addressTextView.setVisibility(View.GONE);
    }

    @Override
    public void unmarkRemoved() {

        locationRemoved = false;
    }
}
