/*
 * Scroll view for heritage content that shows its vertical scroll bar only while a finger is down
 * and the view is scrolling. Whenever it scrolls, it stops the shared HeritageContentView from
 * intercepting touches.
 */
package com.obdaren.mopar.ownersapp.heritage;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class TouchScrollView extends ScrollView
{
	private boolean isTouching;

    public TouchScrollView(Context context)
    {
    	super(context);
    }

    @Override 
    protected void onScrollChanged(int l, int t, int oldl, int oldt) 
    {
    	// Moves of 1 pixel or less count as being at rest, and they hide the bar only when no
    	// finger is down.
    	if (Math.abs(t - oldt) > 1)
	    { 
	        if (isTouching) 
	        	setVerticalScrollBarEnabled(true); 
	        HeritageContentView.instance.requestDisallowInterceptTouchEvent(true); 
	    }
    	else if (!isTouching)
    		setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
    	final int action = ev.getAction();
    	switch (action & MotionEvent.ACTION_MASK)
    	{
    		case MotionEvent.ACTION_DOWN:
	    	{
	    		isTouching = true;
	    		break;
	    	}
	   		case MotionEvent.ACTION_UP:
	   		{
	    		isTouching = false;
	   			break;
	   		}
    	}				
    	return super.onTouchEvent(ev);
    }
}
