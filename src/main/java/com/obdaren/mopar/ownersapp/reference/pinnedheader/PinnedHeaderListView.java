/*
 * A ListView that draws one extra header view over its top edge, showing the section of the first
 * visible row. The adapter must implement PinnedHeaderAdapter. For a first visible position it
 * reports a state, 0 for hidden, 1 for shown at the top or 2 for pushed up by the next section,
 * and it fills the header with content and an alpha. The header is not a child of the list. It is
 * measured and laid out alongside it, updateHeader runs after every layout and can also be called
 * from a scroll listener, and dispatchDraw paints it last.
 */
package com.obdaren.mopar.ownersapp.reference.pinnedheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

	private View headerView;
	
	private int headerWidth;
	private int headerHeight;
	
	private boolean headerVisible;	
	
	private PinnedHeaderAdapter headerAdapter;

	public interface PinnedHeaderAdapter {

		public int getHeaderState(int firstVisiblePosition);
		public void configureHeader(View header, int position, int alpha);

	}
	
	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPinnedHeaderView(View view) {
		headerView = view;

		if (headerView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {  
		super.setAdapter(adapter); 
		// The cast throws ClassCastException for an adapter that does not implement
		// PinnedHeaderAdapter.
		headerAdapter = (PinnedHeaderAdapter) adapter;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			// The header is measured with the list's own specs, so it can be as wide as the list.
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();			
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			updateHeader(getFirstVisiblePosition());
		}
	}

	public void updateHeader(int firstVisibleItem) {
		
		if (headerView == null) {
			return;
		}
		
		int section = firstVisibleItem;

		// A state other than 0, 1 or 2 leaves headerVisible as it was.
		switch (headerAdapter.getHeaderState(section)) {
		// header hidden
		case 0: {
			headerVisible = false;
			break;
		}

		// header shown in place
		case 1: {
			headerAdapter.configureHeader(headerView, section, 255);
			// The header is laid out again only when a push-up left it away from the top.
			if (headerView.getTop() != 0) {
				headerView.layout(0, 0, headerWidth, headerHeight);
			}
			headerVisible = true;
			break;
		}

		// header pushed up by the next section
		case 2: {
			View firstView = getChildAt(0);
			// Before the first layout (the scroll listener is told at once when it is set) there
			// is no row to push the header up against.
			if (firstView == null) break;
			int firstViewBottom = firstView.getBottom();
			firstView.getHeight();
			int headerTop = headerView.getHeight();
			int y = 0;
			int alpha = 0;
			// Example: header height 40, first row bottom 30. Then y = -10 and alpha = 255 * 30 /
			// 40 = 191, so the header moves up 10 px and partly fades.
			if (firstViewBottom < headerTop) {
				y = (firstViewBottom - headerTop);
				alpha = 255 * (headerTop + y) / headerTop;
			} else {
				alpha = 255;
			}
			headerAdapter.configureHeader(headerView, section, alpha);
			if (headerView.getTop() != y) {
				headerView.layout(0, y, headerWidth, headerHeight + y);
			}
			headerVisible = true;
			break;
		}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			// Drawing after super.dispatchDraw puts the header on top of the rows.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}	
}
