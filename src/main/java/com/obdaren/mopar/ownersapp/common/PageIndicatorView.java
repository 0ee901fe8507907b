/*
 * Draws pagesCount circles spaced evenly around the horizontal centre and recolours them when the
 * pager reports a newly selected page. Only onPageSelected and setPagesCount trigger a redraw.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of page dots under a ViewPager, centred in the view. The current page's dot is solid white,
 * the others are faded. Register it on the pager as a page-change listener.
 */
public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private int pagesCount;
    private int currentPage;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float radius = 4 * density;
        float spacing = 12 * density;
        // Centres the row on the dot centres. With density 2, three pages and width 400, spacing
        // is 24 and startX is (400 − 48) / 2 = 176, giving dots at 176, 200 and 224.
        float startX = (getWidth() - (pagesCount - 1) * spacing) / 2f;
        float y = getHeight() / 2f;
        // A count of zero draws nothing, and a currentPage beyond the count leaves every dot
        // faded.
        for (int i = 0; i < pagesCount; i++) {
            // Alpha 102 of 255 draws the other dots at 40% opacity.
            paint.setColor(i == currentPage ? Color.WHITE : Color.argb(102, 255, 255, 255));
            canvas.drawCircle(startX + i * spacing, y, radius, paint);
        }
    }

    /**
     * Scroll progress is ignored, so the highlight moves in one step on selection instead of
     * following the swipe.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
