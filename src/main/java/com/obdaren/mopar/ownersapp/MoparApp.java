/*
 * Android Application subclass that stores itself in a static singleton on start-up, reads the
 * default shared preferences, starts the analytics, social and crash SDKs, and applies the
 * endpoint environment. It then binds the in-process content providers, so other code can call the
 * vehicle, feed, bookmark, dealer and other tables as plain objects. Most app-wide state lives in
 * static fields that onCreate and the brand helpers fill and that any screen reads: brand colors,
 * typefaces, endpoints and known user ids. Login state is held in three places, a lazily read
 * Boolean, a preference flag and a session saved through UserSession, and login and logout update
 * them together. The selected vehicle is cached and re-read from the vehicles provider after each
 * vehicle write. Content lives in private app directories named with a trailing underscore, and
 * migrateLegacyData, hasBrandData and buildContentUrl build those names the same way.
 */
package com.obdaren.mopar.ownersapp;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.api.OAuthSession;
import com.obdaren.mopar.ownersapp.api.RecallResult;
import com.obdaren.mopar.ownersapp.api.UserSession;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.ForegroundTracker;
import com.obdaren.mopar.ownersapp.common.ImageCacheTask;
import com.obdaren.mopar.ownersapp.data.ConProvBookmark;
import com.obdaren.mopar.ownersapp.data.ConProvBrands;
import com.obdaren.mopar.ownersapp.data.ConProvBundleTimestamps;
import com.obdaren.mopar.ownersapp.data.ConProvCategories;
import com.obdaren.mopar.ownersapp.data.ConProvChecklists;
import com.obdaren.mopar.ownersapp.data.ConProvDealers;
import com.obdaren.mopar.ownersapp.data.ConProvDocuments;
import com.obdaren.mopar.ownersapp.data.ConProvImages;
import com.obdaren.mopar.ownersapp.data.ConProvSocialFeedInfo;
import com.obdaren.mopar.ownersapp.data.ConProvSocialFeedItems;
import com.obdaren.mopar.ownersapp.data.ConProvVehicles;
import com.obdaren.mopar.ownersapp.data.ConProvVideos;
import com.obdaren.mopar.ownersapp.data.FeedItem;
import com.obdaren.mopar.ownersapp.data.TocImporter;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.data.WeightedAttributes;
import com.obdaren.mopar.ownersapp.heritage.HeritageCacheBuilder;
import com.obdaren.mopar.ownersapp.heritage.HeritageFragment;
import com.obdaren.mopar.ownersapp.myvehicles.ItemRequest;
import com.obdaren.vehicleinfo.ram.R;
import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseCrashReporting;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Entry point of the application and global static data handler.
 */
public class MoparApp extends android.support.multidex.MultiDexApplication {

    /** Debug tag. */
    public final static String TAG = MoparApp.class.getName();

    /** Singleton instance. */
    private static MoparApp instance;

    /**
     * Name of the screen now shown; it is read and written only through the synchronized accessors
     * below, so a thread always sees the latest value set by another.
     */
    private String currentScreen;

    /**
     * Screen density scale factor, cached in onCreate; it stays 1 until then.
     */
    public static float displayDensity = 1;

    /** The locale description "EN_US", etc. */
    public static String locale = "EN_US";

    /**
     * Read from a boolean resource in onCreate; applyActiveBrand uses it to choose between the
     * resource brand id and brand id 3.
     */
    public static boolean isBrandedApp;

    /**
     * Shared OAuth client; logout sets it back to null.
     */
    public static OAuthSession serviceClient;
    /**
     * In-memory session, filled by login or loaded lazily by getLoginSession from storage.
     */
    private static UserSession loginSession;
    /**
     * Boxed so that null means "not yet read"; isLoggedIn loads it once from the user_logged_in
     * preference.
     */
    private static Boolean loggedIn;
    /**
     * Loaded from the user_ever_logged_in preference in onCreate.
     */
    public static boolean userEverLoggedIn;

    /**
     * Set in onCreate from the package manager's camera feature check.
     */
    public static boolean hasCamera;

    public static ItemRequest myVehicles;

    /** Identity Service endpoint. */
    public static String idnUrl = "https://idn.identity.example";

    /** OAuth2 services endpoint. */
    public static String oauthUrl = "https://oauth.carmaker.example";

