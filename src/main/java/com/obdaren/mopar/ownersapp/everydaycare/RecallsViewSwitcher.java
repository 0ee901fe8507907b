/*
 * Places two pages side by side in a layout twice MoparApp.appBrandIdA wide and moves the whole
 * layout sideways by that amount to show one page or the other. open and animating together make
 * sure only one slide runs at a time and that each direction runs only from the matching state.
 * open changes only when an animation ends, so isOpen still reports the old state while a slide is
 * running. A hardware layer is used while the layout moves and dropped at the end.
 */
package com.obdaren.mopar.ownersapp.everydaycare;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obdaren.mopar.ownersapp.MoparApp;

/**
 * Layout that slides sideways between its two child views with an animation
 */
public class RecallsViewSwitcher extends LinearLayout {

    private boolean open;
    private boolean animating;
    /**
     * Length of each slide in milliseconds.
     */
    private final int animationDuration = 300;

    public RecallsViewSwitcher(Context context) {
        super(context);
    }

    public RecallsViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecallsViewSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Twice the base width so both child views fit side by side
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MoparApp.appBrandIdA * 2, getMeasuredHeight());
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Slides left to show the second child view
     */
    public void slideOpen() {

        // Calls made while a slide is running or the page is already open are ignored, so repeated
        // taps start no second animation.
        if (animating || open) {
            return;
        }

        // Size the second child view to the base width and this layout's height
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getChildAt(1).getLayoutParams();
        params.width = MoparApp.appBrandIdA;
        params.height = getHeight();
        getChildAt(1).setLayoutParams(params);

        // The translation goes from 0 to minus the page width; with a width of 1080 the layout
        // moves to -1080 over 300 ms, leaving the second child on screen.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, MoparApp.appBrandIdA);
        valueAnimator.setDuration(animationDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                RecallsViewSwitcher.this.setTranslationX(-animatedValue);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                open = true;

                // Drops the hardware layer once the slide is done, so it is used only while the
                // layout is moving.
                RecallsViewSwitcher.this.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        valueAnimator.start();

        // Set right after start so any call before onAnimationEnd is turned away by the guard.
        animating = true;
    }

    /**
     * Slides back to show the first child view
     */
    public void slideClosed() {
        // Runs only from the fully open state, the mirror of the guard in slideOpen.
        if (animating || !open)
            return;

        // Runs the open slide in reverse, moving the translation from minus the page width back to
        // 0 to show the first child again.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(MoparApp.appBrandIdA, 0);
        valueAnimator.setDuration(animationDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                RecallsViewSwitcher.this.setTranslationX(-animatedValue);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                open = false;

                RecallsViewSwitcher.this.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        valueAnimator.start();

        animating = true;
    }
}
