/*
 * A CustomFontTextView used as a button that paints its own background and text colours for the
 * normal, pressed and disabled states. While enabled, onTouchEvent switches to the pressed pair on
 * down and move, and back on any other action. setNormalColors, setPressedColors and setEnabled
 * all repaint through applyColors. Callers can replace the normal and pressed pairs, but the
 * disabled pair comes only from resources.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obdaren.vehicleinfo.ram.R;

public class CustomFontBrandedButton extends CustomFontTextView {

    /**
     * The defaults hold until setNormalColors or setPressedColors is called. The disabled pair is
     * read from resources in field initialisers, which run after the superclass constructor, so
     * getResources() is already usable.
     */
    private int normalBackgroundColor = Color.DKGRAY;
    private int normalTextColor = Color.WHITE;

    private int pressedBackgroundColor = Color.BLACK;
    private int pressedTextColor = Color.WHITE;

    private int disabledBackgroundColor = getResources().getColor(R.color.button_disabled_backgroud);
    private int disabledTextColor = getResources().getColor(R.color.button_disabled_content);

    public CustomFontBrandedButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void setColors(int backgroundColor, int textColor) {
        this.setBackgroundColor(backgroundColor);
        this.setTextColor(textColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (isEnabled()) {
                    setColors(pressedBackgroundColor, pressedTextColor);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isEnabled()) {
                    setColors(pressedBackgroundColor, pressedTextColor);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            // Up, cancel and any other action end the pressed look; a disabled button gets the
            // disabled pair here, because onTouchEvent is still called while disabled.
            default:
                if (isEnabled()) {
                    setColors(normalBackgroundColor, normalTextColor);
                } else {
                    setColors(disabledBackgroundColor, disabledTextColor);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Repaints at once using the current enabled state, so on a disabled button the new colours
     * stay invisible until it is enabled.
     */
    public void setNormalColors(int backgroundColor, int textColor) {
        this.normalTextColor = textColor;
        this.normalBackgroundColor = backgroundColor;
        applyColors();
    }

    /**
     * applyColors never paints the pressed pair, so new pressed colours first show on the next
     * touch.
     */
    public void setPressedColors(int backgroundColor, int textColor) {
        this.pressedTextColor = textColor;
        this.pressedBackgroundColor = backgroundColor;
        applyColors();
    }

    private void applyColors() {
        if (isEnabled()) {
            setColors(normalBackgroundColor, normalTextColor);
        } else {
            setColors(disabledBackgroundColor, disabledTextColor);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        applyColors();
    }
}
