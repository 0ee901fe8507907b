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
public class MapFragment2 extends android.support.v4.app.l{

    private View view;
    private android.support.v4.app.l parent;

    public interface MapReadyCallback {
        public void onMapReady();
    }

    MapReadyCallback listener;

    @Override
    public void v() {
        super.v();
        // The parent saved in a(...) must implement MapReadyCallback, or this cast throws. The
        // parent must also have been set before this runs.
        listener = (MapReadyCallback) parent;
        listener.onMapReady();
    }

    private com.google.android.gms.maps.g mapFragment;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.a(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.map_sub_fragment, container, false);
        // Saved here so the ready callback can reach it later.
        parent = n();

        GoogleMapOptions options = new GoogleMapOptions();
        // Initial camera is centred at 39.436193, -97.609864 at zoom 3.2.
        options.a(CameraPosition.a(new LatLng(39.436193, -97.609864), 3.2f))
                .d(false)
                .a(1)
                .h(false)
                .e(true)
                .g(false)
                .c(false)
                .f(true);

        // Build and attach the map fragment only once.
        if (mapFragment == null) {
            mapFragment = com.google.android.gms.maps.g.a(options);
            android.support.v4.app.t transaction = m().a();
            transaction.a(R.id.attachable_map, mapFragment);
            transaction.a();
        }
        return view;
    }

    /**
     * Throws NullPointerException if called before a(...) has created the map fragment.
     */
    public com.google.android.gms.maps.c_2 getMap() {
        return mapFragment.b();
    }

}
