/*
 * A narrow index bar that sits beside a ListView and scrolls the list to the section under the
 * finger. init must be called once the view is attached, because it reads this view's layout
 * params and casts its parent to FrameLayout. It also installs a touch listener on the list that
 * checks the shared dragging flag. A touch on the bar maps its y position to a section index, the
 * SectionIndexMapper turns that index into a list position, and the list smooth-scrolls there. The
 * parent's background switches to the pressed brand color on touch down and back on touch up.
 */
package com.obdaren.mopar.ownersapp.reference.abcscrollwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obdaren.mopar.ownersapp.MoparApp;

import java.util.LinkedHashSet;

public class ABCScrollView extends View {

    private ListView listView;
    private SectionIndexMapper indexMapper;
    private int selectedSection;

    private LinkedHashSet<String> sectionNames;

    private boolean dragging;

    private boolean initialized = false;

    private FrameLayout parentLayout;

    private int itemCount;

    public ABCScrollView(Context context) {
        super(context);
    }

    public ABCScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABCScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // binds the index bar to the list; only runs once
    public void init(ListView listView, SectionIndexMapper indexMapper, LinkedHashSet<String> sectionNames) {
        // Later calls do nothing, so the first list, mapper and section names stay bound for the
        // life of the view.
        if(! initialized) {
            this.listView = listView;
            this.indexMapper = indexMapper;
            this.selectedSection = -1;
            this.sectionNames = sectionNames;

            this.dragging = false;

            // The density turns the 30 dp width below into pixels; a density of 2.0 gives 60 px.
            float scale = getResources().getDisplayMetrics().density;

            // swallow list touches while the index bar is being dragged
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (dragging) {
                        // Only down and move events are consumed while dragging, so up and cancel
                        // still reach the list and let it finish its gesture.
                        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    return false;
                }
            });

            // The width is written straight into the existing layout params and applies on the
            // next layout pass; it needs the params to be set already.
            getLayoutParams().width = (int) (30 * scale);

            // The cast throws ClassCastException if the bar is not placed directly inside a
            // FrameLayout.
            parentLayout = (FrameLayout) getParent();
            parentLayout.setBackgroundColor(MoparApp.brandMainColor);

            initialized = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if(listView.getAdapter() != null) {
            // The item count is read again on every touch, so an adapter whose contents change is
            // handled.
            itemCount = listView.getAdapter().getCount();
            if (itemCount != 0) {
                handled = handleTouch(event);
            }
        }
        // Returning false for ACTION_DOWN on a missing or empty adapter means this view gets no
        // later events of that gesture.
        return handled;
    }

    // handle touches on the index bar and scroll the list to the touched section
    private boolean handleTouch(MotionEvent event) {
        boolean handled = true;
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                parentLayout.setBackgroundColor(MoparApp.brandPressedColor);
                dragging = true;
                scrollToY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                parentLayout.setBackgroundColor(MoparApp.brandMainColor);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollToY(event.getY());
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Scroll to a position corresponding to the y-position of a touch event in the sidebar.
     */
    @SuppressLint("NewApi")
    private void scrollToY(float y) {

        // For a 600 px tall bar with 26 sections, a touch at y = 300 gives 300 / 600 * 26 = 13.
        int section = (int) (y / (float)getHeight() * sectionNames.size());

        // A finger dragged above or below the bar gives a y outside its height, so the section is
        // clamped to the first or last one.
        if(section < 0) {
            section = 0;
        } else if( section >= sectionNames.size()) {
            section = sectionNames.size() - 1;
        }

        // An offset of 0 puts the section's first row at the top of the list, and the scroll takes
        // 200 ms.
        listView.smoothScrollToPositionFromTop(indexMapper.getPositionForIndex(section), 0, 200);

        dragging = false;
    }
}
