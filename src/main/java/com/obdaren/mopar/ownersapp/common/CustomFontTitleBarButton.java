/*
 * A title-bar text button that swaps its background drawable and text color between normal,
 * pressed and disabled. setEnabled sets the normal or disabled look. Touch toggles between pressed
 * and normal while the button is enabled. The constructor applies no look, so the XML look stays
 * until setEnabled or a touch runs.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obdaren.vehicleinfo.ram.R;

public class CustomFontTitleBarButton extends CustomFontTextView {
    private int disabledTextColor;
    private int pressedTextColor;
    private int normalTextColor;

    public CustomFontTitleBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The disabled text reuses the disabled button background color resource.
        disabledTextColor = getResources().getColor(R.color.button_disabled_backgroud);
        pressedTextColor = getResources().getColor(R.color.p2_title_bar_background);
        normalTextColor = Color.WHITE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled){
            this.setBackgroundResource(R.drawable.button_title_bar_normal );
            setTextColor(normalTextColor);
        } else {
            this.setBackgroundResource(R.drawable.button_title_bar_disabled);
            setTextColor(disabledTextColor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled buttons return false: the event is not consumed and the disabled look stays.
        if (!isEnabled()){
            return false;
        }

        switch (event.getAction()&MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                if (isEnabled()) {
                    setTextColor(pressedTextColor);
                    this.setBackgroundResource(R.drawable.button_title_bar_pressed );
                }
                break;
            // UP, CANCEL and every other action bring back the normal look.
            default:
                if (isEnabled()) {
                    setTextColor(normalTextColor);
                    this.setBackgroundResource(R.drawable.button_title_bar_normal );
                }
                break;
        }

        return super.onTouchEvent(event);
    }
}
