// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps, not served).
// Draws no map: it keeps the markers, camera position, map type, UiSettings and listeners the app
// hands it. The map view is the plain view of its SupportMapFragment.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    View view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private int mapType;
    private final UiSettings uiSettings = new UiSettings();
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private final AtomicReference<InfoWindowAdapter> infoWindowAdapter = new AtomicReference<>();

    GoogleMap(GoogleMapOptions options) {
        cameraPosition = options.camera != null ? options.camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
        mapType = options.mapType;
        uiSettings.zoomControlsEnabled = options.uiSettings.zoomControlsEnabled;
        uiSettings.compassEnabled = options.uiSettings.compassEnabled;
        uiSettings.scrollGesturesEnabled = options.uiSettings.scrollGesturesEnabled;
        uiSettings.zoomGesturesEnabled = options.uiSettings.zoomGesturesEnabled;
        uiSettings.tiltGesturesEnabled = options.uiSettings.tiltGesturesEnabled;
        uiSettings.rotateGesturesEnabled = options.uiSettings.rotateGesturesEnabled;
    }

    private int width() {
        return view != null ? view.getWidth() : 0;
    }

    private int height() {
        return view != null ? view.getHeight() : 0;
    }

    public void moveCamera(CameraUpdate update) {
        // This stub stores the new position and tells the listener, but nothing is redrawn.
        cameraPosition = update.apply(cameraPosition, width(), height());
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, width(), height());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, infoWindowAdapter);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        markers.clear();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        // This stub keeps the listener but never calls it, while the library calls it when the
        // user taps the map.
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // This stub keeps the listener but never calls it, while the library calls it when a
        // marker is tapped.
        onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter.set(adapter);
    }

    /** Hands the callback a plain bitmap of the map view's size, later on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        // The bitmap stays blank here, while the library fills it with the rendered map.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width()), Math.max(1, height()), Bitmap.Config.ARGB_8888);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
