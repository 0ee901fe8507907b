/*
 * Hands each broadcast to the Parse receiver, but logs any RuntimeException at debug level instead
 * of letting it crash the app.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParseBroadcastReceiver;

public class CustomParseBroadcastReceiver extends ParseBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only unchecked exceptions are caught. After one is logged, onReceive returns normally.
        try {
            super.onReceive(context, intent);
        } catch (RuntimeException e){
            Log.d("CustomBroadcastReceiver", e.toString());
        }
    }
}
