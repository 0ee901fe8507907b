/*
 * Runs the app's main screen: a title bar, a slide-in menu built from the active vehicle, a search
 * box over that vehicle's manual articles, and one content container whose fragment the show*
 * methods swap per section. onCreate binds the views, while onResume and onRestoreInstanceState
 * read the app's active vehicle and, through selectVehicle and buildMenu, rebuild theme, menu,
 * hero image, search index and recommended article whenever the vehicle id changes. openMenu and
 * closeMenu drive menuProgress between 0 and 1, the phone or tablet transition method moves views
 * from it, and isMenuAnimating and menuOpen guard against re-entry. currentSectionId and the
 * section fragment fields let onBackPressed offer the back press to the current section first,
 * while detailStack and backStackDepth track opened documents. Push launches, permission results,
 * a relaunch result and a background VIN eligibility check all feed back into the same menu and
 * content methods.
 */
package com.obdaren.mopar.ownersapp;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentAssistantFragment2;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.api.ImageUrl;
import com.obdaren.mopar.ownersapp.api.OwnersApi;
import com.obdaren.mopar.ownersapp.api.RecallInfo;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.BrandedEditText;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomParsePushReceiver;
import com.obdaren.mopar.ownersapp.common.SearchEntryAnalyticsEditText;
import com.obdaren.mopar.ownersapp.common.VideoItem;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.BrandSocial;
import com.obdaren.mopar.ownersapp.data.FeedItem;
import com.obdaren.mopar.ownersapp.data.ReferenceCategory;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.dashboard.DashboardFragment;
import com.obdaren.mopar.ownersapp.everydaycare.JeepWaveWebViewActivity;
import com.obdaren.mopar.ownersapp.everydaycare.RecallsFragment;
import com.obdaren.mopar.ownersapp.fragments.PartsFragment;
import com.obdaren.mopar.ownersapp.fragments.RoadsideFragment;
import com.obdaren.mopar.ownersapp.heritage.HeritageCacheBuilder;
import com.obdaren.mopar.ownersapp.heritage.HeritageFragment;
import com.obdaren.mopar.ownersapp.heritage.HeritageSlideshowActivity;
import com.obdaren.mopar.ownersapp.menu.BookmarkList;
import com.obdaren.mopar.ownersapp.menu.MenuButton;
import com.obdaren.mopar.ownersapp.menu.MenuItemView;
import com.obdaren.mopar.ownersapp.menu.TabletGestureDetector;
import com.obdaren.mopar.ownersapp.myvehicles.AddVehicleActivity;
import com.obdaren.mopar.ownersapp.myvehicles.ContentSyncTask;
import com.obdaren.mopar.ownersapp.myvehicles.EditVehicleFragment;
import com.obdaren.mopar.ownersapp.myvehicles.FoundVehiclesActivity;
import com.obdaren.mopar.ownersapp.myvehicles.MyVehiclesUtils;
import com.obdaren.mopar.ownersapp.myvehicles.VehiclesManagerActivity;
import com.obdaren.mopar.ownersapp.parkingreminder.ParkingReminderFragment2;
import com.obdaren.mopar.ownersapp.profile.AboutFragment;
import com.obdaren.mopar.ownersapp.profile.CoachMarks;
import com.obdaren.mopar.ownersapp.profile.MyProfileFragment;
import com.obdaren.mopar.ownersapp.profile.PrivacyFragment;
import com.obdaren.mopar.ownersapp.profile.TermsFragment;
import com.obdaren.mopar.ownersapp.profile.TutorialSettingsFragment;
import com.obdaren.mopar.ownersapp.connect.MoparConnectFragment;
import com.obdaren.mopar.ownersapp.findadealer.FindDealerFragment;
import com.obdaren.mopar.ownersapp.uconnect.UConnectFragment;
import com.obdaren.mopar.ownersapp.uconnect.VehicleModelCheck;
import com.obdaren.mopar.ownersapp.reference.CategoryReferenceFragment;
import com.obdaren.mopar.ownersapp.reference.IndexReferenceFragment;
import com.obdaren.mopar.ownersapp.reference.ReferenceDocumentFragment;
import com.obdaren.mopar.ownersapp.reference.ReferenceFragment;
import com.obdaren.mopar.ownersapp.reference.ReferenceFragment2;
import com.obdaren.mopar.ownersapp.reference.ReferenceListBuilder;
import com.obdaren.mopar.ownersapp.reference.ReferenceRecommendedFragment;
import com.obdaren.mopar.ownersapp.reference.ReferenceVideosFragment;
import com.obdaren.mopar.ownersapp.servicecontract.ServiceContractFragment;
import com.obdaren.mopar.ownersapp.social.SocialFeedFragment;
import com.obdaren.mopar.ownersapp.social.SocialFeedLoader;
import com.obdaren.mopar.ownersapp.social.SocialFragment;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.MaintenanceContainerFragment;
import com.obdaren.mopar.ownersapp.widget.MediaPlayerActivity;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.ParseAnalytics;
import com.parse.ParseConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ContentSyncTask listener role lets addVehicle pass this activity to the sync task;
 * onItemsLoaded is empty, so the loaded items are not used here.
 */
public class MainAct extends BaseActivity implements ContentSyncTask.ItemsListener {

    /**
     * Created in onCreate on the UI thread, so runnables posted through getHandler run on the main
     * looper; selectVehicle, showDashboard and the push-launch path in onCreate post through it.
     */
    private Handler handler;

    /**
     * Static pointer set in onCreate; both hero loaders pass it to Glide.with, which ties those
     * image requests to this activity's lifecycle.
     */
    public static MainAct instance;
    /**
     * Set true in onCreate and false in onDestroy, before each finish call in this class, and when
     * onResume applies a language change. The validation task's onPostExecute rebuilds the menu
     * only while it is true.
     */
    public static boolean isActive;
    /**
     * Static guard for selectVehicle: while true, new selections are dropped and refreshHeroImage
     * will not load. With animate it stays true for about 550 ms, until the posted buildMenu
     * clears it; otherwise it is cleared before selectVehicle returns.
     */
    public static boolean isVehicleSwitching;
    /**
     * Cached copy of the app's active vehicle, refreshed in onResume, onRestoreInstanceState and
     * selectVehicle. The menu builders, the search index load and the hero loaders read its fields
     * directly, so they expect one of those methods to have run first.
     */
    public VehicleInfo currentVehicle;
    /**
     * Section code set by the section show* methods, each with its own value, and by showFragment
     * from its screenId. Screens that set no code keep the previous one, which is why each
     * is*Visible check also requires its fragment to be attached.
     */
    public int currentSectionId;
    /**
     * Controls whether the title bar logo follows the menu: applyMenuTransition fades and scales
     * it only when true, and closeMenu hides it at the end only when true. Reference, video,
     * category and document screens set it false; the other sections set it true.
     */
    private boolean logoVisible = true;

    public MoparApp app;
    public RelativeLayout titleBar;
    public ImageButton titleBarLeftButton;
    public ImageButton titleBarRightButton;
    public TextView titleBarRightTextButton;
    public TextView titleBarRightHint;
    public ImageView titleBarLogo;
    public TextView titleBarTitle;
    public TextView titleBarLeftTextButton;
    public MenuButton titleBarMenuButton;

    private RelativeLayout menuHeroShotContainer;
    private ImageView menuHeroShotView;
    /**
     * Static, so it survives activity re-creation. The Glide callbacks set it once a hero is laid
     * out, selectVehicle clears it, and refreshHeroImage and both loaders skip their work while it
     * is true.
     */
    public static boolean heroShotLoaded = false;
    /**
     * Height in pixels of the last hero bitmap; applyMenuTransition adds the current slide offset
     * to it when sizing the hero container. It stays 0 until a hero loads.
     */
    private int heroShotHeight;

    private ScrollView mainMenuContainer;
    private LinearLayout menuFooter;
    private SearchEntryAnalyticsEditText manualSearchEntry;
    private ImageView manualClearSearchButton;
    private LinearLayout menuItemsContainer;
    private CoachMarks connectionHelper;

    /**
     * vehicleMenuItem is replaced by each addMainMenuItems call, and referenceMenuItem is one of
     * its children. openMenu and updateTitle read both, so they expect buildMenu to have run.
     */
    private MenuItemView vehicleMenuItem;
    private MenuItemView referenceMenuItem;

    private MenuItemView myVehiclesMenuItem;
    private MenuItemView logoutMenuItem;
    /**
     * Becomes true only when the open animation ends. It is cleared by the close animation's end,
     * by resetMenuLayout, and directly by the show* methods before they swap content. The menu
     * button, onBackPressed and onResume branch on it.
     */
    private boolean menuOpen;
    /**
     * Open fraction, from 0 (closed) to 1 (open). The animators and resetMenuLayout write it, and
     * both transition methods read it.
     */
    private float menuProgress = 0.0f;

    /**
     * Section fragments are kept so that the is*Visible checks in onBackPressed can ask the
     * current one to handle back. Each show method replaces its field with a new instance.
     */
    private AccidentAssistantFragment2 accidentAssistantFragment;
    private MaintenanceContainerFragment maintenanceFragment;
    private HeritageFragment heritageFragment;
    private MyProfileFragment profileFragment;
    private RecallsFragment everyDayCareFragment;
    private FindDealerFragment findDealerFragment;
    public ParkingReminderFragment2 parkingReminderFragment;
    public DashboardFragment vehiclesFragment;

    private ValueAnimator menuAnimator;
    /**
     * Set right after an animator starts and cleared in its end listener. openMenu and closeMenu
     * do nothing while it is true, so a second tap during the 450 ms run is dropped.
     */
    private boolean isMenuAnimating;

    /**
     * Holds -1 until the first selectVehicle completes. onResume compares it with the active
     * vehicle id: -1 leads to a first selection that leaves the menu alone, and any other mismatch
     * leads to one that snaps the menu closed.
     */
    private int lastVehicleId = -1;

    /**
     * Articles opened by showDocument, oldest first. clearBackStack empties it, and backStackDepth
     * equals its size right after a document opens normally.
     */
    public LinkedList<Article> detailStack = new LinkedList<Article>();

    /**
     * A new instance is registered in each onResume and unregistered in onPause.
     */
    private DownloadStatusReceiver downloadStatusReceiver;

    /**
     * Joda DateTime built once when the activity is constructed. getClock hands out this same
     * value, so callers see the construction time, not the current time.
     */
    private org.joda.time.DateTime clock = new org.joda.time.DateTime();

    /**
     * Articles for the current vehicle, loaded on the first touch of the search field. Null means
     * not loaded yet; selectVehicle and onRestoreInstanceState set it back to null so the next
     * touch loads the new vehicle's articles.
     */
    private ArrayList<Article> manualSearchIndex;
    /**
     * The same list object backs searchResultsAdapter, so it is cleared and filled in place and a
     * notifyDataSetChanged call refreshes the rows.
     */
    private ArrayList<Article> searchResults = new ArrayList<Article>();
    private ListView manualSearchResults;
    private SearchResultsAdapter searchResultsAdapter;
    /**
     * isSearchAnimating blocks a second fade while one runs. isSearchActive becomes true when the
     * results fade-in ends and false when the fade-out ends.
     */
    private boolean isSearchAnimating;
    private boolean isSearchActive;
    private LinearLayout manualSearchResultsContainer;
    private LinearLayout menuContainer;
    /**
     * Tablet wrapper made by showReferenceList and showCategories; showCategory forwards topic
     * picks to it only while it is added.
     */
    private ReferenceFragment2 tabletReferenceFragment;

    /**
     * Single optional callbacks, called at the start of openMenu and closeMenu before any
     * animation; each setter replaces the previous listener.
     */
    private MenuOpenListener menuOpenListener;
    private MenuCloseListener menuCloseListener;

    /**
     * Random recommendation cached by pickRecommendedDocument. selectVehicle and
     * onRestoreInstanceState null the document so that the next call picks again for the new
     * vehicle.
     */
    private Article recommendedDocument;
    private ReferenceCategory recommendedCategory;

    private TabletGestureDetector tabletFlingDetector;
    private FrameLayout tabletSlidingPanel;
    private RelativeLayout tabletContentContainer;
    private View tabletContentOverlay;
    private FrameLayout mainContentContainer;
    private ImageView tabletMenuBrandLogo;

