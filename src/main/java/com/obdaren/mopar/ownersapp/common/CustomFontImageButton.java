/*
 * A Button subclass that tints its compound-drawable icons and its text according to touch and
 * enabled state. Touch events, setEnabled and the color setters all funnel into applyColors, which
 * filters every non-null drawable and sets the text color. Four color fields hold the state. Each
 * setter stores one field and calls refreshColors, so a change shows at once. The constructor
 * applies no colors, so the XML look stays until a setter, setEnabled or a touch runs.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomFontImageButton extends CustomFontButton {

    /**
     * Defaults used until a setter replaces them. A white activeTextColor means the text takes
     * activeColor instead.
     */
    private int activeColor = Color.DKGRAY;
    private int activeTextColor = Color.WHITE;
    private int pressedColor = Color.BLACK;
    private int inactiveColor = Color.LTGRAY;

    public CustomFontImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * LightingColorFilter(WHITE, c) keeps each source channel and adds c's channel, clamped at
     * 255. A black icon pixel therefore becomes c exactly, and a white pixel stays white.
     */
    private void applyColors(int imageIconColor, int textColor){
        for (int i=0; i<getCompoundDrawables().length ; i++){
            if (getCompoundDrawables()[i] != null){
                LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.WHITE, imageIconColor);
                getCompoundDrawables()[i].setColorFilter(lightingColorFilter);
            }
        }

        setTextColor(textColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Masking strips the pointer index, so multi-touch variants of DOWN and UP still match.
        switch (event.getAction()&MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_UP:
                if (isEnabled()) {
                    // White works as an "unset" marker here. For example, the defaults (DKGRAY,
                    // WHITE) paint both the icon and the text DKGRAY.
                    if (activeTextColor != Color.WHITE) {
                        applyColors(activeColor, activeTextColor);
                    } else {
                        applyColors(activeColor, activeColor);
                    }
                } else {
                    applyColors(inactiveColor, inactiveColor);
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Disabled buttons get no pressed look, so they keep the inactive colors while
                // touched.
                if (isEnabled()) {applyColors(pressedColor, pressedColor);}
                break;
            default: break;
        }
        // The parent still gets the event so click handling goes on as usual.
        return super.onTouchEvent(event);
    }

    /**
     * Sets the Active Color for the Image Icon.
     * If Active Text Color is not set, the Image Icon will be applied to the Text.
     *
     * @param activeColor Active Button Color. Applies to the Image Icon.
     */
    public void setActiveColor(int activeColor) {
        this.activeColor = activeColor;
        refreshColors();
    }

    public void setPressedColor(int pressedColor) {
        this.pressedColor = pressedColor;
        refreshColors();
    }

    public void setActiveTextColor(int activeTextColor) {
        this.activeTextColor = activeTextColor;
        refreshColors();
    }

    /**
     * Uses the same choice as ACTION_UP, so the idle look matches what a finished tap leaves
     * behind.
     */
    public void refreshColors(){
        if (isEnabled()){
            if (activeTextColor != Color.WHITE){
                applyColors(activeColor, activeTextColor);
            } else{
                applyColors(activeColor, activeColor);
            }
        } else {
            applyColors(inactiveColor, inactiveColor);
        }
    }

    public void setInactiveColor(int inactiveColor) {
        this.inactiveColor = inactiveColor;
        refreshColors();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Branches on the argument rather than reading isEnabled(), though super has already
        // stored it.
        if (enabled){
            if (activeTextColor != Color.WHITE){
                applyColors(activeColor, activeTextColor);
            } else{
                applyColors(activeColor, activeColor);
            }
        } else {
            applyColors(inactiveColor, inactiveColor);
        }
    }
}
