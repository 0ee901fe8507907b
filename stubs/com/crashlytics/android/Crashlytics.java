// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not served). Logs what it is given.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
    private static Crashlytics instance;

    public static synchronized Crashlytics getInstance() {
        if (instance == null) instance = new Crashlytics();
        return instance;
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
