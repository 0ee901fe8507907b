/*
 * Runs as a started, unbound service that schedules in-process timers for the parking expiry and
 * for the optional five-minute warning, using the expiry time and flag stored in the app
 * preferences. onCreate reads these values and schedules each task for its remaining delay. Each
 * task rereads the preferences when it fires, so a cleared time or flag stops the service instead
 * of alerting, and a match becomes a broadcast to the receiver for that alert. The timers are
 * static, so all instances of the service share them.
 */
package com.obdaren.mopar.ownersapp.parkingreminder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obdaren.mopar.ownersapp.MoparApp;

import java.util.Timer;
import java.util.TimerTask;

public class ParkingAlarmService extends Service {

    private static Timer warningTimer = new Timer();
    private static Timer expiryTimer = new Timer();
    private MoparApp app;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        app = (MoparApp) getApplication();
        long parkingTimestamp = app.getLongPreference("parking_timestamp", 0);
        if (parkingTimestamp == 0) {
            stopSelf();
        }

        long diff = parkingTimestamp - System.currentTimeMillis();
        // Nothing is scheduled for an expiry time already in the past.
        if (diff > 0) {
            expiryTimer.schedule(new ParkingExpiryTask(), diff);

            boolean fiveMinuteAlert = app.getBooleanPreference("parking_alarm5min", false);
            if (fiveMinuteAlert) {
                // 300000 ms = five minutes before expiry
                long diff5 = parkingTimestamp - 300000 - System.currentTimeMillis();
                // With under five minutes left, only the warning is skipped; the expiry timer
                // stays scheduled.
                if (diff5 > 0) {
                    warningTimer.schedule(new FiveMinutesWarningTask(), diff5);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reschedules from the stored time.
        return START_STICKY;
    }

    private class ParkingExpiryTask extends TimerTask {

        @Override
        public void run() {
            long parkingTimestamp = app.getLongPreference("parking_timestamp", 0);
            long diff = parkingTimestamp - System.currentTimeMillis();
            if (parkingTimestamp == 0) {
                stopSelf();
            } else if (diff < 1000) {
                Intent intent = new Intent(app, ParkingExpiredReceiver.class);
                sendBroadcast(intent);
                stopSelf();
            }
        }
    }

    private class FiveMinutesWarningTask extends TimerTask {

        @Override
        public void run() {
            boolean fiveMinuteAlert = app.getBooleanPreference("parking_alarm5min", false);
            long parkingTimestamp = app.getLongPreference("parking_timestamp", 0);
            long diff = parkingTimestamp - 300000 - System.currentTimeMillis();
            if (!fiveMinuteAlert || parkingTimestamp == 0) {
                stopSelf();
            } else if (Math.abs(diff) < 1000) {
                Intent intent = new Intent(app, FiveMinutesWarningReceiver.class);
                sendBroadcast(intent);
            }
        }
    }
}
