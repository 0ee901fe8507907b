/*
 * An image-only button built from two stacked ImageViews: the first child is the background shape
 * and the second the icon. Each is tinted with a brand colour that switches to its pressed variant
 * while a touch is down or moving. The children are looked up in both onFinishInflate and
 * onAttachedToWindow, so colours are reapplied every time the view attaches. The layout must hold
 * ImageViews at positions 0 and 1; with fewer children, getChildAt returns null and the null
 * checks turn tinting and setImageResource into no-ops.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obdaren.mopar.ownersapp.MoparApp;

public class BrandedNoTextButton extends FrameLayout {

    private ImageView bottomImage;
    private ImageView topImage;

    public BrandedNoTextButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public BrandedNoTextButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BrandedNoTextButton(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bottomImage = (ImageView) this.getChildAt(0);
        topImage = (ImageView) this.getChildAt(1);

        applyNormalColors();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bottomImage = (ImageView) this.getChildAt(0);
        topImage = (ImageView) this.getChildAt(1);
        applyNormalColors();
    }

    public void applyNormalColors() {
        if (bottomImage != null) {
            bottomImage.setColorFilter(MoparApp.brandMainColor);
        }
        if (topImage != null) {
            topImage.setColorFilter(MoparApp.brandSecondaryColor);
        }
    }

    private void applyPressedColors() {
        if (bottomImage != null) {
            bottomImage.setColorFilter(MoparApp.brandPressedColor);
        }
        if (topImage != null) {
            topImage.setColorFilter(MoparApp.brandSecondaryPressedColor);
        }
    }

    /**
     * Sets the icon layer, while setImageResourceBottom sets the background layer; either call is
     * ignored until the children have been found.
     */
    public void setImageResource(int resId) {
        if (topImage != null) topImage.setImageResource(resId);
    }

    public void setImageResourceBottom(int resId) {
        if (bottomImage != null) bottomImage.setImageResource(resId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_MASK strips the pointer index so multi-touch actions compare correctly, and UP,
        // CANCEL and every other action restore the normal colours. The event still goes to
        // FrameLayout, so click handling is unchanged.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                applyPressedColors();
                break;

            case MotionEvent.ACTION_MOVE:
                applyPressedColors();
                break;

            default:
                applyNormalColors();
        }

        return super.onTouchEvent(event);
    }
}
