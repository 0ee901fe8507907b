package com.obdaren.mopar.ownersapp.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView used by the menu
 */
public class MenuScrollView extends ScrollView {

    public MenuScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuScrollView(Context context) {
        super(context);
    }

    /**
     * Scrolls down just far enough for the bottom of the given item to be visible
     * @param view menu item to bring into view
     */
    public void scrollToView(MenuItemView view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        int[] scrollLocation = new int[2];
        getLocationInWindow(scrollLocation);

        // A negative scrollOffset means the item's bottom lies below the scroll view's bottom,
        // e.g. 800 − 900 = −100 scrolls down 100.
        int viewBottom = location[1] + view.getHeight();
        int scrollViewBottom = scrollLocation[1] + getHeight();

        int scrollOffset = scrollViewBottom - viewBottom;

        // Only ever scrolls down. An item whose bottom is already visible leaves the scroll
        // position unchanged.
        if (-scrollOffset > 0) {
            scrollBy(0, -scrollOffset);
        }
    }

}
