/*
 * Shows a six-page swipeable walkthrough of app features on the splash screen. onCreate builds
 * parallel arrays of images, titles and bodies, and the inner adapter reads them by page index, so
 * onCreate must run before onCreateView. A page-change listener records visited pages in
 * walkthroughViewed. The done button uses that record either to report completion or to track the
 * title of a page derived from the visits, then turns the walkthrough off and asks the hosting
 * SplashAct to play its exit. handleBackPressed lets the host route back presses into stepping
 * back through the pages.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.PageIndicatorView;
import com.obdaren.mopar.ownersapp.data.WeightedAttributes;
import com.obdaren.vehicleinfo.ram.R;

import java.util.HashMap;

public class WalkthroughFragment extends Fragment {

	private ViewPager					viewPager;
	private PageIndicatorView			pageIndicator;
	private TextView					doneButton;
	private MoparApp					app;
	private SplashAct					activity;
	private View						rootView;

	/*
	 * Walkthrough page data
	 */
	int[]								walkthroughImages;
	/**
	 * Titles and bodies share their index with walkthroughImages, and that array's length sets the
	 * page count, so all three arrays must stay the same length and order.
	 */
	String[]							walkthroughTitles;
	String[]							walkthroughBodies;
	/**
	 * Holds one flag per page, set when the page is selected; no flag is ever reset while the
	 * fragment lives.
	 */
	boolean[]							walkthroughViewed;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		app = MoparApp.getInstance();
		// The cast ties the fragment to SplashAct; any other host throws ClassCastException here.
		activity = (SplashAct) getActivity();
		Resources resources = app.getResources();
		app.subscribePushChannel("User_Walkthrough_beginTrackingEvent");

		walkthroughImages = new int[] { R.drawable.walkthrough_videos, R.drawable.walkthrough_maintenance,
				R.drawable.walkthrough_parking, R.drawable.walkthrough_recall, R.drawable.walkthrough_accident,
				R.drawable.walkthrough_vin_scan };
		walkthroughTitles = new String[] {
				resources.getString(R.string.Help_Walkthrough_Vehicle_Reference_Title),
				resources.getString(R.string.Help_Walkthrough_Maintenance_Title),
				resources.getString(R.string.Help_Walkthrough_Parking_Reminder_Title),
				resources.getString(R.string.Help_Walkthrough_Recalls_Title),
				resources.getString(R.string.Help_Walkthrough_Accident_Assistant_Title),
				resources.getString(R.string.Help_Walkthrough_VIN_Scanner_Title) };
		walkthroughBodies = new String[] {
				resources.getString(R.string.Help_Walkthrough_Vehicle_Reference_Text),
				resources.getString(R.string.Help_Walkthrough_Maintenance_Text),
				resources.getString(R.string.Help_Walkthrough_Parking_Reminder_Text),
				resources.getString(R.string.Help_Walkthrough_Recalls_Text),
				resources.getString(R.string.Help_Walkthrough_Accident_Assistant_Text),
				resources.getString(R.string.Help_Walkthrough_VIN_Scanner_Text) };
		walkthroughViewed = new boolean[walkthroughImages.length];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.splash_walkthrough_fragment, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.walkthrough_viewpager);
		pageIndicator = (PageIndicatorView) rootView.findViewById(R.id.walkthrough_page_indicator);
		viewPager.setAdapter(new WalkthroughAdapter());
		// The page indicator is itself a page-change listener, so it follows swipes without extra
		// wiring.
		viewPager.addOnPageChangeListener(pageIndicator);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int page) {
				walkthroughViewed[page] = true;
			}
		});
		// The page shown at start gets no selection callback, so mark it as seen here.
		walkthroughViewed[viewPager.getCurrentItem()] = true;
		pageIndicator.setPagesCount(walkthroughImages.length);

		doneButton = (TextView) rootView.findViewById(R.id.walkthrough_done);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The preference is cleared before the branch, so pressing done disables the
				// walkthrough however many pages were seen.
				app.setBooleanPreference("show_walkthrough", false);
				// Each unviewed page overwrites maxReadIndex, so the result comes from the
				// highest-indexed unviewed page: one less than it, or 0 when that page is 0 or 1.
				// If every page was viewed it stays at the last index, e.g. 5 for six pages, and
				// if only page 5 was skipped it becomes 4.
				int maxReadIndex = walkthroughViewed.length - 1;
				for (int i = 0; i < walkthroughViewed.length; i++) {
					if (!walkthroughViewed[i]) {
						maxReadIndex = i > 1 ? i - 1 : 0;
					}
				}
				if (maxReadIndex == walkthroughViewed.length - 1) {
					app.subscribePushChannel("User_Walkthrough_Completed");
				}
				else {
					WeightedAttributes attributes = new WeightedAttributes();
					attributes.label = "User_Walkthrough_stopTrackingEvent";
					HashMap<String, String> hashmap = new HashMap<String, String>();
					// The attribute holds the localized title string, not a page number.
					hashmap.put("highestPageViewedTitleKey", walkthroughTitles[maxReadIndex]);
					attributes.attributes = hashmap;
					app.trackEvent(attributes);
				}

				activity.playWalkthroughExit();
			}

		});

		return rootView;
	}

	/**
	 * Back on a later page turns to the previous page. On the first page, or once the walkthrough
	 * is gone, it is not handled here.
	 */
	public boolean handleBackPressed() {
		if (isAdded() && viewPager.getCurrentItem() > 0) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			return true;
		}
		return false;
	}

	/**
	 * Builds a fresh page view for each position from the parallel arrays; the page view itself
	 * serves as the key object the pager tracks.
	 */
	private class WalkthroughAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page is inflated unattached and then added by hand, because the pager expects
			// instantiateItem to add the view to the container.
			ViewGroup vg = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.splash_walkthrough_item, container, false);
			((ImageView) vg.findViewById(R.id.walkthrough_image)).setImageResource(walkthroughImages[position]);
			((TextView) vg.findViewById(R.id.walkthrough_title)).setText(walkthroughTitles[position]);
			((TextView) vg.findViewById(R.id.walkthrough_body)).setText(walkthroughBodies[position]);
			container.addView(vg);
			return vg;
		}

		@Override
		public int getCount() {
			return walkthroughImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the inflated view as its key.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added, since the key is the view.
			container.removeView((View) object);
		}

	}
}
