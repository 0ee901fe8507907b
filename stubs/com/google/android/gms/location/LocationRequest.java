// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location; its
// signatures need the unserved play-services-base).
package com.google.android.gms.location;

public final class LocationRequest {
    private int priority = 102;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
