package com.obdaren.mopar.ownersapp.findadealer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.mopar.ownersapp.BaseFragment;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentBannerController;
import com.obdaren.mopar.ownersapp.common.CaptiveMapFragment;
import com.obdaren.mopar.ownersapp.common.CustomFontImageTextBgButton;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.common.ExtendedTextView;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Displays details for one dealer
 */
public class DealerDetailsFragment extends BaseFragment implements CaptiveMapFragment.MapAttachedListener {

	/** The object representing a single dealership */
	private Dealer dealer;
	
	/** The main container for all views */
	private View rootView;
	
	/** The name of the dealership */
	private TextView nameView;
	
	/** The address of the dealership */
	private TextView addressView;
	
	/** How far we are from the dealership */
	private TextView distanceView;

	/** A list of phone numbers for the dealership */
	private LinearLayout phoneContainer;
	
	/** Loading progress for the phone numbers section */
	private ExtendedProgressBar phoneProgress;

	
	/** The make appointment button */
	private CustomFontImageTextBgButton makeApptButton;

	/** A row in the hours section for a day of the week */
	private RelativeLayout hoursRows[];
	
	/** The text fields in the hours section for each day of the week */
	private ExtendedTextView hoursTexts[];
	
	/** Loading progress for the hours section */
	private ExtendedProgressBar hoursProgress;
	
	/** The fragment for the map in the details view */
	private CaptiveMapFragment mapFragment;
	
	/** The Google map object */
	private GoogleMap googleMap;
	
	/** Dealership website link */
	private TextView websiteView;
	
	/** Loading progress for the website section */
	private ExtendedProgressBar websiteProgress;
		
	
	/** A "public service announcement" style tooltip to show on the favorites button which disappears */
	private PopupWindow tooltipPopup;
	
	/** A reference to the parent fragment containing this one */
	private FindDealerFragment presenter;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// right away, get the dealer we want to show details for
		presenter = (FindDealerFragment) getParentFragment();
		// The parent must be a FindDealerFragment whose map fragment already holds a selected
		// dealer. Every section and the background task read this field, so it has to be set
		// before anything below.
		dealer = (Dealer) presenter.mapFragment.selectedDealer;
		
		// inflate the layout from the xml file
		rootView = inflater.inflate(R.layout.map_location_details_fragment, container, false);
		
		// dealership name
		nameView = (TextView) rootView.findViewById(R.id.location_name);
		nameView.setText(dealer.name);
		
		// Address link to open directions to this dealer
		addressView = (TextView) rootView.findViewById(R.id.location_address);
		addressView.setText(dealer.getAddress());
		addressView.setTextColor(MoparApp.brandMainColor);
		addressView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// track this address click
				((MoparApp) getActivity().getApplication()).subscribePushChannel("User_Selected_ShopAddress");
				
