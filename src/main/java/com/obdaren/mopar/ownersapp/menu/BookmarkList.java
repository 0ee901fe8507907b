/*
 * Builds the My Bookmarks section of the menu as a vertical list: a header row with a pencil
 * toggle between two hairlines, then an optional vehicle-warranty row and one row per stored
 * bookmark that resolves to an article. fetchBookmarks reads the active vehicle's bookmarks and
 * fixes the list height, loadBookmarks turns them into MenuItemView rows in subItems, and
 * addSeparators attaches those rows to the layout. The shared editMode flag is flipped by the
 * pencil and cleared when a row is opened; updateEditState repaints the pencil from it and asks
 * each row to update its height. buildHeader must run before updateEditState, which touches the
 * pencil views.
 */
package com.obdaren.mopar.ownersapp.menu;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Custom MenuItemView to build a set of editable bookmarks
 */
public class BookmarkList extends MenuItemView {

    /**
     * Bookmarks of the active vehicle as returned by the provider; may be null, and every use here
     * checks for that.
     */
    private List<MenuEntry> bookmarks;
    /**
     * Size of bookmarks, or 0 when it is null; it counts stored entries, including ones later
     * skipped because no article is found for them.
     */
    private int bookmarkCount;

    /**
     * Vehicle read once when the list is created; its id selects the bookmarks, and its year,
     * brand, model, language and market drive the article lookups.
     */
    private VehicleInfo settings = MoparApp.getInstance().getActiveVehicle();

    // Interface elements for Edit mode
    private ImageView pencilIcon;
    /**
     * Tinted back image drawn under pencilIcon; both views are recreated on each buildHeader call.
     */
    private ImageView pencilBackground;


    /**
     * Order matters: fetchBookmarks must precede loadBookmarks, rows must be in subItems before
     * addSeparators adds them, and buildHeader must create the pencil views before updateEditState
     * uses them.
     */
    public BookmarkList() {
        super(mainAct);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(level2ExpandedColor);

        fetchBookmarks();
        buildHeader();
        loadBookmarks();
        addSeparators();
        updateEditState();
    }

    /**
     * Rebuilds the header and the bookmark rows from the stored bookmarks
     */
    public void collapseSiblings() {
        // Clears every child, header included, so the whole list is rebuilt from the provider.
        // Calling buildHeader after loadBookmarks still puts the header on top, because
        // loadBookmarks adds no views; only addSeparators does.
        removeAllViews();

        fetchBookmarks();
        loadBookmarks();
        buildHeader();
        addSeparators();

        updateEditState();
    }

    /**
     * Lays out the header as a spacer of icon width, the title, and a full-width wrapper holding
     * the pencil at its right edge, then adds hairline, header, hairline to this list in that
     * order.
     */
    private void buildHeader() {
        container = new RelativeLayout(mainAct);

        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dimenToPx(R.dimen.menu_item_height));
        container.setLayoutParams(containerLayoutParams);

