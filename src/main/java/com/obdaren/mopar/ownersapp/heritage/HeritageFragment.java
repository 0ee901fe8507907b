/*
 * Loads a brand's serialized story file into static state and builds from it a list of image
 * names, which the slideshow view also reads. It then wires two horizontal rows, titles and
 * content, that follow each other through the static currentPage and the two touch flags.
 * onCreateView resets those statics, loads the story, then the image names, and fills the rows
 * only when a story was read. showContentPage and showTitlesPage let one row move the other.
 * onPause saves both scroll positions, and onResume restores them or jumps to a page that changed
 * elsewhere.
 */
package com.obdaren.mopar.ownersapp.heritage;

import android.app.Dialog;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.ObjectSerializer;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

public class HeritageFragment extends Fragment {
   /**
    * Static so it lives beyond this fragment; the slideshow view builds its pages from it.
    */
   public static HeritageData story;
   /**
    * The titles row sets titlesTouched on touch-down and refuses touch-down while contentTouched
    * is set; showContentPage clears titlesTouched and showTitlesPage clears contentTouched.
    */
   public static boolean titlesTouched;
   public static boolean contentTouched;
   /**
    * Page shared by both rows and the slideshow; the slideshow writes it when it snaps.
    */
   public static int currentPage;
   /**
    * Holds image names, not titles, with the cover's name first when it has one; the slideshow
    * reads the entry at index + 1 for entry index.
    */
   public static ArrayList<String> titles = new ArrayList<>();
   protected MoparApp app;
   protected MainAct activity;
   private HeritageContentView contentView;
   private HeritageTitlesView titlesView;
   private View rootView;
   private Dialog introDialog;
   private int savedTitlesScroll;
   private int savedContentScroll;
   private VehicleInfo vehicle;

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.activity = (MainAct)this.getActivity();
      this.app = (MoparApp)this.activity.getApplication();
      this.vehicle = this.app.getActiveVehicle();
   }

   /**
    * Only appends, so callers clear the list first. The cover is added only when its image name is
    * non-null, but each entry's name is added even when null. With no story, nothing is added.
    */
   static void loadTitles() {
      if(story != null && story.cover != null && story.cover.imageName != null) {
         titles.add(story.cover.imageName);
      }

      for(int index = 0; story != null && index < story.entries.size(); ++index) {
         titles.add(story.entries.get(index).imageName);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
      super.onCreateView(inflater, container, bundle);
      this.rootView = inflater.inflate(R.layout.heritage_fragment, container, false);
      this.titlesView = (HeritageTitlesView)this.rootView.findViewById(R.id.heritage_titles_row);
      this.contentView = (HeritageContentView)this.rootView.findViewById(R.id.heritage_content_row);
      this.setupHeader();
      // Statics survive across fragment instances, so they are reset before loading, or titles
      // would collect duplicates.
      story = null;
      titles.clear();
      currentPage = 0;
      titlesTouched = false;
      contentTouched = false;
      loadStory(this.vehicle.brand, this.app);
      this.loadTitles();
      // Without a story both rows stay empty.
      if(story != null) {
         this.titlesView.populate(this.activity, this);
         this.contentView.setup(this.activity, this);
      }
      // Subscribes again each time the view is created.
      this.app.subscribePushChannel("User_View_Heritage_Image");
      // The dialog keeps appearing until markIntroSeen stores this preference.
      if(!this.app.getBooleanPreference("visited_heritage", false)) {
         this.showIntroDialog();
      }

      return this.rootView;
   }

   /**
    * If the file is missing, story stays as it was, which is null after the reset in onCreateView.
    * Read errors are swallowed, and the byte array, sized to the file length, is deserialized
    * anyway.
    */
   static void loadStory(String brand, MoparApp app) {
      File storyFile = storyFile(brand, app);
      if(storyFile.exists()) {
         byte[] bytes = new byte[(int)storyFile.length()];

         try {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(storyFile));
            stream.read(bytes, 0, bytes.length);
            stream.close();
         } catch (Exception ignored) {
         }

         story = (HeritageData)ObjectSerializer.deserialize(bytes);
      }

   }

   public static File storyFile(String brandCode, MoparApp app) {
      // For example, brand "RAM" with locale "en" gives "ram_en_US.her" in the app's private
      // "brand" directory; Locale.ENGLISH keeps the lowercasing independent of the device locale.
      return new File(app.getDir("brand", 0), brandCode.toLowerCase(Locale.ENGLISH) + "_" + MoparApp.locale + "_US.her");
   }

   @Override
   public void onPause() {
      super.onPause();
      // 7 is sensor portrait, locking portrait while the fragment is paused.
      this.activity.setRequestedOrientation(7);
      this.activity.setMenuOpenListener((MainAct.MenuOpenListener)null);
      this.activity.setMenuCloseListener((MainAct.MenuCloseListener)null);
      // Offsets exist only after layoutCells runs, and restoreTitlesScroll indexes cellOffsets on
      // resume.
      if(!this.titlesView.laidOut) {
         this.titlesView.layoutCells();
      }

      this.savedTitlesScroll = this.titlesView.getScrollX();
      this.savedContentScroll = this.contentView.getScrollX();
   }

   private boolean isAutoRotateOn() {
      // The system auto-rotate setting; 1 means on.
      return Settings.System.getInt(this.app.getContentResolver(), "accelerometer_rotation", 0) == 1;
   }

   @Override
   public void onResume() {
      super.onResume();
      Log.d("HeritageFragment", "onResume");
      // 10 is full sensor; rotation is allowed only when the menu is closed and auto-rotate is on,
      // and the listeners below lock portrait while the menu is open.
      if(!this.activity.isMenuOpen() && this.isAutoRotateOn()) {
         this.activity.setRequestedOrientation(10);
      }

      this.activity.setMenuOpenListener(new MainAct.MenuOpenListener() {
         @Override
         public void onMenuOpened() {
            HeritageFragment.this.activity.setRequestedOrientation(7);
         }
      });
      this.activity.setMenuCloseListener(new MainAct.MenuCloseListener() {
         @Override
         public void onMenuClosed() {
            if(HeritageFragment.this.isAutoRotateOn()) {
               HeritageFragment.this.activity.setRequestedOrientation(10);
            }
         }
      });
      this.restoreTitlesScroll();
      this.restoreContentScroll();
   }

   private void restoreContentScroll() {
      final int scrollPosition;
      // If the shared page changed elsewhere, for example in the slideshow, jump to that page
      // unless that topic has no page; otherwise return to the saved pixel position.
      if(this.contentView.currentPage != currentPage && this.contentView.pageIndices[currentPage] >= 0) {
         // Subtracting centerOffset centers that page's snap point on screen.
         scrollPosition = this.contentView.snapPositions[this.contentView.pageIndices[currentPage]] - this.contentView.centerOffset;
         this.contentView.currentPage = currentPage;
      } else {
         scrollPosition = this.savedContentScroll;
      }

      // The scroll is applied from a layout listener so it runs once the row is laid out; the
      // listener is never removed, so each later layout change scrolls back here.
      this.contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
         @Override
         public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            HeritageFragment.this.contentView.scrollTo(scrollPosition, 0);
         }
      });
   }

   private void restoreTitlesScroll() {
      final int scrollPosition;
      // A mismatch means the page changed elsewhere, so the row jumps to that cell's offset
      // instead of the saved pixel scroll.
      if(this.titlesView.currentCell != currentPage) {
         scrollPosition = this.titlesView.cellOffsets[currentPage];
         this.titlesView.currentCell = currentPage;
      } else {
         scrollPosition = this.savedTitlesScroll;
      }

      this.titlesView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
         @Override
         public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            HeritageFragment.this.titlesView.scrollTo(scrollPosition, 0);
         }
      });
   }

   private void setupHeader() {
      // 0 is VISIBLE and 8 is GONE.
      this.activity.titleBarTitle.setVisibility(0);
      this.activity.titleBarTitle.setText(this.vehicle.brandDisplay + " Heritage");
      this.activity.titleBarRightButton.setVisibility(8);
      this.activity.titleBarRightTextButton.setVisibility(8);
   }

   private void showIntroDialog() {
      // Skipped while the activity is finishing. The dialog cannot be cancelled, so only the OK
      // button closes it.
      if(this.activity != null && !this.activity.isFinishing()) {
         this.introDialog = new Dialog(this.activity, R.style.mopar_dialog_p2_theme);
         this.introDialog.setContentView(R.layout.dialog_heritage_intro);
         this.introDialog.setCanceledOnTouchOutside(false);
         this.introDialog.setCancelable(false);
         this.introDialog.show();
         ((TextView)this.introDialog.findViewById(R.id.dialog_mopar_ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               HeritageFragment.this.markIntroSeen();
            }
         });
      }
   }

   /**
    * Lets outside callers close an open intro and still record it as seen.
    */
   public void closeIntroDialog() {
      if(this.introDialog != null && this.introDialog.isShowing()) {
         this.markIntroSeen();
      }

   }

   private void markIntroSeen() {
      this.app.setBooleanPreference("visited_heritage", true);
      this.introDialog.dismiss();
   }

   /**
    * Called by the titles row after it snaps: records the page, frees the content row for touch
    * and moves it to the same page.
    */
   public void showContentPage(int page) {
      this.app.subscribePushChannel("User_Continued_Heritage_Story");
      currentPage = page;
      titlesTouched = false;
      this.contentView.scrollToPage(page);
   }

   /**
    * The counterpart for moving the titles row: frees it for touch and scrolls it to the cell.
    */
   public void showTitlesPage(int page) {
      this.app.subscribePushChannel("User_Continued_Heritage_Story");
      currentPage = page;
      contentTouched = false;
      this.titlesView.scrollToCell(page);
   }
}
