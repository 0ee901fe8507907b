/*
 * Builds one row of a collapsible, multi-level navigation menu entirely in code and animates it
 * open and closed. The constructor lays out a different view tree for level 1, level 2 and deeper
 * rows, then appends its sub-item rows as its own children, so an expanded row physically contains
 * its sub-rows. Expanding or collapsing drives animProgress from 0 to 100 (or back) with a
 * ValueAnimator. Each frame calls updateHeight, which turns the progress into currentHeight, and
 * onMeasure then forces that height. Level 2 rows push every height change up to their level 1
 * parent. The static fields animating, editMode, app and mainAct are shared by every row, and each
 * constructor call overwrites the last two.
 */
package com.obdaren.mopar.ownersapp.menu;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;

import java.util.List;

public class MenuItemView extends LinearLayout {
	/**
	 * Static and set by the full constructor; deleteBookmark and getSeparatorView read these, so a
	 * row built with the bare constructor depends on an earlier full construction.
	 */
	protected static MoparApp app;
	protected static MainAct mainAct;

	protected RelativeLayout container;
	public  String 			title;
	public  Integer 			icon;
	/**
	 * Used by updateHeight and the constructor: an arrow rotated by this amount marks an expanded
	 * row.
	 */
	private final int arrowRotation = 180;
	
	/**
	 * Marker type for the listener field; the click handler picks its behaviour by checking which
	 * subinterface the listener implements.
	 */
	public interface ItemData {};

	public interface ItemActionListener extends ItemData {
		void onActivated();
	}

	public interface OnChangedListener {
		void onChanged();
	}

	public interface OnItemSelectedListener extends ItemData {
		void onSelected();
	}

	/*****************************************************************************
	 * Sizes
	 ****************************************************************************/

	private int titleHeight = dimenToPx(R.dimen.menu_item_title_height);
	/**
	 * Height of every separator strip, and part of rowHeight.
	 */
	protected int vPadding = dimenToPx(R.dimen.menu_v_padding);
	private int itemHeight = dimenToPx(R.dimen.menu_item_height);

	/*****************************************************************************
	 * Colors
	 ****************************************************************************/

	private int level1NormalColor = getResources().getColor(
			R.color.menu_level1_normal);
	private int level1ExpandedColor = getResources().getColor(
			R.color.menu_level1_expanded);
	private int level2NormalColor = getResources().getColor(
			R.color.menu_level2_normal);
	protected int level2ExpandedColor = getResources().getColor(
			R.color.menu_level2_expanded);
	protected int level3NormalColor = getResources().getColor(
			R.color.menu_level3_normal);
	private int separatorColor = getResources().getColor(
			R.color.k40);

	/*****************************************************************************
	 * Attributes
	 ****************************************************************************/

	private int rowCount;
	private int menuLevel;

	private boolean expanded;
	private boolean dotVisible;
	private int	  startColor;
	private int	  endColor;
	private int	  backgroundColor;

	private int	  startHeight;
	private int	  endHeight;
	protected int	  currentHeight;
	/**
	 * Field initializers run in declaration order after the superclass constructor, so itemHeight
	 * and vPadding are already loaded here and getResources() is usable in the initializers above.
	 */
	protected int	  rowHeight = itemHeight + vPadding;
	/**
	 * expandDurationMs is used by both expand and collapse; collapseDurationMs is only used by the
	 * bookmark delete animation.
	 */
	private final int  expandDurationMs = 200;
	private final int  collapseDurationMs = 75;

	private boolean hasBookmarks;
	private BookmarkList bookmarkItem;

	/**
	 * Animation position as a percentage: 0 means fully collapsed and 100 fully expanded.
	 * updateHeight maps it linearly between startHeight and endHeight.
	 */
	private float animProgress;

	private MenuScrollView scrollView;

	public List<MenuItemView> subItems;
	private int 		  subMenuCount;
	private int		  subItemCount;
	public ItemData 		  listener;
	/**
	 * One flag for all rows, so while any row animates, expand and non-forced collapse on every
	 * row return early.
	 */
	private static boolean  animating;

	public TextView titleView;

	protected ImageView shadowView;
	protected ImageView dotView;
	private ImageView arrowView;
	private ImageView iconView;

	/**
	 * Shared bookmark edit state. Level 4 rows read it when built and in updateHeight, and any
	 * successful collapse resets it.
	 */
	public static boolean editMode = false;

	protected ImageView deleteView;

	/*****************************************************************************
	 * Methods
	 ****************************************************************************/