    /**
     * Endpoint bases with defaults; onCreate later calls applyEndpointEnvironment, which passes an
     * environment index to EndpointSwitcherActivity.
     */
    public static String b2cServicesUrl = "https://www.services.carmaker.example";

    public static String wwwUrlPrefix = "https://www.";

    public static String jeepUrl = "https://vip.carmaker.example";

    public static RecallResult apiConfig;

    /** Social feed table interface cached from the instance. */
    public ConProvSocialFeedItems socialFeedItemsProvider;

    /** Social feed info table interface cached from the instance. */
    public ConProvSocialFeedInfo socialFeedInfoProvider;

    /** Bookmark table interface cached from the instance. */
    public ConProvBookmark bookmarkProvider;

    /** Vehicle table interface cached from the instance. */
    public ConProvVehicles vehiclesProvider;

    /**
     * Like the providers above, this and the following table interfaces are assigned once in
     * onCreate and stay null before that.
     */
    public ConProvDealers dealersProvider;

    public ConProvCategories categoriesProvider;

    public ConProvDocuments documentsProvider;

    public ConProvBundleTimestamps bundleTimestampsProvider;

    public ConProvImages imagesProvider;

    public ConProvVideos videosProvider;

    public ConProvBrands brandsProvider;

    public ConProvChecklists checklistsProvider;

    public Bundle savedState;

    /**
     * Created empty at the end of onCreate on every launch; Vector synchronizes each single call
     * on it.
     */
    public Vector<VehicleInfo> vehicles;

    public Vector<VehicleInfo> pendingRecallVehicles;

    public Vector<VehicleInfo> vehiclesCopyB;

    /**
     * Loaded once from bundled font assets by loadTypefaces during onCreate, so they are null
     * before the application has started.
     */
    public static Typeface robotoRegular;
    public static Typeface robotoItalic;
    public static Typeface robotoBold;
    public static Typeface robotoCondensedBold;

    /**
     * Default preferences and a single editor that every setter reuses; both are set at the top of
     * onCreate, so the preference helpers throw a NullPointerException if called earlier.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    public static int appBrandIdA;
    public static int appBrandIdB;
    public static Bitmap brandBitmap;

    /**
     * Filled by applyBrandColors; each stays 0 until a known brand id has been applied.
     */
    public static int brandMainColor;
    public static int brandSecondaryColor;
    public static int brandPressedColor;
    public static int brandSecondaryPressedColor;

    /**
     * migrateLegacyData does its work only when this is true; storedDataVersion of 10 or less and
     * brandDataVersion equal to 13 each select one of its two steps.
     */
    public static boolean isUpgrade;
    public static int storedDataVersion;
    public static int brandDataVersion;

    /**
     * User ids of active vehicles that have both a non-empty user id and a non-empty customer id.
     * The set is created on the first match, so it stays null when no vehicle qualifies.
     */
    public static HashSet<String> knownIds;

    public static ArrayList<String> vehicleNames;

    /**
     * Cache of the vehicles provider's selected vehicle; every vehicle write in this class
     * refreshes it.
     */
    private VehicleInfo activeVehicle;

    /**
     * Read from a boolean resource in onCreate.
     */
    private static boolean isTablet;

    /**
     * Reads the preference only on the first call. After that, login and logout keep the cached
     * value and the preference in step.
     */
    public boolean isLoggedIn() {
        if (loggedIn == null) {
            loggedIn = getBooleanPreference("user_logged_in", false);
        }
        return loggedIn;
    }

    /**
     * The session must not be null. Password, manual flag and login time are set on it before saving,
     * so the stored copy includes them.
     */
    public void login(UserSession session, String password, boolean manualLogin) {
        // getInstance() is static and loginSession is a static field, so these writes go to the
        // single shared session; lastLogin is wall-clock milliseconds.
        this.getInstance().loginSession = session;
        this.getInstance().loginSession.password = password;
        this.getInstance().loginSession.signedInWithEmail = manualLogin;
        this.getInstance().loginSession.lastLogin = System.currentTimeMillis();
        loggedIn = true;
        // The session is saved before the flag is set, so that getLoginSession can reload it after
        // a restart once it sees the flag.
        UserSession.saveSession(getInstance(), session);
        setBooleanPreference("user_logged_in", true);
    }