        titleView = new TextView(mainAct);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dimenToPx(R.dimen.menu_icon_width), 0, 0, 0);
        titleView.setTypeface(MoparApp.robotoRegular);
        titleView.setTextColor(0xFF000000);
        titleView.setText(mainAct.getStringSafe(R.string.Main_Menu_Menu_Items_My_Bookmarks));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        View topSpacer = new View(mainAct);
        topSpacer.setLayoutParams(new LinearLayout.LayoutParams(dimenToPx(R.dimen.menu_icon_width), LayoutParams.MATCH_PARENT));

        RelativeLayout toggleWrapper = new RelativeLayout(mainAct);
        toggleWrapper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        toggleWrapper.setPadding(0, 0, dimenToPx(R.dimen.menu_bookmark_toggle_right_padding), 0);

        pencilBackground = new ImageView(mainAct);
        pencilBackground.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        pencilBackground.setColorFilter(MoparApp.brandMainColor);

        pencilIcon = new ImageView(mainAct);
        pencilIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        pencilIcon.setImageResource(R.drawable.icon_bookmark_pencil);

        pencilIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event name reflects the state before the toggle: tapping while not editing
                // reports that editing began.
                if (!editMode) {
                    mainAct.app.subscribePushChannel("User_Bookmark_Began_Editing");
                } else {
                    mainAct.app.subscribePushChannel("User_Bookmark_Finished_Editing");
                }

                editMode = !editMode;
                updateEditState();
            }
        });

        // Both images share these params, so they are stacked at the same right-centered spot;
        // pencilIcon is added second and draws on top of its background.
        RelativeLayout.LayoutParams frontLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        frontLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        frontLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        toggleWrapper.addView(pencilBackground, frontLayoutParams);
        toggleWrapper.addView(pencilIcon, frontLayoutParams);

        container.addView(topSpacer);
        container.addView(titleView);
        container.addView(toggleWrapper);

        // Separator lines above and below the header
        FrameLayout separator = createSeparatorView(mainAct);
        // setOnClickListener makes a view clickable even with a null listener, so taps on the
        // hairlines and the header are consumed here instead of reaching views behind them.
        separator.setOnClickListener(null);

        FrameLayout separatorBottom = createSeparatorView(mainAct);
        separatorBottom.setOnClickListener(null);

        addView(separator);
        addView(container);
        addView(separatorBottom);

        container.setOnClickListener(null);
    }

    /**
     * Adds each row of subItems in order with a separator before every row but the first; for 3
     * rows the children become row, separator, row, separator, row.
     */
    private void addSeparators() {
        for (int i = 0; i < subItems.size(); i++) {
            if (i != subItems.size() && i > 0) {
                FrameLayout separator = getSeparatorView();
                separator.setOnClickListener(null);
                addView(separator);
            }

            addView(subItems.get(i));
        }
    }

    /**
     * Asks the bookmark provider for the active vehicle's entries; a null result counts as zero
     * bookmarks.
     */
    private void fetchBookmarks() {
        bookmarks = app.bookmarkProvider.getBookmarks(settings.id);

        if (bookmarks != null) {
            bookmarkCount = bookmarks.size();
        } else {
            bookmarkCount = 0;
        }

        // The height allows one row per stored bookmark plus 2 more rows: with 3 bookmarks it is 5
        // * rowHeight, and with none it is 2 * rowHeight.
        currentHeight = rowHeight * (bookmarkCount + 2);
    }

    private void loadBookmarks() {
        // Starts a fresh row list, so rows from an earlier load are dropped; rows are only created
        // here, and addSeparators attaches them.
        subItems = new ArrayList<MenuItemView>();

        // Load the vehicle warranty clause
        final Article article = app.documentsProvider.findByResourceKey(getResources().getString(R.string.omKeyVehicleWarranty), settings.year, settings.brand, settings.model, settings.language, settings.market);

        // The warranty row, when found, is always first and is not counted in bookmarkCount;
        // opening it shows the article, reports the navigation, leaves edit mode and refreshes the
        // pencil.
        if (article != null) {
            MenuItemView vw = new MenuItemView(mainAct, article.title, null, new OnItemSelectedListener() {
                @Override
                public void onSelected() {
                    mainAct.showDocument(article, true, false, true);
                    mainAct.app.subscribePushChannel("User_Navigated_Bookmark");
                    // Global toggle for toggling the edit icon image
                    editMode = false;
                    updateEditState();
                }
            }, null, false, false, 4);

            subItems.add(vw);
        }

        if (bookmarks != null) {
            for (MenuEntry entry : bookmarks) {
                // Each entry's title is used as a resource key, first for the market only; an
                // entry with no market match gets no row.
                Article article2 = app.documentsProvider.findByMarketResourceKey(entry.title, settings.language, settings.market);

                if (article2 != null) {
                    // Entries of kind 0 get lower-case titles; others are looked up for the active vehicle
                    if (article2.contentSource == 0) {
                        // Locale.ENGLISH keeps the lowercasing independent of the device locale.
                        if (article2.title != null) article2.title = article2.title.toLowerCase(Locale.ENGLISH);
                        if (article2.categoryTitle != null) article2.categoryTitle = article2.categoryTitle.toLowerCase(Locale.ENGLISH);
                    } else {
                        article2 = app.documentsProvider.findByResourceKey(entry.title, settings.year, settings.brand, settings.model, settings.language, settings.market);
                    }

                    // The vehicle-specific lookup can fail, and every row needs a title, so such
                    // bookmarks are left out of the list.
                    if (article2 == null) continue;

                    if (article2.title == null) continue;

                    // Copied into a final local so the anonymous listener can capture it, since
                    // article2 may be reassigned above.
                    final Article finalArticle = article2;

                    MenuItemView mv = new MenuItemView(mainAct, article2.title, null, new OnItemSelectedListener() {
                        @Override
                        public void onSelected() {
                            // Opening a bookmark shows its article, reports the navigation, leaves
                            // edit mode and asks every row to update its height.
                            mainAct.showDocument(finalArticle, true, false, true);
                            mainAct.app.subscribePushChannel("User_Navigated_Bookmark");
                            // Global toggle for toggling the edit icon image
                            editMode = false;

                            for (MenuItemView itemView : subItems) {
                                itemView.updateHeight();
                            }
                        }
                    }, null, false, false, 4);

                    // Keeps the MenuEntry on the row so code holding the view can tell which
                    // bookmark it shows.
                    mv.setTag(entry);

                    subItems.add(mv);
                }
            }
        }
    }

    /**
     * Handlers for toggling the Edit state of the bookmark elements
     */
    protected void updateEditState() {
        // The pencil shows whenever the provider returned at least one bookmark, even if none of
        // them produced a row; with none it is set to GONE and takes no space.
        if (bookmarks != null && bookmarks.size() != 0) {
            pencilBackground.setVisibility(View.VISIBLE);
            pencilIcon.setVisibility(View.VISIBLE);

            // Outside edit mode the pencil uses the secondary brand color over the normal back
            // image; in edit mode it switches to the main brand color over the off image.
            if (!editMode) {
                pencilBackground.setImageResource(R.drawable.icon_bookmark_pencil_back);
                pencilIcon.setColorFilter(MoparApp.brandSecondaryColor);
            } else {
                pencilBackground.setImageResource(R.drawable.icon_bookmark_pencil_back_off);
                pencilIcon.setColorFilter(MoparApp.brandMainColor);
            }
        } else {
            pencilBackground.setVisibility(View.GONE);
            pencilIcon.setVisibility(View.GONE);
        }


        // Runs in both branches so every row can refresh its height after editMode changes.
        for (MenuItemView item : subItems) {
            item.updateHeight();
        }
    }

    /**
     * Forces the height of the list to the height computed from the bookmark count
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Ignores the parent's height constraint and measures to exactly currentHeight; with a
        // rowHeight of 48 px and 3 bookmarks that is 240 px.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Returns the bookmark count of the listing
     * @return bookmarkCount
     */
    public int getBookmarksCount() {
        return bookmarkCount;
    }

    /**
     * Builds a hairline separator for the header
     * @return FrameLayout
     */
    private FrameLayout createSeparatorView(final MainAct mainAct) {
        // The parameter shadows the mainAct field. The frame is vPadding tall; its left padding of
        // menu_bookmark_separator_width leaves a strip in level3NormalColor, and the filler covers
        // the rest in the k40 color, so the visible line starts indented.
        FrameLayout fl = new FrameLayout(mainAct);
        fl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, vPadding));
        fl.setBackgroundColor(level3NormalColor);
        fl.setPadding(dimenToPx(R.dimen.menu_bookmark_separator_width), 0, 0, 0);

        // Draw the 1x1 filler view
        View filler = new View(mainAct);
        filler.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        filler.setBackgroundColor(getResources().getColor(R.color.k40));

        fl.addView(filler);

        return fl;
    }
}