				presenter.mapFragment.openDirections();
			}
		});
		
		// How far we are from this dealer
		distanceView = (TextView) rootView.findViewById(R.id.location_distance);
		// A distance of 0 is taken as unknown, and the view is left empty. The "0.0" pattern keeps
		// one decimal, so 3.456 becomes "3.5 miles".
		if ( dealer.distance != 0 ) {
			DecimalFormat df = new DecimalFormat("0.0");
			// Lowercasing with Locale.ENGLISH avoids locale-specific case rules, such as the
			// Turkish dotless i, changing the unit word.
			String miles = getResources().getString(R.string.Find_A_Dealer_Find_A_Dealer_Content_Miles).toLowerCase(Locale.ENGLISH);
			distanceView.setText(df.format(dealer.distance) + " " + miles);
		}
		
		// phone number (sales, then parts, finally service)
		phoneContainer = (LinearLayout) rootView.findViewById(R.id.location_phone_container);
		phoneProgress =  (ExtendedProgressBar) rootView.findViewById(R.id.phone_progress);
		phoneProgress.setColor(MoparApp.brandMainColor);
		
		// "make appointment" button
		makeApptButton = (CustomFontImageTextBgButton) rootView.findViewById(R.id.location_make_appt_button);
		// The appointment button starts hidden, and nothing in this class shows it again.
		makeApptButton.setVisibility(View.GONE);
		
		// group all the hours rows into an array so we can show them or hide them easily
		hoursRows = new RelativeLayout[] {
					(RelativeLayout) rootView.findViewById(R.id.location_hours_monday),
					(RelativeLayout) rootView.findViewById(R.id.location_hours_tuesday),
					(RelativeLayout) rootView.findViewById(R.id.location_hours_wednesday),
					(RelativeLayout) rootView.findViewById(R.id.location_hours_thursday),
					(RelativeLayout) rootView.findViewById(R.id.location_hours_friday),
					(RelativeLayout) rootView.findViewById(R.id.location_hours_saturday),
					(RelativeLayout) rootView.findViewById(R.id.location_hours_sunday)
				};
		
		// group all the hours TEXTS into an array so we can update them easily
		hoursTexts = new ExtendedTextView[] {
						(ExtendedTextView) rootView.findViewById(R.id.monday_hours),
						(ExtendedTextView) rootView.findViewById(R.id.tuesday_hours),
						(ExtendedTextView) rootView.findViewById(R.id.wednesday_hours),
						(ExtendedTextView) rootView.findViewById(R.id.thursday_hours),
						(ExtendedTextView) rootView.findViewById(R.id.friday_hours),
						(ExtendedTextView) rootView.findViewById(R.id.saturday_hours),
						(ExtendedTextView) rootView.findViewById(R.id.sunday_hours),
					};
		
		// hours section loading progress
		hoursProgress =  (ExtendedProgressBar) rootView.findViewById(R.id.hours_progress);
		hoursProgress.setColor(MoparApp.brandMainColor);
		
		// dealership website link
		websiteView = (TextView) rootView.findViewById(R.id.location_website_or_description);
		websiteProgress =  (ExtendedProgressBar) rootView.findViewById(R.id.website_or_description_progress);
		websiteProgress.setColor(MoparApp.brandMainColor);
		
		// add the captive map fragment
		mapFragment = new CaptiveMapFragment();
		Bundle args = new Bundle();
		args.putDouble("latitude", dealer.latitude);
		args.putDouble("longitude", dealer.longitude);
		mapFragment.setArguments(args);
		getChildFragmentManager()
			.beginTransaction()
			.add(R.id.map_container, mapFragment)
			.commit();
		// Runs the add right away, so the map fragment is attached before this view is returned
		// rather than on a later pass of the child manager.
		getChildFragmentManager().executePendingTransactions();
		
		// The title bar star belongs to the hosting activity, so this fragment must sit in a
		// MainAct.
		setupFavoriteButton();
		
		return rootView;
	}
	
	/**
	 * The task starts only once the view exists, because its result writes into the views found in
	 * onCreateView.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// start a task to asynchronously fetch the dealer details
		new DealerInfoTask().execute();
	}
	
	/**
	 * Called by the captive map fragment when the underlying
	 * Google Map instance is available.
	 * We use this to add a dealership marker.
	 */
	@Override
	public void onMapAttached() {
		
		googleMap = mapFragment.getMap();
		
		// swap out the default marker icon with a custom icon and color
		Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_40_mappin);
		// BitmapFactory.decodeResource returns an immutable bitmap, so setPixel below needs this
		// mutable ARGB_8888 copy.
		bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		int markerColor = MoparApp.brandMainColor;
		for ( int x = 0 ; x < bmp.getWidth() ; x++ ) {
			for ( int y = 0 ; y < bmp.getHeight() ; y++ ) {
				int pixel = bmp.getPixel(x, y);
				// Only pixels exactly equal to Color.TRANSPARENT (0) are kept. Every other pixel,
				// including half-transparent edge pixels, takes the full brand color with its
				// alpha. For example, 0x80000000 becomes MoparApp.brandMainColor.
				if ( pixel != Color.TRANSPARENT ) {
					bmp.setPixel(x, y, markerColor);
				}
			}
		}
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmp);
		
		// tell the map to show the normal look
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		// add the dealership marker
		googleMap.addMarker(new MarkerOptions()
			.position(new LatLng(dealer.latitude, dealer.longitude))
			.icon(icon));
	}
	
	/**
	 * Prepares the "star" button allowing the user to 
	 * add/remove the dealership to his list of favorites/preferred dealers.
	 */
	private void setupFavoriteButton() {
		
		final MainAct activity = (MainAct) getActivity();
		final AccidentBannerController ta = new AccidentBannerController(activity);
		final Handler handler = activity.getHandler();

		ta.setTitle(R.string.Find_A_Dealer_Find_A_Dealer_Content_Dealer_Details);
		
		ta.update();

		activity.titleBarRightButton.setVisibility(View.VISIBLE);
		activity.titleBarRightButton.setColorFilter(Color.WHITE);
		
		// set initial state
		if ( dealer.isPreferred ) {
			activity.titleBarRightButton.setImageResource(R.drawable.icon_my_dealers_on);
		}
		else {
			activity.titleBarRightButton.setImageResource(R.drawable.icon_my_dealers_off);
		}
		
		activity.titleBarRightButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				
				// inflate the very tiny "popup window" tooltip
				View tooltipView = activity.getLayoutInflater().inflate(R.layout.find_dealer_favorites_tooltip, null);
				
				TextView tooltipText = (TextView) tooltipView.findViewById(R.id.tooltip_text);
				
				// depending on the current favored state of this location...
				if ( dealer.isPreferred ) {
					
					// currently favored, so change the star image to the "off" state
					activity.titleBarRightButton.setImageResource(R.drawable.icon_my_dealers_off);

					// also make the "popup window" display the flavor text
					// indicating it has been removed as my favorite/preferred dealer
					presenter.onRemoveDealer(dealer);
					tooltipText.setText(R.string.Find_A_Dealer_Find_A_Dealer_Content_Removed_from_Favorites);
				}
				else {
					// not currently favored, so change the "star image" to the on state
					activity.titleBarRightButton.setImageResource(R.drawable.icon_my_dealers_on);
					
					// also make the "popup window" display the flavor text
					// indicating it has been added as my favorite/preferred dealer
					presenter.onSaveDealer(dealer);
					tooltipText.setText(R.string.Find_A_Dealer_Find_A_Dealer_Content_Added_to_Favorites);
				}
				
				// create a popup window containing the contents of the tooltip view
				tooltipPopup = new PopupWindow(tooltipView, 500, 300, false);
				
				tooltipText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// dismiss the popup window
						if ( tooltipPopup != null && tooltipPopup.isShowing() ) {
							tooltipPopup.dismiss();
						}
					}
				});
				
				tooltipPopup.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss() {
						
						// re-enable the title bar button when the popup is dismissed
						activity.titleBarRightButton.setEnabled(true);
					}
				});
				
				// set the popup window location based on the clicked button
				PopupWindowCompat.showAsDropDown(tooltipPopup, activity.titleBarRightButton, 0, 5, Gravity.CENTER);
				
				// disable the title bar button when we show the popup
				activity.titleBarRightButton.setEnabled(false);
				
				// now remove it in 3 seconds
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// The tooltip may already have been dismissed by a tap or by onPause. The
						// isShowing check keeps dismiss from running twice.
						if ( tooltipPopup != null && tooltipPopup.isShowing() ) {
							tooltipPopup.dismiss();
						}
					}
				}, 3000);
			}
		});
		
		return;
	}
	
	/**
	 * Populates all the details in the bottom sections, like phone, hours, website, description.
	 */
	private void populateDetails() {
		
		// populate phone numbers
		populatePhoneNumbers();
		
		// populate the dealership hours
		populateHours();
		
		// update the website
		populateWebsite();
	}
	
	/**
	 * Populate the phone numbers section.
	 */
	private void populatePhoneNumbers() {
		
		// make sure the view is empty to start because the purpose of this method
		// is to populate the section
		phoneContainer.removeAllViews();
		
		// a flag we'll use to keep track of whether any phone number has been written to the container.
		// when no phone number has been added by the end of this method, we display
		// to the user that "phone numbers are not listed"
		boolean didAddAtLeastOneNumber = false;
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// sales phone number
		if ( dealer.phoneNumbers.get("Sales") != null && !dealer.phoneNumbers.get("Sales").isEmpty() ) {

			// we inflate a layout containing a row with a label (e.g., "Sales") and the phone number itself
			LinearLayout phoneRow = (LinearLayout) inflater.inflate(R.layout.map_location_details_phone_row, null, false);
			
			// set the label
			((TextView) phoneRow.findViewById(R.id.location_phone_department)).setText(R.string.Find_A_Dealer_Find_A_Dealer_Content_Sales);

			// set the phone number itself, and a click listener to make a phone call when tapped
			final TextView phoneNumber = ((TextView) phoneRow.findViewById(R.id.location_phone_number));
			phoneNumber.setText(dealer.phoneNumbers.get("Sales"));
			phoneNumber.setTextColor(MoparApp.brandMainColor);
			phoneNumber.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The number is read again from the map at tap time, not captured from the
					// text shown.
					CommonUtils.dialPhoneNumber(getActivity(), dealer.phoneNumbers.get("Sales"));
				}
			});
			// add this row to the phone numbers container
			phoneContainer.addView(phoneRow);
			didAddAtLeastOneNumber = true;
		}
		
		// parts phone number
		if ( dealer.phoneNumbers.get("Parts") != null && !dealer.phoneNumbers.get("Parts").isEmpty() ) {

			// we inflate a layout containing a row with a label (e.g., "Sales") and the phone number itself
			LinearLayout phoneRow = (LinearLayout) inflater.inflate(R.layout.map_location_details_phone_row, null, false);

			// the phone row has some margin at its top, so set it here
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Parts and Service rows get a small top margin. The Sales row uses the row layout's
			// own params.
			layoutParams.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.elements_extra_small_padding), 0, 0);
			
			// set the label
			((TextView) phoneRow.findViewById(R.id.location_phone_department)).setText(R.string.Find_A_Dealer_Find_A_Dealer_Content_Parts);

			// set the phone number itself, and a click listener to make a phone call when tapped
			final TextView phoneNumber = ((TextView) phoneRow.findViewById(R.id.location_phone_number));
			phoneNumber.setText(dealer.phoneNumbers.get("Parts"));
			phoneNumber.setTextColor(MoparApp.brandMainColor);
			phoneNumber.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommonUtils.dialPhoneNumber(getActivity(), dealer.phoneNumbers.get("Parts"));
				}
			});
			
			// add this row to the phone numbers container
			phoneContainer.addView(phoneRow, layoutParams);

			didAddAtLeastOneNumber = true;
		}
		
		// service phone number
		if ( dealer.phoneNumbers.get("Service") != null && !dealer.phoneNumbers.get("Service").isEmpty() ) {

			// we inflate a layout containing a row with a label (e.g., "Sales") and the phone number itself
			LinearLayout phoneRow = (LinearLayout) inflater.inflate(R.layout.map_location_details_phone_row, null, false);

			// the phone row has some margin at its top, so set it here
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.elements_extra_small_padding), 0, 0);

			// set the label
			((TextView) phoneRow.findViewById(R.id.location_phone_department)).setText(R.string.Find_A_Dealer_Find_A_Dealer_Content_Service);

			// set the phone number itself, and a click listener to make a phone call when tapped
			final TextView phoneNumber = ((TextView) phoneRow.findViewById(R.id.location_phone_number));
			phoneNumber.setText(dealer.phoneNumbers.get("Service"));
			phoneNumber.setTextColor(MoparApp.brandMainColor);
			phoneNumber.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommonUtils.dialPhoneNumber(getActivity(), dealer.phoneNumbers.get("Service"));
				}
			});
			
			// add this row to the phone numbers container
			phoneContainer.addView(phoneRow, layoutParams);

			didAddAtLeastOneNumber = true;
		}
		
		// if we didn't add any numbers to the container
		if ( !didAddAtLeastOneNumber ) {
			// inflate a row to display that we don't have a number
			LinearLayout phoneRow = (LinearLayout) inflater.inflate(R.layout.map_location_details_phone_row, null, false);

			// we put "not available" in the "label" TextView
			((TextView) phoneRow.findViewById(R.id.location_phone_department)).setText(R.string.Find_A_Dealer_Find_A_Dealer_Content_Phone_not_listed);

			// there is no number, so that TextView is not needed
			final TextView phoneNumber = ((TextView) phoneRow.findViewById(R.id.location_phone_number));
			// hide the "number" text field
			phoneNumber.setVisibility(View.GONE);

			// add this row to the phone numbers container
			phoneContainer.addView(phoneRow);
		}
	}
	
	/**
	 * Shows the populated hours schedule.
	 */
	private void populateHours() {
		
		// we're done fetching the hours, so hide the loading progress
		hoursProgress.setVisibility(View.GONE);

		// When open, all seven rows are shown and categories[i] fills hoursTexts[i] in Monday to
		// Sunday order. categories must therefore hold at least seven entries.
		if ( dealer.isOpen ) {
			// make each row visible in the hours section
			for ( RelativeLayout dayOfWeekRow : hoursRows )
				dayOfWeekRow.setVisibility(View.VISIBLE);
						
			// we can show the text in each day's TextView individually now
			for ( int i = 0 ; i < hoursTexts.length ; i++ ) {
				hoursTexts[i].setText(dealer.categories[i]);
			}
		}
		else {
			// otherwise make only the first row visible, asking the user to call for hours
			hoursRows[0].setVisibility(View.VISIBLE);
			((ExtendedTextView) rootView.findViewById(R.id.monday_title)).setText(R.string.Find_A_Dealer_Find_A_Dealer_Content_Call_for_hours);
			hoursTexts[0].setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show the dealership website hyper link.  Now that the data has been populated.
	 */
	private void populateWebsite() {
		
		// done fetching the website URL - hide the progress indicator
		websiteProgress.setVisibility(View.GONE);
		websiteView.setVisibility(View.VISIBLE);

		// A null or empty shortName shows "website not listed", and no click listener is attached.
		if ( dealer.shortName != null && !dealer.shortName.isEmpty() ) {
			// update the website text with the url to the dealership website
			websiteView.setText(dealer.shortName);
			websiteView.setTextColor(MoparApp.brandMainColor);
			
			// launch this web page in an in-app browser
			websiteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent webIntent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
					webIntent.putExtra("title", getActivity().getResources().getString(R.string.Find_A_Dealer_Find_A_Dealer_Content_Dealer_Website));
					webIntent.putExtra("url", "http://" + dealer.shortName);
					startActivity(webIntent);
					getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				}
			});
		}
		else {
			// display "website not listed"
			websiteView.setText(R.string.Find_A_Dealer_Find_A_Dealer_Content_Website_not_listed);
		}
		
		return;
	}

	/**
	 * Populates the details sections, but only while the fragment is visible.
	 */
	private void refreshWhenVisible() {
		// Details are populated only while the fragment is visible. This method is reached only
		// from the task's result handling.
		if ( isFragmentVisible() ) {
			populateDetails();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// make sure the "I added this dealer to favorites" doesn't persist while the dialog is gone
		if ( tooltipPopup != null && tooltipPopup.isShowing() ) {
			// Dismissing here also fires the popup's dismiss listener, which re-enables the title
			// bar star button.
			tooltipPopup.dismiss();
		}
		
		return;
	}
	
	/**
	 * A private worker/helper subclass that retrieves the full set of details for this dealer
	 * from the web service in the background.
	 */
	private class DealerInfoTask extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... params) {

			String response = null;
			
			// the getdealerinfo service answers with a JSON array whose first element holds the full details
			// for the requested dealer
			final String endpointUrl = "https://www.dealers.example/" + String.format("/hostd/getdealerinfo.json?languageCode=&dealerCode=%s", dealer.id);

			HttpURLConnection conn = null;
			try {
				URL url = new URL(endpointUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Accept", "application/json");

				conn.connect();

				// If we get a successful response, stream it and package into a string
				final int responseCode = conn.getResponseCode();
				// Any status other than 200 gives null. An IOException also falls through to
				// return the null response, so onPostExecute sees null for every failure.
				if (responseCode != HttpURLConnection.HTTP_OK) {

					// something went wrong
					return null;
				}
				else {

					final String result = CommonUtils.readStream(conn.getInputStream());
					// return the string body of the response
					return result;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// The finally block runs on the early returns as well, so the connection is
				// disconnected on every path.
				if (conn != null) {
					conn.disconnect();
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, which is why the views can be updated from
			// here.
			applyDealerInfo(result);	
		}
		
		/**
		 * Given a result from the network, this method proceeds to plug in those values
		 * into the dealer object 
		 * @param result the response body, or null if the request failed
		 */
		protected void applyDealerInfo(String result) {
			
			try {
				// A null or empty body skips parsing but still refreshes, so the sections leave
				// their loading state and show whatever fields the dealer already has.
				if ( result != null && !result.isEmpty() ) {
					// parse the fetched json.  the result is an array whose first
					// element is the dealer details for the requested dealer id
					JSONArray arr;
					
					arr = new JSONArray(result);
					// Only the first array element is read. An empty array throws JSONException,
					// which goes to the catch below, and that catch still refreshes.
					JSONObject dealerJson = arr.getJSONObject(0);

					// delegate the actual parsing to the dealer model
					dealer.parseDetails(dealerJson);
				}
				
				refreshWhenVisible();
			}
			catch (JSONException jsonError) {
				jsonError.printStackTrace();
				refreshWhenVisible();
			}
		}
	}
}
