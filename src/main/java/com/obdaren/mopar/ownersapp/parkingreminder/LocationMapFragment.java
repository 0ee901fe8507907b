/*
 * Shows a map in a child MapFragment2, with a pin image tinted in the brand colour, an optional
 * address search bar and a my-location button, and draws the device position as a custom blue dot
 * marker. When the child map reports ready, onMapReady passes the GoogleMap to the parent
 * ParkingReminderFragment2 through setMap, and from then on the parent drives the camera. A chosen
 * search address is geocoded, and the result moves the camera through onGeocoded. The marker is
 * held in a static field shared by every instance and by the static helpers the parent also calls,
 * so onPause clears the map and nulls the marker to force a fresh draw on the next update.
 */
package com.obdaren.mopar.ownersapp.parkingreminder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.GeocodeTask;
import com.obdaren.mopar.ownersapp.common.MapFragment2;
import com.obdaren.mopar.ownersapp.common.MapSearchBar;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationMapFragment extends Fragment implements MapSearchBar.SearchResultListener, GeocodeTask.GeocodeCallback, MapFragment2.MapReadyCallback {
		
	MapSearchBar searchBar;
	private com.google.android.gms.maps.GoogleMap map;
	/**
	 * Static, so one marker reference is shared by all instances; null means the next
	 * updateLocationMarker call draws a new marker instead of moving one.
	 */
	private static com.google.android.gms.maps.model.Marker locationMarker;
	private View myLocationButton;
	private View rootView;
	private boolean searchBarEnabled;
	private ImageView mapPinView;
	private MapFragment2 mapFragment; 
	private ParkingReminderFragment2 parkingFragment;
	private boolean expandable;
    public float density;
	
	// Base fragment field "mChildFragmentManager", cleared reflectively in onDetach()
	private static final Field childFragmentField;
    static {
        Field f = null;
        try {
        	// The lookup runs once at class load; if the base class has no such field,
        	// childFragmentField stays null and onDetach does nothing extra.
        	f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        }
        catch (NoSuchFieldException e){
     
        }
        childFragmentField = f;
     
    }
	
	@Override
    public void onDetach() {
        super.onDetach();
        Field childFragmentManagerField = childFragmentField;
        if (childFragmentManagerField != null) {

            try {  
            	// Sets this fragment's child fragment manager reference to null after the base
            	// detach has run; any reflection failure is swallowed.
            	childFragmentManagerField.set(this, null);
            } catch (Exception e){
              
            }
        }

    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        initDensity();
        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle, as showLocationFragment does; missing keys default to false.
        searchBarEnabled = getArguments().getBoolean("isSearchBar", false);
        expandable = getArguments().getBoolean("isExpandable", false);
        rootView = inflater.inflate(R.layout.pr_location_frag, container, false);
        myLocationButton = rootView.findViewById(R.id.myLocationButton);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delegates to the parent, which moves the camera only when a last fix exists.
				parkingFragment.centerOnLocation();
			}
		});   
        // The map child is created and committed only once per instance, and
        // executePendingTransactions runs the commit at once so the child is attached before this
        // view is returned.
        if (mapFragment == null) {
        	mapFragment = new MapFragment2();	      
        	getChildFragmentManager().beginTransaction().replace(R.id.parking_reminder_location_map_container, mapFragment).commit();
        	getChildFragmentManager().executePendingTransactions();
        }
        mapPinView = (ImageView) rootView.findViewById(R.id.parking_reminder_map_pin);	
		searchBar = (MapSearchBar) rootView.findViewById(R.id.searchBar);
		// Search callbacks (onAddressChosen, onSearchCleared, onResultsShown) come back to this
		// fragment.
		searchBar.setListener(this);
		if (searchBarEnabled) {
			showSearchBar();
		} else {
			hideSearchBar();
		}
        return rootView;
    }
    
    private void initDensity() {
        density = getResources().getDisplayMetrics().density;             
    }

	@Override
	public void onResultsShown() {
		
	}

	@Override
	public void onAddressChosen(String address) {
		// The task reports back through onGeocoded with the geocoding response for the chosen
		// address.
		GeocodeTask task = new GeocodeTask(this);
		((MoparApp)getActivity().getApplication()).subscribePushChannel("User_Searched_NewAddress");
		task.execute(address);					
	}
	
	@Override
	public void onSearchCleared() {	
		CommonUtils.hideKeyboard(getActivity());		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Requires the parent to be a ParkingReminderFragment2; any other parent fails this cast.
		parkingFragment = (ParkingReminderFragment2) getParentFragment();		
	}
	
	@Override
    public void onResume() {
        super.onResume();      
        // mapPinView is set in onCreateView, which runs before onResume.
        mapPinView.setColorFilter(MoparApp.brandMainColor);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Runs on every onResume() call. If the map is not ready yet, the draw guard skips it and setMap
        // places the marker later.
        updateLocationMarker(this, map, ParkingReminderFragment2.lastLocation);      
    }

	@Override
	public void onMapReady() {
		// Keeps the map for onGeocoded and onPause, then hands the same instance to the parent.
		map = mapFragment.getMap();
		if (expandable) {
			// Only expandable instances react to taps, and a tap only collapses a visible header;
			// it never expands it again.
			map.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng arg0) {
					if (ParkingReminderFragment2.headerVisible) {
						parkingFragment.toggleHeader();
					}
				}
			});
		}
    	parkingFragment.setMap(map);		
	}

    @Override
    public void onGeocoded(JSONObject json) {
		try {
	        // Expects a geocoding response with a status string and a results array; only status
	        // OK moves the camera.
	        String status = json.getString("status");
	        if (status.equals("OK")) {
	        	// Uses the first result only; an empty results array throws JSONException, which
	        	// is caught below and leaves the camera where it was.
	        	double lat = ((JSONArray)json.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
	        	double lng = ((JSONArray)json.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
	        	// Uses the parent's shared zoom level, so geocoded and GPS positions show at one
	        	// scale.
	        	com.google.android.gms.maps.CameraUpdate camera = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), ParkingReminderFragment2.zoomLevel);
	        	map.moveCamera(camera);
	        }
		} catch (JSONException e) {
			// geocode failed
		}
	}
    
    void hideSearchBar() {
    	if (searchBar != null) {
    		searchBar.setVisibility(View.INVISIBLE);
    	}
    }

	void showSearchBar() {
		if (searchBar != null) {
			searchBar.setVisibility(View.VISIBLE);
		}
	}
	    
    public void hideMyLocationButton() {
    	if (myLocationButton != null) {
        	myLocationButton.setVisibility(View.INVISIBLE);
    	}
    }

    public void showMyLocationButton() {
    	if (myLocationButton != null) {
        	myLocationButton.setVisibility(View.VISIBLE);
    	}
    }

	public static void drawLocationMarker(final Fragment targetFragment, com.google.android.gms.maps.GoogleMap map, Location location) {
		// Does nothing unless the fragment is added and visible and both map and location are
		// present; locationMarker then stays null and the next update tries the draw again.
		if (targetFragment != null && targetFragment.isAdded() && targetFragment.isVisible() && map != null && location != null) {
			locationMarker = map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).anchor(0.5f, 0.5f));
			float density = targetFragment.getResources().getDisplayMetrics().density;
			// Draw a circle marking the current location
			int circleSize = (int) (17 * density);
			Bitmap bitmap = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
			int gradientStartColor = Color.rgb(220, 244, 255);
			int gradientEndColor = Color.rgb(45, 133, 255);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();	
			paint.setAntiAlias(true);
			paint.setColor(gradientStartColor);
			// Three concentric layers are drawn: a light full circle, a darker blue circle at 85
			// percent that leaves a light rim, and a gradient circle at 80 percent that leaves a
			// thin blue ring between them.
			canvas.drawCircle(circleSize / 2.0f, circleSize / 2.0f, circleSize / 2.0f, paint);
			paint.setColor(gradientEndColor);
			canvas.drawCircle(circleSize / 2.0f, circleSize / 2.0f, (circleSize / 2.0f) * 0.85f, paint);
			// The gradient centre sits at one third of the size, up and to the left of the circle
			// centre, so the light spot appears offset as a highlight; CLAMP keeps the end colour
			// beyond the radius.
			RadialGradient gradient = new RadialGradient(circleSize / 3.0f, circleSize / 3.0f, circleSize / 2.0f, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);        
	        Paint gradientPaint = new Paint(); 
	        gradientPaint.setDither(true);
	        gradientPaint.setShader(gradient);
	        canvas.drawCircle(circleSize / 2.0f, circleSize / 2.0f, (circleSize / 2.0f) * 0.8f, gradientPaint);     
			locationMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));
		}
	}
	
	public static void moveLocationMarker(final Fragment targetFragment, com.google.android.gms.maps.GoogleMap map, Location location) {
		// Also requires an existing marker; when any check fails, the position update is dropped.
		if (targetFragment != null && targetFragment.isAdded() && targetFragment.isVisible() && map != null && location != null && locationMarker != null) {
			locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}
	
	@Override
    public void onPause() {
        super.onPause();
		if (map != null) {
			// clear() removes every marker on the map, so the static reference is nulled right
			// after; the next updateLocationMarker then draws a new marker rather than moving a
			// removed one.
			map.clear();
		}
		locationMarker = null;
    }

	public static void updateLocationMarker(final Fragment targetFragment, com.google.android.gms.maps.GoogleMap map, Location location) {
		// Chooses between draw and move by whether a marker exists; this fragment and the parent
		// both call it, each passing its own fragment, map and fix.
		if (locationMarker == null) {
			drawLocationMarker(targetFragment, map, location);
		} else {
			moveLocationMarker(targetFragment, map, location);
		}
	}

}
