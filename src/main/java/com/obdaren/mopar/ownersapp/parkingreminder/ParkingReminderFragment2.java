/*
 * Hosts the parking reminder screen: a header child (ParkingReminderFragment) holding parked and
 * timer state, and a content child that is either a LocationMapFragment or a ParkingTimerFragment.
 * Location comes from fused location updates over a GoogleApiClient that is connected in onResume
 * and disconnected in onPause. Each fix is stored in the static lastLocation, which the map child
 * also reads, and moves the camera unless the car is parked. The Park Now button and the title bar
 * text button both run onParkNowClicked, which toggles either the timer or the parked position
 * depending on the header's mode and persists the result in app preferences. The map reaches this
 * class through setMap once its child reports ready, and camera moves need it to be set.
 */
package com.obdaren.mopar.ownersapp.parkingreminder;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.common.CustomFontTextView;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

public class ParkingReminderFragment2 extends Fragment implements
		com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, LocationListener {

	protected MainAct mainActivity;
	protected MoparApp app;
	protected View rootView;
	protected ParkingReminderFragment2 parkingFragment;
	private FrameLayout contentContainer;
	private FrameLayout headerContainer;
	public ParkingReminderFragment state;
	private LocationMapFragment locationFragment;
	public ParkingTimerFragment timerFragment;
	private View dividerBottom;
	private View divider;
	/**
	 * Static and shared with LocationMapFragment, which uses it when centring on a geocoded
	 * address.
	 */
	static int zoomLevel = 16;
	private boolean networkProviderEnabled = false;
	com.google.android.gms.maps.GoogleMap map;
	/**
	 * This flag is static and outlives instances, which is why onCreate(Bundle) resets it to true.
	 */
	public static boolean headerVisible = true;
	/**
	 * Camera centre captured at parking time; setMap moves the camera back to it while parked.
	 */
	double parkedLat;
	double parkedLng;
	/**
	 * Shared by all instances and passed to every requestLocationUpdates call.
	 */
	private static final LocationRequest locationRequest = LocationRequest.create().setPriority(102);
	/**
	 * Static so that LocationMapFragment.onResume() can read the most recent fix.
	 */
	static Location lastLocation;
	private com.google.android.gms.common.api.GoogleApiClient apiClient;
	public boolean loading = false;
	LinearLayout youreParkedAtLayout;
	CustomFontTextView youreParkedAtText;
	TextView parkedAddressText;
	private LinearLayout addressLayout;
	ImageView loadingSpinner;
	CustomFontBrandedButton parkNowButton;
	private int fetchAttempts;
	private ValueAnimator spinnerAnimator;
	LinearLayout spinnerLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		headerVisible = true;
		mainActivity = (MainAct) getActivity();
		app = (MoparApp) mainActivity.getApplication();
		mainActivity.currentSectionId = 2;
		parkingFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		rootView = inflater.inflate(R.layout.p2_parking_reminder_frag,
				container, false);
		// Only shows a dialog when the network provider is off; nothing after it depends on the
		// result.
		checkLocationServices();
		state = new ParkingReminderFragment();
		youreParkedAtLayout = (LinearLayout) rootView.findViewById(R.id.youreParkedAtLayout);
		youreParkedAtText = (CustomFontTextView) rootView.findViewById(R.id.youreParkedAtText);
		parkedAddressText = (TextView) rootView.findViewById(R.id.parking_reminder_parked_address);
		divider = rootView.findViewById(R.id.divider);
		dividerBottom = rootView.findViewById(R.id.dividerBottom);
		parkNowButton = (CustomFontBrandedButton) rootView.findViewById(R.id.parking_reminder_park_now_button);
		parkNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onParkNowClicked();
			}
		});
		parkNowButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
		parkNowButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
		headerContainer = (FrameLayout) rootView.findViewById(R.id.parking_reminder_header_container);
		contentContainer = (FrameLayout) rootView.findViewById(R.id.parking_reminder_content_container);
		addressLayout = (LinearLayout) rootView.findViewById(R.id.addressLayout);
		loadingSpinner = (ImageView) rootView.findViewById(R.id.parking_reminder_loading_spinner);
		spinnerLayout = (LinearLayout) rootView.findViewById(R.id.spinnerLayout);
		// Counts from 0 to 12 once per second and restarts forever; each step becomes 30 degrees
		// of rotation, e.g. value 4 gives 120 degrees, so the spinner turns in 12 discrete steps
		// rather than smoothly.
		spinnerAnimator = ValueAnimator.ofInt(0, 12);
		spinnerAnimator.setInterpolator(new LinearInterpolator());
		spinnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
		spinnerAnimator.setRepeatMode(ValueAnimator.RESTART);
		spinnerAnimator.setDuration(1000);
		spinnerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int angle = (Integer) animation.getAnimatedValue() * 30;
				loadingSpinner.setRotation(angle);
			} 
			
		});
		// The header child is attached synchronously, so it is in place before the bottom bar and
		// map are set up and before the view is returned.
		getChildFragmentManager().beginTransaction().replace(R.id.parking_reminder_header_container, state).commit();
		getChildFragmentManager().executePendingTransactions();
		setupBottomBar();
		showLocationFragment();
		return rootView;
	}

	public void onParkNowClicked() {
		// In TIMER mode the click toggles the countdown; timerFragment must already exist, which
		// showTimerFragment ensures.
		if (state.mode == ParkingReminderFragment.ParkingMode.TIMER) {
			if (!state.isTimed) {
				timerFragment.startTimer();
				app.subscribePushChannel("User_Parking_Timer_Started");
				state.isTimed = true;
			} else {
				timerFragment.cancelTimer();
				app.subscribePushChannel("User_Parking_Timer_Reset");
				state.isTimed = false;
				// A reset also cancels scheduled alarms and clears the persisted flags, so a
				// stopped timer does not come back after a restart.
				CommonUtils.cancelParkingAlarms(getActivity());
				app.setBooleanPreference("is_timed", false);
				app.setLongPreference("parking_timestamp", 0L);
				state.refreshTimerButton();
			}
		} else {
			if (!state.isParked) {
				app.subscribePushChannel("User_Selected_ParkNow");
				if (map != null) {
					// The camera target is the map centre, so the parked spot is wherever the user
					// panned the map, not necessarily the GPS fix. Without a map the last fix is
					// used, and with neither the earlier parkedLat and parkedLng values are kept.
					parkedLat = map.getCameraPosition().target.latitude;
					parkedLng = map.getCameraPosition().target.longitude;
				} else {
					if (lastLocation != null) {
						parkedLat = lastLocation.getLatitude();
						parkedLng = lastLocation.getLongitude();
					}
				}
				if (map != null) {
					// While parked, all gestures are off so the map stays on the parked spot;
					// resetting below turns only scrolling and zooming back on.
					map.getUiSettings().setAllGesturesEnabled(false);
				}
				locationFragment.hideMyLocationButton();
				state.fetchAddress();
				app.setBooleanPreference("is_parked", true);
				// Doubles are stored as their raw 64-bit pattern in long preferences; a reset
				// writes 0L, which is the bit pattern of 0.0.
				app.setLongPreference("parked_lat", Double.doubleToLongBits(parkedLat));
				app.setLongPreference("parked_lng", Double.doubleToLongBits(parkedLng));
				state.isParked = true;				
			} else {
				app.setBooleanPreference("is_parked", false);
				app.setLongPreference("parked_lat", 0L);
				app.setLongPreference("parked_lng", 0L);
				app.setStringPreference("parked_addr_line1", null);
				app.setStringPreference("parked_addr_line2", null);				
				state.isParked = false;
				// A reset always returns to the map; a new map child is created only when the
				// timer child was showing.
				if (state.mode != ParkingReminderFragment.ParkingMode.LOCATION) {
					state.mode = ParkingReminderFragment.ParkingMode.LOCATION;
					showLocationFragment();
				}
				refreshLocation();
				if (map != null) {
					map.getUiSettings().setScrollGesturesEnabled(true);
					map.getUiSettings().setZoomGesturesEnabled(true);
				}
			}
		}
		// Runs after every branch so the header's controls and tabs reflect the new isParked or
		// isTimed value.
		state.updateControls();
		state.updateTabs();
	}

	private void setupBottomBar() {
		mainActivity.titleBarTitle.setVisibility(View.VISIBLE);
		mainActivity.titleBarTitle.setText(mainActivity.getStringSafe(R.string.Parking_Reminder_Parking_Reminder_Content_Title));
		mainActivity.titleBarRightButton.setVisibility(View.GONE);
		// The text button starts hidden and appears only when toggleHeader collapses the header.
		// After the park action it re-expands the header if the car is now parked; otherwise it
		// restores the park label and shows the search bar.
		mainActivity.titleBarRightTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onParkNowClicked();
				if (!headerVisible) {
					if (state.isParked) {
						toggleHeader();
					} else {
						mainActivity.titleBarRightTextButton.setText(R.string.Parking_Reminder_Parking_Reminder_Content_Park_Action_Bar);
						locationFragment.showSearchBar();
					}
				}
			}
		});	
		mainActivity.titleBarRightTextButton.setVisibility(View.GONE);
	}
	
	void showLocationFragment() {
		// A fresh instance replaces the content child on each call and is not added to the back
		// stack; isExpandable set to true lets map taps collapse the header.
		locationFragment = new LocationMapFragment();
		Bundle args = new Bundle();
		args.putBoolean("isSearchBar", false);
		args.putBoolean("isExpandable", true);
		locationFragment.setArguments(args);
		getChildFragmentManager().beginTransaction().replace(R.id.parking_reminder_content_container, locationFragment).commit();
	}
	
	private void checkLocationServices() {
		LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE); 
        try {
        	// Check whether the network location provider is enabled
            networkProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); 
		} catch (Exception ex) { 
		
		}
        // The dialog is skipped when there is no activity or it is finishing.
        if ((!networkProviderEnabled) && (getActivity() != null && !getActivity().isFinishing())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.Accident_Assistant_Map_Location_Services_Unavailable_Title);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.dismiss();
              }
            });
            dialog.setMessage(R.string.Accident_Assistant_Map_Location_Services_Unavailable_Body);
            dialog.create().show();
            
        }            			
	}
	
	public boolean handleBackPressed() {
		boolean returnVal = false;
		// Returns true when the press is consumed: a hidden header is restored first, otherwise
		// one child back stack entry is popped; false lets the caller handle the press.
		if (!headerVisible) {
			toggleHeader();
			returnVal = true;
		} else {
			if (getChildFragmentManager().getBackStackEntryCount() > 0) {
				showContent(false);
				returnVal = true;
			} else {
				returnVal = false;
			}
		} 
		return returnVal;
	}

	protected void showTimerFragment() {
		// The timer child is created once and reused, so its fields survive switching between map
		// and timer.
		if (timerFragment == null) {
			timerFragment = new ParkingTimerFragment();
		} 
		getChildFragmentManager().beginTransaction().replace(R.id.parking_reminder_content_container, timerFragment).commit();
	}

	void showContent(boolean addToBackStack) {
		CommonUtils.hideKeyboard(mainActivity);
		mainActivity.titleBarTitle.setText(mainActivity.getStringSafe(R.string.Parking_Reminder_Parking_Reminder_Content_Title));
		mainActivity.titleBarLeftTextButton.setVisibility(View.INVISIBLE);
		mainActivity.titleBarRightTextButton.setVisibility(View.INVISIBLE);
		mainActivity.titleBarMenuButton.setVisibility(View.VISIBLE);
		mainActivity.titleBarLeftButton.setVisibility(View.INVISIBLE);
		// Pops one child back stack entry after resetting the title bar to the plain title with
		// the menu button.
		getChildFragmentManager().popBackStack();
	}


	@Override
	public void onResume() {
		super.onResume();
		state.updateControls();
		// The client is built only once and reused on later onResume() calls.
		buildApiClient();
		// connect() runs on every resume; onConnected then reads the last fix and starts updates.
		apiClient.connect();
	}

	@Override
	public void onPause() {
		if (apiClient != null) {
			if (apiClient.isConnected()) {
				// Updates are removed only while connected, then the client is disconnected before
				// the base pause runs.
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			}
			apiClient.disconnect();
		}
		super.onPause();
	}
	
	private void buildApiClient() {
        if (apiClient == null) {
            apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks((com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
        }
    }

	@Override
	public void onConnected(Bundle arg0) {
		// The last known fix can be null; then lastLocation keeps its earlier value and the marker
		// waits for a later draw. Updates are requested either way.
		if (LocationServices.FusedLocationApi.getLastLocation(apiClient) != null) {
			fetchAttempts = 0;
			lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
			// map may still be null here; the draw then does nothing and setMap draws the marker
			// later.
			LocationMapFragment.updateLocationMarker(this, map, lastLocation);
		}
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,  locationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int arg0) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		if (this != null && this.isAdded() && this.isVisible()) {					
			// The camera follows each new fix only while not parked, so a parked map stays on the
			// parked spot; the marker itself is not moved here.
			if (map != null && lastLocation != null && !state.isParked) {
			    moveCamera(lastLocation.getLatitude(), lastLocation.getLongitude());
			}
		}
	}

	public void setMap(com.google.android.gms.maps.GoogleMap m) {
		map = m;
		if (lastLocation != null) {
			LocationMapFragment.updateLocationMarker(this, map, lastLocation);				
		}
		// The order matters: the camera first centres on the last fix and, when parked, is then
		// moved to the parked position, so the parked spot wins.
		centerOnLocation();
		if (state.isParked) {
			moveCamera(parkedLat, parkedLng);
			// m must be non-null in this branch, since it is dereferenced directly.
			map.getUiSettings().setAllGesturesEnabled(false);
			locationFragment.hideMyLocationButton();
		}
	}
	
	void moveCamera(double lat, double lng) {
		// Callers must make sure map is set; this method dereferences it without a check.
		com.google.android.gms.maps.CameraUpdate pos = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoomLevel);
		map.moveCamera(pos);
	}

	public void refreshLocation() {
		if (lastLocation != null && map != null) {
		    moveCamera(lastLocation.getLatitude(), lastLocation.getLongitude());
		}
		// Runs whether or not the camera moved, hiding the search bar and showing the my-location
		// button while the map child is added and visible.
		hideLocationControls();
	}

	public void hideLocationControls() {
		if (locationFragment != null && locationFragment.isAdded() && locationFragment.isVisible()) {
			locationFragment.hideSearchBar();
			locationFragment.showMyLocationButton();
		}
	}

	public void centerOnLocation() {
		if (lastLocation != null) {
		    moveCamera(lastLocation.getLatitude(), lastLocation.getLongitude());
		}
	}

	public void setLoading(boolean b, String addressText) {
		// true ends loading: the spinner is hidden and stopped and the parked-at line is shown;
		// false starts the spinner and hides the parked-at line. The address text is set in both
		// cases.
		if (b) {
			spinnerLayout.setVisibility(View.GONE);
			loadingSpinner.setVisibility(View.GONE);
			youreParkedAtLayout.setVisibility(View.VISIBLE);
			spinnerAnimator.cancel();
			loadingSpinner.clearAnimation();
			loading = false;
		} else {
			spinnerLayout.setVisibility(View.VISIBLE);
			loadingSpinner.setVisibility(View.VISIBLE);
			youreParkedAtLayout.setVisibility(View.GONE);
			spinnerAnimator.start();
			loading = true;
		}
		parkedAddressText.setText(addressText);	
	}
	
	void toggleHeader() {
		// Acts only in LOCATION mode; in any other mode the call changes nothing.
		if (state.mode == ParkingReminderFragment.ParkingMode.LOCATION) {
			// Collapsing shows the title bar buttons, labelled reset when parked or park
			// otherwise, shows the search bar only when not parked, and hides dividers, header and
			// address; expanding reverses this and always hides the search bar.
			if (headerVisible) {
				mainActivity.titleBarRightButton.setVisibility(View.VISIBLE);
				mainActivity.titleBarRightTextButton.setVisibility(View.VISIBLE);
				if (state.isParked) {
					mainActivity.titleBarRightTextButton.setText(R.string.Parking_Reminder_Parking_Reminder_Content_Reset_Button);
					locationFragment.hideSearchBar();
				} else {
					mainActivity.titleBarRightTextButton.setText(R.string.Parking_Reminder_Parking_Reminder_Content_Park_Action_Bar);
					locationFragment.showSearchBar();
				}
				mainActivity.titleBarRightButton.setEnabled(true);
				divider.setVisibility(View.GONE);
				dividerBottom.setVisibility(View.GONE);
				headerContainer.setVisibility(View.GONE);
				addressLayout.setVisibility(View.GONE);
				headerVisible = false;
			} else {
				mainActivity.titleBarRightButton.setVisibility(View.GONE);
				mainActivity.titleBarRightTextButton.setVisibility(View.GONE);
				locationFragment.hideSearchBar();		
				divider.setVisibility(View.VISIBLE);
				dividerBottom.setVisibility(View.VISIBLE);
				headerContainer.setVisibility(View.VISIBLE);
				addressLayout.setVisibility(View.VISIBLE);
				headerVisible = true;
			}	
		}
	}

}
