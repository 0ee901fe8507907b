/*
 * A dialog positive button painted in brand colours from construction: a main-colour background
 * with secondary-colour text. It switches to the pressed pair on down and move, and back to normal
 * on any other action.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obdaren.mopar.ownersapp.MoparApp;

public class CustomFontDialogPositiveButton extends CustomFontTextView {

    public CustomFontDialogPositiveButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        applyNormalColors();
    }

    private void applyNormalColors() {
        setTextColor(MoparApp.brandSecondaryColor);
        setBackgroundColor(MoparApp.brandMainColor);
    }

    private void applyPressedColors() {
        setTextColor(MoparApp.brandSecondaryPressedColor);
        setBackgroundColor(MoparApp.brandPressedColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // When disabled, touches return false before any repaint or superclass handling, so the
        // button keeps whatever colours it last had.
        if (!isEnabled()) {
            return false;
        }

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                applyPressedColors();
                break;
            case MotionEvent.ACTION_MOVE:
                applyPressedColors();
                break;
            case MotionEvent.ACTION_UP:
            default:
                applyNormalColors();
                break;
        }

        return super.onTouchEvent(motionEvent);
    }
}
