/*
 * A dialog negative button that swaps its text colour and background drawable while pressed and
 * restores the normal pair on any other touch action.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obdaren.vehicleinfo.ram.R;

public class CustomFontDialogNegativeButton extends CustomFontTextView {

    /**
     * Until the first touch that is not a press, the view keeps whatever look the layout gave it,
     * since only onTouchEvent applies these colours.
     */
    private int pressedTextColor = getResources().getColor(R.color.p2_title_bar_background);
    private int normalTextColor = Color.WHITE;

    public CustomFontDialogNegativeButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // Returning false skips both the repaint and the superclass handling, so a disabled button
        // keeps its last look and does not take the touch.
        if (!isEnabled()) {
            return false;
        }

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                setTextColor(pressedTextColor);
                setBackgroundResource(R.drawable.button_title_bar_pressed);
                break;
            default:
                setTextColor(normalTextColor);
                setBackgroundResource(R.drawable.button_dialog_negative_normal);
                break;
        }

        return super.onTouchEvent(motionEvent);
    }

}