    /**
     * Depth of document navigation. It is set to detailStack's size when a document opens
     * normally, incremented for a history reopen, decremented by a default back press and zeroed
     * by clearBackStack.
     */
    public int backStackDepth;

    public void setMenuCloseListener(MenuCloseListener listener) {
        this.menuCloseListener = listener;
    }

    public interface MenuCloseListener {
        void onMenuClosed();
    }

    public void setMenuOpenListener(MenuOpenListener listener) {
        this.menuOpenListener = listener;
    }

    public interface MenuOpenListener {
        void onMenuOpened();
    }

    /**
     * Nothing is done when the sync completes; addVehicle shows its own retry dialog after
     * starting the sync.
     */
    @Override
    public void onItemsLoaded(JSONArray items) {
    }

    /**
     * Binds views, sizes the tablet panels, wires the title bar and search listeners, requests
     * recalls and replays a push launch saved in app.savedState. Work that needs a vehicle waits
     * for onResume or onRestoreInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainAct", "onCreate");

        instance = this;
        isActive = true;

        setContentView(R.layout.main_activity);
        handler = new Handler();

        app = (MoparApp)getApplication();
        menuHeroShotContainer = (RelativeLayout)findViewById(R.id.menu_hero_shot_container);
        menuHeroShotView = (ImageView)findViewById(R.id.menu_hero_shot);
        mainMenuContainer = (ScrollView)findViewById(R.id.main_menu_container);
        // Phone and tablet layouts expose different views. The tablet fields stay null on phones
        // and menuFooter stays null on tablets, so later uses branch on isTabletDevice the same
        // way.
        if (MoparApp.isTabletDevice()) {
            mainContentContainer = (FrameLayout)findViewById(R.id.main_content_container);
            tabletFlingDetector = (TabletGestureDetector)findViewById(R.id.tablet_fling_detector);
            tabletSlidingPanel = (FrameLayout)findViewById(R.id.tablet_sliding_panel);
            tabletContentContainer = (RelativeLayout)findViewById(R.id.tablet_content_container);
            tabletContentOverlay = findViewById(R.id.tablet_content_overlay);

            tabletMenuBrandLogo = (ImageView)findViewById(R.id.tablet_menu_brand_logo);

            // Set the width of the content container to the screen width.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)tabletContentContainer.getLayoutParams();
            params.width = getScreenWidth();
            tabletContentContainer.setLayoutParams(params);

            // Example: a 1280 px wide screen gives 640 px, so the hero image and the menu each
            // take half the width while the content container keeps the full 1280 px.
            int halfScreenWidth = Math.round((getScreenWidth()) * 0.5f);

            RelativeLayout.LayoutParams heroshotParams = (RelativeLayout.LayoutParams)menuHeroShotView.getLayoutParams();
            heroshotParams.width = halfScreenWidth;
            menuHeroShotView.setLayoutParams(heroshotParams);

            FrameLayout.LayoutParams menuParams = (FrameLayout.LayoutParams)mainMenuContainer.getLayoutParams();
            menuParams.width = halfScreenWidth;
            mainMenuContainer.setLayoutParams(menuParams);
        } else {
            // Only phones have a footer; it slides with the menu items in applyMenuTransition.
            menuFooter = (LinearLayout)findViewById(R.id.menu_footer);
        }
        manualSearchEntry = (SearchEntryAnalyticsEditText)findViewById(R.id.manual_search_entry);
        manualClearSearchButton = (ImageView)findViewById(R.id.manual_clear_search_button);
        menuItemsContainer = (LinearLayout)findViewById(R.id.menu_items_container);
        titleBar = (RelativeLayout)findViewById(R.id.title_bar);
        titleBarLeftButton = (ImageButton)findViewById(R.id.title_bar_left_button);
        titleBarRightButton = (ImageButton)findViewById(R.id.title_bar_right_button);
        titleBarRightTextButton = (TextView)findViewById(R.id.title_bar_right_text_button);
        titleBarRightHint = (TextView)findViewById(R.id.title_bar_right_hint);
        titleBarLogo = (ImageView)findViewById(R.id.title_bar_logo);
        titleBarTitle = (TextView)findViewById(R.id.title_bar_title);
        titleBarLeftTextButton = (TextView)findViewById(R.id.title_bar_left_text_button);
        titleBarMenuButton = (MenuButton)findViewById(R.id.title_bar_menu_button);

        // The shared coach mark helper comes from getInstance; the menu button and onBackPressed
        // dismiss any showing mark before acting.
        connectionHelper = CoachMarks.getInstance(app, this);

        manualSearchResults = (ListView)findViewById(R.id.manual_search_results);
        manualSearchResultsContainer = (LinearLayout)findViewById(R.id.manual_search_results_container);
        menuContainer = (LinearLayout)findViewById(R.id.menu_container);

        // The adapter and searchResults share one list, so searchDocuments only refills
        // searchResults and notifies.
        searchResultsAdapter = new SearchResultsAdapter(this, R.layout.manual_search_results_row, searchResults);
        manualSearchResults.setAdapter(searchResultsAdapter);

        // Default left button action; showBackButton later installs an equivalent listener when it
        // shows the back arrow.
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        // Captured for the listener below, which needs the activity for hideKeyboard.
        final MainAct activity = this;
        titleBarMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (connectionHelper.isAnyShowing()) {
                    connectionHelper.dismissMainMenu();
                }

                // An activated search is cancelled first: clearSearch empties the field and the
                // results fade out before the menu toggles.
                if (manualSearchEntry.isActivated()) {
                    manualSearchEntry.setActivated(false);
                    clearSearch();
                    hideSearchResults();
                }

                CommonUtils.hideKeyboard(activity);
                // openMenu and closeMenu ignore the tap while an animation is running.
                if (!menuOpen) {
                    app.subscribePushChannel("User_Navigated_Menu");
                    openMenu();
                } else {
                    closeMenu();
                }
            }
        });

        // Every edit, including the empty text set by clearSearch, reruns searchDocuments. The
        // clear button shows only while the text is non-empty.
        manualSearchEntry.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    manualClearSearchButton.setVisibility(View.GONE);
                } else {
                    manualClearSearchButton.setVisibility(View.VISIBLE);
                }
                searchDocuments(s.toString());
            }
        });
        manualSearchEntry.setActivated(false);
        // Returning false lets the EditText still handle the touch, so focus and the keyboard work
        // as usual.
        manualSearchEntry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Masking with ACTION_MASK compares only the action code and drops the pointer
                // index bits.
                switch(motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (!isSearchActive) {
                            showSearchResults();
                        }
                        // The index is loaded once per vehicle, on the first touch; currentVehicle
                        // must already be set.
                        if (manualSearchIndex == null) {
                            manualSearchIndex = app.documentsProvider.findDocuments(
                                    currentVehicle.year,
                                    currentVehicle.brand,
                                    currentVehicle.model,
                                    currentVehicle.language,
                                    currentVehicle.market);
                        }
                        // KEYBOARDHIDDEN_YES means no keyboard is available. Otherwise the field
                        // is marked activated, which the menu button uses to decide whether to
                        // cancel the search.
                        if (getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES) {
                            manualSearchEntry.setActivated(true);
                        }
                        break;
                }
                return false;
            }
        });
        // Deactivating the field cancels the search: the text is cleared and the results fade out.
        manualSearchEntry.setOnDeactivatedListener(new BrandedEditText.OnDeactivatedListener() {
            @Override public void onDeactivated() {
                clearSearch();
                hideSearchResults();
            }
        });
        manualClearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                clearSearch();
            }
        });

        // Recalls are requested on every creation, apart from any push launch handling.
        RecallInfo.fetchRecallsForVehicles();

        // app.savedState holds launch extras stored before this activity started. They are read
        // once and nulled so a later onCreate does not replay them, and a recall flag wins over a
        // coupon flag.
        if (app.savedState != null) {
            if (app.savedState.getBoolean(CustomParsePushReceiver.recallLaunchExtra, false)) {
                // Posted, so that the recalls replace the dashboard the first onResume shows.
                getHandler().post(new Runnable() { @Override public void run() {
                // With the menu open, showMainScreen true closes it and swaps content without a
                // back entry. With the menu closed, false shows the back arrow and pushes a back
                // entry.
                if (menuOpen) {
                    showRecalls(null, true);
                } else {
                    showRecalls(null, false);
                }
                }});
            } else if (app.savedState.getBoolean(CustomParsePushReceiver.couponLaunchExtra, false)) {
                openCouponsWebView();
            }
            app.savedState = null;
        }
    }

    /**
     * Rebuilds from the app's active vehicle rather than from the bundle. Setting lastVehicleId
     * here lets the following onResume see the same id and skip selectVehicle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("MainAct", "onRestoreInstanceState called");
        currentVehicle = app.getActiveVehicle();
        if (currentVehicle != null) {
            lastVehicleId = currentVehicle.id;
            buildMenu();
            // The eligibility check runs only for the brand literal, compared ignoring case, and
            // only with a non-empty VIN; its result later rebuilds the vehicle group.
            if (currentVehicle.brand.equalsIgnoreCase("Jeep") && currentVehicle.vin != null && !currentVehicle.vin.isEmpty()) {
                new JeepWaveValidationTask(currentVehicle).execute();
            }
            applyBrandTheme();
            manualSearchIndex = null;
            recommendedDocument = null;
            pickRecommendedDocument();
            refreshSocialFeeds();
        }
    }

    /**
     * After a language change only isActive is cleared and the rest is skipped. Otherwise a
     * missing active vehicle opens the vehicle manager when any vehicles exist, or the add flow
     * when none do, and a changed id reselects. Example: the first resume with vehicle 12 calls
     * selectVehicle(v, false, ...) and leaves the menu alone. Coming back with vehicle 15 after 12
     * calls selectVehicle(v, true, ...), which snaps the menu closed through resetMenuLayout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainAct", "onResume");

        if (CommonUtils.applyLanguageChange(this)) {
            isActive = false;
        } else {
            currentVehicle = app.getActiveVehicle();
            if (currentVehicle == null) {
                if (app.vehiclesProvider.getVehicles().size() > 0) {
                    openVehicleManager();
                } else {
                    addVehicle();
                }
            } else if (currentVehicle.id != lastVehicleId) {
                if (lastVehicleId == -1) {
                    selectVehicle(currentVehicle, false, false, false);
                } else {
                    selectVehicle(currentVehicle, true, false, false);
                }
            }

            // A fresh receiver is registered on every resume and removed in onPause, keeping
            // registration paired with the visible lifecycle.
            downloadStatusReceiver = new DownloadStatusReceiver();
            registerReceiver(downloadStatusReceiver, new IntentFilter("download_service_intent"));

            applyBrandTheme();
            // If the menu was left open, the login item and the My Vehicles group are rebuilt so
            // they reflect the current login state and vehicle list; the group keeps its expansion
            // state.
            if (menuOpen) {
                addLogoutMenuItem();
                if (myVehiclesMenuItem.isExpanded()) {
                    addMyVehiclesMenuItem(true);
                } else {
                    addMyVehiclesMenuItem(false);
                }
            }

            // refreshHeroImage loads only when an image source exists and no hero is loaded yet.
            refreshHeroImage();
            updateTitle();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is swallowed.
     */
    @Override public void onPause() {
        super.onPause();
        if (downloadStatusReceiver != null) {
            try {
                unregisterReceiver(downloadStatusReceiver);
            } catch (IllegalArgumentException e) {
                // do nothing
            }
        }
    }

