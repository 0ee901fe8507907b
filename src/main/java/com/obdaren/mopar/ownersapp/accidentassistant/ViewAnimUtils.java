/*
 * Provides two height animations, one to show a view and one to hide it. Each takes one
 * millisecond per dp of height and returns that duration so callers can time later work. Both
 * rewrite the layout params height on every frame and request layout.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewAnimUtils
{
	//Animates height from 0 to view's measured height, returns duration
	public static long expandView(final ViewGroup view)
	{
		// Measures first, because the full height is needed before the height is forced to 0.
		view.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
       	final int height = view.getMeasuredHeight();
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
            	// On the final frame the height becomes WRAP_CONTENT, so the view can resize with
            	// its content afterwards.
            	view.getLayoutParams().height = (1 == interpolatedTime) ? LayoutParams.WRAP_CONTENT
            			: (int)(height * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        long duration = (long)(height / view.getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        view.startAnimation(a);
        return duration;
	}

	//Animates height from view's measured height to 0, returns duration
	public static long collapseView(final View view)
	{
		// Uses the last measured height, so the view must already have been measured.
		final int height = view.getMeasuredHeight();
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
            	// On the final frame the view is hidden instead of having its height set to 0.
            	if(1.f == interpolatedTime)
            	{
            		view.setVisibility(View.GONE);
            	}
            	else
            	{
            		view.getLayoutParams().height = height - (int)(height *  interpolatedTime);
                    view.requestLayout();
            	}
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        long duration = (long)(height / view.getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        view.startAnimation(a);
        return duration;
	}
}
