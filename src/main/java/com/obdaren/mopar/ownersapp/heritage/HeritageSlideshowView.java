/*
 * Full-screen horizontal pager built in code from HeritageFragment's static story and image names.
 * Each page is a cropped image with a bottom shade and a one-line title. Spacers separate the
 * pages, and edge spacers let any page sit centered. When a finger lifts, a runnable polls the
 * scroll position every 30 ms until it stops changing. It then snaps to a page and writes it to
 * HeritageFragment.currentPage, which the fragment uses on resume. setPages must run before
 * touches, because snapping uses the offsets it computes.
 */
package com.obdaren.mopar.ownersapp.heritage;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.util.Locale;

public class HeritageSlideshowView extends HorizontalScrollView {
   MoparApp app;
   private HeritageSlideshowActivity activity;
   private int screenWidth;
   private int pageWidth;
   private int spacerWidth;
   private int edgeSpacerWidth;
   private int centerOffset;
   /**
    * Center x of each page in content coordinates; scrolling to pageOffsets[p] - centerOffset
    * centers page p.
    */
   private int[] pageOffsets;
   private int pageCount;
   private int settleDelayMs;
   private Runnable settleRunnable;
   private int lastScrollX;
   private LinearLayout pageContainer;

   public HeritageSlideshowView(Context context) {
      super(context);
      this.settleDelayMs = 30;
      this.createSettleRunnable();
   }

