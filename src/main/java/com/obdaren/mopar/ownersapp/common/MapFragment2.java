package com.obdaren.mopar.ownersapp.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Fragment hosting a map that notifies its parent fragment once it resumes.
 */
public class MapFragment2 extends android.support.v4.app.Fragment{

    private View view;
    private android.support.v4.app.Fragment parent;

    public interface MapReadyCallback {
        public void onMapReady();
    }

    MapReadyCallback listener;

    @Override
    public void onResume() {
        super.onResume();
        // The parent saved in onCreateView must implement MapReadyCallback, or this cast throws. The
        // parent must also have been set before this runs.
        listener = (MapReadyCallback) parent;
        listener.onMapReady();
    }

    private com.google.android.gms.maps.SupportMapFragment mapFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.map_sub_fragment, container, false);
        // Saved here so the ready callback can reach it later.
        parent = getParentFragment();

        GoogleMapOptions options = new GoogleMapOptions();
        // Initial camera is centred at 39.436193, -97.609864 at zoom 3.2.
        options.camera(CameraPosition.fromLatLngZoom(new LatLng(39.436193, -97.609864), 3.2f))
                .compassEnabled(false)
                .mapType(1)
                .rotateGesturesEnabled(false)
                .scrollGesturesEnabled(true)
                .tiltGesturesEnabled(false)
                .zoomControlsEnabled(false)
                .zoomGesturesEnabled(true);

        // Build and attach the map fragment only once.
        if (mapFragment == null) {
            mapFragment = com.google.android.gms.maps.SupportMapFragment.newInstance(options);
            android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.attachable_map, mapFragment);
            transaction.commit();
        }
        return view;
    }

    /**
     * Throws NullPointerException if called before onCreateView has created the map fragment.
     */
    public com.google.android.gms.maps.GoogleMap getMap() {
        return mapFragment.getMap();
    }

}
