// Stand-in for com.google.android.gms.maps.Projection (play-services-maps, not served).
// Maps screen points linearly around the camera target: 256 px span 360 degrees at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, camera.zoom));
    }

    public LatLng fromScreenLocation(Point point) {
        // Latitude is linear here, while the library projects with Mercator, so points far from
        // the target land elsewhere.
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) * degreesPerPixel(),
                camera.target.longitude + (point.x - width / 2.0) * degreesPerPixel());
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(width / 2.0 + (location.longitude - camera.target.longitude) / degreesPerPixel()),
                (int) Math.round(height / 2.0 - (location.latitude - camera.target.latitude) / degreesPerPixel()));
    }
}
