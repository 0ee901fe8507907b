// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps, not served). Keeps the flags.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled = true, compassEnabled = true, scrollGesturesEnabled = true,
            zoomGesturesEnabled = true, tiltGesturesEnabled = true, rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
        tiltGesturesEnabled = enabled;
        rotateGesturesEnabled = enabled;
    }
}
