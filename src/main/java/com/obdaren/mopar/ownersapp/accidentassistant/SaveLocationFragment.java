/*
 * Lets the user pick an accident location by panning a map, where the chosen point is the camera
 * target, and shows the reverse-geocoded address of that point. Saving stores a cropped map
 * snapshot, the coordinates and the address in ConProvAccident. onCreateView wires the toolbar,
 * touch wrapper, search bar, my-location button and info panel, adds the map fragment and connects
 * a Google location client. onConnected and onMapReady can arrive in either order, and the later
 * of the two positions the camera. Camera moves and touch release start background address lookups
 * whose results are posted to the UI thread, and only the newest result is applied. Tapping the
 * toolbar subtitle requests a snapshot; onSnapshotReady then writes the record and forwards to the
 * parent.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.GeocodeClient;
import com.obdaren.mopar.ownersapp.common.GeocodeTask;
import com.obdaren.mopar.ownersapp.common.MapFragment2;
import com.obdaren.mopar.ownersapp.common.MapSearchBar;
import com.obdaren.mopar.ownersapp.common.TouchWrapper;
import com.obdaren.mopar.ownersapp.data.ConProvAccident;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveLocationFragment extends ParentForwardingFragment implements
		Validatable, Editable2, MapSearchBar.SearchResultListener, GeocodeTask.GeocodeCallback,
		MapFragment2.MapReadyCallback, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
		com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback {
	/**
	 * Also acts as the save control: its subtitle click starts saveLocation, and the subtitle is
	 * disabled while a save runs.
	 */
	AccidentBannerController toolbar;

	View locationInfoView;
	MapFragment2 mapFragment;
	com.google.android.gms.common.api.GoogleApiClient apiClient;
	com.google.android.gms.maps.GoogleMap googleMap;
	/**
	 * Device position from the last known fix, 0.0 until onConnected sees a fix; used for the
	 * position dot and the my-location button.
	 */
	double currentLat;
	double currentLng;
	/**
	 * The chosen point: updated on every camera move and by setLocation, read by the lookup
	 * thread, and stored on save.
	 */
	double latitude;
	double longitude;
	/**
	 * Where saveMapImage wrote the cropped snapshot; copied into the accident record.
	 */
	Uri imageUri;
	/**
	 * Last address found; a failed lookup leaves the previous value in place.
	 */
	String address;
	/**
	 * While a finger is down, camera moves do not start lookups. addressPending is true while a
	 * lookup is running, and lookupId identifies the newest lookup.
	 */
	volatile boolean mapTouched = false;
	volatile boolean addressPending = false;
	int lookupId = 0;
	/**
	 * True from the snapshot request until the record is written; isValid returns it.
	 */
	boolean saving = false;

	/**
	 * Colours of the device-position dot drawn by addCurrentMarker: a light rim and centre
	 * highlight, and a darker ring.
	 */
	private static final int HALO_COLOR_INNER = Color.rgb( 220, 244, 255 );
	private static final int HALO_COLOR_OUTER = Color.rgb( 45, 133, 255 );

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View rootView = inflater.inflate(R.layout.aa_save_location_fragment, container, false);
		locationInfoView = rootView.findViewById(R.id.locationInfo);

		setupToolbar();
		setupMarkerImage( rootView );
		setupTouchWrapper( rootView );
		setupSearchBar( rootView );
		setupMyLocationButton( rootView );
		// The info layout is inflated into the panel here because updateAddress later looks up
		// addressTextView under the root view.
		inflateInfoPanel( locationInfoView );
		setupMap();
		checkLocationServices();
		connectLocationClient();

		return rootView;
	}
	
	private void setupToolbar() {
		toolbar = new AccidentBannerController( (MainAct) getActivity() );
		toolbar.showBackButton();
		toolbar.showSubtitle( R.string.Accident_Assistant_Document_An_Accident_Save );
		toolbar.setTitle( R.string.Accident_Assistant_Document_An_Accident_Location_Title );
		toolbar.setSubtitleClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				saveLocation();
			}
		});
	}
	
	private void setupMarkerImage( View rootView ) {
		((ImageView)rootView.findViewById(R.id.markerImageView)).setColorFilter(MoparApp.brandMainColor);
	}
	
	private void setupTouchWrapper( View rootView ) {
		TouchWrapper touchWrapper = (TouchWrapper) rootView.findViewById( R.id.mapContainer );
		touchWrapper.setTouchWrapperListener( new TouchWrapper.TouchListener() {			
			@Override
			public void onTouchDown() {
				// The address panel stays hidden while dragging. On release a lookup starts.
				mapTouched = true;
				locationInfoView.setVisibility( View.GONE );
			}
			
			@Override
			public void onTouchUp() {
				mapTouched = false;
				updateAddress();
			}
		});
	}
	
	private void setupSearchBar( View rootView ) {
		MapSearchBar mapSearchBar = (MapSearchBar) rootView.findViewById( R.id.searchBar );
		mapSearchBar.setListener( this );
	}
	
	private void setupMyLocationButton( View rootView ) {
		rootView.findViewById(R.id.myLocationButton).setOnClickListener(
		new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Before onConnected has run with a fix, both values are still 0.0, so the camera
				// goes to latitude 0, longitude 0.
				setLocation( currentLat, currentLng );
			}
		});
	}
	
	private void inflateInfoPanel( View containerView ) {
		ViewGroup root = (ViewGroup) containerView.findViewById( R.id.contentContainer );
		// Passing root as the parent attaches the inflated layout directly to contentContainer.
		View.inflate( getActivity(), R.layout.aa_location_info, root );
	}
	
	private void setupMap() {
		// Create the Google Map options
		GoogleMapOptions googleMapOptions = new GoogleMapOptions();
		// Start the map 'zoomed' out
		googleMapOptions.camera(CameraPosition.fromLatLngZoom(new LatLng(39.436193, -97.609864), 3.2f) );
		googleMapOptions.compassEnabled(false);
		googleMapOptions.mapType(1);
		googleMapOptions.rotateGesturesEnabled(false);
		googleMapOptions.scrollGesturesEnabled(true);
		googleMapOptions.tiltGesturesEnabled(false);
		googleMapOptions.zoomControlsEnabled(false);
		googleMapOptions.zoomGesturesEnabled(true);

		// Create the map fragment.
		mapFragment = new MapFragment2();
		// The commit is asynchronous, so the map is not ready when setupMap returns; onMapReady
		// reports when it is.
		android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add( R.id.mapContainer, mapFragment );
		ft.commit();
	}
	
	private void checkLocationServices() {
		LocationManager locationManager = (LocationManager)getActivity().getSystemService( Context.LOCATION_SERVICE );
        int numLocationProviders = 0;
        try {
        	// getProviders(true) counts only enabled providers; an exception leaves the count at
        	// 0, which also shows the dialog.
        	numLocationProviders = locationManager.getProviders( true ).size();            
        } catch (Exception e) {}
 
        // The dialog is skipped when there is no activity or it is finishing, since the builder
        // needs a live activity.
        if( ( numLocationProviders <= 0 ) && getActivity() != null && !getActivity().isFinishing() ) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder( getActivity() );
                alertDialog.setTitle(R.string.Accident_Assistant_Map_Location_Services_Unavailable_Title);
                alertDialog.setMessage(R.string.Accident_Assistant_Map_Location_Services_Unavailable_Body);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        }
                });
 
                AlertDialog alert = alertDialog.create();
                alert.show();
        }		
	}
	
	private void connectLocationClient() {
		// The client is built once and reused, while connect is called on every call.
		if( apiClient == null ) {
			apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder( getActivity() )
				.addApi(com.google.android.gms.location.LocationServices.API)
		        .addConnectionCallbacks((com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks)this)
		        .addOnConnectionFailedListener((com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener)this)
		        .build();
		}
		apiClient.connect();		
	}
	
	@Override
	public void onConnected( Bundle bundle) {
		// Does nothing without a last known fix or before the map is ready; onMapReady then calls
		// it again. An accident that already has a description
		// reopens at its saved coordinates. Otherwise the map centers on the device, and the
		// position dot is drawn in both cases.
		if( googleMap != null && com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation( apiClient ) != null ) {
			AccidentData accidentData = ConProvAccident.getInstance( getActivity() ).getAccident();
			Location currentLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation( apiClient );
			// A non-null description marks an accident that already has a saved location.
			boolean isExistingAccident = ( accidentData.description != null );

			currentLat = currentLocation.getLatitude();
			currentLng = currentLocation.getLongitude();
			addCurrentMarker();

			if( isExistingAccident ) {
				setLocation( accidentData.latitude, accidentData.longitude );
			} else {				
				setLocation( currentLat, currentLng );
			}
		}		
	}

	private void addCurrentMarker() {
		MarkerOptions markerOptions = new MarkerOptions();
		
		// 17 dp in pixels, truncated; at density 2.0 this is 34 px, giving a radius of 17.
		int diameter = (int)( 17 * getResources().getDisplayMetrics().density );
		Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = new Paint();
		Paint shaderPaint = new Paint();
		// The gradient centre sits at one third of the diameter (about 11.3 px for 34) with a
		// radius of half the diameter, so the highlight is offset towards the upper left.
		RadialGradient gradient = new RadialGradient( diameter / 3.0f, diameter / 3.0f,
				diameter / 2.0f, HALO_COLOR_INNER, HALO_COLOR_OUTER, Shader.TileMode.CLAMP );
		
		paint.setAntiAlias(true);
		shaderPaint.setDither(true);
		shaderPaint.setShader(gradient);
		paint.setColor(HALO_COLOR_INNER);
		// Three circles share one centre: the full disc in the inner colour forms the rim, then
		// the outer colour at 0.85 of the radius (14.45 px for 34), then the gradient disc at 0.80
		// (13.6 px).
		canvas.drawCircle(diameter / 2.0f, diameter / 2.0f, diameter / 2.0f, paint);
		paint.setColor(HALO_COLOR_OUTER);
		canvas.drawCircle(diameter / 2.0f, diameter / 2.0f, ( diameter / 2.0f ) * .85f, paint);
		canvas.drawCircle(diameter / 2.0f, diameter / 2.0f, ( diameter / 2.0f ) * .80f, shaderPaint);
		
		markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap( bitmap ));
		markerOptions.position( new LatLng( currentLat, currentLng ));
		// Anchoring at the bitmap centre puts the middle of the dot, not its bottom edge, on the
		// position.
		markerOptions.anchor(0.5f, 0.5f);
		googleMap.addMarker( markerOptions );
	}

	@Override
	public void onConnectionSuspended(int arg0) {		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onMapReady() {
		// Taken before googleMap is assigned, so the onConnected replay below happens only on the
		// first ready call.
		boolean firstReady = ( googleMap == null );
		googleMap = mapFragment.getMap();
		googleMap.setOnCameraChangeListener( new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {			
			@Override
			public void onCameraChange( CameraPosition cameraPosition ) {
				latitude = cameraPosition.target.latitude;
				longitude = cameraPosition.target.longitude;

				// During a drag, lookups are left to onTouchUp, so each pan starts one lookup
				// instead of one per camera step.
				if( !mapTouched ) updateAddress();
			}
		});
		// If the location client connected before the map existed, onConnected returned without
		// doing anything, so it is run now.
		if( firstReady && apiClient != null && apiClient.isConnected() ) onConnected( null );
	}

	/**
	 * Jumps to zoom 15.5 without animation; any exception, such as one from googleMap still being
	 * null, is ignored.
	 */
	private void moveCamera( double lat, double lng ) {
		try {
			googleMap.moveCamera( com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom( new LatLng( lat, lng ), 15.5f ));
		} catch( Exception e ) {}
	}

	private void setLocation( double lat, double lng ) {
		latitude = lat;
		longitude = lng;
		// The lookup starts before the move; if the move reaches the camera-change listener, that
		// listener starts a second lookup, and lookupId makes its result the one shown.
		updateAddress();
		moveCamera( latitude, longitude );
	}

	private void updateAddress() {
		final View root = getView();

		if( root != null ) {
			addressPending = true;
			// Each call takes a new id, and an older lookup that finishes later sees a different
			// lookupId and is dropped. Example: lookups 4 and 5 start, 5 returns first and is
			// shown, then 4 returns and is ignored.
			final int id = ++lookupId;
			locationInfoView.setVisibility( View.GONE );
			Thread thread = new Thread() {
				@Override
				public void run() {
					String found = null;
					try {
						// latitude and longitude are read when the thread runs, not when it was
						// created. An empty result list makes get(0) throw, which leaves found
						// null.
						Address addr = GeocodeClient.reverseGeocode(
								latitude, longitude ).get( 0 );
						// use the first two address lines
						String line1 = addr.getAddressLine( 1 );
						// Example: address lines "12 Main St" and "Springfield" give "12 Main
						// St\nSpringfield"; if the second line is missing, only the first is used.
						found = addr.getAddressLine( 0 ) +
								( line1 != null ? "\n" + line1 : "" );

					} catch( Exception e ) { e.printStackTrace(); }
					final String result = found;

					// Posting to the view runs the update on the UI thread, since views must not
					// be touched from the lookup thread.
					root.post( new Runnable() {
						@Override
						public void run() {
							// The panel is updated only when isAdded() is true and this is the newest
							// lookup, and addressPending is cleared only then.
							if( isAdded() && id == lookupId ) {
								addressPending = false;
								if( result != null ) address = result;
								( (TextView) root.findViewById( R.id.addressTextView ) )
										.setText( address );
								// If the user is dragging again when the result arrives, the panel
								// stays hidden until a later lookup finishes.
								if( !mapTouched ) {
									locationInfoView.setVisibility( View.VISIBLE );
								}
							}
						}
					});
				}
			};
			thread.start();
		}

    }

	/**
	 * This only requests the snapshot. The record is written later, in onSnapshotReady(Bitmap), which clears
	 * saving again.
	 */
	private void saveLocation() {
		toolbar.setSubtitleEnabled( false );
		saving = true;
		// Clearing removes the device dot and any other markers, so the snapshot shows only the
		// map.
		googleMap.clear();
		googleMap.snapshot( this );
	}

	@Override
	public void onSnapshotReady( Bitmap image ) {
		// The image is written first so that imageUri is set before it is copied into the record.
		saveMapImage( image );

		ConProvAccident cpA = ConProvAccident.getInstance( getActivity() );
		AccidentData accidentData = cpA.getAccident();
		// address may still be null if no lookup has succeeded yet.
		accidentData.description = address;
		accidentData.latitude = latitude;
		accidentData.longitude = longitude;
		accidentData.photoUri = imageUri;
		cpA.saveAccident( accidentData );

		MoparApp moparApp = (MoparApp)getActivity().getApplication();
		moparApp.subscribePushChannel("User_Added_Location");

		saving = false;
		// saving is cleared before forwardSaveState is called.
		forwardSaveState( null );
	}

	private void saveMapImage( Bitmap image ) {
		Bitmap croppedImage = cropMapImage( image );
		// imageUri is assigned even if the write below fails; the failure is only logged.
		imageUri = PhotoStorage.createPhotoUri( getActivity(), "map_image.png" );

		try {
			FileOutputStream out = new FileOutputStream( imageUri.getPath() );
			croppedImage.compress( Bitmap.CompressFormat.PNG, 100, out );
			out.flush();
			out.close();
		} catch( Exception e ) {
			Log.d( "SaveLocation", "Error: " + e.toString() );
		}
	}

	private Bitmap cropMapImage( Bitmap image ) {
		final float density = getResources().getDisplayMetrics().density;
		// A square of 110 dp centred on the snapshot; at density 3.0 that is 330 px, and in a 1080
		// by 1500 image it starts at x 375, y 585. A snapshot narrower or shorter than the square
		// makes createBitmap throw.
		int size = (int)( 110 * density );
		return Bitmap.createBitmap( image, ( image.getWidth() - size ) / 2,
				( image.getHeight() - size ) / 2, size, size);
	}

	@Override
	public void onGeocoded(JSONObject result) {
		try {
			// Only the first result's location is used; a non-OK status or malformed JSON leaves
			// the camera where it is. The chosen point and address then follow through the
			// camera-change listener, as for any other camera move.
			if (result.getString("status").equals("OK")) {
				double lat = ((JSONArray) result.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				double lng = ((JSONArray) result.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
				googleMap.moveCamera( com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom( new LatLng( lat, lng ), 15.5f ) );
			}
		} catch( JSONException e ) {}
	}

	@Override
	public void onResultsShown() {		
	}

	@Override
	public void onAddressChosen(String address) {
		// Geocoding runs in GeocodeTask and reports back through onGeocoded.
		new GeocodeTask( this ).execute( address );		
	}

	@Override
	public void onSearchCleared() {
		CommonUtils.hideKeyboard( getActivity() );
	}

	@Override
	public boolean isValid() {
		// True only while a save is in progress, between the snapshot request and the record
		// write.
		return saving;
	}

	@Override
	public void setEditing(boolean isEditing) {
	}

	@Override
	public void markRemoved() {
	}

	@Override
	public void unmarkRemoved() {
	}
}
