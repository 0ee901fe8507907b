/*
 * Watches all touches on a list container for a quick left-to-right swipe and reports it through
 * FlingListener. Every event is intercepted, recorded as a timestamped point and passed by hand to
 * the first child. Points older than swipeWindowMs are dropped each time a new one is made, so
 * only about the last 50 ms of movement is compared.
 */
package com.obdaren.mopar.ownersapp.findadealer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.obdaren.mopar.ownersapp.MoparApp;

import java.util.LinkedList;

public class DealerListFrameLayout extends FrameLayout
{

    // Touch Tracking
    private final long swipeWindowMs = 50;
    /**
     * The minimum swipe length in density-independent units; recordTouch divides the pixel
     * distance by MoparApp.displayDensity before comparing.
     */
    private final long swipeThreshold = 50;
    private LinkedList<TouchPoint> touchHistory;

    public interface FlingListener
    {

        void onFling();
    }

    private FlingListener flingListener;

    public void setOnFlingListener(FlingListener listener)
    {
        this.flingListener = listener;
    }

    public DealerListFrameLayout(Context context)
    {
        super(context);
        touchHistory = new LinkedList<>();
    }

    public DealerListFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchHistory = new LinkedList<>();
    }

    public DealerListFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        touchHistory = new LinkedList<>();
    }

    // Intercept these so we can pick up touch events
    @Override public boolean onInterceptTouchEvent(MotionEvent event)
    {
        recordTouch(event);
        // Returning true routes the rest of the gesture to onTouchEvent, which alone passes events
        // on to the child.
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        recordTouch(event);
        // The child gets events only through this call, so a first child must exist or getChildAt
        // returns null and this throws.
        getChildAt(0).dispatchTouchEvent(event);
        return true;
    }

    public void discardStaleTouches()
    {
        long now = System.currentTimeMillis();
        long oldest = now - swipeWindowMs;

        int maxSize = touchHistory.size();
        // Points are appended in time order, so stale ones sit at the head; the loop runs at most
        // the starting size.
        for (int i = 0; i < maxSize && touchHistory.peek() != null && touchHistory.peek().time < oldest; i++)
        {
            touchHistory.poll();
        }
    }

    private void recordTouch(MotionEvent event)
    {
        TouchPoint tp;
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                tp = new TouchPoint(event.getX(), event.getY(), System.currentTimeMillis());
                touchHistory.add(tp);
                break;
            case MotionEvent.ACTION_MOVE:
                tp = new TouchPoint(event.getX(), event.getY(), System.currentTimeMillis());
                touchHistory.add(tp);
                break;
            default:
                // Up, cancel and any other action end the gesture and empty the history, so the
                // check below sees fewer than two points.
                touchHistory.clear();
                break;
        }

        if (touchHistory.size() >= 2)
        {
            float firstX = touchHistory.peekFirst().x;
            float lastX = touchHistory.peekLast().x;

            float firstY = touchHistory.peekFirst().y;
            float lastY = touchHistory.peekLast().y;
            float distance = (float) Math.sqrt(((firstX - lastX) * (firstX - lastX) + (firstY - lastY) * (firstY - lastY)));

            boolean isHorizontal = Math.abs(firstX - lastX) > Math.abs(firstY - lastY);

            // Example at density 2.0: a first point at (100, 0) and a last at (250, 20) are about
            // 151.3 px apart, or 75.7 units, horizontal and rightward, so onFling fires. It can
            // fire again on later moves while the window still holds such a swipe, and
            // flingListener must be set by then.
            if ((isHorizontal && (lastX - firstX > 0) && (distance / MoparApp.displayDensity > swipeThreshold)))
            {
                // It was a fling event (L-R)
                flingListener.onFling();
            }
        }
    }

    class TouchPoint
    {

        float x, y;
        long time;

        public TouchPoint(float xx, float yy, long ttime)
        {
            x = xx;
            y = yy;
            time = ttime;
            // Each time we create a new TouchPoint, we take this opportunity to get rid of stale ones
            discardStaleTouches();
        }
    }
}
