/*
 * Lays out a heritage story as a horizontal row of fixed-width pages, each 85% of the screen
 * width, with an edge spacer at each end so the first and last pages can be centered. setup must
 * run before any touch or scrollToPage: it rebuilds the pages from HeritageFragment.story, fills
 * pageIndices to map each title cell to its first page, and computes snapPositions. When a finger
 * lifts, a runnable polls scrollX every 30 ms until it stops, then snapToPage centers the nearest
 * page and tells the fragment which title to show. Touch handling is shared with HeritageFragment
 * through its static titlesTouched and contentTouched flags.
 */
package com.obdaren.mopar.ownersapp.heritage;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.util.Locale;

public class HeritageContentView extends HorizontalScrollView {

    private MoparApp app;
    private MainAct activity;
    private HeritageFragment fragment;
    private LinearLayout contentLayout;
    /**
     * Set by every constructor through init, so it holds the most recently constructed view.
     */
    public static HeritageContentView instance;

    /**
     * currentPage is a title-cell index, not a page index. centerOffset is half the screen width,
     * the scroll distance from a page's center to the screen's left edge.
     */
    public int currentPage, centerOffset;
    /**
     * pageIndices holds each title cell's first page, or -1. snapPositions holds each page's
     * center x in content coordinates. With screenWidth 1000, pageWidth is 850 and the spacer 75,
     * so the values are 500, 1350, 2200 and the scroll target for page 1 is 1350 - 500 = 850.
     */
    public int[] pageIndices, snapPositions;
    private int pageCount;
    private int pageWidth, screenWidth, titleHeight, bodyTextPadding, bodyTopMargin;
    private int blockLeftMargin, blockRightMargin, edgeSpacerWidth;
    private int separatorHeight, separatorLine, separatorColor, separatorLineMargin;

    private int lastScrollX;
    private Runnable scrollChecker;
    private int scrollCheckDelay = 30; // milliseconds

    public HeritageContentView(Context context) {
        super(context);
        init();
    }

    public HeritageContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeritageContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        instance = this;
        // If scrollX is unchanged since the last poll, the scroll has settled and the view snaps;
        // otherwise it records the new position and checks again after scrollCheckDelay, so the
        // snap waits for a fling to finish.
        scrollChecker = new Runnable() {
            @Override
            public void run() {
                int newX = getScrollX();
                if (lastScrollX - newX == 0) {
                    snapToPage();
                } else {
                    lastScrollX = HeritageContentView.this.getScrollX();
                    HeritageContentView.this.postDelayed(scrollChecker, scrollCheckDelay);
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // If the title strip already owns the gesture, returning false on ACTION_DOWN means this
        // view gets no further events for it; otherwise it flags that the content strip owns the
        // gesture.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (HeritageFragment.titlesTouched) {
                return false;
            } else {
                HeritageFragment.contentTouched = true;
            }
        }

        // Polling starts on release because a fling can keep scrolling after the finger lifts.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            startScrollCheck();
        }

