/*
 * Horizontal strip of story titles that drives the content row. populate builds spacer-title
 * pairs. layoutCells turns the laid-out spacer positions into per-cell scroll offsets the first
 * time they are needed, and scrolling blends title colors between neighboring titles. When a drag
 * ends, a runnable polls every 30 ms until scrolling stops, snaps to a cell and calls the
 * fragment's showContentPage. Touch sharing with the content row uses the fragment's static flags:
 * touch-down here is refused while contentTouched is set.
 */
package com.obdaren.mopar.ownersapp.heritage;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;

public class HeritageTitlesView extends HorizontalScrollView {
   private LinearLayout row;
   public int currentCell;
   private int cellCount;
   /**
    * The scroll x that puts each cell's leading spacer at the left edge, filled by layoutCells.
    */
   public int[] cellOffsets;
   private int containerWidth;
   private int spacerWidth;
   /**
    * Set once layoutCells has run, so the trailing view is added only once.
    */
   public boolean laidOut;
   private HeritageFragment fragment;
   private MainAct activity;
   private int settleDelayMs;
   private Runnable settleRunnable;
   private int lastScrollX;

   public HeritageTitlesView(Context context) {
      super(context);
      this.settleDelayMs = 30;
      this.createSettleRunnable();
   }

   public HeritageTitlesView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.settleDelayMs = 30;
      this.createSettleRunnable();
   }

   public HeritageTitlesView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.settleDelayMs = 30;
      this.createSettleRunnable();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Child positions exist only after layout, so offsets are computed on the first touch.
      if(!this.laidOut) {
         this.layoutCells();
      }

      // 0 is ACTION_DOWN; returning false leaves the gesture to the content row when it was
      // touched first.
      if(event.getAction() == 0) {
         if(HeritageFragment.contentTouched) {
            return false;
         }

         HeritageFragment.titlesTouched = true;
      }

      if(event.getAction() == 1) {
         this.scheduleSettle();
      }

      return super.onTouchEvent(event);
   }

   public void layoutCells() {
      // Row children are spacer and title for the cover, if any, then for each entry. The scan
      // below relies on this order.
      if(this.cellCount == 0) {
         return;
      }

      this.cellOffsets = new int[this.cellCount];
      this.cellOffsets[0] = 0;
      int lastTitleWidth = 0;
      int cell = 1;

      // Spacers from the second one on mark where each following cell starts.
      for(int index = 2; index < this.row.getChildCount(); ++index) {
         View child = this.row.getChildAt(index);
         if(child instanceof TextView) {
            lastTitleWidth = child.getWidth();
         } else {
            // Example with 20 px spacers and titles 300 and 250 px: the children span 0-20,
            // 20-320, 320-340 and 340-590, so cellOffsets is {0, 320}.
            this.cellOffsets[cell] = child.getLeft();
            ++cell;
         }
      }

      this.laidOut = true;
      // The padding lets the last cell reach the left edge: on a 1080 px screen it is 810, the row
      // grows to 1400 and the maximum scroll is 320.
      int trailingWidth = this.containerWidth - this.spacerWidth - lastTitleWidth;
      View trailing = new View(this.activity);
      trailing.setLayoutParams(new FrameLayout.LayoutParams(trailingWidth, -1));
      this.row.addView(trailing);
   }

   private void scheduleSettle() {
      this.lastScrollX = this.getScrollX();
      this.postDelayed(this.settleRunnable, (long)this.settleDelayMs);
   }

   private int getCurrentTargetCell() {
      this.currentCell = 0;

      // Each cell's midpoint decides the target: with offsets {0, 320, 600}, scroll 150 gives cell
      // 0, scroll 170 gives cell 1 and scroll 500 gives cell 2. With one cell the loop is skipped
      // and cell 0 is returned.
      for(int cell = 1; cell < this.cellCount; ++cell) {
         int cellWidth = this.cellOffsets[cell] - this.cellOffsets[cell - 1];
         int previousOffset = this.cellOffsets[cell - 1];
         int midpoint = Math.round((float)cellWidth / 2.0F) + previousOffset;
         if(this.getScrollX() <= midpoint) {
            --cell;
            this.currentCell = cell;
            break;
         }

         if(cell == this.cellCount - 1) {
            this.currentCell = cell;
         }
      }

      return this.currentCell;
   }

   protected void snapToCell() {
      // At the left edge, page 0 is shown without scrolling.
      if(this.getScrollX() == 0) {
         this.fragment.showContentPage(0);
      } else {
         this.currentCell = this.getCurrentTargetCell();
         this.smoothScrollTo(this.cellOffsets[this.currentCell], 0);
         this.fragment.showContentPage(this.currentCell);
      }
   }

   @Override
   protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
      super.onScrollChanged(left, top, oldLeft, oldTop);

      // Exceptions are swallowed, for example when cellOffsets is not filled yet or cell + 1 lies
      // past the array; such frames leave the colors as they were.
      try {
         this.updateTitleColors();
      } catch (Exception ignored) {
      }

   }

   // Fades the highlight color from the current title to the next one while scrolling.
   private void updateTitleColors() {
      int titleIndex = 0;
      int cell = 0;
      for(int index = 1; index < this.cellCount; ++index) {
         // Unlike getCurrentTargetCell, the cell here is the one whose span contains the scroll.
         if(this.getScrollX() <= this.cellOffsets[index]) {
            cell = index - 1;
            break;
         }

         if(index == this.cellCount - 1) {
            cell = index;
         }
      }

      int cellWidth = this.cellOffsets[cell + 1] - this.cellOffsets[cell];
      int scrolledInCell = this.getScrollX() - this.cellOffsets[cell];
      float fraction;
      // Example with offsets {0, 320}: scroll 160 gives cell 0 and fraction 0.5, so the two titles
      // are blended halfway between the brand color and opaque black (-16777216).
      if(cellWidth > 0) {
         fraction = (float)scrolledInCell / cellWidth;
      } else {
         fraction = 0.0F;
      }

      for(int index = 0; index < this.row.getChildCount(); ++index) {
         View child = this.row.getChildAt(index);
         if(child instanceof TextView) {
            ++titleIndex;
            if(titleIndex - 1 == cell) {
               ((TextView)child).setTextColor(CommonUtils.blendColors(MoparApp.brandMainColor, -16777216, fraction));
               // index + 2 skips the spacer between two titles.
               View nextTitle = this.row.getChildAt(index + 2);
               if(nextTitle != null) {
                  ((TextView)nextTitle).setTextColor(CommonUtils.blendColors(-16777216, MoparApp.brandMainColor, fraction));
               }
            } else {
               View nextTitle = this.row.getChildAt(index + 2);
               if(nextTitle != null) {
                  ((TextView)nextTitle).setTextColor(-16777216);
               }
            }
         }
      }
   }

   private void createSettleRunnable() {
      // 2 is OVER_SCROLL_NEVER; it is set here because every constructor calls this method.
      this.setOverScrollMode(2);
      // Snaps to a cell once the scroll position stops changing between two checks.
      this.settleRunnable = new Runnable() {
         @Override
         public void run() {
            int scrollX = HeritageTitlesView.this.getScrollX();
            if(HeritageTitlesView.this.lastScrollX - scrollX == 0) {
               HeritageTitlesView.this.snapToCell();
            } else {
               HeritageTitlesView.this.lastScrollX = HeritageTitlesView.this.getScrollX();
               HeritageTitlesView.this.postDelayed(HeritageTitlesView.this.settleRunnable, (long)HeritageTitlesView.this.settleDelayMs);
            }
         }
      };
   }

   public void populate(MainAct activity, HeritageFragment fragment) {
      this.activity = activity;
      this.fragment = fragment;
      // Cells are the entries plus the cover, if any. With zero cells nothing is built, which is
      // why layoutCells and scrollToCell return early.
      this.cellCount = HeritageFragment.story.entries.size();
      if(HeritageFragment.story.cover != null) {
         ++this.cellCount;
      }

      if(this.cellCount != 0) {
         this.removeAllViews();
         this.containerWidth = activity.getScreenWidth();
         this.spacerWidth = activity.getResources().getDimensionPixelSize(R.dimen.heritage_titles_spacer);
         this.setHorizontalScrollBarEnabled(false);
         this.row = new LinearLayout(activity);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);
         this.row.setLayoutParams(params);
         this.row.setOrientation(0);
         if(HeritageFragment.story.cover != null) {
            this.row.addView(this.getSpacerView());
            TextView coverTitle = this.createTitleView(HeritageFragment.story.cover.title);
            // The cover starts highlighted, since the row opens on cell 0.
            coverTitle.setTextColor(MoparApp.brandMainColor);
            this.row.addView(coverTitle);
         }

         for(int index = 0; index < HeritageFragment.story.entries.size(); ++index) {
            this.row.addView(this.getSpacerView());
            this.row.addView(this.createTitleView(HeritageFragment.story.entries.get(index).title));
         }

         this.addView(this.row);
      }
   }

   private TextView createTitleView(String title) {
      TextView view = new TextView(this.activity);
      view.setTextColor(-16777216);
      view.setMaxLines(1);
      // At most 95% of the screen, so a long title ends in an ellipsis instead of filling the
      // strip; the text size set below is 38 dp.
      view.setMaxWidth(Math.round((float)this.containerWidth * 0.95F));
      view.setEllipsize(TextUtils.TruncateAt.END);
      view.setTypeface(MoparApp.robotoCondensedBold);
      view.setText(title);
      view.setTextSize(1, 38.0F);
      return view;
   }

   private View getSpacerView() {
      View view = new View(this.activity);
      view.setLayoutParams(new FrameLayout.LayoutParams(this.spacerWidth, -1));
      return view;
   }

   public void scrollToCell(int cell) {
      if(this.cellCount == 0) {
         return;
      }

      if(!this.laidOut) {
         this.layoutCells();
      }

      // currentCell is kept in step with the target, so the fragment's restore on resume sees no
      // change.
      this.currentCell = cell;
      this.smoothScrollTo(this.cellOffsets[this.currentCell], 0);
   }
}
