/*
 * Builds its child map fragment once, on the first view creation, and reports readiness to the
 * parent in onStart. The flag set in onActivityCreated makes that report happen once per activity
 * creation. The report only comes after the pending child transaction has been forced through, so
 * the map fragment is attached when the parent hears about it.
 */
package com.obdaren.mopar.ownersapp.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Fixed small map centred on the "latitude"/"longitude" arguments, with every gesture off. Its
 * parent fragment must implement MapAttachedListener: it is told once the map can be had from
 * getMap().
 */
public class CaptiveMapFragment extends Fragment {

    public interface MapAttachedListener {
        void onMapAttached();
    }

    private SupportMapFragment mapFragment;
    private boolean attachPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_sub_fragment, container, false);

        // The field outlives view recreation, so a fragment that comes back from the back stack
        // keeps its map instead of adding a second one.
        if (mapFragment == null) {
            Bundle args = getArguments();
            // Arguments must be set before the view is made. A missing key reads as 0.0, which
            // centres the map on latitude 0, longitude 0.
            LatLng target = new LatLng(args.getDouble("latitude"), args.getDouble("longitude"));
            GoogleMapOptions options = new GoogleMapOptions()
                    .camera(CameraPosition.fromLatLngZoom(target, 15f))
                    .mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .zoomControlsEnabled(false)
                    .compassEnabled(false)
                    .scrollGesturesEnabled(false)
                    .zoomGesturesEnabled(false)
                    .tiltGesturesEnabled(false)
                    .rotateGesturesEnabled(false);
            mapFragment = SupportMapFragment.newInstance(options);
            getChildFragmentManager().beginTransaction().add(R.id.attachable_map, mapFragment).commit();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        attachPending = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (attachPending) {
            attachPending = false;
            // Runs the add committed in onCreateView right now, so the map fragment exists by the
            // time the parent calls getMap.
            getChildFragmentManager().executePendingTransactions();
            ((MapAttachedListener) getParentFragment()).onMapAttached();
        }
    }

    /**
     * Valid only after onCreateView has run; before that mapFragment is still null.
     */
    public GoogleMap getMap() {
        return mapFragment.getMap();
    }
}
