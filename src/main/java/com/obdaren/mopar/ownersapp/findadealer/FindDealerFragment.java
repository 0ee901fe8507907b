/*
 * Shows a map-based dealer finder as a stack of child fragments. onCreate pushes a
 * FindLocationFragment into the child container with no animation, and that child calls back into
 * this class through the FindLocationHost methods. When a location is found, fetchDealers runs an
 * AsyncTask that downloads nearby dealers as JSON off the main thread. parseDealerResponse keeps
 * up to ten of them, marks the ones stored in the local provider as preferred, and hands the list
 * to the map child. Later screens are pushed with showDialogViaParent and popped in
 * forwardSaveState, while isValid decides whether a back press is handled inside this child stack.
 */
package com.obdaren.mopar.ownersapp.findadealer;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentBannerController;
import com.obdaren.mopar.ownersapp.accidentassistant.ParentForwardingFragment;
import com.obdaren.mopar.ownersapp.accidentassistant.Validatable;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.SiteUrls;
import com.obdaren.mopar.ownersapp.data.ConProvDealers;
import com.obdaren.mopar.ownersapp.map.FindLocationFragment;
import com.obdaren.mopar.ownersapp.map.LocationInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindDealerFragment extends ParentForwardingFragment implements Validatable, FindLocationFragment.FindLocationHost {
    /**
     * Created in onCreate and used by the title-bar, menu and host callbacks, so it must exist
     * before any of them run; DealerDetailsFragment reads the chosen dealer from its
     * selectedDealer field.
     */
    public FindLocationFragment mapFragment;
    private MoparApp app;
    /**
     * Tag of the fragment on top of the child back stack, set on each push and refreshed after
     * each pop.
     */
    private String currentTag = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapFragment = new FindLocationFragment();
        // Passing -1 skips the slide animations, so the map appears in place and becomes
        // back-stack entry 1.
        showDialogViaParent(mapFragment, "locationFrag", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.find_dealer_frag, container, false);
        // Cached here; loadNearbyDealers, isLoyaltyEnabled, the save/remove callbacks and
        // parseDealerResponse all read app, so they need onCreateView to have run first.
        app = (MoparApp) getActivity().getApplication();
        setupTitleBar();
        setupNavigation();
        return view;
    }

    private void setupTitleBar() {
        MainAct mainAct = (MainAct) getActivity();
        AccidentBannerController controller = new AccidentBannerController(mainAct);
        
        Bundle bundle = getArguments();
        // The back arrow is shown only when the caller passed showBackArrow = true; a missing
        // bundle or a false value shows the loading state instead.
        if (bundle != null && bundle.getBoolean("showBackArrow", false)) {
            controller.showBackButton();
        } else {
            controller.showLoading();
        }
        mainAct.titleBarTitle.setVisibility(View.VISIBLE);
        mainAct.titleBarTitle.setText(mainAct.getStringSafe(R.string.Find_A_Dealer_Find_A_Dealer_Content_Main_Title));
        mainAct.titleBarRightButton.setVisibility(View.VISIBLE);
        mainAct.titleBarRightTextButton.setVisibility(View.GONE);
        mainAct.titleBarRightButton.setColorFilter(Color.WHITE);
        mainAct.titleBarRightButton.setImageResource(R.drawable.menu_30_filter);
        // The filter button works on the map child, not on this fragment.
        mainAct.titleBarRightButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapFragment.showFilterDialog();
            }
        });
    }

    private void setupNavigation() {
        MainAct mainAct = (MainAct) getActivity();
        // Opening the side menu hides the map's search bar, and closing it deactivates the bar.
        mainAct.setMenuOpenListener(new MainAct.MenuOpenListener() {
            @Override
            public void onMenuOpened() {
                mapFragment.hideSearchBar();
            }
        });
        mainAct.setMenuCloseListener(new MainAct.MenuCloseListener() {
            @Override
            public void onMenuClosed() {
                mapFragment.deactivateSearchBar();
            }
        });
    }

    @Override
    public List<LocationInfo> loadNearbyDealers(Location userLocation) {
        // Reads dealers from the local provider rather than the network, then copies them into a
        // LocationInfo list and sorts it by LocationInfo's natural ordering.
        List<Dealer> dealers = app.dealersProvider.getDealersNearby(userLocation);
        List<LocationInfo> locations = new ArrayList<LocationInfo>();
        for (Dealer d : dealers) {
            locations.add(d);
        }
        Collections.sort(locations);
        return locations;
    }

    @Override
    public boolean isLoyaltyEnabled() {
        // The brand is lowercased with the default locale before it is looked up in
        // SiteUrls.BRANDS.
        String activeBrand = app.getActiveVehicle().brand.toLowerCase();
        return SiteUrls.BRANDS.contains(activeBrand);
    }

    @Override
    public void onDealerInfoClick(LocationInfo dealer) {
        // The map only holds Dealer objects here, so the cast expects a Dealer; any other
        // LocationInfo would throw ClassCastException.
        showDealerDetails((Dealer) dealer);
    }

    @Override
    public void onAppointmentClick(LocationInfo location) {
        openAppointmentPage((Dealer) location);
    }

    @Override
    public void onLocationFound(double latitude, double longitude) {
        fetchDealers(latitude, longitude);
    }

    @Override
    public void onSaveDealer(LocationInfo dealer) {
        // The flag is changed on the same object the map shows, so createInfoView draws the saved
        // icon for it before the provider stores it.
        dealer.isPreferred = true;
        app.dealersProvider.insertDealer((Dealer) dealer);
    }

    @Override
    public void onRemoveDealer(LocationInfo dealer) {
        dealer.isPreferred = false;
        app.dealersProvider.deleteDealer((Dealer) dealer);
    }

    /**
     * A null dealer is only logged. Otherwise the dealer is passed through
     * mapFragment.selectedDealer before the details screen is pushed with animations on, because
     * backStackLevel is 0.
     */
    public void showDealerDetails(Dealer dealer) {
        if (dealer != null) {
            mapFragment.selectedDealer = dealer;
            showDialogViaParent(new DealerDetailsFragment(), "detailsFrag", 0);
        } else {
            Log.d("FindDealerFragment", "Trying to launch DealerDetails with selectedDealer = null");
        }
    }

    public void openAppointmentPage(Dealer dealer) {
        // The page opens in WebViewActivity, which gets the localized title and the dealer's
        // appointmentUrl as extras and slides in from the right.
        Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
        intent.putExtra("title", getActivity().getResources().getString(R.string.Find_A_Dealer_Find_A_Dealer_Content_Make_an_appointment));
        intent.putExtra("url", dealer.appointmentUrl);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void fetchDealers(double latitude, double longitude) {
        // The coordinates travel to the task as strings, for example 42.5 and -83.1 become
        // {"42.5", "-83.1"}, which downloadDealers puts straight into the query.
        String lat = Double.toString(latitude);
        String lon = Double.toString(longitude);
        String[] params = new String[] { lat, lon };
        new DealerSearchTask().execute(params);
    }

    /**
     * The body must be a JSON array whose first object has result "SUCCESS" (trimmed, any case)
     * and a data.dealers array. Any parse error is printed, and the dealers collected before it
     * are still delivered, so onDealersLoaded runs in every case, with an empty list for a null or
     * empty response.
     */
    public void parseDealerResponse(String response) {
        List<LocationInfo> dealers = new ArrayList<LocationInfo>();
        ConProvDealers dbProvider = app.dealersProvider;
        if (response != null && response.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonResp = jsonArray.getJSONObject(0);
                if (jsonResp.getString("result").trim().equalsIgnoreCase("SUCCESS")) {
                    JSONObject jsonData = jsonResp.getJSONObject("data");
                    JSONArray jsonDealers = jsonData.getJSONArray("dealers");
                    int size = jsonDealers.length();
                    // Caps the list at ten: 25 dealers in the response give 10 entries, and 4 give
                    // 4.
                    int maxResults = size < 10 ? size : 10;
                    for (int i = 0; i < maxResults; i++) {
                        JSONObject jsonDealer = jsonDealers.getJSONObject(i);
                        Dealer dealer = new Dealer(jsonDealer);
                        // Marks dealers already saved in the local database, so their info windows
                        // show the saved icon.
                        dealer.isPreferred = dbProvider.dealerExists(dealer.id);
                        // Duplicates are found with contains, which uses Dealer.equals.
                        if (!dealers.contains(dealer)) {
                            dealers.add(dealer);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        mapFragment.onDealersLoaded(dealers);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the window from resizing for the keyboard; it pans instead.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public int getListEntryLayout() {
        return R.layout.map_location_list_entry;
    }

    @Override
    public View createInfoView(LocationInfo dealer, ViewGroup container) {
        View dealerView = getActivity().getLayoutInflater().inflate(R.layout.map_info_window_content, container, false);
        ImageButton imgFavorite = (ImageButton) dealerView.findViewById(R.id.map_location_saved_icon);
        ImageButton imgAppointment = (ImageButton) dealerView.findViewById(R.id.map_appt_icon);
        imgAppointment.setVisibility(View.GONE);
        ImageButton imgDirections = (ImageButton) dealerView.findViewById(R.id.map_directions_icon);
        TextView tvDistance = (TextView) dealerView.findViewById(R.id.map_location_distance);
        TextView tvName = (TextView) dealerView.findViewById(R.id.map_location_name);
        ImageView imgArrow = (ImageView) dealerView.findViewById(R.id.map_arrow);
        // The favorite icon follows isPreferred, which onSaveDealer and onRemoveDealer update.
        if (dealer.isPreferred)
            imgFavorite.setImageResource(R.drawable.button_30_favorite_saved);
        else
            imgFavorite.setImageResource(R.drawable.button_30_favorite_unsaved);
        imgFavorite.setColorFilter(MoparApp.brandMainColor);
        imgDirections.setColorFilter(MoparApp.brandMainColor);
        if (dealer.appointmentUrl != null && !dealer.appointmentUrl.isEmpty()) {
            imgAppointment.setColorFilter(MoparApp.brandMainColor);
        } else {
            imgAppointment.setVisibility(View.GONE);
        }
        imgArrow.setColorFilter(MoparApp.brandMainColor);
        tvName.setText(dealer.name);
        if (dealer.appointmentUrl == null || dealer.appointmentUrl.isEmpty()) {
            imgAppointment.setVisibility(View.GONE);
        }
        // A zero distance leaves the inflated text in place. Otherwise DecimalFormat "0.0" rounds
        // to one decimal, so 3.456 becomes "3.5", followed by a space and the miles label
        // lowercased with English rules.
        if (dealer.distance != 0) {
            DecimalFormat df = new DecimalFormat("0.0");
            String miles = getResources().getString(R.string.Accident_Assistant_Find_a_Repair_Shop_Miles).toLowerCase(Locale.ENGLISH);
            tvDistance.setText(df.format(dealer.distance).concat(" ").concat(miles));
        }
        return dealerView;
    }

    /**
     * The download runs in doInBackground and the parse runs in onPostExecute. Both steps are
     * skipped when isAdded() is false.
     */
    private class DealerSearchTask extends AsyncTask<String, Void, String> {
        /**
         * Runs on the background thread, so the network call stays off the main thread.
         */
        @Override
        protected String doInBackground(String... args) {
            return downloadDealers(args);
        }

        @Override
        protected void onPostExecute(String response) {
            deliverResult(response);
        }

        /**
         * Returns the body only for HTTP 200. Any other status, an IOException or a detached
         * fragment gives null, which parseDealerResponse turns into an empty dealer list.
         */
        protected String downloadDealers(String... args) {
            String response = null;
            if (isAdded()) {
                // getResources throws IllegalStateException when the fragment is not attached, so
                // the isAdded check above must come first.
                int brandId = getResources().getInteger(R.integer.app_brand_id);
                MoparApp.getBrandName(brandId);
                String requestUrl = "https://dealers.example/hostd/getlocatedealersmobile.json";
                // With {"42.5", "-83.1"} the query becomes
                // ?lat=42.5&lon=-83.1&radius=100&brands=C.
                requestUrl += "?lat=" + args[0] + "&lon=" + args[1] + "&radius=100&brands=" + "C";
                try {
                    URL url = new URL(requestUrl);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("GET");
                    urlConn.connect();
                    int status = urlConn.getResponseCode();
                    if (status == 200) {
                        response = CommonUtils.readStream(urlConn.getInputStream());
                    }
                } catch (IOException ex) {
                    response = null;
                    ex.printStackTrace();
                }
            }
            return response;
        }

        protected void deliverResult(String response) {
            // Runs on the main thread after the download; the fragment may have been detached
            // while the request was in flight.
            if (isAdded()) {
                parseDealerResponse(response);
            }
        }
    }

    @Override
    public void showDialogViaParent(Fragment dialogFragment, String tag, int backStackLevel) {
        CommonUtils.hideKeyboard(getActivity());
        currentTag = tag;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // -1 skips the custom animations. Otherwise the entering fragment stays still when getChildFragmentManager().getBackStackEntryCount()
        // is 0 and slides in from the right when it is not. Going back always slides from the
        // left.
        if (backStackLevel != -1) {
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                transaction.setCustomAnimations(R.anim.still, R.anim.still, R.anim.slide_from_left, R.anim.slide_to_right);
            } else {
                transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
            }
        }
        transaction.replace(R.id.fragmentContainer, dialogFragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    @Override
    public boolean isValid() {
        CommonUtils.hideKeyboard(getActivity());
        boolean isValid = false;
        FragmentManager manager = getChildFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        int count = manager.getBackStackEntryCount();
        if (count > 0) {
            Fragment topFragment = fragments.get(fragments.size() - 1);
            if (topFragment instanceof Validatable && ((Validatable) topFragment).isValid()) {
                isValid = true;
            } else if (count > 1) {
                forwardSaveState(null);
                isValid = true;
            }
        }
        return isValid;
    }

    @Override
    public void forwardSaveState(Bundle stateInfo) {
        FragmentManager manager = getChildFragmentManager();
        // The immediate pop makes the count read on the next lines already reflect the removal.
        // Callers need at least two entries so that one remains for getBackStackEntryAt; isValid
        // only calls this when count > 1.
        manager.popBackStackImmediate();
        // After popBackStackImmediate(), the tag of the entry at getBackStackEntryCount() - 1 becomes currentTag.
        currentTag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
        // A count of 1 means only the map is left.
        if (manager.getBackStackEntryCount() == 1) {
            // at the top level, set the title bar back to this class's main title bar
            setupTitleBar();
        }
        // Uses currentTag as a fragment tag because showDialogViaParent used the same string for
        // both. Only ParentForwardingFragment children are told their state was restored, with
        // stateInfo, which is null when called from isValid.
        Fragment forwardFragment = manager.findFragmentByTag(currentTag);
        if (forwardFragment instanceof ParentForwardingFragment) {
            ((ParentForwardingFragment) forwardFragment).onParentStateRestored(stateInfo);
        }
    }
}