        return super.onTouchEvent(e);
    }

    private void startScrollCheck() {
        lastScrollX = getScrollX();
        HeritageContentView.this.postDelayed(scrollChecker, scrollCheckDelay);
    }

    protected void snapToPage() {
        // At the far left no snap is done; only title page 0 is shown.
        if (getScrollX() == 0) {
            fragment.showTitlesPage(0);
            return;
        }
        int page = 0;
        for (int i = 0; i < pageCount; i++) {
            // Picks the first page whose center is at or right of the left scroll edge. With the
            // 1000-pixel example, scrollX 400 picks page 0 (scroll to 0), and scrollX 600 picks
            // page 1 (scroll to 850).
            if (getScrollX() <= snapPositions[i]) {
                page = i;
                break;
            }
        }

        smoothScrollTo(snapPositions[page] - centerOffset, 0);

        // Maps the page back to a title cell by scanning from the end for the last entry whose
        // first page is at or before it, skipping -1. With pageIndices {0, 1, 3}, page 2 maps to
        // cell 1, the topic whose sections it belongs to.
        for (int i = pageIndices.length - 1; i >= 0; i--) {
            if (pageIndices[i] >= 0 && pageIndices[i] <= page) {
                fragment.showTitlesPage(i);
                currentPage = i;
                break;
            }
        }
    }

    /**
     * Rebuilds everything: old views are removed and pageCount restarts at 0, because
     * createPageView numbers pages from it.
     */
    public void setup(MainAct mainAct, HeritageFragment hFragment) {
        app = MoparApp.getInstance();
        activity = mainAct;
        fragment = hFragment;

        removeAllViews();

        pageCount = 0;
        screenWidth = activity.getScreenWidth();
        pageWidth = Math.round(0.85f * screenWidth);

        separatorHeight = activity.getResources().getDimensionPixelSize(R.dimen.heritage_page_separator_height);
        separatorLine = activity.getResources().getDimensionPixelSize(R.dimen.heritage_page_separator_line);
        separatorColor = activity.getColorCompat(R.color.k70);
        separatorLineMargin = activity.getResources().getDimensionPixelSize(R.dimen.heritage_page_separator_line_margin);
        titleHeight = activity.getResources().getDimensionPixelSize(R.dimen.heritage_page_title_height);
        bodyTopMargin = activity.getResources().getDimensionPixelSize(R.dimen.heritage_body_top_margin);
        blockLeftMargin = activity.getResources().getDimensionPixelSize(R.dimen.heritage_block_left_margin);
        blockRightMargin = activity.getResources().getDimensionPixelSize(R.dimen.heritage_block_right_margin);
        bodyTextPadding = activity.getResources().getDimensionPixelSize(R.dimen.heritage_body_text_padding);

        // Half the space left beside a page; with this margin at each end, the first and last
        // pages can scroll to the screen center.
        edgeSpacerWidth = Math.round((screenWidth - pageWidth) / 2.0f);
        centerOffset = Math.round(screenWidth / 2.0f);

        setHorizontalScrollBarEnabled(false);
        contentLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);

        contentLayout.addView(getEdgeSpacerView());

        initPageIndices();

        HeritageTopic heritageTopic;
        int pageIndex, index, topCounter;

        boolean hasIntroImage = false;
        boolean indexSet;

        heritageTopic = HeritageFragment.story.cover;
        // With a cover, title-cell entry 0 belongs to the intro, so topic n uses entry n + 1.
        int firstTopic = heritageTopic != null ? 1 : 0;

        // The second argument of createPageView is the image name, so the intro page loads the
        // image named by titles entry 0.
        if (heritageTopic != null && heritageTopic.imageName != null) {
            contentLayout.addView(createPageView(null, HeritageFragment.titles.get(0), null));
            hasIntroImage = true;
        }

        // Null and empty notes are dropped and each kept note is followed by a blank line: {"A",
        // "", "B"} gives "A\n\nB\n\n". This page does not change pageIndices.
        if (heritageTopic != null && heritageTopic.notes != null && heritageTopic.notes.size() != 0) {
            String bodyText = "";

            for (int i = 0; i < heritageTopic.notes.size(); i++) {
                String note = heritageTopic.notes.get(i);

                if (note != null && !note.isEmpty()) {
                    bodyText = bodyText + heritageTopic.notes.get(i) + "\n\n";
                }
            }

            contentLayout.addView(createPageView(null, null,  bodyText));
        }

        if (HeritageFragment.story.entries != null && HeritageFragment.story.entries.size() != 0) {

            for (topCounter = 0; topCounter < HeritageFragment.story.entries.size(); topCounter++) {
                heritageTopic = HeritageFragment.story.entries.get(topCounter);

                if (heritageTopic != null) {
                    indexSet = false;

                    // A topic image comes before its sections, and when it exists it is the
                    // topic's first page.
                    if (heritageTopic.imageName != null) {
                        contentLayout.addView(createPageView(null, HeritageFragment.titles.get((hasIntroImage ? 1 : 0) + topCounter), null));
                        // pageCount - 1 is the page just added, so the topic's entry points at its
                        // first page. With a cover, entry 0 belongs to the intro and topics start at
                        // entry 1, as the title cells do.
                        pageIndex = pageCount - 1;
                        index = topCounter + firstTopic;
                        pageIndices[index] = pageIndex;

                        indexSet = true;
                    }

                    // Sections with a null body get no page. The first section page becomes the
                    // topic's first page only if there was no image, and a topic with neither
                    // keeps -1.
                    if (heritageTopic.sections != null && heritageTopic.sections.size() != 0) {
                        for (int secCounter = 0; secCounter < heritageTopic.sections.size(); secCounter++) {
                            if (heritageTopic.sections.get(secCounter).body != null) {
                                contentLayout.addView(createPageView(heritageTopic.sections.get(secCounter).heading, null, heritageTopic.sections.get(secCounter).body));

                                if (!indexSet) {
                                    pageIndex = pageCount - 1;
                                    index = topCounter + firstTopic;
                                    pageIndices[index] = pageIndex;

                                    indexSet = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        contentLayout.addView(getEdgeSpacerView());
        addView(contentLayout);
        // Built only after all pages exist, since its length is the final pageCount.
        snapPositions = new int[pageCount];
        if (pageCount > 0) {
            snapPositions[0] = centerOffset;
        }

        for (int i = 1; i < pageCount; i++) {
            snapPositions[i] = snapPositions[i - 1] + pageWidth;
        }
    }

    private void initPageIndices() {
        int numHeritageTopics;
        int x = HeritageFragment.story.cover != null ? 1 : 0;
        if (HeritageFragment.story.entries != null) {
            numHeritageTopics = x + HeritageFragment.story.entries.size();
        } else {
            numHeritageTopics = x;
        }

        // One entry per title cell: the intro, if there is a cover, then each topic. Entry 0 keeps
        // 0, the first page, and -1 marks topics that get no page.
        pageIndices = new int[numHeritageTopics];

        for (int i = 1; i < pageIndices.length; i++) {
            pageIndices[i] = -1;
        }
    }

    /**
     * Increments pageCount first, so callers read pageCount - 1 as the new page's index. Each page
     * has a title row, a separator, then either scrollable body text or, when there is no body, an
     * image with a non-empty name; body text wins if both are given.
     */
    private View createPageView(String title, String imgName, String bodyInfo) {
        pageCount++;
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(pageWidth, LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        // Create Title
        TextView titleView = new TextView(activity);
        titleView.setTypeface(MoparApp.robotoCondensedBold);
        titleView.setTextColor(0xff231f20);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleHeight);
        titleParams.setMargins(blockLeftMargin, 0, 0, 0);
        layout.addView(titleView, titleParams);

        if (title != null) {
            titleView.setText(title);
        }

        // Create separator with line under it

        layout.addView(getPageSeparator());

        // Create body text or image view

        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        infoParams.setMargins(blockLeftMargin, bodyTopMargin, blockRightMargin, 0);

        if (bodyInfo != null) {
            ScrollView scrollView = new TouchScrollView(activity);
            scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            TextView tvBodyText = new TextView(activity);
            tvBodyText.setTypeface(MoparApp.robotoRegular);
            tvBodyText.setTextColor(0xff231f20);
            tvBodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tvBodyText.setText(bodyInfo);
            tvBodyText.setPadding(0, 0, bodyTextPadding, bodyTextPadding);
            scrollView.addView(tvBodyText);

            layout.addView(scrollView, infoParams);
        } else if (imgName != null && !imgName.isEmpty()) {
            ImageView imgView = new ImageView(activity);
            imgView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            loadBrandImage(imgView, imgName);
            imgView.setAdjustViewBounds(true);

            layout.addView(imgView, infoParams);
        }

        return layout;
    }

    private void loadBrandImage(ImageView imgView, String imgName) {
        File parentDir = app.getDir("brand", Context.MODE_PRIVATE);
        // Looks for the file under the app's private "brand" directory, in a folder named after
        // the lowercased brand plus "_", for example "ram_/" plus imgName. A missing file leaves
        // the ImageView empty.
        String brandCode = app.getActiveVehicle().brand.toLowerCase(Locale.ENGLISH) + "_";
        File imgFile = new File(parentDir, brandCode + "/" + imgName);

        if (imgFile.exists()) {
            Glide.with(activity).load(imgFile).asBitmap().into(imgView);
        }
    }

    /**
     * A square dot, separatorHeight on each side, sits at the left between two margins. The
     * vertically centered line starts at 2 * separatorLineMargin + separatorHeight so it begins
     * after the dot.
     */
    private RelativeLayout getPageSeparator() {
        RelativeLayout separatorView = new RelativeLayout(activity);
        separatorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, this.separatorHeight));

        ImageView dotIcon = new ImageView(activity);
        dotIcon.setImageResource(R.drawable.solid_circle);
        dotIcon.setColorFilter(MoparApp.brandMainColor);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(this.separatorHeight, this.separatorHeight);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.setMargins(separatorLineMargin, 0, separatorLineMargin, 0);
        separatorView.addView(dotIcon, iconParams);

        View lineView = new View(activity);
        lineView.setBackgroundColor(separatorColor);
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.separatorLine);
        lineParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lineParams.setMargins((2 * separatorLineMargin) + this.separatorHeight, 0, 0, 0);
        separatorView.addView(lineView, lineParams);

        return separatorView;
    }

    /**
     * The top margin of titleHeight and the separator height put this line at the same height as
     * the line under each page title, so the rule runs unbroken to the edges.
     */
    private LinearLayout getEdgeSpacerView() {
        LinearLayout spacerView = new LinearLayout(activity);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(this.edgeSpacerWidth, this.separatorHeight);
        spacerView.setLayoutParams(mainParams);
        spacerView.setGravity(Gravity.CENTER_VERTICAL);
        mainParams.setMargins(0, this.titleHeight, 0, 0);
        spacerView.setOrientation(LinearLayout.VERTICAL);

        View lineView = new View(activity);
        lineView.setBackgroundColor(separatorColor);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.separatorLine);
        spacerView.addView(lineView, lineParams);

        return spacerView;
    }

    /**
     * Takes a title-cell index and must run after setup, with index below pageIndices.length.
     * Cells marked -1 are ignored; otherwise the cell's first page is scrolled to the screen
     * center.
     */
    public void scrollToPage(int index) {
        if (pageIndices[index] < 0) {
            return;
        }
        currentPage = index;
        smoothScrollTo(snapPositions[pageIndices[currentPage]] - centerOffset, 0);
    }
}
