/*
 * Tab-like view that flips a checked state on each click and colors its label and divider from
 * four colors: the brand main and pressed colors when checked, and two gray resources when not.
 * Its children exist only after onFinishInflate inflates vm_maintenance_tab into it, so setChecked
 * and updateColors must not be called before then. A tab built with the one-argument constructor
 * has no label text. Clicks go through an internal listener that flips the state first and then
 * forwards to the listener the caller set.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.StyleableAttrs;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

public class MaintenanceTab extends FrameLayout {
  int checkedColor;
  int pressedCheckedColor;
  int uncheckedColor;
  int pressedUncheckedColor;

  String label;
  TextView labelView;
  View divider;
  private boolean checked;
  private OnClickListener clickListener;

  public MaintenanceTab(Context context) {
    super(context);
  }

  public MaintenanceTab(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public MaintenanceTab(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.Extensions);

    // Index 2 of the Extensions styleable holds the label text. It is read here and shown once the
    // children are inflated.
    label = a.getString(2);

    a.recycle();
  }

  public void loadColors() {
    checkedColor = MoparApp.brandMainColor;
    pressedCheckedColor = MoparApp.brandPressedColor;
    
    uncheckedColor = this.getResources().getColor(R.color.k40);
    pressedUncheckedColor = this.getResources().getColor(R.color.k70);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    inflate(getContext(), R.layout.vm_maintenance_tab, this);

    loadColors();

    labelView = (TextView) findViewById(R.id.textView);
    divider = findViewById(R.id.divider);
    
    labelView.setText(label);

    // The internal listener is set through super because the overridden setOnClickListener only
    // stores the caller's listener. This call is also what makes the view clickable.
    super.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View sender) {
        setChecked(!checked);
        if (clickListener != null) {
          clickListener.onClick(MaintenanceTab.this);
        }
      }
    });

    setChecked(false);
  }

  @Override
  public void setOnClickListener(OnClickListener listener) {
    this.clickListener = listener;
  }

  public void setChecked(boolean value) {
    this.checked = value;
    updateColors();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }

    boolean handledTouch = false;

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        updatePressedColors();
        handledTouch = true;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_UP:
        updateColors();
        handledTouch = true;
        break;
    }

    // Returning true for a down event keeps the later up and cancel events arriving, so the
    // pressed colors get reset.
    return super.onTouchEvent(event) || handledTouch;
  }

  public void updateColors() {
    if (checked) {
      labelView.setTextColor(checkedColor);
      divider.setBackgroundColor(checkedColor);
    } else {
      labelView.setTextColor(uncheckedColor);
      divider.setBackgroundColor(uncheckedColor);
    }
  }

  private void updatePressedColors() {
    if (checked) {
      labelView.setTextColor(pressedCheckedColor);
      divider.setBackgroundColor(pressedCheckedColor);
    } else {
      labelView.setTextColor(pressedUncheckedColor);
      divider.setBackgroundColor(pressedUncheckedColor);
    }
  }
}
