/*
 * A plain View that draws its own outlined "cancel" button: a stroked border, an inner filled
 * rectangle, and the label in the condensed bold face. The constructor measures the label once and
 * sets up three Paints. onDraw reads only those Paints and the cached metrics. Touch and setColors
 * change the Paint colors and then invalidate. Pressing swaps the roles of the colors: the fill
 * takes normalColor and the text takes pressedTextColor.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

public class CustomFontOverlayNegativeButton extends View {
    private Paint strokePaint;
    private Paint fillPaint;
    private Paint textPaint;
    private float strokeWidth;
    private int normalColor;
    private int fillColor;
    private int pressedTextColor;
    private String label;
    /**
     * textX is the left edge of the label. textHeight and textWidth come from the label's pixel
     * bounds and are never measured again.
     */
    private float textX, textHeight, textWidth;

    public CustomFontOverlayNegativeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The platform's own cancel string, so the label is localized with the system language.
        label = getResources().getString(android.R.string.cancel);
        textX = getResources().getDimension(R.dimen.elements_extra_small_padding);
        normalColor = getResources().getColor(R.color.k70);
        fillColor = Color.TRANSPARENT;
        pressedTextColor = Color.WHITE;
        strokeWidth = getResources().getDimension(R.dimen.general_divider);

        fillPaint = new Paint();
        strokePaint  = new Paint();
        strokePaint.setColor(normalColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);


        textPaint  = new Paint();
        textPaint.setTextSize(getResources().getDimension(R.dimen.text_button_font_size));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(MoparApp.robotoCondensedBold);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        textWidth = textBounds.width();
        textHeight = textBounds.height();

        // Sets the starting fill and text colors, because the Paints were created with no color.
        restoreColors();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // A stroke is centred on its path, so insetting by half the width keeps it inside the
        // view. For example, a width of 2 puts the rectangle at 1 and draws the stroke over 0 to
        // 2.
        float delta = strokeWidth/2;
        canvas.drawRect(delta, delta, getWidth()-delta, getHeight()-delta, strokePaint);
        // The fill is inset by the full stroke width so it never covers the border.
        canvas.drawRect(strokeWidth, strokeWidth, getWidth()-strokeWidth, getHeight()-strokeWidth, fillPaint);
        // The baseline sits above the bottom edge by the text height plus the stroke. For example,
        // height 48, textHeight 14 and stroke 2 give a baseline at 32.
        canvas.drawText(label, textX, (getHeight()-textHeight-strokeWidth), textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed and changes no colors.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                pressColors();
                break;
            default:
                restoreColors();
                break;
        }

        // A redraw is needed because only the Paint colors changed.
        invalidate();
        return super.onTouchEvent(event);
    }

    private void restoreColors(){
        fillPaint.setColor(fillColor);
        textPaint.setColor(normalColor);
    }

    private void pressColors(){
        fillPaint.setColor(normalColor);
        textPaint.setColor(pressedTextColor);
    }

    public void setColors(int normalColor, int fillColor, int pressedTextColor) {
        this.normalColor = normalColor;
        this.fillColor = fillColor;
        this.pressedTextColor = pressedTextColor;
        // The border always uses normalColor. The fill's resting color is fillColor.
        strokePaint.setColor(normalColor);
        restoreColors();
        invalidate();
    }

    public void setCenterText(boolean isCentered) {
        if (isCentered){
            // Reads the width at call time. Before layout the width is 0, so textX becomes
            // -textWidth/2. Passing false leaves the current textX as it is.
            textX = (getWidth()-textWidth)/2;
        }
        invalidate();
    }

}
