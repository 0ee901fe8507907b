/*
 * Raises the parking-expired alert under a partial wake lock. It rereads the stored expiry time
 * and, once that time is due, clears both the time and the five-minute flag, vibrates for 500 ms
 * and posts the expiry notification.
 */
package com.obdaren.mopar.ownersapp.parkingreminder;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;

public class ParkingExpiredReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MoparApp app = (MoparApp) context.getApplicationContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wakeLock.acquire();
        long parkingTimestamp = app.getLongPreference("parking_timestamp", 0);
        long diff = parkingTimestamp - System.currentTimeMillis();
        // Alerts from one second before the stored expiry time on, also when late. A duplicate
        // broadcast does nothing.
        if (parkingTimestamp != 0 && diff < 1000) {
            // With the time zeroed and the flag false, each of the service's timer tasks calls
            // stopSelf the next time it runs instead of broadcasting.
            app.setLongPreference("parking_timestamp", 0);
            app.setBooleanPreference("parking_alarm5min", false);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            CommonUtils.showParkingExpiredNotification(context);
        }
        wakeLock.release();
    }
}
