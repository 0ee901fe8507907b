/*
 * Implements a dropdown selector as a ScrollView that sets its own height: collapsed, it shows one
 * row; expanded, it grows to fit up to maxNoScrollItems rows and scrolls past them. setItemsList
 * builds white rows with divider views between them. Tapping a collapsed list runs expand, and
 * tapping a row of an open list runs animateScrollTo, which closes it again. Both animations write
 * one percentage (0 closed, 100 open) and call applyAnimationFrame, which sets measuredHeight,
 * currentScroll, arrow rotation and colors; onMeasure and onLayout then apply those values. The
 * animating and expanded flags keep animations from overlapping.
 */
package com.obdaren.mopar.ownersapp.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;

public class DropdownList extends ScrollView {

	/**
	 * Rows in display order; a title, once set, sits at index 0 until a non-title row is chosen.
	 */
	private ArrayList<MenuAction> itemsList;
	private LinearLayout itemsContainer;
	/**
	 * The chosen row and, below, its index in itemsList; expand uses the index to decide where the
	 * open list scrolls.
	 */
	private MenuAction selectedItem;
	private MenuAction titleItem;
	private int selectedIndex;
	/**
	 * Row limit for the open list; longer lists scroll. configureScrolling sets it by device
	 * class.
	 */
	private int maxNoScrollItems;
	/**
	 * Height that onMeasure forces on the view; applyAnimationFrame moves it between
	 * collapsedHeight and contentHeight.
	 */
	private int measuredHeight;
	private int contentHeight;
	private int collapsedHeight;
	private int backgroundColor;
	private int brandColor;
	/**
	 * Scroll offsets at the two ends of an animation: applyAnimationFrame puts currentScroll at
	 * scrollStart when the percent is 100 and at scrollTarget when it is 0.
	 */
	private int scrollStart;
	private int scrollTarget;
	/**
	 * Pixels of scroll per percent of animation, set by updateScrollStep.
	 */
	private float scrollStep;
	/**
	 * Scroll offset that onLayout reapplies after every layout pass.
	 */
	private int currentScroll;
	private ImageView arrowView;
	/**
	 * 0 means collapsed and 100 fully open; both animators write it before each
	 * applyAnimationFrame call.
	 */
	private int animationPercent;
	private boolean animating;
	private boolean expanded;
	private int rowHeight;
	private int dividerHeight;
	private int rowPadding;
	private Context context;
	/**
	 * Starts false, so the list ignores drags until expand finishes; animateScrollTo turns it off
	 * again.
	 */
	private boolean touchEnabled;
	private com.obdaren.mopar.ownersapp.menu.MenuItemView.OnChangedListener selectorClickListener;

	private final int animationDuration = 300;

	/**
	 * Static, so while one dropdown is opening, no other instance can start opening.
	 */
	static private boolean openingAnimationRunning;

	/**
	 * Padding around the list, equal to the divider height; it is part of collapsedHeight.
	 */
	int itemPadding;

	public DropdownList(Context context) {
		super(context);

		rowHeight = dimenToPixels(R.dimen.dropdown_row_height);
		dividerHeight = dimenToPixels(R.dimen.general_divider);
		rowPadding = dimenToPixels(R.dimen.elements_extra_small_padding);
		itemPadding = dividerHeight;
		backgroundColor = 0xFF8C8C8C; // Change background colour here

		this.context = context;

		// The collapsed view shows exactly one row plus top and bottom padding; a 48 px row with 2
		// px padding gives 52 px.
		collapsedHeight = rowHeight + itemPadding * 2;
		measuredHeight = collapsedHeight;
		
		configureScrolling();
	}

	public DropdownList(Context context, AttributeSet attrs) {
		super(context, attrs);

		rowHeight = dimenToPixels(R.dimen.dropdown_row_height);
		dividerHeight = dimenToPixels(R.dimen.general_divider);
		rowPadding = dimenToPixels(R.dimen.elements_extra_small_padding);
		itemPadding = dividerHeight;
		backgroundColor = 0xFF8C8C8C;

		this.context = context;

		collapsedHeight = rowHeight + itemPadding * 2;
		measuredHeight = collapsedHeight;
		
		configureScrolling();
	}

