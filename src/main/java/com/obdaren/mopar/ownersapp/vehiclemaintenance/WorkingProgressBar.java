/*
 * Horizontal bar that shows a fraction from 0 to 1 by splitting layout weight between a fill view
 * and an empty view. It tints the fill green, yellow or red as the fraction rises. The children
 * are inflated in onFinishInflate, so setProgress works only after that point. Only the
 * attribute-reading constructors supply a starting value.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obdaren.mopar.ownersapp.StyleableAttrs;
import com.obdaren.vehicleinfo.ram.R;

public class WorkingProgressBar extends LinearLayout {
  private View fillBar;
  private View emptyBar;

  private float progress = 0;

  public WorkingProgressBar(Context context) {
    super(context);
  }

  public WorkingProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public WorkingProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.WorkingProgressBar);

    progress = a.getFloat(0, 0);

    a.recycle();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    inflate(getContext(), R.layout.working_progress_bar, this);
    View rootLayout = findViewById(R.id.rootLayout);
    fillBar = findViewById(R.id.fillBar);
    emptyBar = findViewById(R.id.emptyBar);

    rootLayout.getBackground().setColorFilter(getResources().getColor(R.color.k216), PorterDuff.Mode.MULTIPLY);

    setProgress(progress);
  }

  public void setProgress(float value) {
    // Out-of-range values are clamped: for example, 1.3 becomes 1 and -0.2 becomes 0.
    value = Math.min(1, Math.max(0, value));

    setBarWeight(fillBar, value);
    setBarWeight(emptyBar, 1 - value);

    updateFillColor(value);
  }

  private static void setBarWeight(View view, float weight) {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
    // Weights are whole percentages, truncated toward zero. For example, 0.456 gives 45 for the
    // fill and 54 for the empty bar, since 0.544 times 100 is 54.4.
    params.weight = (int) (weight * 100.0);
    view.setLayoutParams(params);
  }

  private void updateFillColor(float value) {
    int fillColor;

    // Below 0.8 is green, from 0.8 up to just below 0.9 is yellow, and 0.9 or more is red; for
    // example, 0.85 is yellow.
    if (0.8 > value) {
      fillColor = getResources().getColor(R.color.good_green);
    } else if (0.9 > value) {
      fillColor = getResources().getColor(R.color.caution_yellow);
    } else {
      fillColor = getResources().getColor(R.color.warning_red);
    }

    fillBar.getBackground().setColorFilter(fillColor, PorterDuff.Mode.MULTIPLY);
  }
}
