/*
 * Loads each asset font path once and reuses the result, holding the lock across the load so
 * concurrent callers do not load the same path twice.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Caches {@link Typeface}s loaded from the assets folder.
 */
public class TypefaceCache {
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(Context c, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e("Typefaces", "Could not get typeface '" + assetPath + "' because " + e.getMessage());
                    // Failures are not cached, so a later call for the same path tries again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
