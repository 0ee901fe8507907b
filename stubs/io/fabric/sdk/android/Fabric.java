// Stand-in for io.fabric.sdk.android.Fabric (Fabric, not served). Logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * This stub only logs each kit's class name and ignores the context, whereas Fabric's with
     * starts every kit it is given.
     */
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "initialized kit " + kit.getClass().getName());
        }
        if (singleton == null) singleton = new Fabric();
        return singleton;
    }
}
