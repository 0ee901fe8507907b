/*
 * An ImageView whose measured height is derived from its measured width, so the title image keeps
 * a fixed proportion.
 */
package com.obdaren.mopar.ownersapp.reference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class IndexTitleImageView extends ImageView {

	public IndexTitleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IndexTitleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexTitleImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: a 480 px width gives 480 / 2.371571 ≈ 202.4, which rounds to 202 px. The height
		// the parent asked for is replaced.
		int width = getMeasuredWidth();

		// height follows the title image's fixed aspect ratio
		int height = Math.round(width / 2.371571F);

		setMeasuredDimension(width, height);//Snap to width
	}
}
