/*
 * Shows the five-minute parking warning when its broadcast arrives, but only while the main
 * activity reports being active. It holds a partial wake lock while it rereads the stored expiry
 * time and warning flag. It shows the warning if the current time is within a second of five
 * minutes before expiry, and clears the flag first so that later broadcasts do nothing.
 */
package com.obdaren.mopar.ownersapp.parkingreminder;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;

public class FiveMinutesWarningReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MoparApp app = (MoparApp) context.getApplicationContext();
        if (MainAct.isActive && MainAct.instance != null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire();
            boolean fiveMinuteAlert = app.getBooleanPreference("parking_alarm5min", false);
            long parkingTimestamp = app.getLongPreference("parking_timestamp", 0);
            // 300000 ms = five minutes before expiry
            long diff = parkingTimestamp - 300000 - System.currentTimeMillis();
            // Example: with expiry stored at 1,000,000 ms, diff is 700,000 minus now, so only
            // clock readings from 699,001 to 700,999 ms pass; a broadcast that arrives later than
            // that is dropped.
            if (fiveMinuteAlert && parkingTimestamp != 0 && Math.abs(diff) < 1000) {
                app.setBooleanPreference("parking_alarm5min", false);
                CommonUtils.showFiveMinuteWarning();
            }
            wakeLock.release();
        }
    }
}
