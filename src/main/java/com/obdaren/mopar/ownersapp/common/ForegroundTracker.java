/*
 * Decides when the whole app leaves the foreground, using activity lifecycle callbacks on a single
 * shared instance. Starting an activity records it as current, cancels any pending background
 * check and marks the app foreground. Stopping an activity checks at once, while pausing posts a
 * check that runs 2000 ms later unless a start cancels it first. A check moves the app to
 * background only for the most recently started activity and outside configuration changes, then
 * publishes a BackgroundedEvent on the shared subject that subscribe or reset creates.
 */
package com.obdaren.mopar.ownersapp.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;

import rx.Subscription;

/**
 * Tracks the application's foreground/background state, aggregating
 * the state across all activities.
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ForegroundTracker.class.getName();

    public static class BackgroundedEvent {
        /**
         * Wall-clock milliseconds at the moment the app was judged backgrounded.
         */
        long timestamp;
        public BackgroundedEvent(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    private static ForegroundTracker instance;

    public static ForegroundTracker getInstance() {
        if (instance == null) {
            instance = new ForegroundTracker();
        }
        return instance;
    }


    private boolean inForeground;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that first
     * builds the instance; getInstance must first run on a thread with a Looper, such as the main
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable pendingBackground;
    private static int resumedCount = 0;
    private static int pausedCount = 0;
    private static int startedCount = 0;
    private static int stoppedCount = 0;
    private Activity currentActivity;

    public static boolean isResumed() {
        // The counts are static and never reset; after 3 resumes and 2 pauses this returns true.
        return resumedCount > pausedCount;
    }

    @Override
    public void	onActivityCreated(Activity activity, Bundle bundle) {

    }
    @Override
    public void	onActivityDestroyed(Activity activity) {

    }
    @Override
    public void	onActivityPaused(Activity activity) {
        pausedCount++;

        if (!activity.isChangingConfigurations()) {
            // Held weakly so the delayed check does not keep a finished activity alive; if the
            // activity has been collected, the check receives null and changes nothing.
            final WeakReference<Activity> ref = new WeakReference<>(activity);
            handler.postDelayed(pendingBackground = new Runnable() {
                public void run()
                {
                    checkBackgrounded(ref.get());
                }
            }, 2000);
        }
    }
    @Override
    public void	onActivityResumed(Activity activity) {
        resumedCount++;
    }
    @Override
    public void	onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }
    @Override
    public void	onActivityStarted(Activity activity) {
        startedCount++;
        currentActivity = activity;

        if (pendingBackground != null) {
            handler.removeCallbacks(pendingBackground);
        }

        if (!inForeground) {
            if (activity != null && !activity.isChangingConfigurations()) {
                inForeground = true;
                Log.w(TAG, "became foreground");
                Log.i(TAG, "still in foreground");
            }
        }
    }
    @Override
    public void	onActivityStopped(Activity activity) {
        stoppedCount++;

        if (pendingBackground != null) {
            handler.removeCallbacks(pendingBackground);
        }
        checkBackgrounded(activity);
    }

    private void checkBackgrounded(Activity activity) {
        // Only the most recently started activity can send the app to the background
        if (inForeground) {
            if (activity == currentActivity && activity != null && !activity.isChangingConfigurations()) {
                inForeground = false;
                Log.d(TAG, "SENDING BACKGROUNDED EVENT");
                if (eventBus != null) {
                    eventBus.onNext(new BackgroundedEvent(System.currentTimeMillis()));
                }
            } else {
                Log.i(TAG, "still foreground");
            }
        } else {
            Log.i(TAG, "still background");
        }
    }

    private static rx.subjects.Subject<Object, Object> eventBus;

    public Subscription subscribe(rx.Subscriber<Object> subscriber) {
        if (eventBus == null) {
            eventBus = new rx.subjects.SerializedSubject<>(rx.subjects.PublishSubject.create());
        }
        return eventBus.subscribe(subscriber);
    }

    public void reset() {
        eventBus = null;
        // Subscribers attached to the previous subject no longer receive events after this.
        eventBus = new rx.subjects.SerializedSubject<>(rx.subjects.PublishSubject.create());
    }

}
