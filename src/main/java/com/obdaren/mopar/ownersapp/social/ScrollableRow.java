/*
 * A horizontal carousel of feed items, each 85% of the screen wide, with spacers between them and
 * an edge spacer at each end so that any item can sit centered. setItems builds the views and the
 * itemOffsets table, and snapToNearestItem uses that table. When a finger lifts, a Runnable checks
 * scrollX every 30 ms until it stops changing, then smooth-scrolls so one item is centered.
 * Tapping an item writes the current scroll position into the caller's MutableInt and opens the
 * post. The static bindText styles a feed title and is also usable outside this row.
 */
package com.obdaren.mopar.ownersapp.social;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.FeedItem;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScrollableRow extends HorizontalScrollView {

    private LinearLayout contentLayout;
    private MainAct activity;
    private int spacing;

    /**
     * This holder belongs to the caller; the item click handler writes getScrollX() into it.
     */
    private org.apache.commons.lang3.mutable.MutableInt scrollListener;

    private int lastScrollX;
    /**
     * The delay in milliseconds between checks of whether the scroll has stopped.
     */
    private int scrollCheckDelay = 30;

    private int screenWidth;

    private int itemWidth;

    /**
     * Half of the screen width left over beside one item; with this spacer at each end, the first
     * and last items can be centered.
     */
    private int edgeWidth;

    /**
     * The x coordinate of each item's center inside the content layout. Subtracting centerOffset
     * gives the scroll that centers that item.
     */
    private int[] itemOffsets;

    private int centerOffset;

    private Runnable mScrollChecker;
    private int itemCount;

    private static Pattern hashtagPattern = Pattern.compile("(?:^|\\s|[\\p{Punct}&&[^/]])(#[\\p{L}0-9-_]+)");
    private static Pattern mentionPattern = Pattern.compile("(?:^|\\s|[\\p{Punct}&&[^/]])(@[\\p{L}0-9-_]+)");


    public ScrollableRow(Context context) {
        super(context);
        initScrollChecker();
    }

    public ScrollableRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollChecker();
    }

    public ScrollableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollChecker();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A fling keeps moving after the finger lifts, so checking starts here and waits until
            // the position settles.
            startScrollCheck();
        }
        return super.onTouchEvent(event);
    }

    // start polling until the scroll has come to rest
    private void startScrollCheck() {
        lastScrollX = getScrollX();
        postDelayed(mScrollChecker, scrollCheckDelay);
    }

    // snaps once the scroll position stops changing, otherwise checks again later
    private void initScrollChecker() {
        mScrollChecker = new Runnable() {
            public void run() {
                int scrollX = ScrollableRow.this.getScrollX();
                // The same scrollX as on the previous check means the scroll has come to rest.
                if (lastScrollX - scrollX == 0) {
                    snapToNearestItem();
                } else {
                    lastScrollX = ScrollableRow.this.getScrollX();
                    postDelayed(mScrollChecker, scrollCheckDelay);
                }
            }
        };
    }

    protected void snapToNearestItem() {
        // At scroll 0 the first item is already centered, so no snap is needed.
        if(getScrollX() == 0) {
            return;
        }

        int closest = 0;
        // Picks the first item whose center is at or right of scrollX. With centers 500, 1360 and
        // 2220, a scrollX of 900 picks item 1 and scrolls to 860.
        for(int i = 0; i < itemCount; i++) {
            if(getScrollX() <= itemOffsets[i]) {
                closest = i;
                break;
            }
        }

        smoothScrollTo(itemOffsets[closest] - centerOffset,0);
    }

    public void setItems(MainAct activity, ArrayList<FeedItem> items, org.apache.commons.lang3.mutable.MutableInt scrollListener) {
        this.activity = activity;
        this.scrollListener = scrollListener;

        // itemCount is updated even for an empty list, and the early return leaves the old views
        // in place.
        itemCount = items.size();
        if(itemCount == 0)
        {
            return;
        }

        // Clearing the views first lets setItems be called again to replace the row.
        removeAllViews();
        this.screenWidth = activity.getScreenWidth();

        // Example: a 1000 px screen gives items 850 px wide, edges of 75 px and a centerOffset of
        // 500.
        itemWidth = Math.round(0.85f * screenWidth);
        spacing = activity.getResources().getDimensionPixelSize(R.dimen.social_small_spacer);

        edgeWidth = Math.round((screenWidth - itemWidth)/2.0f);
        centerOffset = Math.round(screenWidth / 2.0f);

        this.itemOffsets = new int[itemCount];
        // Item 0's center is edgeWidth + itemWidth / 2, which is half the screen. Each later
        // center lies one item plus one spacer further on: 500, then 1360 and 2220 with 10 px
        // spacing.
        this.itemOffsets[0] = centerOffset;

        for(int i = 1; i < itemCount; i++) {
            itemOffsets[i] = itemOffsets[i-1] + itemWidth + spacing;
        }

        setHorizontalScrollBarEnabled(false);

        contentLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(params);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);

        contentLayout.addView(getEdgeSpacerView());

        for (int i = 0; i < items.size(); i++) {
            FeedItem item = items.get(i);

            contentLayout.addView(createItemView(item));

            // Spacers go only between items, because the edge spacers pad both ends.
            if (i != items.size() - 1)
            {
                contentLayout.addView(getSpacerView());
            }
        }

        contentLayout.addView(getEdgeSpacerView());

        addView(contentLayout);

        snapToNearestItem();
    }

    protected ViewGroup createItemView(final FeedItem item) {
        RelativeLayout layout = new RelativeLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(activity.getColorCompat(R.color.menu_level1_normal));

        ImageView imageView = null;
        View textShade = null;

        // An item with an image gets a cropped background image, a shade and white bottom text of
        // up to three lines. The play icon is added only when an item has both an image and a
        // video.
        boolean hasImage = item.image != null && !item.image.isEmpty();
        boolean hasVideo = item.video != null && !item.video.isEmpty();

        TextView textView = new TextView(activity);
        textView.setTypeface(MoparApp.robotoRegular);
        bindText(activity, item, textView, true);

        if(hasImage)
        {
            imageView = new ImageView(activity);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params2);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Glide.with(activity).load(item.image).into(imageView);
            layout.addView(imageView);

            textShade = new View(activity);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.social_text_shade_height));
            textShade.setBackgroundResource(R.drawable.background_reference_title_shade);
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addView(textShade, params3);


            textView.setTextColor(0xffffffff);
            textView.setMaxLines(3);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.BOTTOM);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textParams.setMargins(spacing, 0, spacing, spacing);
            layout.addView(textView, textParams);

            if(hasVideo)
            {
                ImageView videoLogo = new ImageView(activity);
                videoLogo.setImageResource(R.drawable.icon_play_video);
                RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(videoLogo, videoParams);
            }
        }
        else
        {
            textView.setTextColor(activity.getColorCompat(R.color.k70));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Text-only items inset their text by the edge width plus spacing on the sides and the
            // edge width on top.
            textParams.setMargins(edgeWidth + spacing, edgeWidth, edgeWidth + spacing, 0);
            layout.addView(textView, textParams);
        }

        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.app.subscribePushChannel("User_Opened_Feed_Item");
                // The scroll position is saved before the post opens, so the caller can restore
                // it.
                scrollListener.setValue(getScrollX());
                activity.showSocialPost(item, false);
            }
        });

        return layout;
    }

    public static void bindText(final MainAct activity, final FeedItem item, final TextView textView, boolean selectable) {
        // A null title leaves the TextView untouched.
        if(item.title != null) {
            // Group 1 holds the tag without the character before it. A # that comes after a slash
            // is not matched, so URL fragments are not taken as tags.
            Matcher m = hashtagPattern.matcher(item.title);
            List<String> matches = new ArrayList<String>();
            while (m.find()) {
                matches.add(m.group(1));
            }

            Matcher m2 = mentionPattern.matcher(item.title);
            List<String> matches3 = new ArrayList<String>();
            while (m2.find()) {
                matches.add(m2.group(1));
            }

            matches.addAll(matches3);

            final String title = item.title;
            String converted = title;

            // strip the scheme from links; they are made clickable below
            List<String> urls = new ArrayList<String>();
            String[] words = item.title.split(" ");
            for(String word : words)
            {
                if(word.startsWith("http://"))
                {
                    String newWord = word.replace("http://", "");
                    converted = converted.replace(word, newWord);
                    // Links are also added to matches, so they get the brand color as well as a
                    // click span.
                    matches.add(newWord);
                    urls.add(newWord);
                }
                else if(word.startsWith("https://"))
                {
                    String newWord = word.replace("https://", "");
                    converted = converted.replace(word, newWord);
                    matches.add(newWord);
                    urls.add(newWord);
                }
            }

            SpannableStringBuilder str = new SpannableStringBuilder(converted);

            for(final String url : urls)
            {
                if(converted.contains(url))
                {
                    // Only the first occurrence of each link gets a click span.
                    int startIndex = converted.indexOf(url);
                    str.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            activity.openUrlInBrowser("http://" + url);
                        }
                    }, startIndex, startIndex + url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // Each tag is colored at its first occurrence only, so a repeated tag colors the same
            // range twice.
            for(String tag : matches)
            {
                if(converted.contains(tag))
                {
                    int startIndex = converted.indexOf(tag);
                    str.setSpan(new ForegroundColorSpan(MoparApp.brandMainColor), startIndex, startIndex + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            if(selectable)
            {
                // LinkMovementMethod is what sends taps to ClickableSpan. Without it the link
                // spans stay in the text but do not react to taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            textView.setText(str);
        }
    }

    private View getEdgeSpacerView()
    {
        View space = new View(activity);
        // The edge spacer's width lets the first and last items center; see edgeWidth.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(edgeWidth, LayoutParams.MATCH_PARENT);
        space.setLayoutParams(params);
        return space;
    }

    private View getSpacerView()
    {
        View space = new View(activity);
        // Gap of one spacing between two neighbouring items.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(spacing, LayoutParams.MATCH_PARENT);
        space.setLayoutParams(params);
        return space;
    }

}
