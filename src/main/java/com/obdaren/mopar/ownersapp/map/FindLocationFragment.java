/*
 * Shows dealer locations both as numbered markers on a Google map and as a list, and gets its data
 * from a parent fragment that implements FindLocationHost. Each onResume reads that host and
 * connects a GoogleApiClient. The first fused location fix, or a geocoded address, is passed to
 * the host through onLocationFound. Dealer lists arrive through onDealersLoaded, which fills
 * displayedDealers, rebuilds the list adapter and draws the markers. markerDealers and
 * dealerMarkers link each marker to its list entry, so a tap on either one selects the other.
 * isMapView records which layout the list toggle is showing and is flipped on the last frame of
 * each animation.
 */
package com.obdaren.mopar.ownersapp.map;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.mopar.ownersapp.accidentassistant.IconButton;
import com.obdaren.mopar.ownersapp.accidentassistant.ParentForwardingFragment;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.GeocodeTask;
import com.obdaren.mopar.ownersapp.common.MapFragment2;
import com.obdaren.mopar.ownersapp.common.MapSearchBar;
import com.obdaren.mopar.ownersapp.common.MapWrapper;
import com.obdaren.mopar.ownersapp.common.SiteUrls;
import com.obdaren.mopar.ownersapp.findadealer.DealerListFrameLayout;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment allows the user to look up car dealers in a search radius.
 * The results are then shown in a map fragment and in a list. There is an option for filtering
 * saved locations.
 */
