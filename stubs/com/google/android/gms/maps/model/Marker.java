// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps, not served).
// Keeps what the app sets on it; showing the info window asks the map's InfoWindowAdapter for its view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.concurrent.atomic.AtomicReference;

public final class Marker {
    private final AtomicReference<GoogleMap.InfoWindowAdapter> infoWindowAdapter;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;
    private final float anchorU, anchorV;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; infoWindowAdapter is the map's current adapter. */
    public Marker(MarkerOptions options, AtomicReference<GoogleMap.InfoWindowAdapter> infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
        position = options.position;
        icon = options.icon;
        title = options.title;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = infoWindowAdapter.get();
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