    /**
     * Handles push launches while this activity already exists. A recall flag wins over a coupon
     * flag, and each handled extra is removed from this intent. A wrapped Parse push intent is
     * passed to open tracking before its extra is removed too.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            if (intent.getBooleanExtra(CustomParsePushReceiver.recallLaunchExtra, false)) {
                app.subscribePushChannel("User_Opened_App_Via_VINRecall_PushNotification");
                if (menuOpen) {
                    showRecalls(null, true);
                } else {
                    showRecalls(null, false);
                }
                intent.removeExtra(CustomParsePushReceiver.recallLaunchExtra);
            } else if (intent.getBooleanExtra(CustomParsePushReceiver.couponLaunchExtra, false)) {
                app.subscribePushChannel("User_Opened_App_Via_Coupon_PushNotification");
                openCouponsWebView();
                intent.removeExtra(CustomParsePushReceiver.couponLaunchExtra);
            }
            if (intent.getParcelableExtra(CustomParsePushReceiver.parseIntentExtra) != null) {
                ParseAnalytics.trackAppOpenedInBackground(
                    (Intent)intent.getParcelableExtra(CustomParsePushReceiver.parseIntentExtra));
                intent.removeExtra(CustomParsePushReceiver.parseIntentExtra);
            }
        }
    }

    /**
     * Order matters: the app's active vehicle changes first, then everything keyed on
     * currentVehicle is reset before the dashboard replaces the content. With animate, from the
     * menu, showDashboard posts closeMenu at 50 ms and its 450 ms animation ends near 500 ms.
     * buildMenu runs at 550 ms, and isVehicleSwitching stays true until then, so taps in that
     * window are ignored.
     */
    public void selectVehicle(VehicleInfo vehicle, boolean showMainScreen, boolean animate, boolean forceRefresh) {
        Log.d("MainAct", "selectVehicle");
        if (!isVehicleSwitching) {
            isVehicleSwitching = true;
            app.selectVehicle(vehicle);
            currentVehicle = app.getActiveVehicle();
            if (currentVehicle.brand.equalsIgnoreCase("Jeep") && currentVehicle.vin != null && !currentVehicle.vin.isEmpty()) {
                new JeepWaveValidationTask(currentVehicle).execute();
            }
            // Clearing these forces per-vehicle reloads: the search index on the next touch, the
            // hero on refreshHeroImage, and a new recommendation right away.
            manualSearchIndex = null;
            heroShotLoaded = false;
            applyBrandTheme();
            recommendedDocument = null;
            pickRecommendedDocument();

            // showMainScreen and forceRefresh become showDashboard's two flags. Both true animate
            // the close, the first alone snaps the menu shut, and neither leaves the menu views
            // untouched.
            showDashboard(showMainScreen, forceRefresh);
            refreshHeroImage();
            if (animate) {
                getHandler().postDelayed(new Runnable() {
                    @Override public void run() {
                        buildMenu();
                        isVehicleSwitching = false;
                    }
                }, 550L);
            } else {
                buildMenu();
                isVehicleSwitching = false;
            }
            refreshSocialFeeds();
            // Recorded last so the next onResume sees a matching id and does not select again.
            lastVehicleId = currentVehicle.id;
        }
    }

    /**
     * Clearing isActive stops a still-running validation task from rebuilding the menu in
     * onPostExecute.
     */
    @Override
    protected void onDestroy() {
        Log.d("MainAct", "onDestroy");

        isActive = false;
        super.onDestroy();
    }

    /**
     * Brand keys are lowercased with Locale.ENGLISH so the lookup does not depend on the device
     * locale. Each feed is fetched on its own plain thread and nothing waits for them; a null
     * BrandSocial makes both threads exit without fetching.
     */
    private void refreshSocialFeeds() {
        final BrandSocial brandSocial = app.socialFeedInfoProvider.getInfoByBrand(currentVehicle.brand.toLowerCase(Locale.ENGLISH));
        final int brandId = MoparApp.getBrandId(currentVehicle.brand.toLowerCase(Locale.ENGLISH));
        new Thread(new Runnable() { @Override public void run() {
            if (brandSocial != null) {
                SocialFeedLoader.fetchFacebookPosts(brandSocial.facebookDisplayUrl, brandId);
            }
        } }).start();
        new Thread(new Runnable() { @Override public void run() {
            if (brandSocial != null) {
                SocialFeedLoader.fetchTwitterPosts(brandSocial.twitterDisplayUrl, brandId);
            }
        } }).start();
    }

    /**
     * Order matters: setText fires afterTextChanged, which runs searchDocuments on an empty string
     * and hides the clear button. The clear and notify that follow drop whatever that pass added,
     * so the list ends empty.
     */
    protected void clearSearch() {
        app.subscribePushChannel("User_Search_Cancelled");
        manualSearchEntry.setText("");
        searchResults.clear();
        searchResultsAdapter.notifyDataSetChanged();
        manualClearSearchButton.setVisibility(View.GONE);
    }