	public MenuItemView(Context context) {
		// Creates no child views and leaves the level, heights and listener unset; only the field
		// initializers load sizes and colors.
		super(context);
	}

	public MenuItemView(final MainAct mainAct, String title,
			Integer icon, final ItemData listener, List<MenuItemView> subItems,
			boolean expanded, boolean dotVisible, int menuLevel) {
		super(mainAct);

		this.mainAct = mainAct;
		app = mainAct.app;
		setOrientation(LinearLayout.VERTICAL);

		this.title = title;
		this.listener = listener;
		this.icon = icon;
		this.subItems = subItems;
		this.expanded = expanded;
		this.dotVisible = dotVisible;
		this.menuLevel = menuLevel;
		// Keeps the first updateHeight call at full height for rows that start expanded.
		if (expanded) {
			animProgress = 100;
		}
		if (subItems != null) {
			subItemCount = subItems.size();
		}

		if (this.menuLevel == 1) {
			/*****************************************************************************
			 * Menu Level 1
			 ****************************************************************************/

			startHeight = titleHeight;
			// Expanded height is the title plus one row per sub-item. For example, titleHeight 60
			// px, rowHeight 50 px and 3 sub-items give 60 + 150 = 210.
			endHeight = titleHeight + subItemCount * rowHeight;

			startColor = level1NormalColor;
			// Both colors are the same, so the blend in updateHeight leaves the level 1 background
			// unchanged during animation.
			endColor = level1NormalColor;

			if (expanded) {
				currentHeight = endHeight;
				backgroundColor = endColor;
			} else {
				currentHeight = titleHeight;
				backgroundColor = startColor;
			}

			/* ********************************************
			 * Top View
			 ********************************************* */
			View topView = new View(mainAct);
			topView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					vPadding));
			topView.setBackgroundColor(separatorColor);

