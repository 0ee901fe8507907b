package com.obdaren.mopar.ownersapp.myvehicles;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * Service that handles each start intent on its own worker thread and stops itself afterwards
 */
public abstract class BackgroundIntentService extends Service {
    /**
     * volatile because these are set in onCreate and read in onStart and onDestroy.
     */
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    private String name;
    private boolean redeliverIntent;

    /**
     * @param name Name used to build thread identifier
     */
    public BackgroundIntentService(String name) {
        super();
        this.name = name;
    }

    /**
     * Work method to be filled in by subclasses
     *
     * @param intent
     */
    protected abstract void onHandleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        // One lowest-priority worker per service instance, so intents are handled one at a time in
        // arrival order.
        HandlerThread thread = new HandlerThread("IntentService[" + name + "]", Process.THREAD_PRIORITY_LOWEST);
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = serviceHandler.obtainMessage();
        // The startId travels with the intent so the handler can stop the service for that start
        // only.
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // Unless redeliverIntent is set, a killed process does not restart the service for pending
        // intents.
        return redeliverIntent ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting drops any intents still queued and ends the worker thread.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles queued intents on the worker thread
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            // stopSelf(startId) stops the service only if no newer start has arrived.
            stopSelf(msg.arg1);
        }
    }

}
