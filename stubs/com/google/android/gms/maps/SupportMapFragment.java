// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps, not served).
// Its view is a plain View; getMap() returns the GoogleMap made from the options.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map = new GoogleMap(new GoogleMapOptions());

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.map = new GoogleMap(options);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new View(inflater.getContext());
        return map.view;
    }

    public GoogleMap getMap() {
        // This stub never returns null, even before onCreateView, while the library returns null
        // until the map is ready.
        return map;
    }
}