    /**
     * Fades the results out over 200 ms, with alpha = value / 100 as the int goes from 100 to 0.
     * The menu is made visible at the start so it shows through the fade, and the results are set
     * GONE at the end. Runs only when results are shown and no fade is running.
     */
    protected void hideSearchResults() {
        if (!isSearchAnimating && isSearchActive) {
            menuContainer.setVisibility(View.VISIBLE);
            ValueAnimator animator = ValueAnimator.ofInt(100, 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    manualSearchResultsContainer.setAlpha(value / 100.0f);

                }
            });
            animator.setDuration(200);
            animator.start();
            isSearchAnimating = true;
            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}

                @Override public void onAnimationRepeat(Animator animation) {}

                @Override public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    manualSearchResultsContainer.setVisibility(View.GONE);
                    isSearchAnimating = false;
                    isSearchActive = false;
                }
            });
        }
    }

    /**
     * Mirror of hideSearchResults: the results become visible at once and fade in from 0 to 100,
     * and the menu is hidden only when the fade ends, so both are visible during the 200 ms.
     */
    protected void showSearchResults() {
        if (!isSearchAnimating && !isSearchActive) {
            manualSearchResultsContainer.setVisibility(View.VISIBLE);
            ValueAnimator animator = ValueAnimator.ofInt(0, 100);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    manualSearchResultsContainer.setAlpha(value / 100.0f);

                }
            });
            animator.setDuration(200);
            animator.start();
            isSearchAnimating = true;
            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}

                @Override public void onAnimationRepeat(Animator animation) {}

                @Override public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    menuContainer.setVisibility(View.GONE);
                    isSearchAnimating = false;
                    isSearchActive = true;
                }
            });
        }
    }

    /**
     * Rescans the whole index on each keystroke and keeps the non-null articles whose matches
     * method accepts the text. While the index is still null, the results list is just left
     * cleared.
     */
    protected void searchDocuments(String text) {
        searchResults.clear();
        if (manualSearchIndex != null) {
            for (Article doc : manualSearchIndex) {
                if (doc != null && doc.matches(text)) {
                    searchResults.add(doc);
                }
            }
            app.subscribePushChannel("User_Searched_Manual");
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Non-static inner class, so row clicks can reach the activity's search and document methods.
     * The context must be a MainAct, since getView casts it.
     */
    private class SearchResultsAdapter extends ArrayAdapter<Article> {
        int rowLayoutId;
        Context context;
        ArrayList<Article> items = null;

        public SearchResultsAdapter(Context context, int rowLayoutId, ArrayList<Article> items) {
            super(context, rowLayoutId, items);
            this.rowLayoutId = rowLayoutId;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            View itemView = row;
            SearchResultViewHolder holder = null;
            // Rows are inflated once and reused; the holder stored in the tag saves a findViewById
            // call per bind.
            if (itemView == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                itemView = inflater.inflate(rowLayoutId, parent, false);
                holder = new SearchResultViewHolder();
                holder.titleView = (TextView)itemView.findViewById(R.id.document_title);
                itemView.setTag(holder);
            } else {
                holder = (SearchResultViewHolder)itemView.getTag();
            }

            final Article article = items.get(position);
            holder.titleView.setText(article.title);

            final MainAct activity = (MainAct)context;
            // A new listener is set on every bind, so a recycled row opens the article now at its
            // position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.hideKeyboard(activity);
                    // Tracked while the field still holds the typed text, before clearSearch
                    // empties it. showDocument then gets fromMenu true, which closes the menu
                    // without a back entry, and isFromSearch true, which clears document history.
                    manualSearchEntry.trackSearchTerm();
                    clearSearch();
                    hideSearchResults();
                    showDocument(article, true, false, true);
                }
            });

            return itemView;
        }

        class SearchResultViewHolder {
            TextView titleView;
        }
    }

    /**
     * Returns 0, which is transparent black as an ARGB int, when the id is missing, and logs the
     * stack trace.
     */
    public int getColorCompat(int colorId) {
        int result;
        try {
            result = getResources().getColor(colorId);
        } catch (Resources.NotFoundException e) {
            result = 0;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Re-applies brand colors, the title bar logo and the menu button colors from the current
     * vehicle's brand; does nothing without a vehicle.
     */
    private void applyBrandTheme() {
        if (currentVehicle != null) {
            int brandId = MoparApp.getBrandId(currentVehicle.brand);
            MoparApp.applyBrandColors(this, brandId);
            MoparApp.applyBrandLogo(this, brandId, titleBarLogo);
            titleBarMenuButton.resetColors();
        }
    }

    /**
     * Animates the menu in over 450 ms on a decelerating curve. menuOpen turns true only when the
     * animation ends; right after the start, the login and My Vehicles items are rebuilt and
     * bookmark edit mode is reset.
     */
    private void openMenu() {
        if (!isMenuAnimating) {
            app.subscribePushChannel("User_Menu_Opened");
            if (menuOpenListener != null) {
                menuOpenListener.onMenuOpened();
            }

            // Made visible before the fade starts, since its alpha begins at 0.
            mainMenuContainer.setVisibility(View.VISIBLE);

            // Hardware layers are used only while animating and go back to LAYER_TYPE_NONE in the
            // end listener.
            if (MoparApp.isTabletDevice()) {
                mainMenuContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mainContentContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                titleBarLogo.setVisibility(View.VISIBLE);
                menuItemsContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            // widthScale maps the 0-100 range to pixels against a 650 px reference width, and
            // heightScale is one percent of the screen height. Example: on a 1300 x 2000 screen,
            // widthScale is 2 and heightScale 20. At progress 0 the hero then sits 200 px lower
            // and the items 2000 px lower; both offsets are 0 when open.
            final float widthScale = (float)getScreenWidth() / 650.0f;
            final int halfWidth = Math.round(0.5f * getScreenWidth());
            final float heightScale = (float)getScreenHeight() / 100.0f;

            // Only tablets have the sliding panel, so phones get null here and only the tablet
            // branch reads it.
            final LinearLayout.LayoutParams tabletPanelParams =
                MoparApp.isTabletDevice() ? (LinearLayout.LayoutParams)tabletSlidingPanel.getLayoutParams() : null;
            final LinearLayout.LayoutParams heroshotParams =
                (LinearLayout.LayoutParams)menuHeroShotContainer.getLayoutParams();

            menuAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            menuAnimator.setDuration(450L);
            menuAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
            menuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    menuProgress = (Float)animation.getAnimatedValue();
                    if (MoparApp.isTabletDevice()) {
                        applyTabletMenuTransition(tabletPanelParams, heroshotParams, halfWidth);
                    } else {
                        applyMenuTransition(heroshotParams, widthScale, heightScale);
                    }
                }
            });
            menuAnimator.start();
            isMenuAnimating = true;

            addLogoutMenuItem();
            // myVehiclesMenuItem may still be null if the menu was never built; in that case it is
            // rebuilt collapsed.
            if (myVehiclesMenuItem != null && myVehiclesMenuItem.isExpanded()) {
                addMyVehiclesMenuItem(true);
            } else {
                addMyVehiclesMenuItem(false);
            }
            // Runs only when both the vehicle item and its reference group are expanded; the first
            // BookmarkList child found is reset and the loop stops.
            if (vehicleMenuItem.isExpanded() && referenceMenuItem.isExpanded() && referenceMenuItem.subItems != null) {
                for (MenuItemView mi : referenceMenuItem.subItems) {
                    if (mi instanceof BookmarkList) {
                        // collapse and clear the edit mode
                        MenuItemView.editMode = false;
                        BookmarkList bookmarkList = (BookmarkList)mi;
                        bookmarkList.collapseSiblings();
                        ((MenuItemView)bookmarkList.getParent()).updateBookmarkHeight(100.0f);
                        vehicleMenuItem.updateHeight();
                        break;
                    }
                }
            }
            menuAnimator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}

                @Override public void onAnimationRepeat(Animator animation) {}

                // Only here does the menu count as open; on tablets a swipe on the gesture
                // detector then closes it.
                @Override public void onAnimationEnd(Animator animation) {
                    isMenuAnimating = false;
                    menuOpen = true;
                    if (MoparApp.isTabletDevice()) {
                        tabletFlingDetector.setOnActionListener(new TabletGestureDetector.SwipeListener() {
                            @Override public void onSwipe() {
                                closeMenu();
                            }
                        });
                        mainMenuContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                        mainContentContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    } else {
                        menuItemsContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }

                @Override public void onAnimationCancel(Animator animation) {}
            });
        }
    }

    /**
     * Reverses openMenu, from 1 to 0 over 450 ms. It checks only isMenuAnimating, not menuOpen, so
     * the show* methods can call it after setting menuOpen false. The end listener hides the menu
     * and drops the hardware layers.
     */
    private void closeMenu() {
        if (!isMenuAnimating) {
            app.subscribePushChannel("User_Menu_Closed");
            if (menuCloseListener != null) {
                menuCloseListener.onMenuClosed();
            }
            CommonUtils.hideKeyboard(this);
            if (MoparApp.isTabletDevice()) {
                tabletFlingDetector.setOnActionListener(null);
                mainMenuContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mainContentContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                menuItemsContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            final float widthScale = (float)getScreenWidth() / 650.0f;
            final int halfWidth = Math.round(0.5f * getScreenWidth());
            final float heightScale = (float)getScreenHeight() / 100.0f;

            final LinearLayout.LayoutParams tabletPanelParams =
                MoparApp.isTabletDevice() ? (LinearLayout.LayoutParams)tabletSlidingPanel.getLayoutParams() : null;
            final LinearLayout.LayoutParams heroshotParams =
                (LinearLayout.LayoutParams)menuHeroShotContainer.getLayoutParams();

            menuAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            menuAnimator.setDuration(450L);
            menuAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
            menuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    menuProgress = (Float)animation.getAnimatedValue();
                    if (MoparApp.isTabletDevice()) {
                        applyTabletMenuTransition(tabletPanelParams, heroshotParams, halfWidth);
                    } else {
                        applyMenuTransition(heroshotParams, widthScale, heightScale);
                    }
                }
            });
            menuAnimator.start();
            isMenuAnimating = true;

            menuAnimator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}

                @Override public void onAnimationRepeat(Animator animation) {}

                @Override public void onAnimationEnd(Animator animation) {
                    isMenuAnimating = false;
                    menuOpen = false;
                    mainMenuContainer.setVisibility(View.GONE);

                    // The logo is hidden only when logoVisible lets it follow the menu.
                    if (logoVisible) {
                        titleBarLogo.setVisibility(View.INVISIBLE);
                    }
                    if (MoparApp.isTabletDevice()) {
                        tabletContentOverlay.setOnTouchListener(null);
                        mainMenuContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                        mainContentContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    } else {
                        menuItemsContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                }

                @Override public void onAnimationCancel(Animator animation) {}
            });
        }
    }

    /**
     * Snaps to the closed state without animating. Progress 0 is applied once through the same
     * transition method, so the views land where a close would leave them. Unlike closeMenu, it
     * calls no close listener and leaves hardware layers and the logo's visibility as they are.
     */
    private void resetMenuLayout() {
        menuProgress = 0.0f;
        float widthScale = (float)getScreenWidth() / 650.0f;
        int halfWidth = Math.round(0.5f * getScreenWidth());
        float heightScale = (float)getScreenHeight() / 100.0f;

        LinearLayout.LayoutParams tabletPanelParams =
            MoparApp.isTabletDevice() ? (LinearLayout.LayoutParams)tabletSlidingPanel.getLayoutParams() : null;
        LinearLayout.LayoutParams heroshotParams =
            (LinearLayout.LayoutParams)menuHeroShotContainer.getLayoutParams();

        if (MoparApp.isTabletDevice()) {
            applyTabletMenuTransition(tabletPanelParams, heroshotParams, halfWidth);
            tabletFlingDetector.setOnActionListener(null);
        } else {
            applyMenuTransition(heroshotParams, widthScale, heightScale);
        }

        mainMenuContainer.setVisibility(View.GONE);
        isMenuAnimating = false;
        menuOpen = false;
    }

    /**
     * Rebuilds the whole menu for the active vehicle, and the call order fixes the vertical order:
     * vehicle group at 0, tools 1, lifestyle 2, help 3, My Vehicles inserted at 4 and the login
     * item appended at 5. That layout is what lets later single-item rebuilds reinsert at fixed
     * indexes.
     */
    public void buildMenu() {
        titleBarMenuButton.setVisibility(View.VISIBLE);
        menuItemsContainer.removeAllViews();

        String vin = app.getActiveVehicle().vin;

        addMainMenuItems(vin);
        addAssistanceMenuItems(vin);
        addLifestyleMenuItems(vin);
        addHelpMenuItems(vin);
        addMyVehiclesMenuItem(false);
        addLogoutMenuItem();
        // The loaders skip the hero when heroShotLoaded is true or the screen is not in portrait.
        loadHeroImage();

        if (MoparApp.isTabletDevice()) {
            loadVehicleImage(currentVehicle.brand.toLowerCase(Locale.ENGLISH), tabletMenuBrandLogo);
        }
    }

    /**
     * Refreshes the vehicle group title from the current vehicle; does nothing before the menu
     * exists.
     */
    public void updateTitle() {
        if (currentVehicle != null && vehicleMenuItem != null) {
            vehicleMenuItem.setTitle(MyVehiclesUtils.describeVehicle(currentVehicle));
        }
    }

    /**
     * Builds the top vehicle group (Dashboard, an Everyday Care group and a Reference group) and
     * reinserts it at index 0 after removing the old one, so the other items keep their places.
     * The trailing int is 1 for top-level items, 2 for their children and 3 for grandchildren.
     */
    public void addMainMenuItems(String vin) {
        menuItemsContainer.removeView(vehicleMenuItem);
        List<MenuItemView> subItems = new ArrayList<MenuItemView>();

        final VehicleInfo activeVehicle = app.getActiveVehicle();
        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Dashboard), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_Dashboard");
                    showDashboard(true, true);
                }
            },
            null, false, true, 2));
        List<MenuItemView> subItems2 = new ArrayList<MenuItemView>();
        // Maintenance and service contract need a user who has logged in at some time and a
        // non-empty VIN. At tap time a live login with an access token is checked again; without
        // one, the session is reset and the user is sent to the login splash.
        if (MoparApp.userEverLoggedIn && vin != null && !vin.isEmpty()) {
            subItems2.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Maintenance), null,
                new MenuItemView.OnItemSelectedListener() {
                    @Override public void onSelected() {
                        if (app.isLoggedIn() && AuthService.getAccessToken() != null) {
                            app.subscribePushChannel("User_Navigated_Maintenance");
                            showMaintenanceScreen(false);
                        } else {
                            app.subscribePushChannel("Application_User_Logout");
                            MoparApp.resetSession(app);
                            goToSplashLogin();
                        }
                    }
                }, null, false, false, 3));
        }
        if (MoparApp.userEverLoggedIn && vin != null && !vin.isEmpty()) {
            subItems2.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Service_Contract),
                null, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    if (app.isLoggedIn() && AuthService.getAccessToken() != null) {
                        app.subscribePushChannel("User_Navigated_PurchasedService");
                        showServiceContract();
                    } else {
                        app.subscribePushChannel("Application_User_Logout");
                        MoparApp.resetSession(app);
                        goToSplashLogin();
                    }
                }
            }, null, false, false, 3));
        }
        // Recalls is added unconditionally and passes a null VIN, which RecallsFragment receives
        // through setVin.
        subItems2.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Recalls),
            null, new MenuItemView.OnItemSelectedListener() {
            @Override public void onSelected() {
                showRecalls(null, true);
            }
        }, null, false, false, 3));

        // The wave entry needs a login, a vehicle owned by the logged-in user, the eligibility
        // flag stored by the validation task, and a customer id. String.matches treats userId as a
        // regular expression that must match the whole uid; for plain ids this acts as equality.
        if (MoparApp.getInstance().isLoggedIn()
                && activeVehicle.userId != null && !activeVehicle.userId.isEmpty()
                && app.getLoginSession().uid.matches(activeVehicle.userId)
                && app.getActiveVehicle().jeepWaveEligible
                && activeVehicle.customerId != null && !activeVehicle.customerId.isEmpty()) {
            subItems2.add(new MenuItemView(this, getStringSafe(R.string.jeep_wave_title),
                null, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    Log.d("MainAct", "Jeep Wave menu item clicked");
                    app.subscribePushChannel("User_Navigated_JeepWave");
                    openJeepWave();
                }
            }, null, false, false, 3));
        }

        // The group uses ItemActionListener, so opening it only records an event; its children do
        // the navigation.
        if (subItems2.size() > 0) {
            subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Everyday_Care), null,
                    new MenuItemView.ItemActionListener() {
                        @Override public void onActivated() {
                            app.subscribePushChannel("User_Opened_EverdayCare");
                        }
                    },
                    subItems2, false, false, 2));
        }
        List<MenuItemView> subItems3 = new ArrayList<MenuItemView>();
        subItems3.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Reference_Essentials),
            null, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_Reference_ReferenceEssentials");
                    showReferenceList(false, false);
                }
            }, null, false, false, 3));
        subItems3.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_By_Category),
            null, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_Reference_Categories");
                    showCategories();
                }
            }, null, false, false, 3));

        subItems3.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_A_Z_Index),
            null, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_Reference_Index");
                    showAlphabeticalIndex();
                }
            }, null, false, false, 3));

        // Shown only when the first video for this vehicle has both a URL and a thumbnail.
        if (hasMaintenanceVideos()) {
            subItems3.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Maintenance_Videos),
                null, new MenuItemView.OnItemSelectedListener() {
                    @Override public void onSelected() {
                        app.subscribePushChannel("User_Navigated_Reference_Videos");
                        showMaintenanceVideos();
                    }
            }, null, false, false, 3));
        }
        // BookmarkList goes last in the reference group, and openMenu looks for it there to reset
        // edit mode.
        subItems3.add(new BookmarkList());

        referenceMenuItem = new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Reference), null,
            new MenuItemView.ItemActionListener() {
                @Override public void onActivated() {
                    app.subscribePushChannel("User_Opened_Reference");
                }
            }, subItems3, false, false, 2);
        subItems.add(referenceMenuItem);

        // Built with a literal true in the sixth argument, unlike the other top-level groups,
        // which pass false or the expand flag; the subItems order fixes the child order.
        vehicleMenuItem = new MenuItemView(this, MyVehiclesUtils.describeVehicle(activeVehicle), R.drawable.icon_menu_car,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Opened_VehicleName");
                }
            }, subItems, true, false, 1);
        menuItemsContainer.addView(vehicleMenuItem, 0);
    }

    private void addAssistanceMenuItems(String vin) {
        List<MenuItemView> subItems = new ArrayList<MenuItemView>();

        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Accident_Assistant), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_AccidentAssistant");
                    showAccidentAssistant(false);
                }
            }, null, false, false, 2));

        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Roadside_Assistance), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_RoadsideAssistance");
                    showRoadsideAssistance();
                }
            }, null, false, false, 2));

        // With no VIN, both connectivity entries appear. With a VIN, a supported R1 (radio)
        // equipment code gets the showUconnect entry and any other code gets the connect entry.
        // The brand literal excludes both. String.matches needs a full, case-sensitive match, and
        // the literal has no regex metacharacters.
        boolean showConnect = ((vin == null || vin.isEmpty()
                || !VehicleModelCheck.isSupportedModel(currentVehicle.persHeroShotFile))
            && !app.getActiveVehicle().brand.matches("Alfa_Romeo"));
        // At tap time, an installed companion app, detected through its package launch intent, is
        // opened instead of the in-app connect screen.
        if (showConnect) {
            subItems.add(new MenuItemView(this, getString(R.string.MoparConnect_Content_Title), null,
                new MenuItemView.OnItemSelectedListener() {
                    @Override public void onSelected() {
                        app.subscribePushChannel("User_Navigated_MoparConnect");
                        if (isCarKeyInstalled()) {
                            openCarKeyApp();
                        } else {
                            showMoparConnectScreen();
                        }
                    }
                }, null, false, false, 2));
        }

        boolean showUconnect = ((vin == null || vin.isEmpty()
            || VehicleModelCheck.isSupportedModel(currentVehicle.persHeroShotFile))
            && !app.getActiveVehicle().brand.matches("Alfa_Romeo"));

        if (showUconnect) {
            subItems.add(new MenuItemView(this, getString(R.string.Main_Menu_Menu_Items_UConnect), null,
                new MenuItemView.OnItemSelectedListener() {
                    @Override public void onSelected() {
                        app.subscribePushChannel("User_Navigated_Uconnect");
                        showUconnect();
                    }
                }, null, false, false, 2));
        }

        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Find_a_Dealer), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_FindDealer");
                    // The dealer and parking entries only request location permissions; the
                    // screens open from onRequestPermissionsResult with codes 2 and 3.
                    requestDealerPermission(false);
                }
            }, null, false, false, 2));
        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Parking_Reminder), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_ParkingReminder");
                    requestParkingPermission();
                }
            }, null, false, false, 2));

        MenuItemView assistance = new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Tools),
            R.drawable.icon_menu_tools, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Opened_Tools");
                }
            }, subItems, false, false, 1);
        menuItemsContainer.addView(assistance);
    }

    private void addLifestyleMenuItems(String vin) {
        List<MenuItemView> subItems = new ArrayList<MenuItemView>();

        subItems.add(new MenuItemView(this, currentVehicle.brandDisplay + " " + getStringSafe(R.string.Main_Menu_Menu_Items_Social), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_Social");
                    showSocialScreen();
                }
            }, null, false, false, 2));

        String partsGearTitle;
        // For the brand literal, the title is two separate strings joined with an ampersand; other
        // brands use one combined string.
        if (app.getActiveVehicle().brand.matches("Alfa_Romeo")) {
            partsGearTitle = getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Accessories)
                    + " & "
                    + getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Gear);
        } else {
            partsGearTitle = getStringSafe(R.string.Main_Menu_Menu_Items_Parts__Accessories___Gear);
        }
        subItems.add(new MenuItemView(this, partsGearTitle,
            null, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_PartsAccessoriesGear");
                    showPartsAndGear();
                }
            }, null, false, false, 2));

        // Example: a brand of "Some Brand" gives "some_brand". The heritage entry appears only
        // when that cache file already exists, so it can show up on a later rebuild.
        String baseName = currentVehicle.brand.toLowerCase(Locale.ENGLISH).replace(" ", "_");
        if (HeritageCacheBuilder.getCacheFile(baseName, app).exists()) {
            subItems.add(new MenuItemView(this,
                currentVehicle.brandDisplay + " " + getStringSafe(R.string.Main_Menu_Menu_Items_Heritage), null,
                new MenuItemView.OnItemSelectedListener() {
                    @Override public void onSelected() {
                        app.subscribePushChannel("User_Navigated_Heritage");
                        showHeritageScreen();
                    }
                }, null, false, false, 2));
        }
        // Coupons are hidden for the same brand literal.
        if (!app.getActiveVehicle().brand.matches("Alfa_Romeo")) {
            subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Coupons), null,
                new MenuItemView.OnItemSelectedListener() {
                    @Override public void onSelected() {
                        app.subscribePushChannel("User_Navigated_Coupons");
                        openCouponsWebView();
                    }
                }, null, false, false, 2));
        }

        MenuItemView lifestyle = new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Lifestyle),
            R.drawable.icon_menu_lifestyle, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Opened_Lifestyle");
                }
            }, subItems, false, false, 1);
        menuItemsContainer.addView(lifestyle);
    }

    private void addHelpMenuItems(String vin) {
        List<MenuItemView> subItems = new ArrayList<MenuItemView>();

        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_My_Profile), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_MyProfile");
                    showMyProfile();
                }
            }, null, false, false, 2));
        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Tutorial_Settings), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    showTutorialSettings();
                }
            }, null, false, false, 2));
        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_About), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_About");
                    showAbout();
                }
            }, null, false, false, 2));
        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Legal), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_Legal");
                    showLegal();
                }
            }, null, false, false, 2));
        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Privacy), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_Privacy");
                    showPrivacy();
                }
            }, null, false, false, 2));

        // The customer care entry appears only if this brand, language and market have that
        // article with a title; tapping it opens the document the same way as a search hit.
        final Article article = app.documentsProvider.findByResourceKey("screen_topic_cass_customer_care", 0,
            currentVehicle.brand, "BRAND", currentVehicle.language, currentVehicle.market);
        if (article != null && article.title != null) {
            subItems.add(new MenuItemView(this, article.title, null, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    showDocument(article, true, false, true);
                }
            }, null, false, false, 2));
        }

        MenuItemView help = new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Help_and_Settings),
            R.drawable.icon_menu_help, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Opened_HelpSettings");
                }
            }, subItems, false, false, 1);
        menuItemsContainer.addView(help);
    }

    /**
     * Rebuilds the My Vehicles group in place: the old view is removed and the new one goes back
     * to index 4. Only vehicles with status 3 get an entry, each passing its selected flag, and
     * Add Vehicle and Edit Vehicles always follow.
     */
    private void addMyVehiclesMenuItem(boolean expand) {
        menuItemsContainer.removeView(myVehiclesMenuItem);

        List<MenuItemView> subItems = new ArrayList<MenuItemView>();
        for (int i = 0; i < app.vehiclesProvider.getVehicles().size(); i++) {
            final VehicleInfo vehicle = app.vehiclesProvider.getVehicles().get(i);
            if (vehicle.status == 3) {
                MenuItemView item = new MenuItemView(this, MyVehiclesUtils.describeVehicle(vehicle), null,
                    new MenuItemView.OnItemSelectedListener() {
                        @Override public void onSelected() {
                            app.subscribePushChannel("User_Selected_Vehicle");
                            // A pick runs the animated path: the dashboard is shown, the menu
                            // closes after 50 ms and is rebuilt after 550 ms.
                            selectVehicle(vehicle, true, true, true);
                        }
                    }, null, false, vehicle.selected, 2);
                subItems.add(item);
            }
        }
        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Add_Vehicle), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_AddVehicle");
                    addVehicle();
                }
            }, null, false, false, 2));
        subItems.add(new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_Edit_Vehicles), null,
            new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Navigated_MyVehicles");
                    openVehicleManager();
                }
            }, null, false, false, 2));

        myVehiclesMenuItem = new MenuItemView(this, getStringSafe(R.string.Main_Menu_Menu_Items_My_Vehicles),
            R.drawable.icon_menu_my_vehicles, new MenuItemView.OnItemSelectedListener() {
                @Override public void onSelected() {
                    app.subscribePushChannel("User_Opened_MyVehicles");
                }
            }, subItems, expand, false, 1);
        menuItemsContainer.addView(myVehiclesMenuItem, 4);
    }

    /**
     * Registered in onResume for the download_service_intent action. When a broadcast carries
     * status_change 3 while the menu is open, the My Vehicles group is rebuilt with its expansion
     * kept, so vehicles that now meet the status rule appear.
     */
    public class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getInt("status_change") == 3 && menuOpen) {
                if (myVehiclesMenuItem.isExpanded()) {
                    addMyVehiclesMenuItem(true);
                } else {
                    addMyVehiclesMenuItem(false);
                }
            }
        }
    }

    /**
     * A session without an access token is reset before the label is chosen, and the label then
     * follows app.isLoggedIn(). A tap on the login label goes to the splash login, while a tap on
     * the logout label asks for confirmation.
     */
    public void addLogoutMenuItem() {
        menuItemsContainer.removeView(logoutMenuItem);

        final String logoutText = getString(R.string.Main_Menu_Misc_Logout);
        final String loginText = getString(R.string.Main_Menu_Misc_Login);
        boolean loggedIn = app.isLoggedIn() && AuthService.getAccessToken() != null;
        if (!loggedIn) {
            MoparApp.resetSession(app);
        }
        logoutMenuItem = new MenuItemView(this, app.isLoggedIn() ? logoutText : loginText, R.drawable.icon_menu_logout,
                new MenuItemView.OnItemSelectedListener() {
                    @Override public void onSelected() {
                        if (app.isLoggedIn()) {
                            app.subscribePushChannel("User_Navigated_Logout");
                            confirmLogout();
                        } else {
                            goToSplashLogin();
                        }
                    }
                }, null, false, false, 1);

        // childCount - 1 + 1 equals childCount, so the item is always appended at the end.
        int position = menuItemsContainer.getChildCount() - 1;
        menuItemsContainer.addView(logoutMenuItem, position + 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1111 with RESULT_OK wipes app data, starts a content sync without a listener,
        // and restarts at the splash screen, finishing this activity.
        if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
            CommonUtils.resetAppData(app, false, this);
            new ContentSyncTask(app, null).execute();
            Intent intent = new Intent(this, SplashAct.class);
            startActivity(intent);
            isActive = false;
            finish();
            overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
        }
    }

    /**
     * A launch intent exists only when the companion package is installed and has a launchable
     * activity.
     */
    private boolean isCarKeyInstalled() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.autonet.carkey");
        if (launchIntent == null) {
            return false;
        }
        return true;
    }

    /**
     * Tries the companion app's own URI scheme first, with this app's package in the query. If no
     * activity handles that view intent, it falls back to the package's launch intent.
     */
    private void openCarKeyApp() {
        try {
            Intent uiApiIntent = new Intent("android.intent.action.VIEW");
            uiApiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uiApiIntent.setData(Uri.parse("com.autonet.carkey://?moparapp=com.obdaren.mopar.ownersapp"));
            startActivity(uiApiIntent);
        } catch (ActivityNotFoundException ex) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.autonet.carkey");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }
    }

    /**
     * Sends launch_to 6 to the splash screen and finishes this activity, clearing isActive first.
     */
    public void goToSplashLogin() {
        Log.d("MainAct", "goToSplashLogin called");
        Intent intent = new Intent(this, SplashAct.class);
        intent.putExtra("launch_to", 6);
        startActivity(intent);
        isActive = false;
        finish();
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
    }

    /**
     * On confirm, the session is reset, the dashboard shows with an animated menu close, and the
     * login item and vehicle group are rebuilt so the login-gated entries drop out.
     */
    private void confirmLogout() {
        CommonUtils.showNativeDialog(null,
            getString(R.string.Log_In_Log_In_Logout_Confirmation),
            getString(android.R.string.cancel),
            getString(R.string.AppAlert_Alert_Content_Accept_Button),
            this, new CommonUtils.DialogCallback() {
                @Override public void onRetry() {}

                @Override public void onCancel() {
                    app.subscribePushChannel("User_Logout_Cancelled");
                }

                @Override
                public void onConfirm() {
                    app.subscribePushChannel("User_Logout_Confirmed");
                    MoparApp.resetSession(app);
                    showDashboard(true, true);
                    addLogoutMenuItem();
                    addMainMenuItems(app.getActiveVehicle().vin);
                }
            });
    }

    /**
     * Only the first video is checked; an empty list gives false.
     */
    private boolean hasMaintenanceVideos() {
        ArrayList<VideoItem> videos = app.videosProvider.getVideosForVehicle(currentVehicle.year, currentVehicle.brand,
            currentVehicle.model, currentVehicle.language, currentVehicle.market);
        return videos.size() > 0 && videos.get(0).url != null && videos.get(0).thumbnail != null;
    }

    /**
     * Pattern shared by most section methods: clear menuOpen, set the logo flag, drop the fragment
     * back stack and document history, start the close animation, then replace the content
     * container without a back entry.
     */
    protected void showSocialScreen() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new SocialFragment());
        transaction.commit();
    }

    protected void showMaintenanceVideos() {
        menuOpen = false;
        logoVisible = false;
        clearBackStack();
        closeMenu();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new ReferenceVideosFragment());
        transaction.commit();
    }

    /**
     * Opens the vehicle manager as a separate activity sliding up from the bottom; onResume later
     * picks up any change of active vehicle.
     */
    public void openVehicleManager() {
        Intent intent = new Intent(this, VehiclesManagerActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.still);
    }

    /**
     * Unlike the other sections, it keeps the back stack. withAnimation on phones pushes a back
     * entry and shows the back arrow. On tablets the list is wrapped in ReferenceFragment2 with
     * the same categories and gets no back entry.
     */
    public void showReferenceList(boolean withAnimation, boolean isSubCategory) {
        menuOpen = false;
        logoVisible = false;
        closeMenu();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ArrayList<ReferenceCategory> categories = ReferenceListBuilder.loadRecommendedCategories(app);
        ReferenceRecommendedFragment fragment = new ReferenceRecommendedFragment();
        fragment.setCategories(categories, isSubCategory);
        if (withAnimation) {
            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                R.anim.slide_from_left, R.anim.slide_to_right);
            if (!MoparApp.isTabletDevice()) {
                transaction.addToBackStack((String) null);
                showBackButton();
            }
        }
        if (MoparApp.isTabletDevice()) {
            tabletReferenceFragment = new ReferenceFragment2();
            tabletReferenceFragment.setBarData(fragment, categories);
            transaction.replace(R.id.main_content_container, tabletReferenceFragment);
        } else {
            transaction.replace(R.id.main_content_container, fragment);
        }
        transaction.commit();
    }

    /**
     * fromDash passes showBackArrow to the fragment and pushes a back entry, so back returns to
     * the dashboard; from the menu neither happens. Section code 5 routes back presses to this
     * fragment.
     */
    public void showMaintenanceScreen(boolean fromDash) {
        menuOpen = false;
        logoVisible = true;
        maintenanceFragment = new MaintenanceContainerFragment();
        currentSectionId = 5;
        clearBackStack();
        closeMenu();
        if (fromDash) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("showBackArrow", true);
            maintenanceFragment.setArguments(bundle);
        }
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, maintenanceFragment);
        if (fromDash) {
            transaction.addToBackStack((String) null);
        }
        transaction.commit();
    }

    private void showServiceContract() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new ServiceContractFragment());
        transaction.commit();
    }

    private void showMoparConnectScreen() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new MoparConnectFragment());
        transaction.commit();
    }

    /**
     * Without network, a dialog offers retry, which calls back with the same VIN and flag.
     * showMainScreen true closes the menu and replaces content; false shows the back arrow and
     * pushes a back entry with slide animations.
     */
    public void showRecalls(final String vin, final boolean showMainScreen) {
        if (!CommonUtils.isNetworkAvailable((Context) this)) {
            CommonUtils.showNoInternetDialog(this, new CommonUtils.DialogCallback() {
                @Override public void onCancel() {}

                @Override public void onConfirm() {}

                @Override public void onRetry() {
                    showRecalls(vin, showMainScreen);
                }
            });
        } else {
            menuOpen = false;
            logoVisible = true;
            clearBackStack();
            if (showMainScreen) {
                closeMenu();
            } else {
                showBackButton();
            }
            currentSectionId = 7;
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!showMainScreen) {
                transaction.addToBackStack((String) null);
                transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                        R.anim.slide_from_left, R.anim.slide_to_right);
            }
            everyDayCareFragment = new RecallsFragment();
            everyDayCareFragment.setVin(vin);
            transaction.replace(R.id.main_content_container, everyDayCareFragment).commit();
        }
    }

    protected void showHeritageScreen() {
        menuOpen = false;
        logoVisible = true;

        clearBackStack();
        closeMenu();
        heritageFragment = new HeritageFragment();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, heritageFragment);
        transaction.commit();
    }

    /**
     * The coupon address comes from the Parse config key couponURL; a null or empty value falls
     * back to a fixed address.
     */
    private void openCouponsWebView() {
        String title = getResources().getString(R.string.Push_Notifications_Content_Window_Title);
        String url = ParseConfig.getCurrentConfig().getString("couponURL");
        if (url == null || url.isEmpty()) {
            url = "http://coupons.example/coupons";
        }
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * The edit vehicle screen goes into overlay_container over the content, with a back entry so
     * that back removes it; slide animations are used only on phones.
     */
    public void showMyVehiclesOverlay() {
        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (!MoparApp.isTabletDevice()) {
            t.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                R.anim.slide_from_left, R.anim.slide_to_right);
        }
        t.replace(R.id.overlay_container, new EditVehicleFragment());
        t.addToBackStack((String) null);
        t.commit();
    }

    /**
     * Needs network; the dialog's retry calls this method again.
     */
    protected void openJeepWave() {
        if (!CommonUtils.isNetworkAvailable((Context) this)) {
            CommonUtils.showNoInternetDialog(this, new CommonUtils.DialogCallback() {
                @Override public void onCancel() {}

                @Override public void onConfirm() {}

                @Override public void onRetry() {
                    openJeepWave();
                }
            });
        } else {
            Intent intent = new Intent(getApplicationContext(), JeepWaveWebViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * Same network check and retry as the other online screens before the privacy screen is shown.
     */
    protected void showPrivacy() {
        if (!CommonUtils.isNetworkAvailable((Context) this)) {
            CommonUtils.showNoInternetDialog(this, new CommonUtils.DialogCallback() {
                @Override public void onCancel() {}

                @Override public void onConfirm() {}

                @Override public void onRetry() {
                    showPrivacy();
                }
            });
        } else {
            menuOpen = false;
            logoVisible = true;
            clearBackStack();
            closeMenu();
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content_container, new PrivacyFragment());
            transaction.commit();
        }
    }

    protected void showLegal() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new TermsFragment());
        transaction.commit();
    }

    public void showMyProfile() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        currentSectionId = 6;
        profileFragment = new MyProfileFragment();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, profileFragment);
        transaction.commit();
    }

    public void showTutorialSettings() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new TutorialSettingsFragment());
        transaction.commit();
    }

    public void showAbout() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new AboutFragment());
        transaction.commit();
    }

    private void showPartsAndGear() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new PartsFragment());
        transaction.commit();
    }

    /**
     * Request code 3 is the one onRequestPermissionsResult matches to open the parking screen, and
     * only when the permission is granted.
     */
    protected void requestParkingPermission() {
        PermissionHelper.requestPermissions(this, 3,
                new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION });
    }

    /**
     * Play services are checked after the menu closes and the back stack is cleared; on failure an
     * error dialog is shown and the content stays. commitAllowingStateLoss lets the commit proceed
     * even if the activity state was already saved, which can happen when this runs from a
     * permission result.
     */
    protected void showParkingReminder() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();

        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            CommonUtils.showPlayServicesError(this, result);
        } else {
            currentSectionId = 2;
            parkingReminderFragment = new ParkingReminderFragment2();
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content_container, parkingReminderFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Request code 2 leads to showFindDealer(false) in onRequestPermissionsResult.
     */
    public void requestDealerPermission(boolean fromDash) {
        PermissionHelper.requestPermissions(this, 2,
            new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION });
    }

    /**
     * Same Play services check as the parking screen, with section code 1. fromDash adds
     * showBackArrow and a back entry, as in showMaintenanceScreen.
     */
    public void showFindDealer(boolean fromDash) {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();

        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            CommonUtils.showPlayServicesError(this, result);
        } else {
            currentSectionId = 1;
            findDealerFragment = new FindDealerFragment();
            if (fromDash) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("showBackArrow", true);
                findDealerFragment.setArguments(bundle);
            }
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content_container, findDealerFragment);
            if (fromDash) {
                transaction.addToBackStack((String) null);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Section code 0.
     */
    protected void showUconnect() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        currentSectionId = 0;

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new UConnectFragment());
        transaction.commit();
    }

    /**
     * Section code 4. None of the back handlers checks this code, so back presses here take the
     * default path.
     */
    protected void showRoadsideAssistance() {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();
        currentSectionId = 4;
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new RoadsideFragment());
        transaction.commit();
    }

    /**
     * Section code 3 sends back presses to the fragment's isValid. fromDash adds showBackArrow and
     * a back entry.
     */
    public void showAccidentAssistant(boolean fromDash) {
        menuOpen = false;
        logoVisible = true;
        clearBackStack();
        closeMenu();

        currentSectionId = 3;
        accidentAssistantFragment = new AccidentAssistantFragment2();
        if (fromDash) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("showBackArrow", true);
            accidentAssistantFragment.setArguments(bundle);
        }

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, accidentAssistantFragment);
        if (fromDash) {
            transaction.addToBackStack((String) null);
        }
        transaction.commit();
    }

    /**
     * updateBackButton picks the back arrow or the menu button from the fragment manager's back
     * stack count.
     */
    protected void showAlphabeticalIndex() {
        menuOpen = false;
        logoVisible = false;
        clearBackStack();
        closeMenu();

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, new IndexReferenceFragment());
        transaction.commit();
        updateBackButton();
    }

    /**
     * As in showReferenceList, tablets wrap the category list in ReferenceFragment2, while phones
     * show it directly.
     */
    protected void showCategories() {
        menuOpen = false;
        logoVisible = false;
        clearBackStack();
        closeMenu();

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        ArrayList<ReferenceCategory> categories = ReferenceListBuilder.loadCategories(app);

        CategoryReferenceFragment fragment = new CategoryReferenceFragment();
        fragment.setCategories(categories, false);

        if (MoparApp.isTabletDevice()) {
            tabletReferenceFragment = new ReferenceFragment2();
            tabletReferenceFragment.setBarData(fragment, categories);
            transaction.replace(R.id.main_content_container, tabletReferenceFragment);
        } else {
            transaction.replace(R.id.main_content_container, fragment);
        }
        transaction.commit();
    }

    /**
     * Phone transition driven by menuProgress. Example at progress 0.25 with widthScale 2: menu
     * button state 25, menu alpha 0.25, title and right buttons at alpha and scale 0.75, and a
     * hero offset of round(2 x 75) = 150 px, so the hero container is 150 px taller than
     * heroShotHeight.
     */
    private void applyMenuTransition(LinearLayout.LayoutParams params, float widthScale, float heightScale) {
        titleBarMenuButton.setState(100.0f * menuProgress);
        mainMenuContainer.setAlpha(menuProgress);

        if (logoVisible) {
            titleBarLogo.setAlpha(menuProgress);
            titleBarLogo.setScaleX(menuProgress);
            titleBarLogo.setScaleY(menuProgress);
        }
        titleBarTitle.setAlpha(1.0f - menuProgress);
        titleBarTitle.setScaleX(1.0f - menuProgress);
        titleBarTitle.setScaleY(1.0f - menuProgress);

        titleBarRightButton.setAlpha(1.0f - menuProgress);
        titleBarRightButton.setScaleX(1.0f - menuProgress);
        titleBarRightButton.setScaleY(1.0f - menuProgress);

        titleBarRightTextButton.setAlpha(1.0f - menuProgress);
        titleBarRightTextButton.setScaleX(1.0f - menuProgress);
        titleBarRightTextButton.setScaleY(1.0f - menuProgress);

        int y = Math.round(widthScale * (100.0f - (100.0f * menuProgress)));
        menuHeroShotContainer.setTranslationY(y);
        params.height = y + heroShotHeight;
        menuHeroShotContainer.setLayoutParams(params);

        // Items and footer slide by heightScale percent. At progress 0 with heightScale 20 they
        // sit 2000 px down, off a 2000 px tall screen.
        y = Math.round(heightScale * (100.0f - (100.0f * menuProgress)));
        menuItemsContainer.setTranslationY(y);
        menuFooter.setTranslationY(y);
    }

    /**
     * Tablet transition: the menu and the overlay fade with progress, and the sliding panel widens
     * to floor(progress x halfWidth), e.g. 0.5 x 640 = 320 px. The hero keeps half the screen
     * width.
     */
    protected void applyTabletMenuTransition(
        LinearLayout.LayoutParams menuParams, LinearLayout.LayoutParams heroshotParams, int halfWidth) {
        mainMenuContainer.setAlpha(menuProgress);
        tabletContentOverlay.setAlpha(menuProgress);

        if (menuParams != null) {
            menuParams.width = (int)Math.floor(menuProgress * halfWidth);
            tabletSlidingPanel.setLayoutParams(menuParams);
        }

        heroshotParams.width = halfWidth;
        menuHeroShotContainer.setLayoutParams(heroshotParams);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Loads a hero only if a source exists: a user photo file in the private user_photos directory
     * or, when there is no user photo, a non-empty etag recorded for the hero URL. Nothing loads
     * during a vehicle switch or once a hero is loaded.
     */
    public void refreshHeroImage() {
        if (currentVehicle != null) {
            boolean userPhoto = false;
            boolean processedHero = false;
            if (currentVehicle.userPhoto != null) {
                userPhoto = new File(getDir("user_photos", 0), currentVehicle.userPhoto).exists();
            } else if (currentVehicle.heroShot != null){
                String resized = app.imagesProvider.getEtagByUrl(currentVehicle.heroShot);
                if (resized != null && !resized.isEmpty()) {
                    processedHero = true;
                }
            }
            if (!userPhoto && !processedHero) {
                Log.d("MainAct", "No user photo or processed hero shots found");
            } else if (!isVehicleSwitching && !heroShotLoaded) {
                loadHeroImage();
            }
        }
    }

    /**
     * A user photo takes priority over the vehicle's hero shot.
     */
    private void loadHeroImage() {
        if (currentVehicle.userPhoto != null) {
            loadUserPhotoHero();
        } else {
            loadRemoteHero();
        }
    }

    /**
     * Portrait only. The image is cleared first, and once the file decodes the container takes the
     * bitmap's full height with no margins, plus the user-photo spacing dimensions.
     */
    private synchronized void loadUserPhotoHero() {
        if (!heroShotLoaded && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (currentVehicle != null && currentVehicle.userPhoto != null) {
                menuHeroShotView.setImageBitmap(null);
                menuHeroShotView.setVisibility(View.VISIBLE);

                File file = new File(getDir("user_photos", 0), currentVehicle.userPhoto);
                Glide.with(instance).load(file).asBitmap().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(menuHeroShotView) {
                    @Override public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                        super.onResourceReady(resource, transition);
                        int height = resource.getHeight();
                        menuHeroShotView.setBackgroundColor(getResources().getColor(R.color.transparent));

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)menuHeroShotContainer.getLayoutParams();
                        params.topMargin = 0;
                        params.bottomMargin = 0;
                        params.height = height;
                        // Recorded so applyMenuTransition offsets from the real bitmap height.
                        heroShotHeight = height;
                        menuHeroShotContainer.setLayoutParams(params);

                        params = (LinearLayout.LayoutParams)menuItemsContainer.getLayoutParams();
                        params.topMargin = getResources().getDimensionPixelSize(R.dimen.menu_hero_shot_user_bot_margin);
                        menuItemsContainer.setLayoutParams(params);

                        menuContainer.setPadding(0, getResources().getDimensionPixelSize(R.dimen.menu_container_user_padding), 0, 0);
                        heroShotLoaded = true;
                    }
                });
            }
        }
    }

    /**
     * Loads idnUrl + heroShot through ImageUrl, caching the transformed result on disk and
     * center-cropping it into the view; applyHeroBitmap then fits the layout to the bitmap.
     */
    private void loadRemoteHero() {
        if (!heroShotLoaded && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (currentVehicle != null && currentVehicle.heroShot != null) {
                menuHeroShotView.setImageBitmap(null);
                menuHeroShotView.setVisibility(View.VISIBLE);
                Glide.with(instance)
                    .load(new ImageUrl(MoparApp.idnUrl + currentVehicle.heroShot))
                    .asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                    .centerCrop().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(menuHeroShotView) {
                        @Override public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                            super.onResourceReady(resource, transition);
                            applyHeroBitmap(resource);
                        }
                    });
            }
        }
    }

    /**
     * Crops the hero with negative margins taken from the offsets {top, bottom}. Example: a 600 px
     * bitmap with offsets {100, 450} gets topMargin -100 and bottomMargin -150, leaving a 350 px
     * band covering rows 100 to 450. With no offsets, topMargin is 0 and bottomMargin is -600, so
     * the next view starts at the hero's top.
     */
    private void applyHeroBitmap(Bitmap heroBitmap) {
        int originalHeight = heroBitmap.getHeight();
        menuHeroShotView.setBackgroundColor(getResources().getColor(R.color.transparent));
        int[] marginSizes = app.imagesProvider.getOffsets(currentVehicle.heroShot);
        int topMargin = 0;
        int bottomMargin = 0;
        if (marginSizes != null) {
            topMargin = marginSizes[0];
            bottomMargin = marginSizes[1];
        }
        LinearLayout.LayoutParams params =
            (LinearLayout.LayoutParams)menuHeroShotContainer.getLayoutParams();
        params.topMargin = -topMargin;
        params.bottomMargin = -(originalHeight - bottomMargin);
        params.height = originalHeight;
        heroShotHeight = originalHeight;
        menuHeroShotContainer.setLayoutParams(params);

        params = (LinearLayout.LayoutParams)menuItemsContainer.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.menu_hero_shot_tweddle_bot_margin);
        menuItemsContainer.setLayoutParams(params);

        menuContainer.setPadding(0,
            getResources().getDimensionPixelSize(R.dimen.menu_container_tweddle_padding), 0, 0);
        heroShotLoaded = true;
    }

    /**
     * The brand lookup gives a VehicleInfo whose heroShot is loaded straight into target; a
     * missing brand or hero leaves target as it is.
     */
    private void loadVehicleImage(String brand, ImageView target) {
        VehicleInfo vehicle = app.brandsProvider.getBrand(brand);
        if (vehicle != null && vehicle.heroShot != null) {
            Glide.with(this)
                .load(new ImageUrl(MoparApp.idnUrl + vehicle.heroShot))
                .asBitmap()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                .into(target);
        }
    }

    /**
     * Three cases. With no network, a retry dialog is shown. With an empty app.vehicles, a content
     * sync starts and a server error dialog appears whose confirm calls this again. Otherwise,
     * logged-in users go to FoundVehiclesActivity with intent_pass_through and all others go to
     * AddVehicleActivity.
     */
    public void addVehicle() {
        if (!CommonUtils.isNetworkAvailable((Context) this)) {
            CommonUtils.showNoInternetDialog(this, new CommonUtils.DialogCallback() {
                @Override public void onCancel() {}

                @Override public void onConfirm() {}

                @Override public void onRetry() {
                    addVehicle();
                }
            });
        } else if (app.vehicles.size() == 0) {
            new ContentSyncTask(app, this).execute();
            CommonUtils.showMoparDialog(
                getString(R.string.AppAlert_Alert_Content_General_ServerError)
                    + " " + getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain),
                null,
                getString(android.R.string.cancel),
                getString(R.string.AppAlert_Alert_Content_General_TryAgain),
                this,
                new CommonUtils.DialogCallback() {
                    @Override public void onRetry() {}

                    @Override public void onCancel() {}

                    @Override public void onConfirm() {
                        addVehicle();
                    }
                }
            );
        } else {
            if (app.isLoggedIn()) {
                Intent intent = new Intent(this, FoundVehiclesActivity.class);
                intent.putExtra("intent_pass_through", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.still);
            }  else {
                Intent intent = new Intent(this, AddVehicleActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.still);
            }
        }
    }

    /**
     * Always makes a new DashboardFragment after clearing the back stack. showMainScreen with
     * showAnimation posts closeMenu 50 ms later, and showMainScreen alone snaps the menu shut
     * through resetMenuLayout. Without showMainScreen the menu views are left as they are, though
     * menuOpen is still set false.
     */
    public void showDashboard(boolean showMainScreen, boolean showAnimation) {
        menuOpen = false;

        logoVisible = true;
        clearBackStack();

        vehiclesFragment = new DashboardFragment();

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_container, vehiclesFragment);
        transaction.commit();

        if (showMainScreen) {
            if (showAnimation) {
                getHandler().postDelayed(new Runnable() {
                    @Override public void run() {
                        closeMenu();
                    }
                }, 50L);
            } else {
                resetMenuLayout();
            }
        }
    }

    /**
     * Width in pixels of the default display in its current rotation. The menu methods read it on
     * each call, so a rotation is picked up.
     */
    public int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Returns an empty string and logs when the id is missing, so menu titles never get null.
     */
    public String getStringSafe(int resourceId) {
        String result = "";
        try {
            result = getResources().getString(resourceId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * getDimension returns pixels as a float, and Math.round gives the nearest int, e.g. 10.6
     * becomes 11.
     */
    public int getDimensionRounded(int resourceId) {
        return Math.round(getResources().getDimension(resourceId));
    }

    public org.joda.time.DateTime getClock() {
        return clock;
    }

    /**
     * Throws FileNotFoundException with the path when the file is missing. Otherwise the buffer is
     * sized from available(), filled by one read, and decoded with the platform default charset.
     */
    public String readFileAsString(File file) throws IOException {
        InputStream is = null;
        if (file.exists()) {
            is = new FileInputStream(file);
        } else {
            throw new FileNotFoundException(file.getPath());
        }
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();

        return new String(buffer);
    }

    /**
     * Removes the first h1 element. The opening tag must have a space after h1, so a bare <h1> is
     * not found; closing tags are tried in lower case, then upper case. Example: "x<h1
     * id=a>T</h1>y" becomes "xy". replace drops every identical copy of that header, and when no
     * match is found the input comes back unchanged.
     */
    public String stripH1Header(String original) {
        int start = original.indexOf("<h1 ");
        if (start == -1) {
            start = original.indexOf("<H1 ");
            if (start == -1) {
                return original;
            }
        }
        int end = original.indexOf("</h1>", start);
        if (end == -1) {
            end = original.indexOf("</H1>", start);
            if (end == -1) {
                return original;
            }
        }
        // "</h1>" and "</H1>" are both five characters, so end moves past either closing tag and
        // substring spans the whole element.
        end += "</h1>".length();
        String header = original.substring(start, end);
        String result = original;
        if (header != null && !header.isEmpty()) {
            result = original.replace(header, "");
        }
        return result;
    }

    /**
     * Reads the template_general.html asset the same way, sizing the buffer from available().
     */
    public String readTemplateHtml() throws IOException {
        InputStream is = getAssets().open("template_general.html");
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();

        return new String(buffer);
    }

    /**
     * Returns null and logs when the drawable id is missing.
     */
    public Drawable getDrawableSafe(int resourceId) {
        Drawable result = null;
        try {
            result = getResources().getDrawable(resourceId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On tablets the topic goes to the reference wrapper only while it is added; otherwise nothing
     * happens. Phones push a ReferenceFragment for the category, with slide animations and a back
     * entry.
     */
    public void showCategory(ReferenceCategory category) {
        app.subscribePushChannel("User_Opened_Content_Category");
        menuOpen = false;
        logoVisible = false;
        if (MoparApp.isTabletDevice()) {
            if (tabletReferenceFragment != null && tabletReferenceFragment.isAdded()) {
                tabletReferenceFragment.showTopic(category);
            }
        } else {
            showBackButton();
            ReferenceFragment fragment = new ReferenceFragment();
            fragment.setCategory(category);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                R.anim.slide_from_left, R.anim.slide_to_right)
                .addToBackStack((String) null)
                .replace(R.id.main_content_container, fragment)
                .commit();
        }
    }

    /**
     * Generic push onto the content container, with a back entry and slide animations; screenId
     * becomes currentSectionId. The logo is hidden for every fragment except document screens.
     */
    public void showFragment(android.support.v4.app.Fragment fragment, int screenId) {
        menuOpen = false;
        currentSectionId = screenId;
        showBackButton();
        if (!(fragment instanceof ReferenceDocumentFragment)) {
            titleBarLogo.setVisibility(View.INVISIBLE);
        }
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                R.anim.slide_from_left, R.anim.slide_to_right)
            .replace(R.id.main_content_container, fragment)
            .addToBackStack((String) null)
            .commit();
    }

    /**
     * From the menu, the post replaces the content with no back entry and the menu closes.
     * Otherwise the back arrow shows and a back entry with slide animations is pushed.
     */
    public void showSocialPost(FeedItem post, boolean fromMenu) {
        menuOpen = false;
        logoVisible = true;
        if (fromMenu) {
            closeMenu();
        } else {
            showBackButton();
            titleBarLogo.setVisibility(View.INVISIBLE);
        }
        SocialFeedFragment fragment = new SocialFeedFragment();
        fragment.setPost(post);
        if (!fromMenu) {
            getSupportFragmentManager().beginTransaction().addToBackStack((String) null).setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                R.anim.slide_from_left, R.anim.slide_to_right)
                    .replace(R.id.main_content_container, fragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_container, fragment).commit();
        }
    }

    /**
     * Empties document history and pops the back stack. A null name with flag 1
     * (FragmentManager.POP_BACK_STACK_INCLUSIVE) pops every entry; the pop is queued, not
     * immediate.
     */
    private void clearBackStack() {
        detailStack.clear();
        backStackDepth = 0;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack(null, 1);
        }
    }

    /**
     * fromMenu closes the menu and replaces without a back entry; otherwise phones show the back
     * arrow, and a back entry is pushed. isFromSearch clears history first. A normal open appends
     * the article, so opening A then B gives [A, B] and depth 2, while fromHistory raises the
     * depth without appending.
     */
    public void showDocument(Article article, boolean fromMenu, boolean fromHistory, boolean isFromSearch) {
        menuOpen = false;
        logoVisible = false;
        if (fromMenu) {
            closeMenu();
        } else {
            if (!MoparApp.isTabletDevice()) {
                showBackButton();
            }
        }
        ReferenceDocumentFragment fragment = new ReferenceDocumentFragment();
        fragment.setDocument(article);
        if (isFromSearch) {
            clearBackStack();
        }
        if (!fromHistory) {
            detailStack.addLast(article);
            backStackDepth = detailStack.size();
        } else {
            backStackDepth++;
        }
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fromMenu) {
            transaction.addToBackStack((String) null);
            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                R.anim.slide_from_left, R.anim.slide_to_right);
        }
        transaction.replace(R.id.main_content_container, fragment).commit();
    }

    /**
     * Tablets always show the menu button; phones show the back arrow while the fragment manager
     * holds any back entry.
     */
    public void updateBackButton() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && !MoparApp.isTabletDevice()) {
            showBackButton();
        } else {
            showMenuButton();
        }
    }

    /**
     * Hides the menu button and the left text button, and reinstalls onBackPressed on the left
     * image button.
     */
    public void showBackButton() {
        titleBarMenuButton.setVisibility(View.GONE);
        titleBarLeftButton.setVisibility(View.VISIBLE);
        titleBarLeftTextButton.setVisibility(View.GONE);
        titleBarLeftButton.setImageResource(R.drawable.icon_sub_back);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public void showMenuButton() {
        titleBarLeftButton.setVisibility(View.GONE);
        titleBarMenuButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // A search left with text is tracked before any other back handling.
        if (isSearchActive && !manualSearchEntry.getText().toString().isEmpty()) {
            manualSearchEntry.trackSearchTerm();
        }
        Log.d("MAINACT", "Backstack size: " + getSupportFragmentManager().getBackStackEntryCount());
        if (connectionHelper.isAnyShowing()) {
            connectionHelper.dismissMainMenu();
        }
        // Each section fragment gets the back press first. Every check needs its own
        // currentSectionId (1 dealer, 2 parking, 3 accident, 5 maintenance, 6 profile, 7 recalls)
        // and its fragment field set, so at most one handler runs. When that handler consumes the
        // press, nothing else happens. Otherwise an open menu closes; a back stack count of 0 asks
        // to exit; anything else lowers backStackDepth by one and uses the default back handling.
        if (!isAccidentAssistantVisible()
                && !isParkingReminderVisible()
                && !isMaintenanceVisible()
                && !isProfileVisible()
                && !isEveryDayCareVisible()
                && !isFindDealerVisible()) {
            CommonUtils.hideKeyboard(this);
            if (isMenuOpen()) {
                closeMenu();
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                CommonUtils.showExitDialog(this);
            } else {
                // Decremented before super.onBackPressed pops the fragment back stack.
                backStackDepth--;
                super.onBackPressed();
            }
            updateBackButton();
        }
    }

    /**
     * Each check short-circuits, so the fragment's own method runs only when the section code
     * matches and the fragment is attached; a true result counts as the press being consumed.
     */
    private boolean isAccidentAssistantVisible() {
        return currentSectionId == 3
            && accidentAssistantFragment != null && accidentAssistantFragment.isAdded()
            && accidentAssistantFragment.isValid();
    }

    private boolean isMaintenanceVisible() {
        return currentSectionId == 5
            && maintenanceFragment != null && maintenanceFragment.isAdded()
            && maintenanceFragment.isValid();
    }

    /**
     * Parking and recalls call handleBackPressed, while accident, maintenance, profile and dealer
     * call isValid; onBackPressed treats any true result the same way.
     */
    private boolean isParkingReminderVisible() {
        return currentSectionId == 2
                && parkingReminderFragment != null && parkingReminderFragment.isAdded()
                && parkingReminderFragment.handleBackPressed();
    }

    private boolean isProfileVisible() {
        return currentSectionId == 6
            && profileFragment != null && profileFragment.isAdded()
            && profileFragment.isValid();
    }

    private boolean isEveryDayCareVisible() {
        return currentSectionId == 7
            && everyDayCareFragment != null && everyDayCareFragment.isAdded()
            && everyDayCareFragment.handleBackPressed();
    }

    private boolean isFindDealerVisible() {
        return currentSectionId == 1
            && findDealerFragment != null && findDealerFragment.isAdded()
            && findDealerFragment.isValid();
    }

    /**
     * Plays a downloaded copy from the app's private videos directory when the videos provider has
     * a file name for this id; otherwise streams the id as a URL. The leading slash in the child
     * name still resolves inside that directory.
     */
    public void playVideo(String id, String title) {
        app.subscribePushChannel("User_Video_Selected");
        VideoItem video = app.videosProvider.getVideoByUrl(id);
        if (video != null && video.file != null && !video.file.isEmpty()) {
            File file = new File(app.getDir("videos", MODE_PRIVATE), "/" + video.file);
            Uri uri = Uri.fromFile(file);
            launchMediaPlayer(uri, title);
        } else {
            playVideoUrl(id, title);
        }
    }

    /**
     * Starts MediaPlayerActivity with the uri, auto_pause true, loop false, and the title under
     * datitle.
     */
    public void launchMediaPlayer(Uri uri, String title) {
        Intent intent = new Intent(this, MediaPlayerActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("auto_pause", true);
        intent.putExtra("loop", false);
        intent.putExtra("datitle", title);
        startActivity(intent);
    }

    /**
     * Streams only with network. The dialog's retry goes through playVideo, which checks for a
     * local copy again.
     */
    public void playVideoUrl(final String url, final String title) {
        if (CommonUtils.isNetworkAvailable((Context) app)) {
            Uri uri = Uri.parse(url);
            launchMediaPlayer(uri, title);
        } else {
            CommonUtils.showNoInternetDialog(this, new CommonUtils.DialogCallback() {
                @Override public void onConfirm() {}

                @Override public void onCancel() {}

                @Override public void onRetry() {
                    playVideo(url, title);
                }
            });
        }
    }

    /**
     * Any failure to start a viewer, such as ActivityNotFoundException, is swallowed and nothing
     * is shown.
     */
    public void openUrlInBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Whenever a change arrives while in landscape, whatever the current screen, the heritage
     * intro dialog is closed if that fragment is attached, and the slideshow activity starts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (heritageFragment != null && heritageFragment.isAdded()) {
                heritageFragment.closeIntroDialog();
            }
            openHeritageSlideshow();
        }
    }

    private void openHeritageSlideshow() {
        Intent intent = new Intent(getApplicationContext(), HeritageSlideshowActivity.class);
        startActivity(intent);
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Returns the cached pick if there is one. Otherwise it takes a random subcategory of the
     * screen_recommended checklist, walks random subcategories down to a leaf, and picks a random
     * document there. Example: 4 subcategories and Math.random() 0.6 give index (int)2.4 = 2. A
     * null vehicle or a missing checklist gives null.
     */
    public Article pickRecommendedDocument() {
        if (recommendedDocument != null) {
            return recommendedDocument;
        }

        if (currentVehicle == null) {
            return null;
        }
        ReferenceCategory screenCategory = app.checklistsProvider.getChecklistByResourceKey("screen_recommended",
            currentVehicle.year, currentVehicle.brand, currentVehicle.model, currentVehicle.language, currentVehicle.market);
        if (screenCategory == null) {
            return null;
        }

        int categoryCount = screenCategory.subcategories.length;
        int categoryIndex = (int)(Math.random() * categoryCount);
        recommendedCategory = app.categoriesProvider.getCategoryByGuid(screenCategory.subcategories[categoryIndex],
            currentVehicle.year, currentVehicle.brand, currentVehicle.model, currentVehicle.language, currentVehicle.market);

        // Descend into random subcategories until a leaf category is reached
        while (recommendedCategory.subcategories != null) {
            categoryIndex = (int)(recommendedCategory.subcategories.length * Math.random());
            recommendedCategory = app.categoriesProvider.getCategoryByGuid(recommendedCategory.subcategories[categoryIndex],
                currentVehicle.year, currentVehicle.brand, currentVehicle.model, currentVehicle.language, currentVehicle.market);
        }

        // The leaf's documents array gives the final pick, looked up by GUID for the vehicle's
        // year, brand, model, language and market.
        categoryIndex = (int)(recommendedCategory.documents.length * Math.random());
        recommendedDocument = app.documentsProvider.findByGuid(recommendedCategory.documents[categoryIndex],
            currentVehicle.year, currentVehicle.brand, currentVehicle.model, currentVehicle.language, currentVehicle.market);
        return recommendedDocument;
    }

    /**
     * Code 2 opens the dealer screen whatever the grant result. Code 3 opens parking only when the
     * first permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2:
                showFindDealer(false);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showParkingReminder();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs the VIN eligibility request off the UI thread and stores the result as a flag on the
     * vehicle. On success it rebuilds the vehicle group, so the wave entry follows the new flag.
     */
    public class JeepWaveValidationTask extends AsyncTask<Void, Void, Boolean> {
        VehicleInfo vehicle;

        public JeepWaveValidationTask(VehicleInfo vehicle) {
            this.vehicle = vehicle;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpsURLConnection conn = null;
            try {
                String requestUrl = MoparApp.jeepUrl
                    + String.format("/api/v1/jeepWaveStatus?vinNumber=%s", vehicle.vin);
                URL url = new URL(requestUrl);
                Log.d("JEEPWAVE", "vin validation url: " + requestUrl);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // HTTP Basic authorization built from a fixed credential string, Base64-encoded
                // with NO_WRAP so no line break ends up in the header value.
                conn.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString("<JEEP_WAVE_USERNAME>:<JEEP_WAVE_PASSWORD>".getBytes(), Base64.NO_WRAP));
                conn.setRequestProperty("Accept", "application/json");
                conn.connect();
                Log.d("JEEPWAVE", "Vin validation response status code: "
                    + Integer.toString(conn.getResponseCode()));
                // Any status other than 200 returns false without touching the stored flag.
                if (conn.getResponseCode() != 200) {
                    return false;
                }

                String response = CommonUtils.readStream(conn.getInputStream());
                JSONObject json = new JSONObject(response);
                Boolean isEligible = false;
                // A body with vinVerificationResponse sets eligibility; otherwise errorCode and
                // errorMessage are logged and the vehicle is marked not eligible. getString throws
                // JSONException when a key is absent, which also ends in false and leaves the flag
                // unchanged.
                if (json.has("vinVerificationResponse")) {
                    isEligible = json.getBoolean("vinVerificationResponse");
                } else {
                    String errorCode = json.getString("errorCode");
                    Log.d("JEEPWAVE", "Error code: " + errorCode);
                    String errorMessage = json.getString("errorMessage");
                    Log.d("JEEPWAVE", "Error message: " + errorMessage);
                }
                if (isEligible) {
                    Log.d("JEEPWAVE", "VIN eligible");
                    MoparApp.getInstance().updateVehicleFlag(vehicle, "jeep_wave_eligible", true);
                } else {
                    Log.d("JEEPWAVE", "VIN not eligible");
                    MoparApp.getInstance().updateVehicleFlag(vehicle, "jeep_wave_eligible", false);
                }
                vehicle = MoparApp.getInstance().getActiveVehicle();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // true means the request and parse succeeded, whether or not the VIN was eligible.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Menu work happens only while the activity is still active. When known ids exist and
            // the user is logged in, the user's vehicles are refreshed on a plain thread, and
            // addMainMenuItems then rebuilds the vehicle group on the UI thread without waiting
            // for that refresh.
            if (success && MainAct.isActive) {
                if (MoparApp.knownIds != null && !MoparApp.knownIds.isEmpty() && app.isLoggedIn()) {
                    new Thread(new Runnable() {
                        @Override public void run() {
                            OwnersApi.getUserVehicles(app, app.getLoginSession().uid);
                        }
                    }).start();
                }
                addMainMenuItems(app.getActiveVehicle().vin);
            }
        }
    }
}
