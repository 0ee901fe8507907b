/*
 * Watches every touch on its way to the map and reports where each gesture starts and ends to the
 * listener. The event is still passed on unchanged to the children.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Map container that tells its listener when a finger goes down on the map and when the last one
 * is lifted. The touches still reach the map.
 */
public class TouchWrapper extends FrameLayout {

    private TouchListener listener;

    public TouchWrapper(Context context) {
        super(context);
    }

    public TouchWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTouchWrapperListener(TouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            // Masked actions are used so that multi-touch events match too. Extra fingers (pointer
            // down and up) report nothing, so a pinch gives one down and one up.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                // A cancelled gesture, such as one taken over by a parent, also counts as lifted,
                // so every reported down is followed by an up.
                case MotionEvent.ACTION_CANCEL:
                    listener.onTouchUp();
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface TouchListener {
        void onTouchDown();

        void onTouchUp();
    }
}
