/*
 * A Button subclass that paints its background, text and compound-drawable icons from one color
 * pair per state: normal, pressed and disabled. The disabled pair comes from resources in the
 * constructor. The normal and pressed pairs stay 0 (fully transparent) until setNormalColors and
 * setPressedColors are called. Setters and setEnabled go through refreshColors. Touch events call
 * applyColors directly, and applyColors always tints the icons with the text color.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obdaren.vehicleinfo.ram.R;

/**
 * This is a customized Button class that applies a Background, Image Icon and Text
 * Colors to a button according to the pre-defined specifications.
 *
 * Up, Down and Disabled stated are handled. Background, Text and Image Icon.
 */

public class CustomFontImageTextBgButton extends CustomFontButton {
    /**
     * Pairs that hold 0 until set. Until then, a touch would paint a transparent background and
     * transparent text.
     */
    private int backgroundColor;
    private int disabledBackgroundColor;
    private int textColor;
    private int disabledTextColor;
    private int pressedBackgroundColor;
    private int pressedTextColor;


    public CustomFontImageTextBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read once here, so later theme or resource changes are not picked up.
        disabledBackgroundColor = getResources().getColor(R.color.button_disabled_backgroud);
        disabledTextColor = getResources().getColor(R.color.button_disabled_content);
    }

    public void setNormalColors(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        refreshColors();
    }

    public void setPressedColors(int pressedBackgroundColor, int pressedTextColor) {
        this.pressedBackgroundColor = pressedBackgroundColor;
        this.pressedTextColor = pressedTextColor;
        refreshColors();
    }

    /**
     * Picks only between the normal and disabled pairs. The pressed look comes only from touch
     * events.
     */
    private void refreshColors() {
        if (isEnabled()) {
            applyColors(backgroundColor, textColor);
        } else {
            applyColors(disabledBackgroundColor, disabledTextColor);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshColors();
    }

    private void applyColors(int backgroundColor, int textColor) {
        setBackgroundColor(backgroundColor);
        setTextColor(textColor);
        // The icons follow the text color, so no separate icon color exists.
        setDrawableColor(textColor);
    }

    private void setDrawableColor(int textColor) {
        // Uses the same filter as the image button. Black icon pixels become textColor and white
        // pixels stay white.
        for (int i = 0; i < getCompoundDrawables().length; i++) {
            if (getCompoundDrawables()[i] != null) {
                LightingColorFilter lightningColorFilter = new LightingColorFilter(Color.WHITE, textColor);
                getCompoundDrawables()[i].setColorFilter(lightningColorFilter);
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                if (isEnabled()) {
                    applyColors(backgroundColor, textColor);
                } else {
                    applyColors(disabledBackgroundColor, disabledTextColor);
                }

                break;
            // Disabled buttons are left untouched on DOWN and MOVE, so they keep the disabled
            // pair.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (isEnabled()) {
                    applyColors(pressedBackgroundColor, pressedTextColor);
                }
                break;
            // Any other action, such as CANCEL or a pointer event, resets the look the way UP
            // does. A drag cancelled by a parent therefore does not leave the pressed colors
            // showing.
            default:
                if (isEnabled()) {
                    applyColors(backgroundColor, textColor);
                } else {
                    applyColors(disabledBackgroundColor, disabledTextColor);
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
