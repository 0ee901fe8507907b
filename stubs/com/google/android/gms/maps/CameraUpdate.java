// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps, not served).
// Describes a camera move; GoogleMap.moveCamera works out the new position from the map view's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom; // NaN keeps the current zoom
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        // Latitude spans are treated linearly here, while the library's map uses the Mercator
        // projection, so tall bounds away from the equator fit at another zoom.
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        // Largest zoom at which the bounds fit inside the view less the padding (see Projection's scale).
        double fit = Math.min(Math.log(Math.max(1, width - 2 * padding) * 360 / (256 * lngSpan)),
                Math.log(Math.max(1, height - 2 * padding) * 360 / (256 * latSpan))) / Math.log(2);
        float newZoom = (float) Math.max(2, Math.min(21, fit));
        return CameraPosition.fromLatLngZoom(new LatLng(bounds.southwest.latitude + latSpan / 2,
                bounds.southwest.longitude + lngSpan / 2), newZoom);
    }
}