   public HeritageSlideshowView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.settleDelayMs = 30;
      this.createSettleRunnable();
   }

   public HeritageSlideshowView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.settleDelayMs = 30;
      this.createSettleRunnable();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // 1 is ACTION_UP: settling starts only once the finger lifts.
      if(event.getAction() == 1) {
         this.scheduleSettle();
      }

      return super.onTouchEvent(event);
   }

   private void scheduleSettle() {
      this.lastScrollX = this.getScrollX();
      this.postDelayed(this.settleRunnable, (long)this.settleDelayMs);
   }

   /**
    * Example with offsets {960, 2536}: scroll 1000 picks page 1 and scrolls to 1576, while scroll
    * 900 picks page 0 and returns to 0. A scroll beyond every offset picks page 0.
    */
   protected void snapToNearestPage() {
      if(this.getScrollX() != 0) {
         int page = 0;

         // First page whose center lies at or after the current scroll position.
         while(true) {
            if(page >= this.pageCount) {
               page = 0;
               break;
            }

            if(this.getScrollX() <= this.pageOffsets[page]) {
               break;
            }
            ++page;
         }

         HeritageFragment.currentPage = page;
         this.smoothScrollTo(this.pageOffsets[page] - this.centerOffset, 0);
      } else {
         HeritageFragment.currentPage = 0;
      }

   }

   private void createSettleRunnable() {
      // Snaps to a page once the scroll position stops changing between two checks.
      this.settleRunnable = new Runnable() {
         @Override
         public void run() {
            int scrollX = HeritageSlideshowView.this.getScrollX();
            // Unchanged since the last sample means the fling has stopped; otherwise the runnable
            // takes a new sample and checks again after the delay.
            if(HeritageSlideshowView.this.lastScrollX - scrollX == 0) {
               HeritageSlideshowView.this.snapToNearestPage();
            } else {
               HeritageSlideshowView.this.lastScrollX = HeritageSlideshowView.this.getScrollX();
               HeritageSlideshowView.this.postDelayed(HeritageSlideshowView.this.settleRunnable, (long)HeritageSlideshowView.this.settleDelayMs);
            }
         }
      };
   }

   public void setPages(HeritageSlideshowActivity activity) {
      int index = 0;
      this.app = MoparApp.getInstance();
      this.activity = activity;
      // One page for the cover plus one for each entry.
      this.pageCount = HeritageFragment.story.entries.size() + 1;
      this.removeAllViews();
      int x = activity.getScreenSize().x;
      int y = activity.getScreenSize().y;
      // Uses the larger screen side, so sizes follow landscape even if measured in portrait.
      this.screenWidth = x <= y ? y : x;
      this.pageWidth = Math.round((float)this.screenWidth * 0.8F);
      this.spacerWidth = activity.getResources().getDimensionPixelSize(R.dimen.heritage_slideshow_spacer);
      // Example with a 1920 px screen: page 1536, edge spacer 192 and center offset 960. Page 0's
      // center is 192 + 768 = 960, which is why pageOffsets[0] equals centerOffset.
      this.edgeSpacerWidth = Math.round((float)(this.screenWidth - this.pageWidth) / 2.0F);
      this.centerOffset = Math.round((float)this.screenWidth / 2.0F);
      this.pageOffsets = new int[this.pageCount];
      this.pageOffsets[0] = this.centerOffset;

      for(int page = 1; page < this.pageCount; ++page) {
         // Each later center lies one page plus one spacer further; a 40 px spacer gives 960,
         // 2536, 4112.
         this.pageOffsets[page] = this.pageOffsets[page - 1] + this.pageWidth + this.spacerWidth;
      }

      this.setHorizontalScrollBarEnabled(false);
      this.pageContainer = new LinearLayout(activity);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);
      this.pageContainer.setLayoutParams(params);
      this.pageContainer.setOrientation(0);
      this.pageContainer.addView(this.getEdgeSpacerView());
      // The cover page takes the first image name and the cover's title.
      this.pageContainer.addView(this.createPageView(HeritageFragment.titles.get(0), HeritageFragment.story.cover.title));
      this.pageContainer.addView(this.getSpacerView());

      for(; index < this.pageCount - 1; ++index) {
         HeritageTopic topic = HeritageFragment.story.entries.get(index);
         if(topic != null) {
            String imageName = HeritageFragment.titles.get(index + 1);
            this.pageContainer.addView(this.createPageView(imageName, topic.title));
            // No spacer follows the last page, because the trailing edge spacer takes its place.
            if(index != this.pageCount - 2) {
               this.pageContainer.addView(this.getSpacerView());
            }
         }
      }

      this.pageContainer.addView(this.getEdgeSpacerView());
      this.addView(this.pageContainer);
      // The saved page can be scrolled to only after layout; the listener removes itself, so it
      // runs once.
      if(HeritageFragment.currentPage != 0) {
         this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               HeritageSlideshowView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
               HeritageSlideshowView.this.scrollTo(HeritageSlideshowView.this.pageOffsets[HeritageFragment.currentPage]
                       - HeritageSlideshowView.this.centerOffset, 0);
            }
         });
      }

      // 2 is landscape; in any other orientation the slideshow closes itself.
      if(this.getResources().getConfiguration().orientation != 2) {
         this.activity.finish();
      }
   }

   private View createPageView(String imageName, String title) {
      RelativeLayout layout = new RelativeLayout(this.activity);
      layout.setLayoutParams(new FrameLayout.LayoutParams(this.pageWidth, -1));
      ImageView imageView = new ImageView(this.activity);
      imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      if(imageName != null && !imageName.isEmpty()) {
         this.loadPageImage(imageView, imageName);
      }

      layout.addView(imageView);
      View shade = new View(this.activity);
      RelativeLayout.LayoutParams shadeParams = new RelativeLayout.LayoutParams(-1,
              this.getResources().getDimensionPixelSize(R.dimen.social_text_shade_height));
      shade.setBackgroundResource(R.drawable.background_reference_title_shade);
      // 12 is ALIGN_PARENT_BOTTOM, placing the shade and the title along the page's lower edge.
      shadeParams.addRule(12);
      layout.addView(shade, shadeParams);
      TextView titleView = new TextView(this.activity);
      titleView.setTextColor(-1);
      titleView.setMaxLines(1);
      titleView.setEllipsize(TextUtils.TruncateAt.END);
      // -1 is opaque white text, 80 is bottom gravity, and the size set below is 26 dp.
      titleView.setGravity(80);
      titleView.setTypeface(MoparApp.robotoCondensedBold);
      if(title != null) {
         titleView.setText(title);
      }

      titleView.setTextSize(1, 26.0F);
      RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-1, -2);
      titleParams.addRule(12);
      titleParams.setMargins(this.spacerWidth, 0, 0, 0);
      layout.addView(titleView, titleParams);
      return layout;
   }

   private View getEdgeSpacerView() {
      View view = new View(this.activity);
      view.setLayoutParams(new FrameLayout.LayoutParams(this.edgeSpacerWidth, -1));
      return view;
   }

   private View getSpacerView() {
      View view = new View(this.activity);
      view.setLayoutParams(new FrameLayout.LayoutParams(this.spacerWidth, -1));
      return view;
   }

   private void loadPageImage(ImageView view, String imageName) {
      File imageFile = new File(this.app.getDir("brand", 0),
              this.app.getActiveVehicle().brand.toLowerCase(Locale.ENGLISH) + "_/" + imageName);
      if(imageFile.exists()) {
         Glide.with(this.activity).load(imageFile).asBitmap().into(view);
      }

   }
}
