/*
 * Lets a layout catch a leftward swipe or a touch on its right half and report either to a
 * SwipeListener through onSwipe. Once a listener is set, onInterceptTouchEvent takes every touch,
 * and onTouchEvent records the event, checks it for a swipe and passes it on to the first child.
 * Down and move events are kept in touchHistory with timestamps; creating a sample drops samples
 * older than 50 ms, so a swipe is judged only over the most recent motion, and any other action
 * clears the history.
 */
package com.obdaren.mopar.ownersapp.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.obdaren.mopar.ownersapp.MoparApp;

import java.util.LinkedList;

/**
 * Layout that watches its touches for a leftward swipe or a touch on its right half, reports
 * them to a SwipeListener and forwards the touch events to its first child
 */
public class TabletGestureDetector extends LinearLayout {

    // Class to hold and store the touch events and move timestamp
    class TouchSample {
        float x, y;
        long time;

        /**
         * Expiry runs before the new sample is added to the list, so it trims only earlier
         * entries.
         */
        public TouchSample(float x, float y, long time) {
            this.x = x;
            this.y = y;
            this.time = time;
            // Drops the samples older than the swipe window
            expireOldTouches();
        }
    }

    /**
     * Oldest sample at the head, newest at the tail; filled by recordAndDetect and trimmed by
     * expireOldTouches.
     */
    private LinkedList<TouchSample> touchHistory;
    private final long tapWindowMs = 50;
    private final long swipeWindowMs = 50;
    private SwipeListener listener;

    public TabletGestureDetector(Context context) {
        super(context);
        touchHistory = new LinkedList<TouchSample>();
    }

    public TabletGestureDetector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchHistory = new LinkedList<TouchSample>();
    }

    public TabletGestureDetector(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchHistory = new LinkedList<TouchSample>();
    }

    public void setOnActionListener(SwipeListener listener) {
        this.listener = listener;
        // Clearing keeps samples gathered under a previous listener from forming a swipe for the
        // new one.
        touchHistory.clear();
    }

    // 2 functions to process all the swipes
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without a listener touches reach the children as usual; with one, returning true makes
        // this layout take the whole gesture, and the child only sees what onTouchEvent forwards.
        if (listener == null) {
            return false;
        }
        recordAndDetect(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            // Notify the listener if the touch is on the right side of the view
            if (event.getX() > getWidth() / 2f) {
                listener.onSwipe();
            }

            recordAndDetect(event);

            getChildAt(0).dispatchTouchEvent(event);

            return true;
        }

        return false;
    }

    public void expireOldTouches() {
        // Samples are in time order, so the loop stops at the first one inside the window.
        long oldest = System.currentTimeMillis() - swipeWindowMs;

        while (!touchHistory.isEmpty()) {
            if (touchHistory.peek() == null)
                break;

            long time = touchHistory.peek().time;

            if (time < oldest) {
                touchHistory.poll();
            } else {
                break;
            }
        }
    }

    private void recordAndDetect(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchHistory.add(new TouchSample(event.getX(), event.getY(), System.currentTimeMillis()));
                break;

            case MotionEvent.ACTION_MOVE:
                touchHistory.add(new TouchSample(event.getX(), event.getY(), System.currentTimeMillis()));
                break;

            // Up, cancel and any other action end the gesture and clear the history, so no swipe
            // spans two gestures.
            default:
                touchHistory.clear();
        }

        if (touchHistory.size() >= 2) {
            final float startX = touchHistory.peekFirst().x;
            final float endX = touchHistory.peekLast().x;
            final float startY = touchHistory.peekFirst().y;
            final float endY = touchHistory.peekLast().y;

            // A swipe needs mostly horizontal leftward travel between the oldest and newest
            // samples, longer than 50 after dividing by displayDensity; at density 2, moving 120
            // px left and 20 px down gives about 121.7, divided by 2 is 60.8, which fires onSwipe.
            float dist = (float) Math.sqrt((startX - endX) * (startX - endX) + (startY - endY) * (startY - endY));

            boolean h = Math.abs(startX - endX) > Math.abs(startY - endY);

            if (listener != null && h && startX - endX > 0 && (dist / MoparApp.displayDensity) > 50) {
                listener.onSwipe();

                getChildAt(0).dispatchTouchEvent(event);
            }
        }
    }

    public interface SwipeListener {
        void onSwipe();
    }

}
