// Stand-in for com.google.android.gms.common.ConnectionResult (play-services-basement; not used, to keep
// AndroidX out of this support-library app).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