			/* ********************************************
			 * Bottom View
			 ********************************************* */
			View bottomView = new View(mainAct);
			bottomView.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, vPadding));
			bottomView.setBackgroundColor(separatorColor);

			// add top view to container
			addView(topView);

			/********************************
			 * Container View
			 ********************************/
			container = new RelativeLayout(mainAct);
			LinearLayout.LayoutParams lParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, titleHeight);
			container.setLayoutParams(lParams);
			container.setBackgroundColor(backgroundColor);

			/* ********************************************
			 * Icon
			 ********************************************* */

			LinearLayout iconContainer = new LinearLayout(mainAct);
			// The unqualified LayoutParams is LinearLayout.LayoutParams, inherited from the
			// superclass. RelativeLayout converts it on addView, keeping width and height but no
			// rules, so this column sits at the container's left edge.
			iconContainer.setLayoutParams(new LayoutParams(
					dimenToPx(R.dimen.menu_icon_width),
					LayoutParams.MATCH_PARENT));
			iconContainer.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.CENTER_HORIZONTAL);
			// The ids let the title's RIGHT_OF and LEFT_OF rules refer to the icon and arrow
			// columns.
			iconContainer.setId(R.id.menu_icon_container_id);
			iconView = new ImageView(mainAct);
			iconView.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			if (icon != null) {
				iconView.setImageResource(icon);
			}

			/* ********************************************
			 * Arrow
			 ********************************************* */

			LinearLayout arrowContainer = new LinearLayout(mainAct);
			RelativeLayout.LayoutParams raParams = new RelativeLayout.LayoutParams(
					dimenToPx(R.dimen.menu_icon_width),
					LayoutParams.MATCH_PARENT);
			raParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			arrowContainer.setLayoutParams(raParams);
			arrowContainer.setId(R.id.menu_arrow_container_id);
			arrowContainer.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.RIGHT);

			arrowContainer.setPadding(0, 0, dimenToPx(R.dimen.menu_arrow_right_padding), 0);

			// Leaf level 1 rows get no arrow, so arrowView stays null. updateHeight then skips the
			// arrow and background blend, and onTouchEvent skips the arrow tint.
			if (subItems != null) {
				arrowView = new ImageView(mainAct);
				arrowView.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				arrowView.setImageResource(R.drawable.arrow15);
				arrowContainer.addView(arrowView);

				arrowView.setColorFilter(MoparApp.brandMainColor);
				if (expanded) {
					arrowView.setRotation(arrowRotation);
				}
			}

			/********************************
			 * Title
			 ********************************/

			titleView = new TextView(mainAct);
			RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			tParams.addRule(RelativeLayout.RIGHT_OF, iconContainer.getId());
			tParams.addRule(RelativeLayout.LEFT_OF, arrowContainer.getId());
			titleView.setLayoutParams(tParams);
			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setEllipsize(TruncateAt.END);
			titleView.setTypeface(MoparApp.robotoRegular);
			titleView.setTextColor(Color.BLACK);
			// Extra line spacing of 2 dp, converted to pixels with the display density.
			titleView.setLineSpacing(2f * MoparApp.displayDensity, 1);
			titleView.setText(title);
			titleView.setLines(2);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			/********************************
			 * Add views to container
			 *******************************/

			iconContainer.addView(iconView);
			container.addView(arrowContainer);
			container.addView(iconContainer);
			container.addView(titleView);

			/*******************************
			 * Add container to main view
			 *******************************/
			addView(container);
			// Child order for level 1 is top strip, title container, bottom strip, then the
			// sub-item rows that are appended at the end of the constructor.
			addView(bottomView);

		} else if (this.menuLevel == 2) {
			/*****************************************************************************
			 * Menu Level 2
			 ****************************************************************************/

			startColor = level2NormalColor;
			endColor = level2ExpandedColor;
			hasBookmarks = false;
			bookmarkItem = null;

			// Only the first BookmarkList among the sub-items is remembered; the loop stops there.
			if (subItems != null) {
				for (MenuItemView item : subItems) {
					if (item instanceof BookmarkList) {
						hasBookmarks = true;
						bookmarkItem = (BookmarkList) item;
						break;
					}
				}
			}

			if (hasBookmarks) {
				// Bookmark entries count as extra rows on top of the sub-items. The BookmarkList
				// itself is already included in subItemCount.
				rowCount = subItemCount + bookmarkItem.getBookmarksCount();
			} else {
				rowCount = subItemCount;
			}

			startHeight = rowHeight;
			// For example, 2 sub-items (one of them the bookmark list holding 3 bookmarks) give
			// rowCount 5. With rowHeight 50 that is 50 + 250, plus 50 more for the bookmark block:
			// 350.
			endHeight = rowHeight + rowCount * rowHeight;

			if (hasBookmarks) {
				endHeight += rowHeight;
			}

			if (expanded) {
				currentHeight = endHeight;
				backgroundColor = endColor;
			} else {
				currentHeight = rowHeight;
				backgroundColor = startColor;
			}

			/* ********************************************
			 * Bottom View
			 ********************************************* */
			View topView = new View(mainAct);
			// Despite the variable name, this strip is added after the container, so it becomes
			// the bottom border of the level 2 title row.
			topView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					vPadding));
			topView.setBackgroundColor(separatorColor);

			/********************************
			 * Container View
			 ********************************/
			container = new RelativeLayout(mainAct);
			LinearLayout.LayoutParams clParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, itemHeight);
			container.setLayoutParams(clParams);
			container.setBackgroundColor(backgroundColor);

			/*********************************************
			 * Dot
			 *********************************************/

			RelativeLayout dotContainer = new RelativeLayout(mainAct);
			dotContainer.setLayoutParams(new LayoutParams(
					dimenToPx(R.dimen.menu_icon_width), LayoutParams.MATCH_PARENT));
			dotContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			dotContainer.setPadding(0, 0, dimenToPx(R.dimen.menu_dot_right_padding), 0);
			// Reuses the icon container id so the title's RIGHT_OF rule places the title after the
			// dot column.
			dotContainer.setId(R.id.menu_icon_container_id);

            shadowView = new ImageView(mainAct);
            shadowView.setLayoutParams(
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            shadowView.setImageResource(R.drawable.icon_menu_shadow);

			dotView = new ImageView(mainAct);
			dotView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			dotView.setImageResource(R.drawable.icon_menu_dot);
			dotView.setColorFilter(MoparApp.brandMainColor);

			// INVISIBLE rather than GONE keeps the dot column's space, so titles stay aligned
			// whether or not a dot shows.
			if (!this.dotVisible) {
                shadowView.setVisibility(View.INVISIBLE);
                dotView.setVisibility(View.INVISIBLE);
			}

			/*********************************************
			 * Arrow
			 *********************************************/
			LinearLayout arrowContainer = new LinearLayout(mainAct);

			// A zero-width arrow column lets leaf titles run to the right edge; the arrow is still
			// created but hidden below.
			int width = 0;
			if (subItems != null) {
				width = dimenToPx(R.dimen.menu_icon_width);
			}
			RelativeLayout.LayoutParams aParams = new RelativeLayout.LayoutParams(
					width, LayoutParams.MATCH_PARENT);
			aParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			arrowContainer.setLayoutParams(aParams);
			arrowContainer.setId(R.id.menu_arrow_container_id);
			arrowContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			arrowContainer.setPadding(0, 0, dimenToPx(R.dimen.menu_arrow_right_padding), 0);

			/********************************
			 * Title
			 ********************************/
			titleView = new TextView(mainAct);
			RelativeLayout.LayoutParams ttParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			ttParams.addRule(RelativeLayout.RIGHT_OF, dotContainer.getId());
			ttParams.addRule(RelativeLayout.LEFT_OF, arrowContainer.getId());
			titleView.setLayoutParams(ttParams);
			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setTypeface(MoparApp.robotoRegular);
			titleView.setTextColor(Color.BLACK);
			titleView.setText(title);
			titleView.setEllipsize(TruncateAt.END);
			titleView.setLines(1);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			/********************************
			 * Arrow
			 ********************************/
			arrowView = new ImageView(mainAct);
			arrowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			arrowView.setImageResource(R.drawable.arrow15);
			arrowView.setColorFilter(MoparApp.brandMainColor);
			arrowContainer.addView(arrowView);

			if (subItems == null) {
				arrowView.setVisibility(View.INVISIBLE);
			}

			/********************************
			 * Add views to container
			 *******************************/

            dotContainer.addView(shadowView);
            dotContainer.addView(dotView);
			container.addView(arrowContainer);
			container.addView(dotContainer);
			container.addView(titleView);

			/*******************************
			 * Add container to main view
			 *******************************/
			addView(container);
			addView(topView);

		} else {
			/*****************************************************************************
			 * MENU LEVEL 3
			 ****************************************************************************/

			startHeight = itemHeight;
			currentHeight = startHeight;
			backgroundColor = level3NormalColor;

			/********************************
			 * Container
			 ********************************/
			container = new RelativeLayout(mainAct);
			LinearLayout.LayoutParams l3cParams = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
			container.setLayoutParams(l3cParams);
			container.setBackgroundColor(level3NormalColor);

			/********************************
			 * Dot
			 ********************************/
			RelativeLayout dotContainer = new RelativeLayout(mainAct);
			dotContainer.setLayoutParams(new LayoutParams(dimenToPx(R.dimen.menu_icon_width) + dimenToPx(R.dimen.menu_level3_text_padding), LayoutParams.MATCH_PARENT));
			dotContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			dotContainer.setPadding(0, 0, dimenToPx(R.dimen.menu_dot_right_padding), 0);
			dotContainer.setId(R.id.menu_icon_container_id);

			container.addView(dotContainer);

            shadowView = new ImageView(mainAct);
            shadowView.setLayoutParams(
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            shadowView.setImageResource(R.drawable.icon_menu_shadow);

			dotView = new ImageView(mainAct);
			dotView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			dotView.setImageResource(R.drawable.icon_menu_dot);
			dotView.setColorFilter(MoparApp.brandMainColor);

			if (!dotVisible) {
                shadowView.setVisibility(View.INVISIBLE);
                dotView.setVisibility(View.INVISIBLE);
			}

			/********************************
			 * Title
			 ********************************/
			titleView = new TextView(mainAct);
			RelativeLayout.LayoutParams lttParams = null;
			// Level 4 rows are bookmark entries. Their title gets a fixed width that leaves room
			// for the delete button. On tablets the menu is taken as half the screen. For example,
			// width 1080, padding 16, icon 60 and text padding 10 give 1080 − 48 − 60 − 10 = 962.
			if (this.menuLevel == 4) {
				int windowWidth;

				if (MoparApp.isTabletDevice()) {
					windowWidth = Math.round(mainAct.getScreenWidth() / 2f);
				} else {
					windowWidth = mainAct.getScreenWidth();
				}

				// leave room for the delete button of bookmark rows
				int width = windowWidth
						- 3 * dimenToPx(R.dimen.menu_bookmark_toggle_right_padding)
						- dimenToPx(R.dimen.menu_icon_width) - dimenToPx(R.dimen.menu_level3_text_padding);

				lttParams = new RelativeLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);

			} else {
				lttParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
			}

			lttParams.addRule(RelativeLayout.RIGHT_OF, dotContainer.getId());

			titleView.setLayoutParams(lttParams);

			titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			titleView.setTypeface(MoparApp.robotoRegular);
			titleView.setTextColor(Color.BLACK);
			titleView.setSingleLine();
			titleView.setEllipsize(TruncateAt.END);
			titleView.setText(title);
			titleView.setLines(1);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			/*******************************
			 * Add views to container
			 *******************************/
            dotContainer.addView(shadowView);
            dotContainer.addView(dotView);
			container.addView(titleView);
			/*********************************
			 * Handle Bookmark Delete Button
			 *********************************/
			if (this.menuLevel == 4) {
				RelativeLayout bookmarkToggleRelativeLayout = new RelativeLayout(mainAct);

				bookmarkToggleRelativeLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				bookmarkToggleRelativeLayout.setPadding(0, 0, dimenToPx(R.dimen.menu_bookmark_toggle_right_padding), 0);

				// Captured so the click listener passes this row to deleteBookmark.
				MenuItemView item = this;
				deleteView = new ImageView(mainAct);
				deleteView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				deleteView.setImageResource(R.drawable.button_menu_delete_bookmark);
				deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteBookmark(item);
                    }
                });

				// GONE removes the button from layout outside edit mode; updateHeight later
				// re-applies this rule, also requiring a tag.
				if (editMode) {
					deleteView.setVisibility(View.VISIBLE);
				} else {
					deleteView.setVisibility(View.GONE);
				}

				View view = deleteView;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				bookmarkToggleRelativeLayout.addView(view, layoutParams);

				container.addView(bookmarkToggleRelativeLayout);
			}

			/*******************************
			 * Add container to main view
			 *******************************/
			addView(container);
		}

		 /*******************************
		  * Add Sub Items on Init
		  *******************************/
		 if (subItems != null) {
		 	// subMenuCount counts direct sub-items that have children of their own. updateHeight
		 	// uses it to remove overlapping separator strips.
		 	if (this.menuLevel == 1) {
                for (int counter = 0; counter < subItems.size(); counter++) {
                    MenuItemView subitem = subItems.get(counter);
                    if (subitem.subItems != null && subitem.subItems.size() > 0) {
                        subMenuCount++;
                    }
                    addView(subitem);

                }
            } else {
                for (int counter = 0; counter < subItems.size(); counter++) {
                    int total = subItems.size();

                    if (hasBookmarks) {
                        total--;
                    }

                    // A separator goes before every item except the first. When there are
                    // bookmarks, none goes before the last item either. With 3 items and
                    // bookmarks, total is 2, so only index 1 gets one; without bookmarks total is
                    // 3, so indices 1 and 2 do.
                    if (counter != total) {
                        if (counter > 0) {
                            addView(getSeparatorView());
                        }
                    }
                    addView(subItems.get(counter));
                }

                /********************************************
                 * Bottom View
                 ********************************************/
                View bottomView = new View(mainAct);
                bottomView.setLayoutParams(
                        new LayoutParams(LayoutParams.WRAP_CONTENT, vPadding));
                bottomView.setBackgroundColor(separatorColor);

                // add bottom view to container
                addView(bottomView);
            }
		}

		// set click listener
		setOnClickListener(new OnClickListener() {

			// Rows with a selection listener select and mark their dot, unless a vehicle switch is
			// in progress. Otherwise the click toggles: expanded rows collapse, and collapsed rows
			// expand. Because expand returns early when there are no sub-items, a leaf with an
			// action listener only fires onActivated.
			public void onClick(View v) {
				if (MenuItemView.this.listener != null
						&& MenuItemView.this.listener instanceof OnItemSelectedListener
						&& !MainAct.isVehicleSwitching) {
					((OnItemSelectedListener) MenuItemView.this.listener).onSelected();
					showParentDots();
				} else if (MenuItemView.this.expanded) {
					collapse(false);
				} else {
					// Before a level 2 row opens, its bookmark list closes open entries and the
					// bookmark allowance is reset to a full extra row. The level 1 parent then
					// recomputes so its height includes this.
					if (menuLevel == 2) {
						if (bookmarkItem != null) {
							bookmarkItem.collapseSiblings();
							updateBookmarkHeight(100);
						}
						((MenuItemView) getParent()).updateHeight();
					}

					if (MenuItemView.this.listener != null
							&& MenuItemView.this.listener instanceof ItemActionListener) {
						((ItemActionListener) MenuItemView.this.listener).onActivated();

					}
					expand();
				}
			}
		});
	}

	/**
	 * Removes the bookmark stored in the row's tag, then shrinks the row to nothing. Each frame
	 * also updates the owning level 2 row (grandparent) and level 1 row (great-grandparent).
	 */
	protected void deleteBookmark(final MenuItemView l3) {
		app.subscribePushChannel("User_Bookmark_Deleted");
		MenuEntry bookmark = (MenuEntry) l3.getTag();
		if (bookmark != null) {
			app.bookmarkProvider.removeBookmark(bookmark);
		}

		// With startHeight 0 and endHeight at the current size, updateHeight maps progress 100 to
		// full height and 0 to zero. For example, at 50 progress a 50 px row is 25 px.
		startHeight = 0;
		endHeight = currentHeight;

		ViewGroup l4Container = (ViewGroup) getParent();
		int i = l4Container.indexOfChild(this);
		// The sibling right after this row is removed at once, if one exists.
		View divider = l4Container.getChildAt(i + 1);
		if (divider != null) {
			l4Container.removeView(divider);
		}

		ValueAnimator anim = ValueAnimator.ofFloat(100, 0);

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				animProgress = (Float) animation.getAnimatedValue();
				updateHeight();

				((MenuItemView) getParent().getParent()).updateBookmarkHeight(animProgress);
				((MenuItemView) getParent().getParent().getParent()).updateHeight();
			}
		});

		anim.setDuration(collapseDurationMs);
		anim.start();
		MenuItemView.animating = true;
		anim.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animator) {
			}

			public void onAnimationEnd(Animator animator) {
				MenuItemView.animating = false;


				// Once the shrink finishes, the containing bookmark list is asked to collapse its
				// entries.
				if (getParent() instanceof BookmarkList) {
					((BookmarkList) getParent()).collapseSiblings();
				}
			}

			public void onAnimationCancel(Animator animator) {
			}

			public void onAnimationRepeat(Animator animator) {
			}
		});
	}

	/**
	 * Only affects level 2 rows that hold a bookmark list. The height is set directly rather than
	 * animated. For example, 2 sub-items, 3 bookmarks, rowHeight 50 and progress 100 give 50 + 250
	 * + 50 = 350, matching the constructor's expanded height; progress 0 gives 300.
	 */
	public void updateBookmarkHeight(float animProgress) {
		if (this.menuLevel == 2 && hasBookmarks && bookmarkItem != null) {
			rowCount = subItemCount;

			if (hasBookmarks && bookmarkItem != null) {
				rowCount += bookmarkItem.getBookmarksCount();
			}

			endHeight = rowHeight + rowCount * rowHeight + Math.round(rowHeight / 100f * animProgress);
			currentHeight = endHeight;
		}
	}

	/**
	 * A vPadding-tall strip on the level 3 background, whose line starts after the icon column
	 * because of the left padding.
	 */
	protected FrameLayout getSeparatorView() {
		FrameLayout divider = new FrameLayout(mainAct);

		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, vPadding);
		divider.setLayoutParams(lp);
		divider.setBackgroundColor(level3NormalColor);
		divider.setPadding(dimenToPx(R.dimen.menu_icon_width), 0, 0, 0);

		View lineSeparator = new View(mainAct);
		lineSeparator.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lineSeparator.setBackgroundColor(separatorColor);

		divider.addView(lineSeparator);

		return divider;
	}

	/**
	 * Marks this row as the single selected one. It looks two ancestors up for level 2 rows and
	 * three up for others, clears every dot below that ancestor, then shows its own. If that
	 * ancestor is not a LinearLayout, the row toggles open or closed instead.
	 */
	protected void showParentDots() {
		LinearLayout v = null;
		if (this.menuLevel == 2) {
			if (getParent().getParent() instanceof LinearLayout) {
				v = (LinearLayout) getParent().getParent();
			} else {
				if (this.expanded) {
					collapse(false);
				} else {
					if (bookmarkItem != null) {
						bookmarkItem.collapseSiblings();
						updateBookmarkHeight(100);
						((MenuItemView) getParent()).updateHeight();
					}
					expand();
				}
				return;
			}
		} else {
			if (getParent().getParent().getParent() instanceof LinearLayout) {
				v = (LinearLayout) getParent().getParent().getParent();
			} else {
				if (this.expanded) {
					collapse(false);
				} else {
					if (bookmarkItem != null) {
						bookmarkItem.collapseSiblings();
						updateBookmarkHeight(100);
						((MenuItemView) getParent()).updateHeight();
					}
					expand();
				}
				return;
			}
		}

		hideChildDots(v);

		this.dotVisible = true;
        this.dotView.setVisibility(View.VISIBLE);
        this.shadowView.setVisibility(View.VISIBLE);
	}

	/**
	 * Walks the tree recursively. Level 1 rows never show a dot but are still descended into, and
	 * only rows with sub-items are recursed.
	 */
	public void hideChildDots(LinearLayout v) {
		if (v != null) {
			for (int i = 0; i < v.getChildCount(); i++) {
				if (v.getChildAt(i) instanceof MenuItemView) {
					MenuItemView view = (MenuItemView) v.getChildAt(i);
					if (view.menuLevel != 1) {
						if (view.dotVisible) {
							view.dotVisible = false;
							view.dotView.setVisibility(View.INVISIBLE);
                            view.shadowView.setVisibility(View.INVISIBLE);
						}
					}
					if (view.getSubItemsCount() > 0) {
						hideChildDots((LinearLayout) view);
					}
				}
			}
		}
	}

	private int getSubItemsCount() {
		int count = 0;

		if (subItems != null) {
			count = subItems.size();
		}

		return count;
	}

	/**
	 * The height from the parent's measure spec is ignored; currentHeight, updated by the
	 * animations, always wins. updateHeight's requestLayout triggers this.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// SET BY ANIMATION LISTENER
		super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(currentHeight,
						MeasureSpec.EXACTLY));
	}

	public boolean isExpanded() {
		return expanded;
	}

	/*****************************************************************************
	 * Helper
	 ****************************************************************************/
	protected int dimenToPx(int dimenId) {
		return getResources().getDimensionPixelSize(dimenId);
	}

	/*****************************************************************************
	 * Event handling
	 */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer index. Down and move highlight the row in brand colors;
		// up, cancel and every other action restore the normal colors. Returning the superclass
		// result keeps the click listener working.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {
			container.setBackgroundColor(MoparApp.brandMainColor);
			titleView.setTextColor(MoparApp.brandSecondaryColor);

			if (dotVisible) {
				dotView.setColorFilter(MoparApp.brandSecondaryColor);
			}

			if (arrowView != null) {
				arrowView.setColorFilter(MoparApp.brandSecondaryColor);
			}

			if (iconView != null) {
				iconView.setColorFilter(MoparApp.brandSecondaryColor);
			}

			break;
		}
		default: {
			container.setBackgroundColor(backgroundColor);
			titleView.setTextColor(Color.BLACK);

			if (dotVisible) {
				dotView.setColorFilter(MoparApp.brandMainColor);
			}

			if (arrowView != null) {
				arrowView.setColorFilter(MoparApp.brandMainColor);
			}

			if (iconView != null) {
				iconView.setColorFilter(Color.BLACK);
			}
		}
		}

		return super.onTouchEvent(event);
	}

	/*****************************************************************************
	 * Expand Menu Item
	 ****************************************************************************/
	public void expand() {
		// Guards, in order: another animation is running, the row is already open, or there is
		// nothing to show.
		if (animating)
			return;
		if (expanded) {
			return;
		}

		if (subItems == null || subItems.size() == 0) {
			return;
		}

		// The scroll view is found by a fixed ancestor depth (four for level 1, five for level 2)
		// and cached. Deeper levels never get one.
		if (scrollView == null) {
			if (this.menuLevel == 1) {
				scrollView = (MenuScrollView) getParent().getParent()
						.getParent().getParent();
			} else if (this.menuLevel == 2) {
				scrollView = (MenuScrollView) getParent().getParent()
						.getParent().getParent().getParent();
			}
		}

		// Must come before this animation starts. Sibling collapses use the forced path, which
		// ignores the animating flag; this row would otherwise be blocked by the flag they set.
		collapseSiblings();

		ValueAnimator anim = ValueAnimator.ofFloat(0, 100);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				animProgress = (Float) animation.getAnimatedValue();
				updateHeight();
			}
		});
		anim.setDuration(expandDurationMs);
		anim.start();
		animating = true;
		anim.addListener(new ValueAnimator.AnimatorListener() {
			public void onAnimationStart(Animator animator) {
			}

			public void onAnimationEnd(Animator animator) {
				animating = false;
				// expanded flips only at the end, so mid-animation clicks are stopped by the
				// animating guard rather than reversing.
				expanded = true;
			}

			public void onAnimationCancel(Animator animator) {
			}

			public void onAnimationRepeat(Animator animator) {
			}
		});
	}
	


	/***********************************************************************
	 * Collapse Siblings
	 **********************************************************************/
	private void collapseSiblings() {
		// ONLY COLLAPSE SIBLINGS IF LEVEL 1
		if (this.menuLevel == 1) {
			LinearLayout parent = (LinearLayout) getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) instanceof MenuItemView) {
					((MenuItemView) parent.getChildAt(i)).collapse(true);
				}
			}
		}
	}

	/***********************************************************************
	 * Collapse Menu Item
	 **********************************************************************/
	public void collapse(boolean willChange) {
		// willChange true is the forced path used by sibling and child collapses. It bypasses the
		// shared animating flag so several rows can close together.
		if (!willChange) {
			if (animating)
				return;
		}
		if (expanded == false) {
			return;
		}

		if (subItems == null || subItems.size() == 0) {
			return;
		}
		// Closing any row ends bookmark edit mode and lets the bookmark list refresh its buttons.
		editMode = false;

		if (bookmarkItem != null) {
			bookmarkItem.updateEditState();
		}

		// Open level 2 children close alongside the parent, so updateHeight's child sum shrinks
		// with it.
		if (this.menuLevel == 1) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof MenuItemView) {
					MenuItemView view = (MenuItemView) getChildAt(i);
					if (view.isExpanded()) {
						view.collapse(true);
					}
				}
			}
		}

		ValueAnimator anim = ValueAnimator.ofFloat(100, 0);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				animProgress = (Float) animation.getAnimatedValue();
				updateHeight();
			}
		});
		anim.setDuration(expandDurationMs);
		anim.start();
		animating = true;
		anim.addListener(new ValueAnimator.AnimatorListener() {
			public void onAnimationStart(Animator animator) {
			}

			public void onAnimationEnd(Animator animator) {
				animating = false;
				expanded = false;
			}

			public void onAnimationCancel(Animator animator) {
			}

			public void onAnimationRepeat(Animator animator) {
			}
		});
	}

	/***********************************************************************
	 * Update Height
	 **********************************************************************/
	public void updateHeight() {
		// For level 1, the open children's extra height is added on top of the linear
		// interpolation. For example, start 60, end 210 and progress 40 give 60 + 60 = 120. A
		// child at 200 px with itemHeight 40 adds 160 more.
		float deltaHeight = (endHeight - startHeight) / 100f;
    	int  subItemsHeightDelta = 0;

		if (this.menuLevel == 1) {
            // ADD HEIGHTS OF SUBITEMS
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof MenuItemView) {
                    MenuItemView view = (MenuItemView) getChildAt(i);
					if ((view.subItems != null) && (view.subItems.size() > 0) && (view.animProgress > 0)) {
                        subItemsHeightDelta += (view.currentHeight - itemHeight);
                    }
                }
            }
            //REMOVE VPADDING (vPadding) FOR SUBMENUS COUNT MINUS ONE
            if (subMenuCount > 1) {
                subItemsHeightDelta -= (vPadding * (subMenuCount - 1));
            }
		}
		currentHeight = startHeight + Math.round(deltaHeight * animProgress) + subItemsHeightDelta;

		if (arrowView != null) {
			// At progress 0 the rotation is 180 + 180 = 360, which looks the same as upright. At
			// 100 it is 180 + 0 = 180, flipped, matching the constructor's setting for open rows.
			int rotation = arrowRotation - Math.round(animProgress * 1.8f);
			arrowView.setRotation(arrowRotation + rotation);

			// SET BACKGROUND COLOR
			backgroundColor = CommonUtils.blendColors(startColor, endColor,
					animProgress / 100);
			container.setBackgroundColor(backgroundColor);
		}



		// The level 1 parent re-sums its children with this row's new height on every frame.
		if (this.menuLevel == 2) {
			((MenuItemView) getParent()).updateHeight();
		}
		requestLayout();

		// Keeps the level 1 row (this one, or the parent for level 2) in view while it grows. This
		// only happens once expand has found the scroll view.
		if (scrollView != null) {
			if (this.menuLevel == 1) {
				scrollView.scrollToView(this);
			} else if (this.menuLevel == 2) {
				scrollView.scrollToView(((MenuItemView) getParent()));
			}
		}

		//LEVEL3 update delete button active state based on edit mode and having an entry
		if (this.menuLevel == 4 && deleteView != null) {
			if (editMode && this.getTag() != null) {
				deleteView.setVisibility(View.VISIBLE);
			} else {
				deleteView.setVisibility(View.GONE);
			}
		}

	}

	/***********************************************************************
	 * Set title
	 **********************************************************************/
	public void setTitle(String value) {
		// Keeps the field and the displayed text in step.
		title = value;
		titleView.setText(title);
	}
}
