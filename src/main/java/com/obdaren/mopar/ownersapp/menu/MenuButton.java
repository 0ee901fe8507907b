/*
 * Draws a square icon of three white bars and animates it by a progress value set through
 * setState. At state 0 the two outer quadrilaterals are horizontal bars above and below the middle
 * bar; as state rises each corner moves linearly toward its To coordinate, turning the outer bars
 * into two crossing diagonals while the middle bar fades out. All coordinates sit on a 0 to 100
 * grid scaled by unit, which onMeasure derives from the measured height. Pressing or dragging
 * tints the bars grey until the gesture ends.
 */
package com.obdaren.mopar.ownersapp.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MenuButton extends View {

    /**
     * Side length in pixels, taken from the measured height.
     */
    private int size;
    /**
     * One hundredth of size; every grid coordinate is multiplied by it.
     */
    private float unit;
    private Paint linePaint, arrowPaint;
    private Path topArrowPath, bottomArrowPath, barPath;
    /**
     * Animation progress: 0 draws the From corners, 100 the To corners, and values between blend
     * them linearly.
     */
    private float state = 0;
    /**
     * Top bar at state 0 on the grid: x from 25 to 75, y from 31.8 to 36.35.
     */
    private float topX1From = (float) 25;
    private float topY1From = (float) 31.8;
    private float topX2From = (float) 75;
    private float topY2From = (float) 31.8;
    private float topX3From = (float) 75;
    private float topY3From = (float) 36.35;
    private float topX4From = (float) 25;
    private float topY4From = (float) 36.35;
    /**
     * Top shape at state 100: a thin quadrilateral running from near the upper left (34.6, 31.35)
     * to the lower right (68.7, 65.4).
     */
    private float topX1To =   (float) 34.6;
    private float topY1To =   (float) 31.35;
    private float topX2To =   (float) 68.7;
    private float topY2To =   (float) 65.4;
    private float topX3To =   (float) 65.4;
    private float topY3To =   (float) 68.7;
    private float topX4To =   (float) 31.35;
    private float topY4To =   (float) 34.6;
    /**
     * Bottom bar at state 0: x from 25 to 75, y from 63.65 to 68.2.
     */
    private float bottomX1From = (float) 25;
    private float bottomY1From = (float) 63.65;
    private float bottomX2From = (float) 75;
    private float bottomY2From = (float) 63.65;
    private float bottomX3From = (float) 75;
    private float bottomY3From = (float) 68.2;
    private float bottomX4From = (float) 25;
    private float bottomY4From = (float) 68.2;
    /**
     * Bottom shape at state 100: runs from the lower left (31.35, 65.4) to the upper right (65.4,
     * 31.35), crossing the top shape.
     */
    private float bottomX1To = (float) 31.35;
    private float bottomY1To = (float) 65.4;
    private float bottomX2To = (float) 65.4;
    private float bottomY2To = (float) 31.35;
    private float bottomX3To = (float) 68.7;
    private float bottomY3To = (float) 34.6;
    private float bottomX4To = (float) 34.6;
    private float bottomY4To = (float) 68.7;

    public MenuButton(Context context) {
        super(context);
        initPaths();
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaths();
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaths();
    }

    private void initPaths() {
        topArrowPath = new Path();
        barPath = new Path();
        bottomArrowPath = new Path();
        linePaint = new Paint();
        linePaint.setColor(0xFFFFFFFF);
        linePaint.setAntiAlias(true);
        // Copies linePaint's white, antialiased settings into a separate object, so fading
        // linePaint's alpha leaves the outer shapes opaque.
        arrowPaint = new Paint(linePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height sets both sides, so the view is square whatever width was offered;
        // the bar path depends on unit and is rebuilt here because each measure can change the
        // size.
        size = getMeasuredHeight();
        unit = (float) size / 100;
        setMeasuredDimension(size, size);
        buildBarPath();
    }

    /**
     * The middle bar is 50 wide and 4.5 thick, centered: left 25, right 75, bottom (100 + 4.5) / 2
     * = 52.25, top 47.75.
     */
    private void buildBarPath() {
        float barThickness = (float) 4.5;
        float barWidth = (float) 50;
        float barBottom = (100 + barThickness) / 2;
        float barMarginLeft = (100 - barWidth) / 2;

        barPath.reset();
        barPath.moveTo(unit * barMarginLeft, unit * barBottom);
        barPath.lineTo(unit * (barMarginLeft + barWidth), unit * barBottom);
        barPath.lineTo(unit * (barMarginLeft + barWidth), unit * (barBottom - barThickness));
        barPath.lineTo(unit * barMarginLeft, unit * (barBottom - barThickness));
        barPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fades the middle bar: state 0 gives alpha 255, state 50 gives 255 - 128 = 127, state 100
        // gives 0. Running on every draw, it also overrides the full alpha that setColor in
        // onTouchEvent sets.
        linePaint.setAlpha(255 - Math.round(state * 2.55f));
        float topX1 = interpolate(topX1From, topX1To);
        float topY1 = interpolate(topY1From, topY1To);
        float topX2 = interpolate(topX2From, topX2To);
        float topY2 = interpolate(topY2From, topY2To);
        float topX3 = interpolate(topX3From, topX3To);
        float topY3 = interpolate(topY3From, topY3To);
        float topX4 = interpolate(topX4From, topX4To);
        float topY4 = interpolate(topY4From, topY4To);
        float bottomX1 = interpolate(bottomX1From, bottomX1To);
        float bottomY1 = interpolate(bottomY1From, bottomY1To);
        float bottomX2 = interpolate(bottomX2From, bottomX2To);
        float bottomY2 = interpolate(bottomY2From, bottomY2To);
        float bottomX3 = interpolate(bottomX3From, bottomX3To);
        float bottomY3 = interpolate(bottomY3From, bottomY3To);
        float bottomX4 = interpolate(bottomX4From, bottomX4To);
        float bottomY4 = interpolate(bottomY4From, bottomY4To);

        // Both outer paths are rebuilt on every draw from the blended corners; reset drops the
        // previous contour first.
        topArrowPath.reset();
        topArrowPath.moveTo(topX1 * unit, topY1 * unit);
        topArrowPath.lineTo(unit * topX2, unit * topY2);
        topArrowPath.lineTo(unit * topX3, unit * topY3);
        topArrowPath.lineTo(unit * topX4, unit * topY4);
        topArrowPath.close();

        bottomArrowPath.reset();
        bottomArrowPath.moveTo(unit * bottomX1, unit * bottomY1);
        bottomArrowPath.lineTo(unit * bottomX2, unit * bottomY2);
        bottomArrowPath.lineTo(unit * bottomX3, unit * bottomY3);
        bottomArrowPath.lineTo(unit * bottomX4, unit * bottomY4);
        bottomArrowPath.close();

        canvas.drawPath(topArrowPath, arrowPaint);
        canvas.drawPath(barPath, linePaint);
        canvas.drawPath(bottomArrowPath, arrowPaint);
    }

    /**
     * Linear blend from p1 at state 0 to p2 at state 100 in either direction; for topX1 (25 to
     * 34.6) at state 50 the step is 0.096, giving 25 + 4.8 = 29.8, and for topY1 (31.8 to 31.35)
     * it gives 31.8 - 0.225 = 31.575.
     */
    private float interpolate(float p1, float p2) {
        float interStep = (Math.max(p1, p2) - Math.min(p1, p2)) / 100;
        return p1 < p2 ? (interStep * state) + Math.min(p1, p2) : (Math.max(p1, p2) - (interStep * state));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Press and drag tint both paints light grey; release, cancel and any other action restore
        // white. invalidate redraws with the new color, and the event still reaches View's own
        // handling.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                linePaint.setColor(0xFFCCCCCC);
                arrowPaint.setColor(0xFFCCCCCC);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetColors();
                break;
            case MotionEvent.ACTION_MOVE:
                linePaint.setColor(0xFFCCCCCC);
                arrowPaint.setColor(0xFFCCCCCC);
                break;
            default:
                resetColors();
                break;
        }
        invalidate();
        return super.onTouchEvent(event);
    }

    public void resetColors() {
        linePaint.setColor(0xFFFFFFFF);
        arrowPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Stores the progress as given, without clamping, and redraws.
     */
    public void setState(float state) {
        this.state = state;
        invalidate();
    }

}