public class FindLocationFragment extends ParentForwardingFragment implements
        MapSearchBar.SearchResultListener, GeocodeTask.GeocodeCallback, MapFragment2.MapReadyCallback,
        LocationListAdapter.LocationClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMarkerClickListener {

    /**
     * Used by addCurrentLocationMarker: the light color fills the outer ring and the center of the
     * gradient, and MARKER_COLOR fills the solid core and the outer edge of the gradient.
     */
    private static final int LIGHT_MARKER_COLOR = Color.rgb(220, 244, 255);
    private static final int MARKER_COLOR = Color.rgb(45, 133, 255);
    /**
     * Built once when the class loads and passed to every requestLocationUpdates call in
     * onConnected.
     */
    private static final LocationRequest LOCATION_REQUEST =
            LocationRequest.create().setPriority(102);

    /**
     * Inflated in onCreateView; setupLoyaltyButtons looks up its buttons in this view on each
     * resume.
     */
    private View rootView;
    /**
     * Holds the map fragment. On tablets its width shrinks when the list expands, and it is also
     * given the map and each marker's popup view.
     */
    private MapWrapper mapContainer;
    /**
     * Stays null until onMapReady. addDealerMarkers, moveCamera, zoomToDealers and geocodeAddress
     * all dereference it, so they depend on the map being ready first.
     */
    private GoogleMap map;
    /**
     * Created and added as a child fragment in onCreate; onMapReady reads the map from it.
     */
    private MapFragment2 mapFragment;
    /**
     * On phones this view is faded in and out; on tablets its width is animated, and it is cast to
     * DealerListFrameLayout to receive fling events.
     */
    private View listContainer;
    private ListView listView;
    /**
     * Looked up only when the device is not a tablet, so it stays null on tablets and is used only
     * by the phone fade animations.
     */
    private View phoneSpacer; // phone only

    private IconButton listButton;
    private View myLocationButton;
    private MapSearchBar searchBar;

    /**
     * Set by the first location fix in onConnected or onLocationChanged and may stay null. It
     * supplies the directions start point, the current-location marker, the favorites lookup and
     * the fallback zoom target.
     */
    public Location currentLocation;

    /**
     * Assigned from the parent fragment in every onResume, so it is null before the first resume.
     * Only setupLoyaltyButtons checks it for null.
     */
    private FindLocationHost callbacks;
    /**
     * Replaced by a new adapter on each updateAdapter call, and null until the first one.
     */
    private LocationListAdapter dealerAdapter;
    /**
     * Built once by buildApiClient, connected in each onResume and disconnected in each onPause.
     */
    private GoogleApiClient apiClient;

    /**
     * Last marker passed to onMarkerClick, and that can include the current-location marker, which
     * has no dealer.
     */
    public Marker selectedMarker;

    /**
     * Starts false. It becomes true once the list is fully shown (the last frame of animateToList
     * or expandList) and false once the list is fully hidden, and toggleListMapView branches on
     * it.
     */
    private boolean isMapView;

    /**
     * Half the display width on tablets and 0 on phones, where it is never set.
     */
    private int listWidth; // pixels

    /**
     * After onDealersLoaded this is the caller's own list object, sorted in place. geocodeAddress
     * clears that same object.
     */
    public List<LocationInfo> allDealers;
    /**
     * Filled from the host's loadNearbyDealers each time the favorites filter is switched on.
     */
    private List<LocationInfo> favoriteDealers;
    /**
     * The one list object behind both the adapter and the markers. It is only cleared and
     * refilled, never reassigned, so entry i always matches marker number i + 1.
     */
    private List<LocationInfo> displayedDealers;

    // associations
    private Map<Marker, LocationInfo> markerDealers;
    /**
     * Inverse of markerDealers. Both maps are rebuilt together in addDealerMarkers and hold only
     * dealer markers, never the current-location marker.
     */
    public Map<LocationInfo, Marker> dealerMarkers;
    /**
     * Set by marker taps, info window rendering, selectDealer and onAddressClick. It is read by
     * openDirections and by the appointment and info-window click handlers at the moment of the
     * click.
     */
    public LocationInfo selectedDealer;

    /**
     * Copied from the application's brand colors in onResume; markers drawn before the first
     * resume would get 0 for both values.
     */
    public int markerColor;
    public int markerTextColor;

    // 0: searched around the current location, 1: searched around an entered address
    public int searchState;
    private boolean favoritesOnly;
    /**
     * Once true, later location callbacks are ignored; nothing in this class sets it back to
     * false.
     */
    private boolean locationReceived;
    private boolean addressSearched;
    /**
     * Point of the last successful address geocode.
     */
    public LatLng searchLocation;
    private boolean isTablet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lists are created here, before any view exists, because callbacks such as
        // onDealersLoaded write into them.
        super.onCreate(savedInstanceState);

        allDealers = new ArrayList<>();
        favoriteDealers = new ArrayList<>();
        displayedDealers = new ArrayList<>();
        markerDealers = new HashMap<>();
        dealerMarkers = new HashMap<>();

        isTablet = getResources().getBoolean(com.obdaren.vehicleinfo.ram.R.bool.isTablet);
        mapFragment = new MapFragment2();
        getChildFragmentManager()
          .beginTransaction()
          .add(com.obdaren.vehicleinfo.ram.R.id.map_container, mapFragment)
          .commit();
        // Runs the pending add now instead of leaving it queued, so mapFragment is attached as
        // soon as onCreate returns.
        getChildFragmentManager().executePendingTransactions();
    }

    private void updateAdapter() {
        // Builds a fresh adapter over the shared displayedDealers list, using the host's row
        // layout and this fragment as click listener. Because of that, callbacks must already be
        // set by onResume.
        dealerAdapter = new LocationListAdapter(getActivity(), callbacks.getListEntryLayout(), displayedDealers, this);
        listView.setAdapter(dealerAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(com.obdaren.vehicleinfo.ram.R.layout.find_location_frag, container, false);
        mapContainer = (MapWrapper) rootView.findViewById(com.obdaren.vehicleinfo.ram.R.id.map_container);
        mapContainer.requestTransparentRegion(mapContainer);

        // Runs on every view creation and may show the "location services unavailable" dialog.
        checkLocationServices();

        listContainer = rootView.findViewById(com.obdaren.vehicleinfo.ram.R.id.find_location_list_view_container);
        listView = (ListView)rootView.findViewById(com.obdaren.vehicleinfo.ram.R.id.find_location_list_view);
        listButton = (IconButton) rootView.findViewById(com.obdaren.vehicleinfo.ram.R.id.find_location_list_button);
        searchBar = (MapSearchBar)rootView.findViewById(com.obdaren.vehicleinfo.ram.R.id.searchBar);
        myLocationButton = rootView.findViewById(com.obdaren.vehicleinfo.ram.R.id.myLocationButton);

        // On first creation dealerAdapter is still null here; when the view is recreated, the
        // earlier adapter is reattached.
        listView.setAdapter(dealerAdapter);
        searchBar.setListener(this);
        if (isTablet) {
            ((DealerListFrameLayout) listContainer).setOnFlingListener(new DealerListFrameLayout.FlingListener() {
                @Override
                public void onFling() {
                    if(isMapView) {
                        toggleListMapView();
                    }
                    isMapView = false;
                }
            });
        }

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleListMapView();
            }
        });

        if (isTablet) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The list takes half the screen; for example, a display 1280 px wide gives listWidth
            // 640.
            listWidth = size.x / 2;
        }
        else {
            phoneSpacer = rootView.findViewById(com.obdaren.vehicleinfo.ram.R.id.find_location_list_view_phone_spacer);
        }

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recenters on the device position without the upward list offset, and does
                // nothing when no fix has arrived yet.
                if (currentLocation != null) {
                    moveCamera(currentLocation.getLatitude(), currentLocation.getLongitude(), false);
                }
            }
        });

        // Reset on every view creation, so a recreated view starts with all dealers and no pending
        // address search.
        favoritesOnly = false;
        addressSearched = false;

        return rootView;
    }

    private void setupLoyaltyButtons() {
        // Runs on each resume. Without a host, or with loyalty disabled, both buttons are hidden;
        // otherwise each opens its web form in WebViewActivity.
        boolean isLoyaltyEnabled = callbacks != null && callbacks.isLoyaltyEnabled();

        View testDriveButton = rootView.findViewById(com.obdaren.vehicleinfo.ram.R.id.testDriveButton);
        View quoteButton = rootView.findViewById(com.obdaren.vehicleinfo.ram.R.id.quoteButton);

        if (isLoyaltyEnabled) {
            View.OnClickListener testDriveListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = getResources()
                            .getString(com.obdaren.vehicleinfo.ram.R.string.Loyalty_Tools_Widget_Test_Drive);
                    String url = SiteUrls.getSatdFormUrl();
                    openWebPage(title, url);
                }
            };

            View.OnClickListener quoteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = getResources()
                            .getString(com.obdaren.vehicleinfo.ram.R.string.Loyalty_Tools_Widget_Quote);
                    String url = SiteUrls.getGaqFormUrl();
                    openWebPage(title, url);
                }
            };

            testDriveButton.setOnClickListener(testDriveListener);
            quoteButton.setOnClickListener(quoteListener);
        } else {
            testDriveButton.setVisibility(View.GONE);
            quoteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the title and URL as the extras "title" and "url", then replaces the default
     * transition with a slide from the right.
     */
    private void openWebPage(String title, String url) {
        Activity activity = getActivity();
        Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        activity.startActivity(intent);

        activity.overridePendingTransition(com.obdaren.vehicleinfo.ram.R.anim.slide_from_right,
                com.obdaren.vehicleinfo.ram.R.anim.slide_to_left);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The fragment always fades in or out and ignores nextAnim.
        int res = enter ? android.R.anim.fade_in : android.R.anim.fade_out;
        Animation anim = AnimationUtils.loadAnimation(getActivity(), res);
        return anim;
    }

    @Override
    public void onResultsShown() {
        // On a phone, when the search bar shows its results while the list is up (isMapView true),
        // the list fades out so the results appear over the map.
        if (!isTablet && isMapView) {
            animateToMap();
        }
    }

    @Override
    public void onAddressChosen(String filteredAddress) {
        ((MoparApp) getActivity().getApplication()).subscribePushChannel("User_Searched_Location");
        geocodeAddress(filteredAddress);
    }

    @Override
    public void onSearchCleared() {
        CommonUtils.hideKeyboard(getActivity());
    }


    public void deactivateSearchBar() {
        // The null check covers calls made before onCreateView has found the search bar.
        if(searchBar != null) {
            searchBar.setActivated(false);
        }
    }


    public void hideSearchBar() {
        if(searchBar != null) {
            searchBar.setActivated(false);
        }
    }

    private void checkLocationServices() {
        // Location services count as on if any provider is enabled. Any exception while querying
        // counts as off, and the dialog is shown only while the activity is alive.
        LocationManager locMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean LocServiceEnabled = false;
        try {
            LocServiceEnabled = locMgr.getProviders(true).size() > 0;
        }catch(Exception e){
            LocServiceEnabled = false;
        }
        if (!LocServiceEnabled) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(com.obdaren.vehicleinfo.ram.R.string.Accident_Assistant_Map_Location_Services_Unavailable_Title);
                builder.setMessage(com.obdaren.vehicleinfo.ram.R.string.Accident_Assistant_Map_Location_Services_Unavailable_Body);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Display a filter dialog with a favorite or all stores choice
     */
    public void showFilterDialog() {

        // The dialog can't be dismissed by a back press or an outside touch, only by Cancel or the
        // favorites button. The favorites button shows the current state: brand color with a white
        // check when favoritesOnly is true, plain white without the check otherwise.
        if (getActivity() != null && !getActivity().isFinishing()) {
            final Dialog dialog = new Dialog(getActivity(), R.style.mopar_dialog_p2_theme);
            dialog.setContentView(R.layout.map_filter_locations_dialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            TextView cancelButton = (TextView) dialog.findViewById(
                    R.id.map_filter_locations_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button favoritesButton = (Button) dialog
                    .findViewById(R.id.map_filter_locations_favorites_button);
            ImageView check = (ImageView) dialog
                    .findViewById(R.id.map_filter_locations_favorites_check);
            favoritesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    toggleFavoritesFilter();
                }
            });
            if (favoritesOnly) {
                favoritesButton.setBackgroundColor(MoparApp.brandMainColor);
                favoritesButton.setTextColor(Color.WHITE);
                check.setVisibility(View.VISIBLE);
                check.setColorFilter(Color.WHITE);
            } else {
                favoritesButton.setBackgroundColor(Color.WHITE);
                favoritesButton.setTextColor(Color.BLACK);
                check.setVisibility(View.GONE);
            }
            dialog.show();
        }
    }

    public void toggleFavoritesFilter() {
        // The selection is cleared before switching lists, so no row or marker stays highlighted
        // from the previous list.
        CommonUtils.hideKeyboard(getActivity());
        searchBar.setActivated(false);

        this.selectedDealer = null;
        if (dealerAdapter != null) {
            dealerAdapter.setSelectedLocation(null);
        }

        if (favoritesOnly) {
            showAllDealers();
        } else {
            showFavoriteDealers();
        }
    }

    private void showAllDealers() {
        favoritesOnly = false;
        refreshDealerList();
    }

    protected void refreshDealerList() {
        // Copies all loaded dealers, rebuilds the list and markers, and then zooms to fit at most
        // the first five.
        displayedDealers.clear();
        displayedDealers.addAll(allDealers);
        updateAdapter();
        addDealerMarkers();

        if (displayedDealers.size() > 0)
            zoomToDealers(false);
    }

    private void showFavoriteDealers() {
        favoritesOnly = true;
        // The host gets currentLocation, which may be null. With exactly one favorite the camera
        // only recenters on it and keeps the zoom; with several, every favorite is fitted.
        favoriteDealers = callbacks.loadNearbyDealers(currentLocation);
        displayedDealers.clear();
        displayedDealers.addAll(favoriteDealers);

        updateAdapter();
        addDealerMarkers();

        if (displayedDealers.size() > 0) {
            if (displayedDealers.size() == 1) {
                moveCamera(displayedDealers.get(0).latitude, displayedDealers.get(0).longitude, false);
            } else {
                zoomToDealers(true);
            }
        }
    }

    /**
     * Zooms map to dealer markers.
     */
    private void zoomToDealers(boolean includeAll) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // Sorted lists are cut to their first five entries unless includeAll is set; for example,
        // 12 dealers with includeAll false fit 5 points.
        int maxPoints = includeAll ? displayedDealers.size() : Math.min(5, displayedDealers.size());

        double smallLat = 90;
        double smallLong = 180;
        double bigLat = -90;
        double bigLong = -180;
        for (int i = 0; i < maxPoints; i++) {
            LocationInfo loc = displayedDealers.get(i);
            LatLng latLng = new LatLng(loc.latitude, loc.longitude);
            bounds.include(latLng);

            if (loc.latitude < smallLat) smallLat = loc.latitude;
            if (loc.longitude < smallLong) smallLong = loc.longitude;
            if (loc.latitude > bigLat) bigLat = loc.latitude;
            if (loc.longitude > bigLong) bigLong = loc.longitude;
        }

        // ensure bounds always big enough to show meaningful map
        // this implementation approximates 1 degree = 110km (varies by latitude)
        final double smallLatLimit = 0.0125;
        final double smallLongLimit = 0.0125;

        // A ±0.0125° box around the center of the included points keeps the view from zooming in
        // too far. For example, dealers at latitude 40.000 and 40.010 give a center of 40.005 and
        // add the points 39.9925 and 40.0175, so the bounds span at least 0.025°.
        if (maxPoints > 0) {
            double centerLat = (smallLat + bigLat) / 2;
            double centerLong = (smallLong + bigLong) / 2;

            LatLng smallPoint = new LatLng(centerLat - smallLatLimit, centerLong - smallLongLimit);
            LatLng bigPoint = new LatLng(centerLat + smallLatLimit, centerLong + smallLongLimit);
            bounds.include(smallPoint);
            bounds.include(bigPoint);
        }

        // if no dealers, focus on current location
        if (maxPoints == 0 && currentLocation != null) {
            double centerLat = currentLocation.getLatitude();
            double centerLong = currentLocation.getLongitude();

            LatLng smallPoint = new LatLng(centerLat - smallLatLimit, centerLong - smallLongLimit);
            LatLng bigPoint = new LatLng(centerLat + smallLatLimit, centerLong + smallLongLimit);
            bounds.include(smallPoint);
            bounds.include(bigPoint);
        }

        try {
            // With no dealers and no current location the builder holds no points, and build
            // throws IllegalStateException.
            LatLngBounds latLngBounds = bounds.build();
            // newLatLngBounds keeps this many pixels between the fitted bounds and the map edges.
            int padding = 50; // padding in pixels
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                    latLngBounds, padding);
            map.moveCamera(update);
        } catch (IllegalStateException s) {
            // bounds could not be built or applied: keep the current view
        }
    }

    /**
     * Toggles list/map view
     */
    protected void toggleListMapView() {
        // While isMapView is false the list is shown (a fade on phones, a width animation on
        // tablets); otherwise it is hidden. Each choice registers its own push channel first.
        CommonUtils.hideKeyboard(getActivity());
        searchBar.setActivated(false);
        MoparApp application = (MoparApp) getActivity().getApplication();
        if (!isMapView) {
            application.subscribePushChannel("User_Selected_ListView");
            if(!isTablet) {
                animateToList();
            }
            else {
                expandList();
            }
        } else {
            application.subscribePushChannel("User_Selected_MapView");
            if(!isTablet) {
                animateToMap();
            }
            else {
                collapseList();
            }
        }
    }

    private void animateToList() {
        // fade out map
        listContainer.setVisibility(View.VISIBLE);
        phoneSpacer.setVisibility(View.VISIBLE);
        // Over 150 ms the list and spacer fade from 0 to 1 while the my-location button fades out.
        // The last update delivers exactly 1f, which swaps the toggle icon, removes the button and
        // sets isMapView.
        final ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
        final int durationMs = 150;
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                listContainer.setAlpha(alpha);
                listContainer.requestLayout();
                phoneSpacer.setAlpha(alpha);
                phoneSpacer.requestLayout();
                myLocationButton.setAlpha(1f - alpha);
                myLocationButton.requestLayout();
                if (alpha == 1f) {
                    listButton.setIconResource(R.drawable.icon_30_map);
                    myLocationButton.setVisibility(View.GONE);
                    isMapView = true;
                }
            }
        });
        fadeAnimator.setDuration(durationMs);
        fadeAnimator.start();
    }

    private void animateToMap() {
        // animate list out then fade in map
        myLocationButton.setVisibility(View.VISIBLE);
        final ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        final int durationMs = 150;
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                listContainer.setAlpha(alpha);
                listContainer.requestLayout();
                phoneSpacer.setAlpha(alpha);
                phoneSpacer.requestLayout();
                myLocationButton.setAlpha(1f - alpha);
                myLocationButton.requestLayout();
                if (alpha == 0f) {
                    listContainer.setVisibility(View.INVISIBLE);
                    phoneSpacer.setVisibility(View.INVISIBLE);
                    listButton.setIconResource(R.drawable.icon_30_list);
                    isMapView = false;
                }
            }
        });
        fadeAnimator.setDuration(durationMs);
        fadeAnimator.start();
    }

    private void expandList() {
        listView.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.VISIBLE);

        // expand list view and shrink map
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, listWidth);
        final int durationMs = 150;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int width = (int) animation.getAnimatedValue();
                listContainer.getLayoutParams().width = width;
                listContainer.requestLayout();

                // shrink map after expanding list
                if (width == listWidth) {
                    isMapView = true;
                    mapContainer.getLayoutParams().width = computeListOffset();
                }
            }
        });
        valueAnimator.setDuration(durationMs);
        valueAnimator.start();
    }

    private void collapseList() {
        // collapse list view and expand map
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                1
        );
        params.gravity = 3;
        mapContainer.setLayoutParams(params);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(listWidth, 0);
        final int durationMs = 150;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int width = (int) animation.getAnimatedValue();
                listContainer.getLayoutParams().width = width;
                listContainer.requestLayout();
                if (width == 0) {
                    listView.setVisibility(View.INVISIBLE);
                    listContainer.setVisibility(View.INVISIBLE);
                    isMapView = false;
                }
            }
        });
        valueAnimator.setDuration(durationMs);
        valueAnimator.start();
    }

    /**
     * Gets the map from the fragment.
     */
    @Override
    public void onMapReady() {
        map = mapFragment.getMap();
        // Marker taps go to onMarkerClick, and the wrapper is given the map and the marker size in
        // pixels.
        map.setOnMarkerClickListener(this);
        mapContainer.bindMap(map, (int)getResources().getDimension(com.obdaren.vehicleinfo.ram.R.dimen.map_marker_size));

        // One popup view is reused for every marker. Its content container consumes every touch it
        // receives.
        final View popupView = View.inflate(getActivity(), R.layout.aa_map_info_popup, null);
        final ViewGroup infoContainer = (ViewGroup)popupView.findViewById(R.id.contentContainer);
        infoContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // getInfoWindow returns the whole window, so the map never asks for getInfoContents, which
        // returns null.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(final Marker marker) {
                final LocationInfo dealer = markerDealers.get(marker);

                // Rendering a marker's window also selects its dealer in the list.
                selectedDealer = dealer;
                dealerAdapter.setSelectedLocation(dealer);

                // The shared container is emptied first because the same popup view serves every
                // marker.
                infoContainer.removeAllViews();
                View view = callbacks.createInfoView(dealer, infoContainer);

                ImageButton saveButton = (ImageButton) view.findViewById(R.id.map_location_saved_icon);
                ImageButton appointmentButton = (ImageButton) view.findViewById(R.id.map_appt_icon);
                ImageButton directionsButton = (ImageButton) view.findViewById(R.id.map_directions_icon);

                // The host's view may leave out any of these buttons, so each one is wired only
                // when found.
                if (saveButton != null) {
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dealer.isPreferred) {
                                removeSavedDealer(dealer);
                            } else {
                                saveDealer(dealer);
                            }
                            // Showing the window again makes the map call getInfoWindow again,
                            // which rebuilds the view with the updated saved state.
                            marker.showInfoWindow();
                        }
                    });
                }

                if (appointmentButton != null) {
                    appointmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads selectedDealer when the click happens rather than the dealer
                            // captured when the window was built.
                            callbacks.onAppointmentClick(selectedDealer);
                        }
                    });
                }

                if (directionsButton != null) {
                    directionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MoparApp application = (MoparApp) getActivity().getApplication();
                            showDirectionsDialog();
                        }
                    });
                }

                infoContainer.addView(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("FindLocationFragment", "click marker info window");
                        callbacks.onDealerInfoClick(selectedDealer);
                    }
                });

                // Ties the popup view to this marker in the wrapper before the view is returned to
                // the map.
                mapContainer.bindMarker(marker, popupView);
                return popupView;
            }

            @Override
            public View getInfoContents(Marker arg0) {
                return null;
            }
        });

    }

    public void openDirections() {
        if (selectedDealer != null) {
            // Without a fix the start is left empty. For example, a fix at 42.3, -83.0 gives
            // saddr=42.3,-83.0 and the dealer gives daddr=lat,lng.
            String saddr = "";
            if (currentLocation != null) {
                saddr = currentLocation.getLatitude() + ","
                        + currentLocation.getLongitude();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + saddr + "&daddr="
                            + selectedDealer.latitude + "," + selectedDealer.longitude)
            );
            // Targets the Google Maps app first; when no activity resolves the intent, the same
            // URL is sent without a package.
            intent.setPackage("com.google.android.apps.maps");
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                // Google Maps app not available: let any app handle the URL
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + saddr + "&daddr="
                        + selectedDealer.latitude + "," + selectedDealer.longitude)));
            }
        }
    }

    public void showDirectionsDialog() {
        // Only the confirm button acts: it opens directions to selectedDealer.
        CommonUtils.showMoparDialog(
                getString(R.string.AppAlert_Alert_Content_Title_Content),
                null,
                getString(android.R.string.cancel),
                getString(android.R.string.ok),
                getActivity(),
                new CommonUtils.DialogCallback() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onRetry() {

                    }

                    @Override
                    public void onConfirm() {
                        openDirections();
                    }
                });
    }

    public void saveDealer(LocationInfo dealer) {
        // Only delegates to the host; the local lists and flags are left as they are.
        callbacks.onSaveDealer(dealer);
    }

    public void removeSavedDealer(LocationInfo dealer) {
        // Every entry in allDealers with the same id has its flag cleared, whether or not it is
        // the same object. In favorites mode the dealer also leaves both lists and the adapter is
        // rebuilt, but the markers are not redrawn here.
        callbacks.onRemoveDealer(dealer);

        if(allDealers.size() > 0) {
            for (int i = 0; i < allDealers.size(); i++) {
                if(allDealers.get(i).id.equals(dealer.id)) {
                    allDealers.get(i).isPreferred = false;
                }
            }
        }

        if (favoritesOnly) {
            favoriteDealers.remove(dealer);
            displayedDealers.remove(dealer);
            updateAdapter();
        }
    }

    /**
     * The object from getParentFragment() must implement this interface, or the cast in onResume() throws
     * ClassCastException.
     */
    public interface FindLocationHost {
        /**
         * Receives either the device position or a geocoded address point.
         */
        void onLocationFound(double lat, double lng);
        void onDealerInfoClick(LocationInfo dealer);
        View createInfoView(LocationInfo dealer, ViewGroup container);

        /**
         * Called with currentLocation, which may be null.
         */
        List<LocationInfo> loadNearbyDealers(Location location);

        void onSaveDealer(LocationInfo dealer);
        void onRemoveDealer(LocationInfo dealer);

        /**
         * Layout resource id used for each list row by updateAdapter.
         */
        int getListEntryLayout();

        void onAppointmentClick(LocationInfo dealer);

        /**
         * Checked on every resume to show or hide the test-drive and quote buttons.
         */
        boolean isLoyaltyEnabled();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first update, and only outside favorites and address modes, is reported.
        // onConnected doesn't set locationReceived, so the host can be told twice: once with the
        // last known location, once with this first update.
        if (!locationReceived && !favoritesOnly && !addressSearched) {
            searchState = 0;
            currentLocation = location;
            callbacks.onLocationFound(currentLocation.getLatitude(), currentLocation.getLongitude());
            locationReceived = true;
        }
    }
