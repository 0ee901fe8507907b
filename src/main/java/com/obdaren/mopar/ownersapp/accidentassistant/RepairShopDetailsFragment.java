/*
 * Fills a details screen for the repair shop currently selected in the sibling shop-finder
 * fragment: name, address, distance, phone, appointment link, hours, description and a small map.
 * onCreateView reads the shop once, binds the views, adds a CaptiveMapFragment given the shop's
 * coordinates, then sets the toolbar and runs populateDetails. The map marker is added later in
 * onMapAttached, which depends on shop having been set by onCreateView. A tap on the address hands
 * off to the finder's map fragment for directions, and the phone number and appointment button act
 * on the same shop object.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontImageTextBgButton;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.common.ExtendedTextView;
import com.obdaren.mopar.ownersapp.common.CaptiveMapFragment;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.Locale;

/** Shows the details for a Repair Shop that has been selected.
 */
public class RepairShopDetailsFragment extends ParentForwardingFragment
		implements CaptiveMapFragment.MapAttachedListener {

	/**
	 * Seven entries each, Monday first and Sunday last; populateHours relies on this order to put
	 * its last two values on Saturday and Sunday.
	 */
	private RelativeLayout[] hoursRows;
	private ExtendedTextView[] hoursViews;
	private ExtendedProgressBar hoursProgress;

	private TextView websiteTitle;
	private TextView websiteText;
	private View websiteDivider;
	private ExtendedProgressBar websiteProgress;

	private View rootView;
	private TextView nameView;
	private TextView addressView;
	private TextView distanceView;
	private LinearLayout phoneContainer;
	private CustomFontImageTextBgButton appointmentButton;
	private ExtendedProgressBar phoneProgress;

	/**
	 * Child map that shows only this shop; googleMap is taken from it once it reports being
	 * attached.
	 */
	private CaptiveMapFragment mapFragment;
	private com.google.android.gms.maps.GoogleMap googleMap;
	/**
	 * Set once in onCreateView from the finder's selectedDealer and read by every populate method
	 * and by the click listeners, so they all show the same shop.
	 */
	private RepairShop shop;

	private FindRepairShopFragment findShopFragment;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
							  Bundle savedState ) {
		// Assumes the parent is an AccidentAssistantFragment2 holding a child tagged
		// "FindRepairShop"; any other parent throws ClassCastException, and a missing sibling
		// throws NullPointerException on the next line.
		findShopFragment = (FindRepairShopFragment)
				((AccidentAssistantFragment2)getParentFragment())
				.getChildFragmentManager().findFragmentByTag("FindRepairShop");

		shop = (RepairShop)findShopFragment.mapFragment.selectedDealer;
		rootView = inflater.inflate(R.layout.map_location_details_fragment,
				container, false);

		nameView = (TextView)rootView.findViewById(R.id.location_name);
		nameView.setText( shop.name );

		addressView = (TextView)rootView.findViewById(R.id.location_address);
		addressView.setText( shop.getAddress() );
		addressView.setTextColor(MoparApp.brandMainColor);
		addressView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tap is recorded as a push-channel subscription, and the directions
						// themselves come from the finder's map fragment rather than from this
						// screen.
						MoparApp moparApp = (MoparApp)getActivity().getApplication();
						moparApp.subscribePushChannel("User_Selected_ShopAddress");

						findShopFragment.mapFragment.openDirections();
					}
				} );

		distanceView = (TextView)rootView.findViewById(R.id.location_distance);
		// A distance of exactly 0 leaves the field with its layout text. Otherwise, for example,
		// 3.46 is formatted by the "0.0" pattern as "3.5" and followed by a space and the miles
		// label.
		if (shop.distance != 0) {
			DecimalFormat formatter = new DecimalFormat("0.0");
			// Lower-casing with Locale.ENGLISH keeps the result independent of the device locale,
			// whose case rules can differ, as with the Turkish dotted and dotless i.
			String milesString =
					getResources().getString(R.string.Find_A_Dealer_Find_A_Dealer_Content_Miles)
							.toLowerCase(Locale.ENGLISH);
			distanceView.setText(
					formatter.format(shop.distance) + " " + milesString);
		}

		phoneContainer = (LinearLayout)rootView.findViewById(
				R.id.location_phone_container);
		phoneProgress = (ExtendedProgressBar)rootView.findViewById(
				R.id.phone_progress);
		phoneProgress.setColor( MoparApp.brandMainColor );

		appointmentButton = (CustomFontImageTextBgButton)rootView.findViewById(
				R.id.location_make_appt_button);
		// With a null or empty URL the button is hidden and never gets a listener, so the click
		// handler can rely on region being set.
		if( shop.region == null || shop.region.isEmpty() ) {
			appointmentButton.setVisibility( View.GONE );
		} else {
			appointmentButton.setNormalColors(
					MoparApp.brandMainColor, MoparApp.brandSecondaryColor );
			appointmentButton.setPressedColors(
					MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor );

			appointmentButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shop's region value is passed as the page URL; WebViewActivity receives
					// the title and url as extras.
					Intent webIntent = new Intent(
							getActivity().getApplicationContext(),
							WebViewActivity.class);
					webIntent.putExtra( "title", getActivity().getResources().getString(
							R.string.Accident_Assistant_Find_a_Repair_Shop_Make_an_appointment) );
					webIntent.putExtra( "url", shop.region );
					startActivity(webIntent);

					// Applied right after startActivity so the web page slides in from the right.
					getActivity().overridePendingTransition(
							R.anim.slide_from_right,
							R.anim.slide_to_left);
				}
			});
		}

		RelativeLayout hoursMonday = (RelativeLayout)rootView.findViewById(
				R.id.location_hours_monday);
		RelativeLayout hoursTuesday = (RelativeLayout)rootView.findViewById(
				R.id.location_hours_tuesday);
		RelativeLayout hoursWednesday = (RelativeLayout)rootView.findViewById(
				R.id.location_hours_wednesday);
		RelativeLayout hoursThursday = (RelativeLayout)rootView.findViewById(
				R.id.location_hours_thursday);
		RelativeLayout hoursFriday = (RelativeLayout)rootView.findViewById(
				R.id.location_hours_friday);
		RelativeLayout hoursSaturday = (RelativeLayout)rootView.findViewById(
				R.id.location_hours_saturday);
		RelativeLayout hoursSunday = (RelativeLayout)rootView.findViewById(
				R.id.location_hours_sunday);
		hoursRows = new RelativeLayout[] {
				hoursMonday, hoursTuesday, hoursWednesday, hoursThursday,
				hoursFriday, hoursSaturday, hoursSunday };

		ExtendedTextView mondayHours = (ExtendedTextView)rootView.findViewById(
				R.id.monday_hours);
		ExtendedTextView tuesdayHours = (ExtendedTextView)rootView.findViewById(
				R.id.tuesday_hours);
		ExtendedTextView wednesdayHours = (ExtendedTextView)rootView.findViewById(
				R.id.wednesday_hours);
		ExtendedTextView thursdayHours = (ExtendedTextView)rootView.findViewById(
				R.id.thursday_hours);
		ExtendedTextView fridayHours = (ExtendedTextView)rootView.findViewById(
				R.id.friday_hours);
		ExtendedTextView saturdayHours = (ExtendedTextView)rootView.findViewById(
				R.id.saturday_hours);
		ExtendedTextView sundayHours = (ExtendedTextView)rootView.findViewById(
				R.id.sunday_hours);
		hoursViews = new ExtendedTextView[] {
				mondayHours, tuesdayHours, wednesdayHours, thursdayHours,
				fridayHours, saturdayHours, sundayHours };
		hoursProgress = (ExtendedProgressBar)rootView.findViewById(
				R.id.hours_progress);
		hoursProgress.setColor( MoparApp.brandMainColor );

		websiteDivider = rootView.findViewById(
				R.id.location_website_or_description_divider);
		websiteTitle = (TextView)rootView.findViewById(
				R.id.location_website_or_description_title);
		websiteText = (TextView)rootView.findViewById(
				R.id.location_website_or_description);
		websiteProgress = (ExtendedProgressBar)rootView.findViewById(
				R.id.website_or_description_progress);
		websiteProgress.setColor( MoparApp.brandMainColor );

		// The map fragment receives only the shop's coordinates through its arguments; the marker
		// itself is drawn in onMapAttached.
		mapFragment = new CaptiveMapFragment();
		Bundle args = new Bundle();
		args.putDouble("latitude", shop.latitude);
		args.putDouble("longitude", shop.longitude);
		mapFragment.setArguments( args );
		getChildFragmentManager().beginTransaction()
				.add(R.id.map_container, mapFragment)
				.commit();
		// Runs the add now instead of on a later main-loop pass, so the map fragment is attached
		// by the time onCreateView returns.
		getChildFragmentManager().executePendingTransactions();

		setupToolbar();
		populateDetails();

		return rootView;
	}

	/**
	 * Callback from CaptiveMapFragment; takes its map and adds a single marker at the shop's
	 * position, using a pin recoloured in the brand colour.
	 */
	@Override
	public void onMapAttached() {
		googleMap = mapFragment.getMap();

		// Start with the default pin, recolor it, and create a marker icon to use when
		// adding it to the map.
		Bitmap pinBitmap = BitmapFactory.decodeResource(
				getActivity().getResources(), R.drawable.icon_40_mappin)
				.copy(Bitmap.Config.ARGB_8888, true);
		// The decoded resource was copied as a mutable ARGB_8888 bitmap because setPixel throws on
		// an immutable one.
		int mainColor = MoparApp.brandMainColor;
		for( int x = 0; x < pinBitmap.getWidth(); ++x ) {
			for( int y = 0; y < pinBitmap.getHeight(); ++y ) {
				// Any pixel that is not exactly 0 (fully transparent black) becomes mainColor,
				// half-transparent edge pixels included; for example 0x80FFFFFF is replaced
				// outright, so the pin keeps its outline but loses its shading.
				if( pinBitmap.getPixel(x, y) != 0 ) {
					pinBitmap.setPixel(x, y, mainColor);
				}
			}
		}
		com.google.android.gms.maps.model.BitmapDescriptor markerIcon =
				com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(pinBitmap);

		// Set the map type and add a marker at the shop's location
		googleMap.setMapType(1);
		googleMap.addMarker(new MarkerOptions().position(
				new LatLng(shop.latitude, shop.longitude)).icon(markerIcon));
	}

	/**
	 * Builds a fresh AccidentBannerController on the hosting activity each time; the cast fails if
	 * that activity is not a MainAct.
	 */
	private void setupToolbar() {
		MainAct mainAct = (MainAct)getActivity();
		AccidentBannerController toolbar =
				new AccidentBannerController(mainAct);
		toolbar.setTitle( R.string.Accident_Assistant_Find_a_Repair_Shop_Shop_Details );
		toolbar.showBackButton();
	}

	/**
	 * Each part reads only shop and the views found in onCreateView, so the three calls do not
	 * depend on one another's results.
	 */
	private void populateDetails() {
		populatePhone();
		populateHours();
		populateWebsite();
	}

	private void populatePhone() {
		// Clearing first keeps a repeated call from stacking a second row under the first.
		phoneContainer.removeAllViews();
		LinearLayout phoneRow;
		final LayoutInflater layoutInflater = getActivity().getLayoutInflater();

		// Without phone2 the row shows the not-listed text in the department slot and hides the
		// number; with it, the department is hidden and the number becomes a tappable dial link.
		if( shop.phone2 == null || shop.phone2.isEmpty() ) {
			// No phone number: show "not listed"
			phoneRow = (LinearLayout)layoutInflater.inflate(
					R.layout.map_location_details_phone_row, null, false);
			TextView departmentView =
					(TextView)phoneRow.findViewById(R.id.location_phone_department);
			departmentView.setText(R.string.Find_A_Dealer_Find_A_Dealer_Content_Phone_not_listed);
			TextView numberView =
					(TextView)phoneRow.findViewById(R.id.location_phone_number);
			numberView.setVisibility(View.GONE);

			phoneContainer.addView(phoneRow);

		} else {
			phoneContainer.removeAllViews();

			// Create and add a row
			phoneRow = (LinearLayout)layoutInflater.inflate(
					R.layout.map_location_details_phone_row, null, false);

			TextView departmentView =
					(TextView)phoneRow.findViewById(R.id.location_phone_department);
			TextView numberView =
					(TextView)phoneRow.findViewById(R.id.location_phone_number);
			departmentView.setVisibility(View.GONE);
			numberView.setText( shop.phone2 );

			// And set up an onClick() for the phone
			numberView.setTextColor( MoparApp.brandMainColor );
			numberView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CommonUtils.dialPhoneNumber(getActivity(), shop.phone2);
				}
			});

			phoneContainer.addView( phoneRow );
		}
	}

	private void populateHours() {
		// i is declared outside the loop so that, once the loop ends, the index is left at 5 for
		// the Saturday and Sunday writes.
		int i = 0;
		// The spinner is hidden in both branches because the data is already in shop.
		hoursProgress.setVisibility(View.GONE);
		// With isOpen set every row is shown; with seven views, indices 0 to 4 get shop.phone,
		// index 5 gets shop.type and index 6 gets shop.brand.
		if( shop.isOpen ) {
			for( RelativeLayout layout : hoursRows )
				layout.setVisibility(View.VISIBLE);

			// Weekday hours, then Saturday and Sunday hours
			for( ; i < hoursViews.length - 2; i++ )
				hoursViews[i].setText(shop.phone);

			hoursViews[i++].setText(shop.type);
			hoursViews[i++].setText(shop.brand);

		} else {
			// When not open only the Monday row is made visible, its title is replaced by the
			// call-for-hours text and its hours value is hidden; the other rows keep the
			// visibility the layout gives them.
			hoursRows[0].setVisibility(View.VISIBLE);
			((ExtendedTextView)rootView.findViewById( R.id.monday_title )).setText(
					R.string.Accident_Assistant_Find_a_Repair_Shop_Call_for_hours);
			hoursViews[0].setVisibility(View.GONE);
		}
	}

	private void populateWebsite() {
		// The section title is always the description label. The text comes from shop.dealerCode,
		// and when that is null or empty the whole section, divider included, is hidden.
		websiteTitle.setText(R.string.Accident_Assistant_Find_a_Repair_Shop_Description);
		websiteProgress.setVisibility(View.GONE);
		if( shop.dealerCode == null || shop.dealerCode.isEmpty() ) {
			websiteText.setVisibility(View.GONE);
			websiteTitle.setVisibility(View.GONE);
			websiteDivider.setVisibility(View.GONE);
		} else {
			websiteText.setVisibility(View.VISIBLE);
			websiteText.setText( shop.dealerCode );
		}
	}
}
