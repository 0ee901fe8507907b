/*
 * Sits over a GoogleMap and, while the bound marker's info window is open, replays each touch into
 * the bound info view, shifted from screen coordinates to that view's own. bindMap and bindMarker
 * must both have been called. Until then, or while the window is closed, touches go straight to
 * the map.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Map container that makes the views inside a marker's info window touchable: the map draws the
 * window as a picture, so while it is shown, touches are handed to the info view placed above
 * the marker (centred on it, its bottom edge markerSize pixels over the marker point).
 */
public class MapWrapper extends FrameLayout {

    private GoogleMap map;
    private int markerSize;
    private Marker marker;
    private View infoView;

    public MapWrapper(Context context) {
        super(context);
    }

    public MapWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bindMap(GoogleMap map, int markerSize) {
        this.map = map;
        this.markerSize = markerSize;
    }

    public void bindMarker(Marker marker, View infoView) {
        this.marker = marker;
        this.infoView = infoView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (map != null && marker != null && marker.isInfoWindowShown() && infoView != null) {
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent copy = MotionEvent.obtain(ev);
            // Example: a marker at screen (300, 500), an info view of 200×100 and markerSize 40
            // give offsets (−200, −360). A touch at (300, 360) then lands at (100, 0), the view's
            // top centre, and one at (300, 460) lands at its bottom centre.
            copy.offsetLocation(-point.x + (infoView.getWidth() / 2), -point.y + infoView.getHeight() + markerSize);
            handled = infoView.dispatchTouchEvent(copy);
            copy.recycle();
        }
        // The map gets the event only when the info view did not consume it.
        return handled || super.dispatchTouchEvent(ev);
    }
}