    /**
     * Returns the in-memory session. It reloads the session from storage only when none is held
     * and the user counts as logged in, so it returns null after logout.
     */
    public UserSession getLoginSession() {
        if (loginSession == null && isLoggedIn()) {
            loginSession = UserSession.loadSession(this.getInstance());
        }
        return loginSession;
    }

    /**
     * Clears the client, the session and the flag, both in memory and in preferences. The session
     * stored by UserSession.saveSession is not removed here, but getLoginSession does not load it
     * while the flag is false.
     */
    public void logout() {
        serviceClient = null;
        loginSession = null;
        loggedIn = false;
        setBooleanPreference("user_logged_in", false);
    }

    /**
     * Asks the provider only while the cache is null. If no vehicle is selected it returns null
     * and asks again on the next call.
     */
    public VehicleInfo getActiveVehicle() {
        if (activeVehicle == null) {
            activeVehicle = vehiclesProvider.getSelectedVehicle();
        }
        return activeVehicle;
    }

    /**
     * Walks all active vehicles once. It clears any vehicle currently selected and sets the one
     * whose id matches, both in the provider and on the loaded object. Matching is by id, so the
     * argument need not be the same object, and passing null just clears every selection. The
     * cache is then re-read from the provider rather than taken from the argument.
     */
    public void selectVehicle(VehicleInfo selected) {
        ArrayList<VehicleInfo> vehicles = vehiclesProvider.getActiveVehicles();
        for (int i = 0; i < vehicles.size(); i++) {
            VehicleInfo vehicle = vehicles.get(i);
            if (vehicle.selected) {
                // Clearing comes before setting in the same pass, so a vehicle that was already
                // selected and is chosen again ends up selected.
                vehiclesProvider.updateVehicleFlag(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "selected", false);
                vehicle.selected = false;
            }
            if (selected != null && vehicle.id == selected.id) {
                vehicle.selected = true;
                vehiclesProvider.updateVehicleFlag(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "selected", true);
            }
        }
        activeVehicle = vehiclesProvider.getSelectedVehicle();
    }

    public void refreshActiveVehicle() {
        activeVehicle = vehiclesProvider.getSelectedVehicle();
    }