	public DropdownList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		rowHeight = dimenToPixels(R.dimen.dropdown_row_height);
		dividerHeight = dimenToPixels(R.dimen.general_divider);
		rowPadding = dimenToPixels(R.dimen.elements_extra_small_padding);
		itemPadding = dividerHeight;
		backgroundColor = 0xFF8C8C8C;

		this.context = context;

		collapsedHeight = rowHeight + itemPadding * 2;
		measuredHeight = collapsedHeight;
		
		configureScrolling();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false while touchEnabled is off drops drags, so the list cannot be scrolled
		// mid-animation or while collapsed.
		return touchEnabled ? super.onTouchEvent(ev) : false;
	}

	private void configureScrolling() {
		// Tablets show up to 12 rows before scrolling, other devices 4.
		if(MoparApp.isTabletDevice()){
			maxNoScrollItems = 12;
		}
		else{
			maxNoScrollItems = 4;
		}
		
		setScrollbarFadingEnabled(false);
		setVerticalScrollBarEnabled(false);
		setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
	}

	/**
	 * Sets the maximum number of dropdown items (height of the scroll view)
	 * @param maxNoScrollItems Number of items for scrolling.
	 */
	public void setMaxNoScrollItems(int maxNoScrollItems) {
		this.maxNoScrollItems = maxNoScrollItems;
	}

	public ArrayList<MenuAction> getItemsList() {
		return itemsList;
	}
	public void setTitle(String title, boolean showArrow) {
		if(title != null && !title.isEmpty()) {
			// The title row is only stored here; the next setItemsList call inserts it, so
			// setTitle must come first.
			titleItem = new MenuAction(title, null, -100);
			// The flag is stored in enabled, which setItemsList reads to add the bold
			// required-field label to this row.
			titleItem.enabled = showArrow;
		}
	}

	public void setBrandColor(int color) {
		brandColor = color;
		// Tints each ImageView inside each row. Before any rows exist only the color is kept, and
		// setItemsList applies it at its end.
		if (itemsContainer != null) {
			for(int i = 0; i < itemsContainer.getChildCount(); i++) {
				View child = itemsContainer.getChildAt(i);
				if (child instanceof RelativeLayout) {
					for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
						View inner = ((ViewGroup) child).getChildAt(j);
						if (inner instanceof ImageView)
							((ImageView)inner).setColorFilter(color);
					}
				}
			}
		}
	}

	/**
	 * Set up dropdown list from data passed in list.
	 * @param items Objects of MenuAction class
	 */
	public void setItemsList(ArrayList<MenuAction> items) {
		// The list is kept by reference, so the title inserted below also appears in the caller's
		// list.
		itemsList = items;

		// A null or empty list builds nothing and leaves the existing rows as they are.
		if(itemsList == null || itemsList.size() == 0)
			return;

		if (titleItem != null)
			this.itemsList.add(0, titleItem);

		if (itemsContainer == null)
			addItemsContainer();
		// Rows are rebuilt from scratch, so a repeated call discards the old rows and dividers.
		itemsContainer.removeAllViews();

		setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
		setBackgroundColor(backgroundColor);

		for (int i = 0; i < itemsList.size(); i++) {
			final MenuAction item = itemsList.get(i);

			final RelativeLayout frame = new RelativeLayout(context);
			frame.setBackgroundColor(0xFFFFFFFF);

			RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, rowHeight);
			frame.setLayoutParams(frameParams);
			frame.setTag(item);

			final TextView label = new TextView(context);
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

			labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			label.setLayoutParams(labelParams);
			label.setTypeface(MoparApp.robotoRegular);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextColor(getResources().getColor(R.color.k70));

			// A position other than -1 is used as the label's text color; setTitleColor stores a
			// color there for the title.
			if(item.label != null && !item.label.isEmpty()) {
				label.setText(item.label);
				
				if(item.position != -1){
					label.setTextColor(item.position);
				}
			}

			frame.addView(label);
			label.setPadding(rowPadding, 0, 0, 0);

			final ImageView arrow = new ImageView(context);
			RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowParams.setMargins(0, 0, rowPadding, 0);

			arrow.setLayoutParams(arrowParams);
			arrow.setImageResource(R.drawable.arrow15);
			frame.addView(arrow);

			if (i != 0) {
				arrow.setVisibility(View.INVISIBLE);
			}

			// The first row starts as the selection, and its arrow, the only visible one, is the
			// one applyAnimationFrame rotates.
			if (i == 0) {
				selectedItem = item;
				selectedIndex = 0;
				currentScroll = 0;
				scrollTarget = 0;
				arrowView = arrow;
			}

			// Rows with enabled set get a small bold label, kept left of the arrow by a triple
			// right margin.
			if(item.enabled) {
				TextView required = new TextView(context);
				RelativeLayout.LayoutParams requiredParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				requiredParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				requiredParams.setMargins(0, 0, rowPadding * 3, 0);

				required.setLayoutParams(requiredParams);
				required.setTypeface(MoparApp.robotoBold);
				required.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
				required.setGravity(Gravity.CENTER_VERTICAL);
				required.setTextColor(Color.BLACK);
				required.setText(getResources().getString(R.string.Add_Vehicle_Add_Vehicle_required_field));

				frame.addView(required);
			}

			itemsContainer.addView(frame);
			frame.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A collapsed list opens on any tap; an open list ignores taps while
					// animating. Rows whose code is -1 do not become the selection but still run
					// their listener.
					if (expanded) {
						if (animating)
							return;
						if (item.code != -1) {
							selectedItem = item;
							selectedIndex = itemsList.indexOf(item);
							selectItem((ViewGroup)v);
						}
						if (item.listener != null) 						
							item.listener.onSelected();
					} else {
						expand(arrow);
						if (selectorClickListener != null) {
							selectorClickListener.onChanged();
						}
					}
				}
			});

			// Dividers go only between rows, so n rows give n-1 dividers; animateScrollTo relies
			// on this row-then-divider order when it removes two views for the title.
			if (itemsList.size() == 1 || i >= itemsList.size() - 1)
				continue;

			View divider = new View(context);
			divider.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
			divider.setBackgroundColor(backgroundColor);
			itemsContainer.addView(divider);
		}

		// Height is computed after the title is inserted, and the brand color is reapplied to tint
		// the new arrows.
		updateContentHeight();
		setBrandColor(brandColor);
	}

	/**
	 * Short lists fit exactly; longer ones show maxNoScrollItems rows plus half a row as a scroll
	 * hint. With 48 px rows, 2 px dividers and a limit of 4, three items give 144+8=152 px and six
	 * give 192+10+24=226 px.
	 */
	private void updateContentHeight() {
		if(itemsList.size() <= maxNoScrollItems) {
			contentHeight = rowHeight * itemsList.size()
					+ (itemsList.size() + 1) * dividerHeight;
		} else {
			contentHeight = rowHeight * maxNoScrollItems
					+ (maxNoScrollItems + 1) * dividerHeight
					+ Math.round(rowHeight / 2f);
		}
	}

	private void addItemsContainer() {
		itemsContainer = new LinearLayout(context);
		LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		itemsContainer.setLayoutParams(linParams);
		itemsContainer.setOrientation(LinearLayout.VERTICAL);
		addView(itemsContainer);
	}

	private int dimenToPixels(int dimensionID) {
		return getResources().getDimensionPixelSize(dimensionID);
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Closes at once without animation and resets scroll to the top and selectedIndex to 0;
	 * selectedItem is kept.
	 */
	public void collapse() {
		expanded = false;
		measuredHeight = collapsedHeight;
		scrollStart = 0;
		scrollTarget = 0;
		setVerticalScrollBarEnabled(false);
		selectedIndex = 0;
		currentScroll = 0;
		requestLayout();
	}

	/**
	 * Scrolls an open list back to the row matching selectedItem and makes its ImageView the arrow
	 * to rotate; animateScrollTo does nothing unless the list is expanded and idle.
	 */
	public void restoreSelection() {
		ViewGroup found = null;
		for (int i = 0; i < itemsContainer.getChildCount(); i++) {
			View view = itemsContainer.getChildAt(i);
			if(view instanceof RelativeLayout) {
				found = (ViewGroup) view;
				MenuAction item = (MenuAction) ((ViewGroup)view).getTag();
				if(item.equals(selectedItem)) {
					for (int j = 0; j < found.getChildCount(); j++) {
						View inner = found.getChildAt(j);
						if (inner instanceof ImageView) {
							arrowView = (ImageView)inner;
						}
					}
					break;
				}
			}
		}

		// The row passed in is only used for highlighting, which is off here; if no row matched,
		// it is the last row examined.
		if(found != null)
			animateScrollTo(found, selectedIndex, false);
	}

	private void hideArrows() {
		for (int i = 0; i < itemsContainer.getChildCount(); i++) {
			View view = itemsContainer.getChildAt(i);
			if(view instanceof RelativeLayout) {
				for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
					View inner = ((ViewGroup) view).getChildAt(j);
					if(inner instanceof ImageView)
						inner.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	/**
	 * Closes the list onto the tapped row with a highlight blend, then moves the only visible
	 * arrow to that row.
	 */
	public void selectItem(final ViewGroup ViewGroup) {
		MenuAction item = (MenuAction) ViewGroup.getTag();
		int position = itemsList.indexOf(item);
		animateScrollTo(ViewGroup, position, true);
		hideArrows();
		for (int i = 0; i < ViewGroup.getChildCount(); i++) {
			View view = ViewGroup.getChildAt(i);
			if (view  instanceof ImageView) {
				arrowView = (ImageView) view;
				arrowView.setVisibility(VISIBLE);
			}
		}
	}

	private void animateScrollTo(final ViewGroup frame, int position, final boolean showHighlight) {
		if (animating || !expanded)
			return;
		if (itemsList == null || itemsList.size() == 0)
			return;

		// Touch stays off after this animation; only expand turns it back on.
		touchEnabled = false;

		setVerticalScrollBarEnabled(false);

		scrollStart = getScrollY();
		// One row plus its divider is one step, so index 3 with 48 px rows and 2 px dividers
		// scrolls to 150 px.
		scrollTarget = (rowHeight + dividerHeight) * position;
		updateScrollStep();

		// The percent runs from 100 down to 0, shrinking the list while currentScroll moves from
		// scrollStart to scrollTarget; with highlight on, the row background is blended by the
		// same fraction.
		final ValueAnimator animator = ValueAnimator.ofInt(100, 0);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animationPercent = (Integer) animation.getAnimatedValue();
				applyAnimationFrame();
				if (showHighlight)
					frame.setBackgroundColor(CommonUtils.blendColors(0xFFFFFFFF, 0xFFECECEC,
							(float) animationPercent / 100));
			}
		});
		animator.setDuration(animationDuration);
		animator.start();

		animating = true;

		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {

				animating = false;
				// The end state is collapsed, so this method is also the close animation.
				expanded = false;

				// Once a real row is chosen the title is dropped for good. It leaves itemsList,
				// and its row and divider, the first two views, leave the container. The scroll
				// values and selectedIndex shift up one row so the view does not jump.
				if(titleItem != null && selectedItem != titleItem) {

					titleItem = null;
					itemsList.remove(0);
					selectedIndex --;

					updateContentHeight();

					itemsContainer.removeViews(0, 2);
					currentScroll -= rowHeight + dividerHeight;
					scrollTarget -= rowHeight + dividerHeight;
					updateScrollStep();
					requestLayout();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Each layout pass reapplies currentScroll; applyAnimationFrame requests layout every
		// frame, so this is what animates the scroll.
		scrollTo(0, currentScroll);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height always comes from measuredHeight, whatever the parent offers.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				measuredHeight, MeasureSpec.EXACTLY));
	}

	private void updateScrollStep() {
		// Spreads the scroll distance over 100 percent steps; going from 275 px to 400 px gives
		// 1.25 px per percent.
		scrollStep = Math.abs((float)(scrollStart-scrollTarget)/(100f));
	}

	/**
	 * Maps animationPercent to one visual state. With collapsedHeight 52 and contentHeight 152, 50
	 * percent gives 52 + 1.0*50 = 102 px, and the arrow is 90 degrees into a 180-degree flip. The
	 * view background and every divider (any non-RelativeLayout child) blend by the same fraction.
	 */
	public void applyAnimationFrame() {
		float percent = (animationPercent/100f);
		float heightPercent = (contentHeight - collapsedHeight)/100f;

		setBackgroundColor(CommonUtils.blendColors(backgroundColor, brandColor, percent));
		measuredHeight = collapsedHeight
				+ Math.round(heightPercent * animationPercent);

		if (arrowView != null)
			arrowView.setRotationX(Math.round(animationPercent * 1.8f));

		if (scrollTarget > scrollStart)
			currentScroll = scrollStart + Math.round(scrollStep * (100 - animationPercent)); 
		else 
			currentScroll = scrollStart - Math.round(scrollStep * (100 - animationPercent));

		for (int i = 0; i < itemsContainer.getChildCount(); i++) {
			View child = itemsContainer.getChildAt(i);
			if (!(child instanceof RelativeLayout))
				child.setBackgroundColor(CommonUtils.blendColors(0xFFFFFFFF, backgroundColor, percent));
		}

		requestLayout();
	}

	public void expand(final ImageView arrow) {
		if(animating || openingAnimationRunning || expanded)
			return;
		if (itemsList == null || itemsList.size() == 0)
			return;

		// Long lists open scrolled so the selection stays in view. scrollTarget still holds the
		// selected row's offset, and scrollStart becomes the open position: the top for row 0, and
		// one row above the selection for middle rows. For index 8 of 10 rows with a limit of 4
		// and 50 px per row, 2 rows are missing, so the list opens at 400 - (100 + 25) = 275 px.
		if (itemsList.size() > maxNoScrollItems) {
			if (selectedIndex == 0)
				scrollStart = 0;
			else if (selectedIndex > itemsList.size() - maxNoScrollItems) {
				int missingItems = maxNoScrollItems - (itemsList.size() - selectedIndex);
				int itemPlusDivider = rowHeight + dividerHeight;
				scrollStart = scrollTarget - Math.round(missingItems * itemPlusDivider + itemPlusDivider * 0.5f);
			} else 
				scrollStart = scrollTarget - (rowHeight + dividerHeight);

			updateScrollStep();
		}

		// The percent rises from 0 to 100, so the view grows while currentScroll moves from
		// scrollTarget to scrollStart.
		final ValueAnimator animator = ValueAnimator.ofInt(0, 100);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animationPercent = (Integer) animation.getAnimatedValue();
				applyAnimationFrame();
			}
		});
		animator.setDuration(animationDuration);
		animator.start();

		animating = true;
		// Both flags are raised right after start; until the end callback clears them, expand on
		// any dropdown returns early.
		openingAnimationRunning = true;

		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
				expanded = true;
				openingAnimationRunning = false;
				// Touch comes back only here, letting the user scroll the open list.
				touchEnabled = true;
				setVerticalScrollBarEnabled(true);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		});
	}

	public void setOnSelectorClickListener(com.obdaren.mopar.ownersapp.menu.MenuItemView.OnChangedListener listener) {
		selectorClickListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// On each touch down, every ScrollView ancestor is told not to intercept, so drags inside
		// the list scroll it instead of the page.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			setParentsDisallowIntercept(this, true);
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void setParentsDisallowIntercept(View view, boolean disallow) {
		while(view.getParent() != null && view.getParent() instanceof View) {
			if(view.getParent() instanceof ScrollView){
				view.getParent().requestDisallowInterceptTouchEvent(disallow);
			}
			view = (View) view.getParent();
		}
	}

	/**
	 * Stores the color in the title's position field, which setItemsList reads as the title text
	 * color; it only takes effect if called between setTitle and setItemsList.
	 */
	public void setTitleColor(int color) {
		if (titleItem != null)
			titleItem.position = color;
	}
}
