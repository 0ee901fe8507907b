/*
 * A two-segment toggle painted in the app's brand colours. readAttributes pulls the on and off
 * labels from XML, and onFinishInflate resolves the four colours, inflates the child layout and
 * finds both labels. updateColors then repaints everything whenever setChecked or setEnabled
 * changes state. The selected label sits transparent over the container background in the contrast
 * colour, while the other label gets a white background with text in the container colour.
 * updateColors reads onTextView and offTextView, so any setChecked or setEnabled call before
 * onFinishInflate reaches null TextViews.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.StyleableAttrs;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

public class BrandColorToggle extends FrameLayout {
    /**
     * Colours are assigned only in onFinishInflate from MoparApp's static brand fields and
     * resources, so later changes to those statics reach an existing toggle only through a new
     * inflation.
     */
    int onColor;
    int onTextColor;
    int offColor;
    int offTextColor;

    String onText = "";
    String offText = "";
    TextView onTextView;
    TextView offTextView;
    boolean checked = false;

    /**
     * This constructor reads no attributes, so onText and offText stay empty strings.
     */
    public BrandColorToggle(Context context) {
        super(context);
    }

    public BrandColorToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public BrandColorToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableAttrs.BrandColorToggle
        );
        // Indexes 0 and 1 follow the order of StyleableAttrs.BrandColorToggle; getString returns
        // null when the attribute is absent, replacing the empty default. The TypedArray must be
        // recycled only after the last read.
        onText = a.getString(0);
        offText = a.getString(1);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onColor = MoparApp.brandMainColor;
        onTextColor = MoparApp.brandSecondaryColor;
        offTextColor = getResources().getColor(R.color.k216);
        offColor = getResources().getColor(R.color.k40);

        this.setBackgroundColor(onColor);

        View.inflate(getContext(), R.layout.view_brand_color_toggle, this);

        onTextView = (TextView) findViewById(R.id.onTextView);
        offTextView = (TextView) findViewById(R.id.offTextView);

        onTextView.setText(onText);
        offTextView.setText(offText);

        // This forces the unchecked state, overwriting any earlier setChecked value.
        setChecked(false);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateColors();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateColors();
    }

    /**
     * Four cases: checked picks which label is highlighted, and enabled picks the brand pair over
     * the offColor/offTextColor pair. For example, checked and disabled gives the container
     * offColor, onTextView offTextColor text on transparent, and offTextView offColor text on
     * white.
     */
    private void updateColors() {
        if (checked) {
            if (isEnabled()) {
                this.setBackgroundColor(onColor);
                onTextView.setBackgroundResource(android.R.color.transparent);
                onTextView.setTextColor(onTextColor);
                offTextView.setBackgroundResource(android.R.color.white);
                offTextView.setTextColor(onColor);
            } else {
                this.setBackgroundColor(offColor);
                onTextView.setBackgroundResource(android.R.color.transparent);
                onTextView.setTextColor(offTextColor);
                offTextView.setBackgroundResource(android.R.color.white);
                offTextView.setTextColor(offColor);
            }
        } else {
            if (isEnabled()) {
                this.setBackgroundColor(onColor);
                offTextView.setBackgroundResource(android.R.color.transparent);
                offTextView.setTextColor(onTextColor);
                onTextView.setBackgroundResource(android.R.color.white);
                onTextView.setTextColor(onColor);
            } else {
                this.setBackgroundColor(offColor);
                offTextView.setBackgroundResource(android.R.color.transparent);
                offTextView.setTextColor(offTextColor);
                onTextView.setBackgroundResource(android.R.color.white);
                onTextView.setTextColor(offColor);
            }
        }
    }
}