// end LocationListener

    public void onDealersLoaded(List<LocationInfo> dealers) {
        // Results that arrive while isAdded() is false are dropped without any change.
        if (isAdded()) {
            // allDealers now shares the caller's list, so the sort (by LocationInfo's natural
            // order) and later clears act on that same object.
            allDealers = dealers;
            Collections.sort(allDealers);

            // In favorites or address mode, or with an empty result, only the location marker is
            // added and the map is not cleared, so markers already on it stay. Zooming still runs
            // on whatever displayedDealers holds.
            if (!favoritesOnly && !addressSearched && allDealers.size() > 0 ) {
                displayedDealers.clear();
                displayedDealers.addAll(allDealers);

                updateAdapter();
                addDealerMarkers();
            }
            else {
                addCurrentLocationMarker();
            }

            zoomToDealers(false);
        }

    }

    private int computeListOffset() {
        // Map width beside the tablet list; for example, 1280 − 640 = 640 px.
        return CommonUtils.getDisplaySize(getActivity()).x - listWidth;
    }

    protected void addDealerMarkers() {
        // Clearing the map also removes the old current-location marker, which is drawn again
        // right away.
        map.clear();
        markerDealers.clear();
        dealerMarkers.clear();

        addCurrentLocationMarker();

        for (int i = 0; i < displayedDealers.size(); i++) {
            // Marker numbers start at 1 and match list positions: entry 0 shows "1".
            int n = i + 1;
            int size = (int)getResources().getDimension(R.dimen.map_marker_size);
            float scale = getResources().getDisplayMetrics().density;

            LocationInfo dealer = displayedDealers.get(i);

            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(dealer.latitude, dealer.longitude));
            options.anchor(0.5f, 0.5f); // anchor pin on center
            options.title(n + ". " + dealer.name);

            Marker marker = map.addMarker(options);
            markerDealers.put(marker, dealer);
            dealerMarkers.put(dealer, marker);

            Bitmap markerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);

            Paint markerPaint = new Paint();
            markerPaint.setAntiAlias(true);
            markerPaint.setTypeface(MoparApp.robotoCondensedBold);
            markerPaint.setColor(Color.WHITE);

            // The icon is a white disc with a colored disc inset by 0.7 × density. For example,
            // with a 60 px marker at density 2 the inner radius is round(30 − 1.4) = 29, and the
            // text is 34 px with its baseline at round(42.6) = 43. Numbers of 100 and above get
            // 13.4 × density text starting 3.2 × density from the left.
            if (n < 100) {
                markerPaint.setTextSize(17 * scale);
                canvas.drawCircle(size / 2, size / 2, size / 2, markerPaint);
                markerPaint.setColor(markerColor);
                canvas.drawCircle(size / 2, size / 2, Math.round(size / 2 - 1 * 0.7f * scale), markerPaint);
                markerPaint.setColor(markerTextColor);
                String str = "" + n;
                float strLength = markerPaint.measureText(str);
                canvas.drawText(str, (size - strLength) / 2, Math.round(21.3f * scale),
                        markerPaint);
            } else {
                // smaller text moved to the left for numbers of 100 and above
                markerPaint.setTextSize(13.4f * scale);
                int offset = Math.round(3.2f * scale);
                canvas.drawCircle(size / 2, size / 2, size / 2, markerPaint);
                markerPaint.setColor(markerColor);
                canvas.drawCircle(size / 2, size / 2, Math.round(size / 2 - 1 * 0.7 * scale), markerPaint);
                markerPaint.setColor(markerTextColor);
                canvas.drawText("" + n, offset, Math.round(19.4f * scale), markerPaint);
            }

            BitmapDescriptorFactory.fromBitmap(markerBitmap);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        }
    }

    private void addCurrentLocationMarker() {
        // Draws a 17 dp dot, for example 34 px at density 2: a light ring of radius 17, a solid
        // core of radius 14.45, and a gradient disc of radius 13.6 whose center sits up and left
        // at (11.33, 11.33). It is not entered in markerDealers.
        if (currentLocation != null) {
            MarkerOptions optionsMe = new MarkerOptions();
            int sizeMe = (int) (17 * getResources().getDisplayMetrics().density);

            Bitmap bitmapMe = Bitmap.createBitmap(sizeMe, sizeMe, Bitmap.Config.ARGB_8888);
            Canvas canvasMe = new Canvas(bitmapMe);
            Paint paintMe = new Paint();
            Paint gradientPaintMe = new Paint();
            RadialGradient gradientMe = new RadialGradient(sizeMe / 3.0f, sizeMe / 3.0f,
                    sizeMe / 2.0f, LIGHT_MARKER_COLOR, MARKER_COLOR, Shader.TileMode.CLAMP);

            paintMe.setAntiAlias(true);
            gradientPaintMe.setDither(true);
            gradientPaintMe.setShader(gradientMe);

            // draw outer ring with the light color
            paintMe.setColor(LIGHT_MARKER_COLOR);
            canvasMe.drawCircle(sizeMe / 2.0f, sizeMe / 2.0f, sizeMe / 2.0f, paintMe);

            // draw solid core with the marker color
            paintMe.setColor(MARKER_COLOR);
            float radSolid = sizeMe / 2.0f * 0.85f;
            canvasMe.drawCircle(sizeMe / 2.0f, sizeMe / 2.0f, radSolid, paintMe);

            float radGrad = sizeMe / 2.0f * 0.80f;
            canvasMe.drawCircle(sizeMe / 2.0f, sizeMe / 2.0f, radGrad, gradientPaintMe);

            optionsMe.icon(BitmapDescriptorFactory.fromBitmap(bitmapMe));
            optionsMe.position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            optionsMe.anchor(0.5f, 0.5f); // anchor pin on center
            map.addMarker(optionsMe);
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        ((MoparApp) getActivity().getApplication()).subscribePushChannel(
                "User_Selected_ShopDetail");


        // Dealer markers become selected: other info windows close, the list scrolls to the entry,
        // and the map centers with the list offset. The current-location marker only recenters.
        // Returning true stops the map's own default handling of the tap.
        LocationInfo dealer = markerDealers.get(marker);
        if (dealer != null) {
            this.selectedDealer = dealer;
            dealerAdapter.setSelectedLocation(dealer);

            // deactivate all markers
            for (Map.Entry<Marker, LocationInfo> entry : markerDealers.entrySet()) {
                Marker mMarker = entry.getKey();
                if (!mMarker.equals(marker)) {
                    if (mMarker.isInfoWindowShown())
                        mMarker.hideInfoWindow();
                }
            }

            // select list item
            int index = displayedDealers.indexOf(selectedDealer);
            listView.smoothScrollToPositionFromTop(index, 0, 150);
            // select marker
            marker.showInfoWindow();
            moveCamera(dealer.latitude, dealer.longitude, true);
        } else {
            moveCamera(currentLocation.getLatitude(), currentLocation.getLongitude(), false);
        }

        selectedMarker = marker;
        return true;
    }


        @Override
        public void onResume () {
            super.onResume();

            // The host is read again every time onResume() runs.
            callbacks = (FindLocationHost) getParentFragment();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            loadMarkerColors();
            setupLoyaltyButtons();

            // Restores the list layout from isMapView after the view is recreated or resumed.
            if (!isMapView) {
                listContainer.setVisibility(View.INVISIBLE);
            } else if (MoparApp.isTabletDevice()) {
                expandList();
            } else {
                animateToList();
            }

            // Tablet: reselect dealer
            boolean updated = false;
            // On tablets a remembered dealer is reselected, which recenters the map and reopens
            // its info window.
            if (this.selectedDealer != null && MoparApp.isTabletDevice()) {
                if (selectedMarker != null || (dealerMarkers.get(selectedDealer) != selectedMarker
                        && !dealerMarkers.get(selectedDealer).isInfoWindowShown())) {
                    selectDealer(this.selectedDealer);
                    updated = true;
                }
            }

            // dealer was not reselected above
            if (this.selectedDealer != null && !updated) {
                if (this.selectedMarker != null) {
                    if (this.selectedMarker.isInfoWindowShown()) {
                        this.selectedMarker.showInfoWindow();
                    }
                }
            }

            // The client is built only once, but it reconnects on every resume; onConnected
            // follows asynchronously.
            buildApiClient();
            apiClient.connect();
        }

        @Override
        public void onPause () {
            // Updates are removed only while connected, then the client is disconnected until the
            // next onResume.
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                }
                apiClient.disconnect();
            }
            super.onPause();
        }

        private void loadMarkerColors() {
            // Read by addDealerMarkers, so markers drawn after a resume pick up the current brand
            // colors.
            markerColor = MoparApp.brandMainColor;
            markerTextColor = MoparApp.brandSecondaryColor;
        }

        private void buildApiClient () {
            if (apiClient == null) {
                // Registers this fragment for connection success and failure; onConnected then
                // starts location updates.
                apiClient = new GoogleApiClient.Builder(getActivity()).addApi(
                        LocationServices.API)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).build();
            }
        }

        @Override
        public void onConnectionFailed (ConnectionResult connectionResult){
        }

        @Override
        public void onConnected (Bundle bundle){
            // The last known location is reported immediately if the first-fix conditions hold.
            // Updates are then requested. A SecurityException, thrown when location permission is
            // missing, is logged, leaving only that last known location.
            if (!locationReceived && !favoritesOnly && !addressSearched) {
                if (LocationServices.FusedLocationApi.getLastLocation(apiClient) != null) {
                    searchState = 0;
                    currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

                    callbacks.onLocationFound(
                            currentLocation.getLatitude(), currentLocation.getLongitude());
                }
            }
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LOCATION_REQUEST, this);
            }catch(SecurityException ex){
                Log.d("FindLocationFragment", "Using FindLocationFragment without location permissions");
            }
        }

        @Override
        public void onConnectionSuspended ( int i){
        }

        public void selectDealer (LocationInfo dealer) {
            // find corresponding marker, move list to that location

            CommonUtils.hideKeyboard(getActivity());
            // Hides the keyboard and deactivates the search bar so the list and map can be seen.
            searchBar.setActivated(false);

            this.selectedDealer = dealer;
            dealerAdapter.setSelectedLocation(dealer);

            final int index = displayedDealers.indexOf(this.selectedDealer);

            // The scroll is posted to run 200 ms later on this thread's looper, while the camera
            // move and info window happen at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPositionFromTop(index, 0, 150);
                }
            }, 200);

            moveCamera(this.selectedDealer.latitude, this.selectedDealer.longitude, true);
            Marker marker = dealerMarkers.get(dealer);
            // Dealers not in the current marker set only get the camera move and list scroll.
            if (marker != null) {
                marker.showInfoWindow();
            }
        }

    private void moveCamera(double lat, double lng, boolean panForList) {
        double latOffset = 0;
        // newLatLng changes only the target, so the zoom is kept.
        if (panForList) {
            // shift map up 20% of screen so latLong will be upper
            LatLng top = map.getProjection().fromScreenLocation(new Point(0, 0));
            // The bottom edge is measured at the height of getView(), not the display height.
            LatLng bottom = map.getProjection().fromScreenLocation(new Point(0, getView().getHeight()));
            // For example, a visible span from 40.5 to 40.0 gives an offset of 0.1°, so the camera
            // centers 0.1° north and the point sits 20% of the view height below the center.
            latOffset = (top.latitude - bottom.latitude) * 0.2;
        }

        LatLng pos = new LatLng(lat + latOffset, lng);
        CameraUpdate update = CameraUpdateFactory.newLatLng(pos);
        map.moveCamera(update);
    }

    @Override
    public void onAddressClick(LocationInfo dealer) {
        ((MoparApp) getActivity().getApplication()).subscribePushChannel(
                "User_Selected_DealerAddress");
        // Remembers the tapped dealer so the confirm button in the directions dialog routes to it.
        selectedDealer = dealer;
        showDirectionsDialog();
    }

    @Override
    public void onItemClick(LocationInfo dealer) {
        // Row taps go straight to the host; they don't change the selection here.
        callbacks.onDealerInfoClick(dealer);
    }


    public void geocodeAddress(String address) {
        searchBar.setActivated(false);

        // The list and the whole map, including the location marker, are emptied before the
        // asynchronous geocode; the result arrives in onGeocoded.
        allDealers.clear();
        displayedDealers.clear();
        updateAdapter();
        map.clear();
        new GeocodeTask(this).execute(address);
    }

    @Override
    public void onGeocoded(JSONObject object) {
        JSONObject location;
        try {
            // Only an "OK" status is handled, using the first result's geometry location. Any
            // other status leaves the list and map empty.
            String status = object.getString("status");
            if (status.equals("OK")) {
                JSONArray array = (JSONArray) object.get("results");
                location = array.getJSONObject(0).getJSONObject("geometry").getJSONObject(
                        "location");
                double lat = location.getDouble("lat");
                double lng = location.getDouble("lng");
                this.moveCamera(lat, lng, false);
                this.searchState = 1;
                searchLocation = new LatLng(lat, lng);
                callbacks.onLocationFound(lat, lng);
                // Either way favoritesOnly ends false, so a successful address search always
                // leaves favorites mode.
                if (favoritesOnly || addressSearched) {
                    favoritesOnly = false;
                }
                addressSearched = false;
                // Copies whatever allDealers holds at this moment into the list and markers.
                this.refreshDealerList();
            }
        } catch (JSONException e) {
            // malformed geocoding response: ignore
        }
    }
}