    public void updateVehicleFlag(VehicleInfo vehicle, String column, boolean flag) {
        // The boolean is stored as the int 1 or 0. The row is addressed by brand, model, year,
        // language and market, not by id, and the active vehicle is re-read because the changed
        // row may be the selected one.
        vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, column, flag ? 1 : 0);
        activeVehicle = vehiclesProvider.getSelectedVehicle();
    }

    public void updateVehicleField(VehicleInfo vehicle, String column, String value) {
        // Uses the same row addressing as updateVehicleFlag, for text columns, and also refreshes
        // the cached active vehicle.
        vehiclesProvider.updateVehicleString(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, column, value);
        activeVehicle = vehiclesProvider.getSelectedVehicle();
    }

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static MoparApp getInstance() {
        return instance;
    }

    public static boolean isTabletDevice() {
        return isTablet;
    }

    public synchronized String getCurrentScreen() {
        return this.currentScreen;
    }

    public synchronized void setCurrentScreen(String screen) {
        this.currentScreen = screen;
    }

    @Override
    public void onCreate() {
        // Order matters here. The singleton and preferences are set first because later steps call
        // getInstance() and the preference helpers. Parse is initialized before any event is
        // tracked. The providers are bound before migration and loadKnownIds query vehicles.
        super.onCreate();

        instance = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();

        userEverLoggedIn = getBooleanPreference("user_ever_logged_in", false);

        registerActivityLifecycleCallbacks(ForegroundTracker.getInstance());

        // Determine whether the application is built with a specific brand
        isBrandedApp = MoparApp.getInstance().getResources().getBoolean(R.bool.isBrandedApp);

        // Cache display density
        MoparApp.displayDensity = this.getResources().getDisplayMetrics().density;

        CommonUtils.setLanguageFromLocale();

        hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        loadTypefaces();

        // Initialize Facebook API
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Crash reporting through Fabric starts before Parse's own crash reporting is enabled.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        // Initialize Parse API
        ParseCrashReporting.enable(this);
        // Parse must be initialized before trackEvent and subscribePushChannel below send events
        // through ParseAnalytics.
        Parse.initialize(this, getString(R.string.parseApplicationID), getString(R.string.parseClientKey));

        // Apply the desired environment first thing on app startup.
        this.applyEndpointEnvironment();

        // Launch event weighted by the current timestamp, with the OS release and the device model
        // as attributes.
        WeightedAttributes appLaunch = new WeightedAttributes();
        appLaunch.label = "Application_Launched";
        appLaunch.weight = CommonUtils.currentTimestamp();
        appLaunch.attributes = new HashMap<String, String>();
        appLaunch.attributes.put("Android Version", Build.VERSION.RELEASE);
        appLaunch.attributes.put("Device Model", Build.MODEL);
        this.trackEvent(appLaunch);

        isTablet = getResources().getBoolean(R.bool.isTablet);
        // Registers a tablet install only once: the preference flag set afterwards stops both the
        // Parse event and the Answers custom event on later launches.
        if (isTablet && !getBooleanPreference("tablet_installation_registered", false)) {
            subscribePushChannel("Register_Tablet_Installation");
            com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("Register Tablet Installation"));
            setBooleanPreference("tablet_installation_registered", true);
        }

        // Each client is acquired only to get its provider object in this process.
        // getLocalContentProvider returns null for a provider hosted in another process, so these
        // casts rely on the providers running in this app.
        ContentProviderClient contentProvider = getContentResolver().acquireContentProviderClient(ConProvSocialFeedItems.contentUri);
        socialFeedItemsProvider = (ConProvSocialFeedItems)contentProvider.getLocalContentProvider();

        ContentProviderClient contentProvider2 = getContentResolver().acquireContentProviderClient(ConProvBookmark.contentUri);
        bookmarkProvider = (ConProvBookmark)contentProvider2.getLocalContentProvider();

        ContentProviderClient contentProvider3 = getContentResolver().acquireContentProviderClient(ConProvVehicles.contentUri);
        vehiclesProvider = (ConProvVehicles)contentProvider3.getLocalContentProvider();

        ContentProviderClient contentProvider4 = getContentResolver().acquireContentProviderClient(ConProvSocialFeedInfo.contentUri);
        socialFeedInfoProvider = (ConProvSocialFeedInfo)contentProvider4.getLocalContentProvider();

        ContentProviderClient contentProvider5 = getContentResolver().acquireContentProviderClient(ConProvDealers.contentUri);
        dealersProvider = (ConProvDealers)contentProvider5.getLocalContentProvider();

        ContentProviderClient contentProvider6 = getContentResolver().acquireContentProviderClient(ConProvVideos.contentUri);
        videosProvider = (ConProvVideos)contentProvider6.getLocalContentProvider();

        ContentProviderClient contentProvider7 = getContentResolver().acquireContentProviderClient(ConProvBrands.contentUri);
        brandsProvider = (ConProvBrands)contentProvider7.getLocalContentProvider();

        ContentProviderClient contentProvider8 = getContentResolver().acquireContentProviderClient(ConProvImages.contentUri);
        imagesProvider = (ConProvImages)contentProvider8.getLocalContentProvider();

        ContentProviderClient contentProvider9 = getContentResolver().acquireContentProviderClient(ConProvBundleTimestamps.contentUri);
        bundleTimestampsProvider = (ConProvBundleTimestamps)contentProvider9.getLocalContentProvider();

        ContentProviderClient contentProvider10 = getContentResolver().acquireContentProviderClient(ConProvCategories.contentUri);
        categoriesProvider = (ConProvCategories)contentProvider10.getLocalContentProvider();

        ContentProviderClient contentProvider11 = getContentResolver().acquireContentProviderClient(ConProvDocuments.contentUri);
        documentsProvider = (ConProvDocuments)contentProvider11.getLocalContentProvider();

        ContentProviderClient contentProvider12 = getContentResolver().acquireContentProviderClient(ConProvChecklists.contentUri);
        checklistsProvider = (ConProvChecklists)contentProvider12.getLocalContentProvider();

        // Runs after the providers are bound, because migration reads the active vehicles.
        if (isUpgrade) {
            migrateLegacyData();
        }

        // Runs after migration, so any ids added there stay in the same set; duplicates are
        // ignored.
        loadKnownIds();

        vehicles = new Vector<VehicleInfo>();
        vehicleNames = new ArrayList<String>();
    }

    public long getLongPreference(String key, long dflt) {
        // Thin wrappers over the default preferences; callers supply the default used when a key
        // is absent.
        return preferences.getLong(key, dflt);
    }

    public boolean getBooleanPreference(String key, boolean dflt) {
        return preferences.getBoolean(key, dflt);
    }

    public String getStringPreference(String key, String dflt) {
        return preferences.getString(key, dflt);
    }

    public void setLongPreference(String key, long value) {
        // commit() writes synchronously and blocks the calling thread, so the value is stored when
        // the setter returns.
        preferencesEditor.putLong(key, value).commit();
    }

    public void setBooleanPreference(String key, boolean value) {
        preferencesEditor.putBoolean(key, value).commit();
    }

    public void setStringPreference(String key, String value) {
        preferencesEditor.putString(key, value).commit();
    }

    /**
     * Performs two independent steps. With storedDataVersion of 10 or less, it clears Glide's disk
     * cache and re-imports the shared brand table of contents and web assets. It then starts an
     * image cache task for each active vehicle, and for each status-3 vehicle it re-imports that
     * vehicle's content and, once per brand, the brand content and heritage cache. With
     * brandDataVersion of 13, it collects user ids the same way loadKnownIds does.
     */
    private void migrateLegacyData() {
        if (isUpgrade && storedDataVersion <= 10) {
            final Glide dao = Glide.get(this);
            dao.clearDiskCache();

            ArrayList<VehicleInfo> activeVehicles = vehiclesProvider.getActiveVehicles();

            ArrayList<String> brands = new ArrayList<String>();

            // The shared brand content is imported with year 0 and section BRAND. Paths end with a
            // slash because importToc and copyWebAssets receive a directory prefix.
            File brandDir = new File(this.getDir("brand", Context.MODE_PRIVATE), "mopar_");
            TocImporter.importToc(brandDir.toString() + "/", 0, "MOPAR", "BRAND", MoparApp.locale, "US", this);
            CommonUtils.copyWebAssets(this, brandDir.toString() + "/");

            for (int i = 0; i < activeVehicles.size(); i++) {
                VehicleInfo vehicle = activeVehicles.get(i);
                if (vehicle != null) {
                    ImageCacheTask task = new ImageCacheTask(vehicle, this, false);
                    // Each task runs asynchronously, so this loop does not wait for the images.
                    task.execute(new Void[]{null});

                    // Only status 3 triggers a content re-import; vehicles with any other status
                    // get only the image task.
                    switch (vehicle.status) {
                        case 3: {
                            // The directory name matches getVehicleKey: brand X, year 2015 and
                            // model Y give X_2015_Y_.
                            File contentDir = new File(this.getDir("content", Context.MODE_PRIVATE),
                                                       vehicle.brand + "_" + vehicle.year + "_" + vehicle.model + "_");
                            TocImporter.importToc(contentDir.toString() + "/", vehicle.year, vehicle.brand, vehicle.model,
                                                  vehicle.language, vehicle.market, this);

                            // The brands list makes the per-brand import, the story-file deletion
                            // and the heritage rebuild happen once per brand, even when several
                            // vehicles share that brand.
                            if (!brands.contains(vehicle.brand)) {
                                brands.add(vehicle.brand);

                                // The brand directory is the brand name in lower case plus an
                                // underscore, the same form that hasBrandData and buildContentUrl
                                // use.
                                brandDir = new File(this.getDir("brand", Context.MODE_PRIVATE), vehicle.brand.toLowerCase(Locale.ENGLISH) + "_");
                                TocImporter.importToc(brandDir.toString() + "/", 0, vehicle.brand, "BRAND", vehicle.language, vehicle.market, this);
                                CommonUtils.copyWebAssets(this, brandDir.toString() + "/");

                                // Deletes any old story file before the brand's heritage cache is
                                // rebuilt.
                                File storyFile = HeritageFragment.storyFile(vehicle.brand, this);
                                if (storyFile.exists()) {
                                    storyFile.delete();
                                }
                                HeritageCacheBuilder.buildCache(vehicle.brand.toLowerCase(Locale.ENGLISH), this);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Independent of the block above, so both steps can run during the same upgrade.
        if (isUpgrade && brandDataVersion == 13) {
            ArrayList<VehicleInfo> activeVehicles = vehiclesProvider.getActiveVehicles();
            for (VehicleInfo vehicle : activeVehicles) {
                if (vehicle.userId != null && !vehicle.userId.isEmpty() && vehicle.customerId != null && !vehicle.customerId.isEmpty()) {
                    if (knownIds == null) {
                        knownIds = new HashSet<>();
                    }
                    knownIds.add(vehicle.userId);
                }
            }
        }
    }

    /**
     * Adds the user id of each active vehicle whose user id and customer id are both non-empty. If
     * no vehicle qualifies, knownIds stays null; it is not set to an empty set.
     */
    private void loadKnownIds() {
        ArrayList<VehicleInfo> activeVehicles = vehiclesProvider.getActiveVehicles();
        for (VehicleInfo vehicle : activeVehicles) {
            if (vehicle.userId != null && !vehicle.userId.isEmpty() && vehicle.customerId != null && !vehicle.customerId.isEmpty()) {
                if (knownIds == null) {
                    knownIds = new HashSet<>();
                }
                knownIds.add(vehicle.userId);
            }
        }
    }

    private void loadTypefaces() {
        // Load Roboto fonts that ship with the app
        robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        robotoItalic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");
        robotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        robotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
    }

    /**
     * Assign an endpoint environment based on the app_environment resource.
     * Known names are:
     *  prod    (production)
     *  uat     (user acceptance test)
     * Any other name falls back to production.
     */
    private void applyEndpointEnvironment() {
        final String environmentName = this.getResources().getString(R.string.app_environment);
        // prod and any unrecognized name pass index 0 to all three environment setters; uat passes
        // 1 to each.
        switch (environmentName) {
            case "prod":
                EndpointSwitcherActivity.applyIdentityEnvironment(0);
                EndpointSwitcherActivity.applyServicesEnvironment(0);
                EndpointSwitcherActivity.applyVipEnvironment(0);
                break;
            case "uat":
                EndpointSwitcherActivity.applyIdentityEnvironment(1);
                EndpointSwitcherActivity.applyServicesEnvironment(1);
                EndpointSwitcherActivity.applyVipEnvironment(1);
                break;
            default:
                EndpointSwitcherActivity.applyIdentityEnvironment(0);
                EndpointSwitcherActivity.applyServicesEnvironment(0);
                EndpointSwitcherActivity.applyVipEnvironment(0);
                break;
        }
    }

    /**
     * Static method for logging the given application out.
     *
     * @param app
     */
    public static void resetSession(MoparApp app) {
        app.logout();
    }

    /**
     * Reports the given name to Parse.
     *
     * @param channel The name; nothing is reported when it is null.
     *
     */
    public void subscribePushChannel(String channel) {
        if (channel != null) {
            ParseAnalytics.trackEventInBackground(channel);
        }
    }

    /**
     * Sends the label with its attribute map when there is one, or the bare label otherwise. A
     * null record or a null label sends nothing, and the weight field is never sent.
     */
    public void trackEvent(WeightedAttributes attrs) {
        if (attrs != null && attrs.label != null) {
            if (attrs.attributes != null) {
                ParseAnalytics.trackEventInBackground(attrs.label, attrs.attributes);
            } else {
                ParseAnalytics.trackEventInBackground(attrs.label);
            }
        }
    }

    /**
     * Inserts the items one at a time through the static instance, so onCreate must have run
     * first. A null list throws, and duplicate items are passed on as separate inserts.
     */
    public static void saveSocialFeedItems(List<FeedItem> items) {
        for (FeedItem item : items) {
            getInstance().socialFeedItemsProvider.insertItem(item);
        }
    }

    /**
     * True only when both the brand directory and its toc.json exist; the non-short-circuit &
     * evaluates both checks. For brand "Abc" it checks abc_ and abc_/toc.json under the private
     * brand folder, which getDir creates if it is missing.
     */
    public boolean hasBrandData(String brand) {
        File brandDir = new File(this.getDir("brand", Context.MODE_PRIVATE),
                                 brand.toLowerCase(Locale.ENGLISH) + "_");
        File brandToc = new File(this.getDir("brand", Context.MODE_PRIVATE),
                                 brand.toLowerCase(Locale.ENGLISH) + "_/" + "toc.json");
        return (brandDir.exists() & brandToc.exists());
    }

    public static String getBrandName(int brandId) {
        // Ids 1 to 9 map to lower-case brand strings; any other id returns the empty string.
        String brand = "";
        switch (brandId) {
            case 1:
                brand = "ram";
                break;
            case 2:
                brand = "dodge";
                break;
            case 3:
                brand = "chrysler";
                break;
            case 4:
                brand = "jeep";
                break;
            case 5:
                brand = "mopar";
                break;
            case 6:
                brand = "fiat";
                break;
            case 7:
                brand = "srt";
                break;
            case 8:
                brand = "abarth";
                break;
            case 9:
                brand = "alfa_romeo";
                break;
        }
        return brand;
    }

    public static int getBrandId(String brand) {
        // Each line may overwrite the result, but the names are distinct, so at most one matches.
        // Matching ignores case, an unknown name gives -1, and a null brand throws.
        int brandId = brand.equalsIgnoreCase("ram") ? 1 : -1;
        brandId = (brand.equalsIgnoreCase("chrysler") ? 3 : brandId);
        brandId = (brand.equalsIgnoreCase("dodge") ? 2 : brandId);
        brandId = (brand.equalsIgnoreCase("fiat") ? 6 : brandId);
        brandId = (brand.equalsIgnoreCase("jeep") ? 4 : brandId);
        brandId = (brand.equalsIgnoreCase("srt") ? 7 : brandId);
        brandId = (brand.equalsIgnoreCase("mopar") ? 5 : brandId);
        brandId = (brand.equalsIgnoreCase("abarth") ? 8 : brandId);
        brandId = (brand.equalsIgnoreCase("Alfa_Romeo") ? 9 : brandId);
        return brandId;
    }

    public static String getVehicleKey(VehicleInfo vehicle) {
        // For example, brand X, year 2016 and model Y give "X_2016_Y_", the same naming
        // migrateLegacyData uses under the content folder.
        return vehicle.brand + "_" + vehicle.year + "_" + vehicle.model + "_";
    }

    public static int getContentSource(int mode, String brand, String section) {
        // Returns 1 for any section other than BRAND. For BRAND it returns 3 when the brand equals
        // the one fixed string tested here, and 2 otherwise. The mode is not used, and both
        // comparisons are case-sensitive.
        int source = 1;
        if (section.equals("BRAND")) {
            source = (brand.equals("MOPAR") ? 3 : 2);
        }
        return source;
    }

    public static String buildContentUrl(Context context, int mode, String brand, String section, String pageId) {
        // BRAND pages come from the private brand folder: the fixed shared directory for the one
        // brand string tested here, otherwise the lower-cased brand plus an underscore. Other
        // sections come from the content folder in a directory named brand_mode_section_, which
        // keeps the brand's case. For example, brand X, mode 2016, section Y and page p give the
        // content folder followed by /X_2016_Y_/p.html.
        String url;
        if (section.equals("BRAND")) {
            url = (brand.equals("MOPAR")
                              ? "file:///" + context.getDir("brand", Context.MODE_PRIVATE) + "/" + "mopar_" + "/"
                              : "file:///" + context.getDir("brand", Context.MODE_PRIVATE) + "/"
                                        + brand.toLowerCase(Locale.ENGLISH) + "_" + "/");
        } else {
            url = "file:///" + context.getDir("content", Context.MODE_PRIVATE) + "/" + brand + "_" + mode + "_" + section
                          + "_" + "/";
        }

        return url + pageId + ".html";
    }

    public static void applyActiveBrand() {
        // Branded builds take the brand id from an integer resource.
        if (isBrandedApp) {
            applyBrandColors(MoparApp.getInstance(), MoparApp.getInstance().getResources().getInteger(R.integer.app_brand_id));
        } else {
            // Chrysler colors when the app is not branded
            applyBrandColors(MoparApp.getInstance(), 3);
        }
    }

    public static void applyBrandColors(Context context, int brand) {
        // Sets all four static colors for a known id; any other id, such as 5, leaves the previous
        // colors as they were. Id 7 reads only its main color from resources and uses fixed black,
        // white and light gray for the other three.
        switch (brand) {
        case 2:
            MoparApp.brandMainColor = context.getResources().getColor(R.color.dodge_brand_main);
            MoparApp.brandPressedColor = context.getResources().getColor(R.color.dodge_brand_pressed);
            MoparApp.brandSecondaryColor = context.getResources().getColor(R.color.dodge_brand_secondary);
            MoparApp.brandSecondaryPressedColor = context.getResources().getColor(R.color.dodge_brand_secondary_pressed);
            break;    
        case 3:
            MoparApp.brandMainColor = context.getResources().getColor(R.color.chrysler_brand_main);
            MoparApp.brandPressedColor = context.getResources().getColor(R.color.chrysler_brand_pressed);
            MoparApp.brandSecondaryColor = context.getResources().getColor(R.color.chrysler_brand_secondary);
            MoparApp.brandSecondaryPressedColor = context.getResources().getColor(R.color.chrysler_brand_secondary_pressed);
            break;
        case 9:
            MoparApp.brandMainColor = context.getResources().getColor(R.color.alfa_brand_main);
            MoparApp.brandPressedColor = context.getResources().getColor(R.color.alfa_brand_pressed);
            MoparApp.brandSecondaryColor = context.getResources().getColor(R.color.alfa_brand_secondary);
            MoparApp.brandSecondaryPressedColor = context.getResources().getColor(R.color.alfa_brand_secondary_pressed);
            break;
        case 4:
            MoparApp.brandMainColor = context.getResources().getColor(R.color.jeep_brand_main);
            MoparApp.brandPressedColor = context.getResources().getColor(R.color.jeep_brand_pressed);
            MoparApp.brandSecondaryColor = context.getResources().getColor(R.color.jeep_brand_secondary);
            MoparApp.brandSecondaryPressedColor = context.getResources().getColor(R.color.jeep_brand_secondary_pressed);
            break;
        case 8:
            MoparApp.brandMainColor = context.getResources().getColor(R.color.fiat_brand_main);
            MoparApp.brandPressedColor = context.getResources().getColor(R.color.fiat_brand_pressed);
            MoparApp.brandSecondaryColor = context.getResources().getColor(R.color.fiat_brand_secondary);
            MoparApp.brandSecondaryPressedColor = context.getResources().getColor(R.color.fiat_brand_secondary_pressed);
            break;
        case 6:
            MoparApp.brandMainColor = context.getResources().getColor(R.color.fiat_brand_main);
            MoparApp.brandPressedColor = context.getResources().getColor(R.color.fiat_brand_pressed);
            MoparApp.brandSecondaryColor = context.getResources().getColor(R.color.fiat_brand_secondary);
            MoparApp.brandSecondaryPressedColor = context.getResources().getColor(R.color.fiat_brand_secondary_pressed);
            break;    
        case 1:
            MoparApp.brandMainColor = context.getResources().getColor(R.color.ram_brand_main);
            MoparApp.brandPressedColor = context.getResources().getColor(R.color.ram_brand_pressed);
            MoparApp.brandSecondaryColor = context.getResources().getColor(R.color.ram_brand_secondary);
            MoparApp.brandSecondaryPressedColor = context.getResources().getColor(R.color.ram_brand_secondary_pressed);
            break;
        case 7:
            MoparApp.brandMainColor = context.getResources().getColor(R.color.srt_brand_main);
            MoparApp.brandPressedColor = Color.BLACK;
            MoparApp.brandSecondaryColor = Color.WHITE;
            MoparApp.brandSecondaryPressedColor = Color.LTGRAY;
            break;
        default:
            break;
        }
    }

    public static void applyBrandLogo(Context context, int brand, ImageView imageView) {
        // Known ids set the title-bar logo; ids 5 and 8 and any unknown id leave the view
        // unchanged.
        switch (brand) {
        case 2:
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_titlebar_dodge));
            break;
        case 3:
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_titlebar_chrysler));
            break;
        case 9:
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_titlebar_alfa));
            break;
        case 4:
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_titlebar_jeep));
            break;
        case 6:
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_titlebar_fiat));
            break;
        case 1:
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_titlebar_ram));
            break;
        case 7:
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_titlebar_srt));
            break;
        default:
            break;
        }
    }

}
