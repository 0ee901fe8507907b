/*
 * Runs the app's startup screen: it picks a launch mode from the starting intent, adds a splash
 * fragment and, once that fragment reports its layout, walks the user through a chain of steps
 * before opening the first real screen. After layout, a cutoff-date check may first show an
 * end-of-service dialog. Then either the splash fade-in (branded app, normal or push launch) or a
 * 250 ms delay leads to continueAfterSplash, which checks the network, starts a vehicle sync and
 * enters showNextStartupStep. Each startup dialog calls showNextStartupStep again once answered,
 * so the driver warning, EULA and push prompt appear in that order until each is settled. Vehicle
 * loading passes through loadVehicles and onItemsLoaded with one in-flight guard and one forwarded
 * listener, and ends in the walkthrough or final logo animations and openNextScreen.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.OAuthSession;
import com.obdaren.mopar.ownersapp.api.OwnersApi;
import com.obdaren.mopar.ownersapp.api.RecallInfo;
import com.obdaren.mopar.ownersapp.api.UserSession;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontDialogPositiveButton;
import com.obdaren.mopar.ownersapp.common.CustomParsePushReceiver;
import com.obdaren.mopar.ownersapp.data.ConProvVehicles;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.myvehicles.AddVehicleActivity;
import com.obdaren.mopar.ownersapp.myvehicles.ContentSyncTask;
import com.obdaren.mopar.ownersapp.myvehicles.VehiclesManagerActivity;
import com.obdaren.vehicleinfo.ram.R;
import com.parse.ParseAnalytics;
import com.parse.ParseConfig;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Implements three callbacks. ContentSyncTask.ItemsListener receives the vehicle sync result,
 * ImageSetListener receives the splash bitmap to blur, and LayoutListener tells the activity the
 * splash fragment is laid out, which starts the whole startup flow.
 */
public class SplashAct extends BaseActivity implements ContentSyncTask.ItemsListener, SplashBackgroundImageView.ImageSetListener, SplashFragment.LayoutListener {
    private MoparApp app;

    /**
     * Created in addSplashFragment during onCreate; the later animation steps all ask it for
     * animators, so they rely on onCreate having added it.
     */
    private SplashFragment splashFragment;
    /**
     * Stays null until showWalkthroughFragment runs, which is why onBackPressed checks it before
     * delegating.
     */
    private WalkthroughFragment walkthroughFragment;

    private View fragmentContainer;

    private View splashBackground;
    /**
     * Bound only for the branded app; onImageSet writes to it, and that callback is registered
     * only in the same branded branch.
     */
    private ImageView blurryBackground;
    private View clickBlocker;
    private ImageView loadingSpinner;
    private ValueAnimator spinnerAnimator;

    /**
     * Holds 1 for a normal launch, 2 for a push launch and 3 for a reconnect. It stays 0 when
     * onCreate stops early for the language reset. onNewIntent can switch it to 2 later.
     */
    private int launchType;
    /**
     * Set by playWalkthroughAnimation and read by playFinalAnimations, which then leaves out the
     * background fade because the walkthrough entry has already faded the background.
     */
    private boolean walkthroughShown;
    /**
     * Read from an integer resource. Brands 1 and 9 get the extra logo scaling in
     * playFinalAnimations, and the id also chooses the store listing in the end-of-service dialog.
     */
    private int brandId;

    /**
     * Built once and reused on later calls to showDriverWarning; onNewIntent also dismisses it.
     */
    private Dialog driverWarningDialog;
    /**
     * Kept only in memory, so each new instance of this activity shows the driver warning again,
     * unlike the EULA, which is stored in preferences.
     */
    private boolean driverWarningAccepted;
    private Dialog eulaDialog;
    /**
     * Kept so onNewIntent can dismiss a reconnect prompt that is still open when a push arrives.
     */
    private Dialog reconnectDialog;

    /**
     * True while a ContentSyncTask started by loadVehicles is running; it stops a second task from
     * starting and is cleared in onItemsLoaded.
     */
    public boolean vehiclesLoading = false;
    /**
     * Only the most recent non-null listener passed to loadVehicles gets the sync result; it is
     * never cleared, so a later result goes to the same listener again.
     */
    public ContentSyncTask.ItemsListener vehiclesListener;

    /**
     * Uses a fixed US locale so parsing the numeric cutoff date does not depend on the device
     * locale.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = MoparApp.getInstance();

        // When the stored language differs, app data is reset and onCreate returns at once: no
        // content view, no fragment and no startup flow for this instance.
        if (!showLanguageDialogIfNeeded()) {
            Intent startIntent = getIntent();

            // The push check comes first, so a push intent wins over the launch_to extra.
            if (handlePushIntent(startIntent)) {
                launchType = 2; //push launch - don't check EULA and push notifications
            } else if (startIntent.getIntExtra("launch_to", -1) == 6) {
                launchType = 3; //user reconnect - no login
            } else {
                launchType = 1;
                // Only normal launches record an app open here; for push launches handlePushIntent
                // tracks the wrapped push intent instead.
                ParseAnalytics.trackAppOpenedInBackground(getIntent());
                String action = startIntent.getAction();
                Uri data = startIntent.getData();
                if (action != null) {
                    Log.d("SplashAct", "Starting intent action: " + action);
                }
                if (data != null) {
                    Log.d("SplashAct", "Starting intent data: " + data.toString());
                }
            }
            // Sets brandId and the screen width before any dialog or animation reads them, and
            // runs the first-run migrations once per create.
            readBrandAndScreenSize();

            setContentView(R.layout.splash_activity);

            // bindViews reads launchType to decide whether to hide the background, so it must run
            // after the launch mode is chosen.
            bindViews();

            // The fragment later calls onLayoutComplete, which is where the rest of the startup
            // flow begins.
            addSplashFragment();
        }
    }

    /**
     * Entry point of the startup flow, called back by the splash fragment. Before a fixed cutoff
     * date the flow starts at once. On or after it, or if the date cannot be parsed and stays
     * null, the end-of-service dialog is shown first.
     */
    @Override
    public void onLayoutComplete() {
        Date date = null;


        try {
            date = dateFormat.parse("01/28/2017");
        } catch (ParseException e) {
            Log.d(SplashAct.class.getName(), "unable to parse date");
        }

        if (date != null && System.currentTimeMillis() < date.getTime()) {
            startSplashTransition();
        } else {
            CommonUtils.showMoparDialog("It's the end of the road for this App.", "But don’t worry, we’ve built a new version that integrates with the new motorhub.example website, offers online scheduling, gives easier access your vehicle info, and much more. Download the new App now for an even better Motorhub experience!", "Close", "Download New App", this, new CommonUtils.DialogCallback() {
                @Override
                public void onRetry() {
                    //Not implemented
                }

                @Override
                public void onCancel() {
                    // Closing the dialog lets the user carry on with this app through the normal
                    // startup flow.
                    startSplashTransition();
                }

                @Override
                public void onConfirm() {
                    String applicationId;
                    // Maps brandId to a store listing id; any id not listed falls back to the same
                    // listing as brand 5.
                    switch (brandId) {
                        case 1:
                            applicationId = "com.example.companion.brand1";
                            break;
                        case 2:
                            applicationId = "com.example.companion.brand2";
                            break;
                        case 3:
                            applicationId = "com.example.companion.brand3";
                            break;
                        case 4:
                            applicationId = "com.example.companion.brand4";
                            break;
                        case 5:
                            applicationId = "com.example.companion.brand5";
                            break;
                        case 6:
                            applicationId = "com.example.companion.brand6";
                            break;
                        case 9:
                            applicationId = "com.example.companion.brand9";
                            break;
                        default:
                            applicationId = "com.example.companion.brand5";
                            break;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId));
                    startActivity(intent);
                    // Finishes after opening the store so this app's startup flow does not
                    // continue behind it.
                    finish();
                }
            });
        }
    }

    /**
     * Only the branded app on normal or push launches plays the splash fade-in; every other case
     * waits 250 ms and then continues directly.
     */
    private void startSplashTransition() {
        if (MoparApp.isBrandedApp && (launchType == 1 || launchType == 2)) {
            playSplashAnimationThenContinue();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    continueAfterSplash();
                }
            }, 250);
        }
    }

    /**
     * Handles a push that arrives while this activity is alive. Open dialogs are closed and the
     * flow jumps straight to openNextScreen, skipping any remaining startup steps, including an
     * unaccepted driver warning. Intents that are not recall or coupon pushes change nothing here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (handlePushIntent(intent)) {
            launchType = 2; //push launch - don't check EULA and push notifications

            if(driverWarningDialog != null && driverWarningDialog.isShowing()) {
                driverWarningDialog.dismiss();
            }

            if(reconnectDialog != null && reconnectDialog.isShowing()) {
                reconnectDialog.dismiss();
            }

            openNextScreen(null);
        }
    }

    /**
     * Calls setLanguageFromLocale, then compares the stored "language" preference (default
     * "EN_US") with MoparApp.locale. On a mismatch it resets app data and returns true, which
     * tells onCreate to stop.
     */
    private boolean showLanguageDialogIfNeeded() {
        CommonUtils.setLanguageFromLocale();

        if (!app.getStringPreference("language", "EN_US").equals(MoparApp.locale)) {
            CommonUtils.resetAppData(app, true, this);
            return true;
        }

        return false;
    }

    private void readBrandAndScreenSize() {
        brandId = getResources().getInteger(R.integer.app_brand_id);
        MoparApp.applyActiveBrand();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Stores the display width in pixels, for example 1080 on a 1080-wide screen, into
        // MoparApp.appBrandIdA.
        MoparApp.appBrandIdA = size.x;

        runFirstRunMigrations();
    }

    private void bindViews() {
        splashBackground = findViewById(R.id.splash_background);
        // In the branded layout the background view is a SplashBackgroundImageView, so the cast
        // and listener registration happen only in this branch; the listener is what makes
        // onImageSet fire.
        if (MoparApp.isBrandedApp) {
            ((SplashBackgroundImageView) splashBackground).setOnSplashImageSetListener(this);

            blurryBackground = (ImageView) findViewById(R.id.splash_blurry_background);

            View overlay = findViewById(R.id.splash_blurry_background_overlay);
            overlay.setVisibility(View.VISIBLE);
        } else if (launchType == 3) {
            splashBackground.setVisibility(View.GONE);
        }

        clickBlocker = findViewById(R.id.splash_click_blocker);
        loadingSpinner = (ImageView) findViewById(R.id.splash_loading_spinner);
        // Integer values 0 to 12 each second give rotation in 30-degree steps, so the spinner
        // ticks like a clock. 12 × 30 = 360, so restarting at 0 looks seamless.
        spinnerAnimator = ValueAnimator.ofInt(0, 12);
        spinnerAnimator.setInterpolator(new LinearInterpolator());
        spinnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinnerAnimator.setRepeatMode(ValueAnimator.RESTART);
        spinnerAnimator.setDuration(1000);
        spinnerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                loadingSpinner.setRotation(value * 30);
            }
        });

        fragmentContainer = findViewById(R.id.splash_fragment_container);
    }

    /**
     * Returns true only for recall or coupon pushes. For any non-null intent it replaces
     * app.savedState and records there which kind of push launched the app. It also removes the
     * extras so the same push is not handled twice. The extra under CustomParsePushReceiver.parseIntentExtra is
     * passed on whenever present but does not affect the result.
     */
    private boolean handlePushIntent(Intent intent) {
        boolean recallLaunch = false;
        boolean couponLaunch = false;

        if (intent != null) {
            app.savedState = new Bundle();
            if (intent.getBooleanExtra(CustomParsePushReceiver.recallLaunchExtra, false)) {
                recallLaunch = true;
                app.subscribePushChannel("User_Opened_App_Via_VINRecall_PushNotification");
                intent.removeExtra(CustomParsePushReceiver.recallLaunchExtra);

                app.savedState.putBoolean(CustomParsePushReceiver.recallLaunchExtra, true);
            } else if (intent.getBooleanExtra(CustomParsePushReceiver.couponLaunchExtra, false)) {
                couponLaunch = true;
                app.subscribePushChannel("User_Opened_App_Via_Coupon_PushNotification");
                intent.removeExtra(CustomParsePushReceiver.couponLaunchExtra);

                app.savedState.putBoolean(CustomParsePushReceiver.couponLaunchExtra, true);
            }
            if (intent.getParcelableExtra(CustomParsePushReceiver.parseIntentExtra) != null) {
                ParseAnalytics.trackAppOpenedInBackground((Intent) intent.getParcelableExtra(CustomParsePushReceiver.parseIntentExtra));
                intent.removeExtra(CustomParsePushReceiver.parseIntentExtra);
            }
        }

        return recallLaunch || couponLaunch;
    }

    /**
     * Makes a blurred background from the splash bitmap by shrinking it 16 times and then blurring
     * it. The radius is the reduced width divided by 16.3, capped at 25, the largest radius
     * ScriptIntrinsicBlur accepts. Example: a 1080-wide bitmap becomes round(67.5) = 68 wide, and
     * the radius is 68 / 16.3 ≈ 4.17; a 7000-wide bitmap becomes 438 wide, 26.9 is capped to 25.
     */
    @Override
    public void onImageSet(Bitmap bitmap) {
        long start = System.currentTimeMillis();

        if (bitmap != null) {
            int width = Math.round(bitmap.getWidth() / 16f);
            int height = Math.round(bitmap.getHeight() / 16f);

            float blurFactor = width / 16.3f;
            blurFactor = blurFactor > 25 ? 25 : blurFactor;

            Bitmap reducedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            // The output bitmap must have the reduced size so both allocations match and the
            // blurred pixels can be copied back.
            MoparApp.brandBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            RenderScript rs = RenderScript.create(this);

            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, reducedBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, MoparApp.brandBitmap);

            blurScript.setRadius(blurFactor);
            blurScript.setInput(tmpIn);
            // forEach writes the blurred pixels into the output allocation, and copyTo moves them
            // into MoparApp.brandBitmap, which is both shown here and kept in that static field.
            blurScript.forEach(tmpOut);
            tmpOut.copyTo(MoparApp.brandBitmap);

            // Only the reduced copy is recycled; the bitmap passed in is left untouched.
            reducedBitmap.recycle();

            if (MoparApp.brandBitmap != null) {
                Log.d("SplashAct", "blurrySplashView creation finished in: " + (System.currentTimeMillis() - start));
                blurryBackground.setImageBitmap(MoparApp.brandBitmap);
                // In reconnect mode the sharp background is hidden only once the blurred version
                // is visible, so the screen never shows a bare gap.
                if (launchType == 3) {
                    splashBackground.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads the private "user_preferences" file; the EULA flag defaults to false, so a fresh
     * install always gets the dialog.
     */
    private boolean isEulaAccepted() {
        SharedPreferences prefs = getSharedPreferences("user_preferences", MODE_PRIVATE);
        return prefs.getBoolean("eula", false);
    }

    private void setEulaAccepted() {
        getSharedPreferences("user_preferences", MODE_PRIVATE).edit().putBoolean("eula", true).commit();
    }

    private boolean isPushNotificationsSet() {
        SharedPreferences prefs = getSharedPreferences("user_preferences", MODE_PRIVATE);
        return prefs.getBoolean("push_notifications", false);
    }

    /**
     * The push_notifications flag records only that the question was answered, whatever the
     * answer, so the prompt appears once; the choice itself goes to push_notifications_enabled.
     */
    private void savePushNotificationChoice(boolean accepted) {
        getSharedPreferences("user_preferences", MODE_PRIVATE).edit().putBoolean("push_notifications", true).commit();
        if (accepted) {
            app.setBooleanPreference("push_notifications_enabled", true);
        } else {
            app.setBooleanPreference("push_notifications_enabled", false);
        }
    }

    /**
     * versionName is matched by prefix, so "4.4" also matches "4.4.2" and "4.40". The 4.5.1 step
     * clears its flag right after migrating. For 4.4 with stored VINs, this method starts
     * RecallTrackerTask and leaves the flag set; without VINs it only clears the flag.
     */
    private void runFirstRunMigrations() {
        PackageInfo packageInfo = null;

        // If the package lookup fails, packageInfo stays null and both migrations are skipped for
        // this launch.
        try {
            packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null && packageInfo.versionName.startsWith("4.4")) {
            if (app.getBooleanPreference("first_run_4_4", true)) {
                if (ConProvVehicles.hasAnyVin()) {
                    new RecallTrackerTask(app).execute();
                } else {
                    app.setBooleanPreference("first_run_4_4", false);
                }
            }
        }

        if (packageInfo != null && packageInfo.versionName.startsWith("4.5.1")) {
            if (app.getBooleanPreference("first_run_4_5_1", true)) {
                app.socialFeedItemsProvider.deleteBySource(2);
                app.setBooleanPreference("first_run_4_5_1", false);
            }
        }
    }

    /**
     * Passes launchType to the fragment as "app_start_type". The commit runs asynchronously, and
     * the fragment reports back through onLayoutComplete once laid out.
     */
    private void addSplashFragment() {
        //Add SplashFragment
        splashFragment = new SplashFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("app_start_type", launchType);
        splashFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.splash_fragment_container, splashFragment);
        transaction.commit();
    }

    /**
     * The fade waits 1500 ms, runs for 1500 ms, and then a further 250 ms passes, so
     * continueAfterSplash starts about 3.25 s after this call. Only onAnimationEnd continues the
     * flow.
     */
    private void playSplashAnimationThenContinue() {
        ObjectAnimator animator = splashFragment.fadeInAnimator();
        animator.setDuration(1500);
        animator.setStartDelay(1500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueAfterSplash();
                    }
                }, 250);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private void continueAfterSplash() {
        switch (launchType) {
            case 1: // normal app launch
                // When online, a sync starts with no listener; its result only clears
                // vehiclesLoading unless a listener is attached while it runs. Recall trackers
                // sync once the installation save finishes, whether or not it reported an error.
                if (CommonUtils.isNetworkAvailable(app)) {
                    app.subscribePushChannel("Connection_Success");
                    loadVehicles(null);

                    ParseConfig.getInBackground();
                    ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            RecallInfo.syncRecallTrackers(app);
                        }
                    });
                    showNextStartupStep();
                } else {
                    // When offline with no cached vehicles, the user must reconnect; when offline
                    // with vehicles already in memory, startup goes on with those.
                    if (!CommonUtils.isNetworkAvailable(app) && app.vehicles.size() == 0) {
                        showReconnectDialog();
                    } else {
                        showNextStartupStep();
                    }
                }
                break;
            case 2: //push notification launch
                // A push launch goes on to the next step even when offline; only the sync and the
                // installation save need the network.
                if (CommonUtils.isNetworkAvailable(app)) {
                    app.subscribePushChannel("Connection_Success");
                    loadVehicles(null);

                    ParseConfig.getInBackground();
                    ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            RecallInfo.syncRecallTrackers(app);
                        }
                    });
                }
                showNextStartupStep();
                break;
            case 3: // user reconnect
                if (CommonUtils.isNetworkAvailable(app) || app.vehicles.size() <= 0) {
                    loadVehiclesThenProceed();
                } else {
                    showReconnectDialog();
                }
                break;
        }
    }

    /**
     * Retry runs continueAfterSplash again from the top, so the network is checked again and the
     * dialog can reappear. Cancel sends a reconnect launch back to MainAct, while other launch
     * types simply finish.
     */
    private void showReconnectDialog() {
        reconnectDialog = CommonUtils.showNoInternetDialog(this, new CommonUtils.DialogCallback() {
            @Override
            public void onRetry() {
                app.subscribePushChannel("User_Reconnect_Attempted");
                continueAfterSplash();
            }

            @Override
            public void onCancel() {
                app.subscribePushChannel("User_Reconnect_Cancelled");
                if (launchType == 3) {
                    Intent intent = new Intent(SplashAct.this, MainAct.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
                finish();
            }

            @Override
            public void onConfirm() {
                //Do Nothing
            }
        });
    }

    /**
     * Re-entered after each dialog is answered. It checks, in order, the in-memory driver warning,
     * the push-launch shortcut, the stored EULA flag and the stored push choice, and shows the
     * first step still open. When all are settled it loads vehicles.
     */
    private void showNextStartupStep() {
        if (!driverWarningAccepted) {
            showDriverWarning();
        } else if (launchType == 2) { //Push notification launch
            openNextScreen(null);
        } else if (!isEulaAccepted()) {
            showEulaDialog();
        } else if (!isPushNotificationsSet()) {
            showPushNotificationPrompt();
        } else {
            loadVehiclesThenProceed();
        }
    }

    /**
     * Skipped when the activity is finishing, so no dialog is attached to a closing window. The
     * dialog cannot be cancelled, so only its button moves the flow on, and it sets the flag
     * before calling showNextStartupStep again.
     */
    private void showDriverWarning() {
        if (!driverWarningAccepted && !isFinishing()) {
            app.subscribePushChannel("Driver_Warning_Shown");
            if (driverWarningDialog == null) {
                driverWarningDialog = new Dialog(this, R.style.mopar_dialog_p2_anim_theme);
                driverWarningDialog.setContentView(R.layout.dialog_splash_warning);
                driverWarningDialog.setCanceledOnTouchOutside(false);
                driverWarningDialog.setCancelable(false);

                CustomFontDialogPositiveButton dialogButton = (CustomFontDialogPositiveButton) driverWarningDialog.findViewById(R.id.dialog_mopar_ok_button);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.subscribePushChannel("User_Accepted_Driver_Warning");
                        driverWarningDialog.dismiss();
                        driverWarningAccepted = true;
                        showNextStartupStep();
                    }
                });
            }
            driverWarningDialog.show();
        }
    }

    /**
     * Creates a new dialog on each call. Acceptance is written to preferences before
     * showNextStartupStep runs again, so the next pass moves past this step.
     */
    private void showEulaDialog() {
        if (!isFinishing()) {
            app.subscribePushChannel("EULA_Shown");
            eulaDialog = new Dialog(this, R.style.mopar_dialog_p2_theme);
            eulaDialog.setContentView(R.layout.dialog_eula);
            eulaDialog.setCanceledOnTouchOutside(false);
            eulaDialog.setCancelable(false);

            TextView dialogButton = (TextView) eulaDialog.findViewById(R.id.dialog_mopar_ok_button);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.subscribePushChannel("User_Accepted_EULA");
                    setEulaAccepted();
                    eulaDialog.dismiss();
                    showNextStartupStep();
                }
            });

            eulaDialog.show();
        }
    }

    /**
     * Both buttons dismiss the dialog, store the answer and continue, so either answer ends this
     * step for good.
     */
    private void showPushNotificationPrompt() {
        if (!isFinishing()) {
            final Dialog dialog = new Dialog(this, R.style.mopar_dialog_p2_theme);
            dialog.setContentView(R.layout.dialog_push_notifications);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            TextView title = (TextView) dialog.findViewById(R.id.titleTextView);
            title.setText(R.string.Push_Notifications_Content_FirstRun_Title);

            TextView body = (TextView) dialog.findViewById(R.id.bodyTextView);
            // The body is the app-name string, a space, then the first-run body string.
            body.setText(getString(R.string.Push_Notifications_Content_FirstApp_Name) + " " + getString(R.string.Push_Notifications_Content_FirstRun_Body));

            TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancelButton);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    savePushNotificationChoice(false);
                    showNextStartupStep();
                }
            });

            TextView okBtn = (TextView) dialog.findViewById(R.id.okButton);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    savePushNotificationChoice(true);
                    showNextStartupStep();
                }
            });

            dialog.show();
        }
    }

    /**
     * A null listener keeps the one already set. If a load is running, a new listener simply
     * replaces the old one and receives that running task's result. For example,
     * continueAfterSplash starts a load with null, and loadVehiclesThenProceed then attaches its
     * listener to the same task instead of starting a second one.
     */
    private void loadVehicles(ContentSyncTask.ItemsListener listener) {
        if (listener != null) {
            vehiclesListener = listener;
        }

        if (!vehiclesLoading) {
            vehiclesLoading = true;
            new ContentSyncTask(app, this).execute();
        }
    }

    @Override
    public void onItemsLoaded(JSONArray results) {
        // The flag is cleared before forwarding, so the listener can start another load right
        // away, as the retry in loadVehiclesThenProceed does.
        vehiclesLoading = false;
        if (vehiclesListener != null) {
            vehiclesListener.onItemsLoaded(results);
        }
    }

    /**
     * With no vehicles in memory, it shows the spinner and loads them. A null or empty result
     * leads to an error dialog; any other result makes this method call itself, so the decision
     * rests on app.vehicles and not on the raw results. With vehicles present it moves on to the
     * walkthrough.
     */
    private void loadVehiclesThenProceed() {
        if (app.vehicles.size() == 0) {
            showLoadingSpinner();
            loadVehicles(new ContentSyncTask.ItemsListener() {
                @Override
                public void onItemsLoaded(JSONArray results) {
                    hideLoadingSpinner();
                    if (results == null || results.length() == 0) {
                        CommonUtils.showMoparDialog(getString(R.string.AppAlert_Alert_Content_General_ServerError) + " " + getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain), null, getString(android.R.string.cancel), getString(R.string.AppAlert_Alert_Content_General_TryAgain), SplashAct.this, new CommonUtils.DialogCallback() {
                            @Override
                            public void onRetry() {
                                //Not implemented
                            }

                            @Override
                            public void onCancel() {
                                // Cancel with no active vehicles closes the activity; otherwise
                                // the stored session is restored if the user is logged in, and the
                                // next screen opens.
                                if (app.vehiclesProvider.getActiveVehicles().size() == 0) {
                                    finish();
                                } else {
                                    if (app.getBooleanPreference("user_logged_in", false)) {
                                        initApiAndSync();
                                    }
                                    openNextScreen(null);
                                }
                            }

                            @Override
                            public void onConfirm() {
                                // Try Again repeats the whole load, spinner included.
                                loadVehiclesThenProceed();
                            }
                        });
                    } else {
                        loadVehiclesThenProceed();
                    }
                }
            });
        } else {
            playWalkthroughAnimation();
        }
    }

    /**
     * commitAllowingStateLoss is used because this runs from animator callbacks that may fire
     * after onSaveInstanceState; a plain commit would throw then, and the transaction may be lost
     * instead.
     */
    public void showWalkthroughFragment() {
        walkthroughFragment = new WalkthroughFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in_splash, 0);
        transaction.add(R.id.splash_fragment_container, walkthroughFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Expects walkthroughFragment to have been set by showWalkthroughFragment, so call it only
     * after the walkthrough was shown.
     */
    public void hideWalkthroughFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, R.anim.fade_out_splash);
        transaction.remove(walkthroughFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns a new animator on each call, fading the background from alpha 1 to 0; callers set
     * the duration and may combine it with others.
     */
    public ObjectAnimator createFadeOutAnimator() {
        //Fade out Background
        return ObjectAnimator.ofFloat(splashBackground, "alpha", 1f, 0f);
    }

    /**
     * The show_walkthrough preference defaults to true. In each branch the walkthrough fragment is
     * added when the 1000 ms exit animation starts, so it fades in over the splash as the splash
     * fades out.
     */
    private void playWalkthroughAnimation() {
        if (app.getBooleanPreference("show_walkthrough", true)) {
            if (launchType == 1) {
                if (MoparApp.isBrandedApp) {
                    ObjectAnimator[] animators = new ObjectAnimator[]{splashFragment.fadeOutAnimator(), createFadeOutAnimator()};
                    AnimatorSet finalAnimator = new AnimatorSet();
                    finalAnimator.playTogether(animators);
                    finalAnimator.setDuration(1000);
                    finalAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            showWalkthroughFragment();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    finalAnimator.start();
                } else {
                    ObjectAnimator animator = createFadeOutAnimator();
                    animator.setDuration(1000);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            showWalkthroughFragment();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animator.start();
                }
            } else if (launchType == 3) {
                // The reconnect variant also animates the reconnect views and the bottom container
                // out, alongside the splash fade.
                ObjectAnimator[] animators = new ObjectAnimator[]{splashFragment.fadeOutAnimator(), splashFragment.reconnectOutAnimator(), splashFragment.bottomContainerDownAnimator()};
                AnimatorSet finalAnimator = new AnimatorSet();
                finalAnimator.playTogether(animators);
                finalAnimator.setDuration(1000);
                finalAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        showWalkthroughFragment();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                finalAnimator.start();
            }
            // Set as soon as the animation is chosen, not at its end, so playFinalAnimations knows
            // the background has been faded.
            walkthroughShown = true;
        } else {
            playFinalAnimations();
        }
    }

    /**
     * Reverses the walkthrough entry: it fades the splash back in, removes the walkthrough when
     * the animation starts and runs the final animations when it ends. A non-branded normal launch
     * removes the walkthrough and continues at once, without animation.
     */
    public void playWalkthroughExit() {
        if (launchType == 1) {
            if (MoparApp.isBrandedApp) {
                ObjectAnimator animator = splashFragment.fadeInAnimator();
                animator.setDuration(1000);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        hideWalkthroughFragment();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        playFinalAnimations();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.start();
            } else {
                hideWalkthroughFragment();
                playFinalAnimations();
            }
        } else if (launchType == 3) {
            ObjectAnimator[] animators = new ObjectAnimator[]{splashFragment.fadeInAnimator(), splashFragment.reconnectInAnimator(), splashFragment.bottomContainerUpAnimator()};
            AnimatorSet finalAnimator = new AnimatorSet();
            finalAnimator.playTogether(animators);
            finalAnimator.setDuration(1000);
            finalAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    hideWalkthroughFragment();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    playFinalAnimations();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            finalAnimator.start();
        }
    }

    /**
     * Only normal launches act here. A logged-in user gets the restored session and goes to the
     * next screen. Otherwise a 1000 ms set moves the logo up and the bottom container in; brands 1
     * and 9 also scale the logo, the non-branded app fades the splash in, and the background fades
     * only if the walkthrough did not already fade it.
     */
    private void playFinalAnimations() {
        if (launchType == 1) {
            if (app.getBooleanPreference("user_logged_in", false)) {
                initApiAndSync();
                openNextScreen(null);
            } else {
                ObjectAnimator fade = splashFragment.fadeInAnimator();
                ObjectAnimator logoUpAni = splashFragment.logoUpAnimator();
                ObjectAnimator logoScaleXAni = splashFragment.logoScaleXAnimator();
                ObjectAnimator logoScaleYAni = splashFragment.logoScaleYAnimator();
                ObjectAnimator bottomContUpAni = splashFragment.bottomContainerUpAnimator();
                ObjectAnimator bgExitAni = createFadeOutAnimator();

                ObjectAnimator[] animators;

                if (walkthroughShown) {
                    if (brandId == 9 || brandId == 1) {
                        animators = new ObjectAnimator[]{logoUpAni, logoScaleXAni, logoScaleYAni, bottomContUpAni};
                    } else {
                        if (MoparApp.isBrandedApp) {
                            animators = new ObjectAnimator[]{logoUpAni, bottomContUpAni};
                        } else {
                            // prepareFadeIn is called only in the branches whose set includes the
                            // splash fade.
                            splashFragment.prepareFadeIn();
                            animators = new ObjectAnimator[]{fade, bottomContUpAni};
                        }
                    }
                } else {
                    if (brandId == 9 || brandId == 1) {
                        animators = new ObjectAnimator[]{logoUpAni, logoScaleXAni, logoScaleYAni, bottomContUpAni, bgExitAni};
                    } else {
                        if (MoparApp.isBrandedApp) {
                            animators = new ObjectAnimator[]{logoUpAni, bottomContUpAni, bgExitAni};
                        } else {
                            splashFragment.prepareFadeIn();
                            animators = new ObjectAnimator[]{fade, bottomContUpAni, bgExitAni};
                        }
                    }
                }

                AnimatorSet finalAnimator = new AnimatorSet();
                finalAnimator.playTogether(animators);
                finalAnimator.setDuration(1000);
                // The set has no listener, so the activity stays on the splash screen once these
                // animations end.
                finalAnimator.start();
            }
        }
    }

    /**
     * Restores the stored user session and OAuth client. For an upgrade from stored data version
     * 12 or lower where this user has vehicles, their vehicles are fetched on a separate thread
     * that nothing waits for.
     */
    private void initApiAndSync() {
        UserSession session = UserSession.loadSession(app);
        app.login(session, session.password, session.signedInWithEmail);
        MoparApp.serviceClient = OAuthSession.load(this);

        if (MoparApp.isUpgrade && MoparApp.storedDataVersion <= 12) {
            if (app.vehiclesProvider.getVehiclesForUser(app.getLoginSession().uid).size() > 0) {
                // Fetch the user's vehicles on a background thread
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OwnersApi.getUserVehicles(app, app.getLoginSession().uid);
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * With no active vehicles it opens AddVehicleActivity for request 7 and keeps this activity
     * open. With ready vehicles, or no active vehicle, it opens VehiclesManagerActivity; otherwise
     * it opens MainAct. Example: 2 active, 0 ready and an active vehicle set leads to MainAct.
     * Both of the last two paths finish this activity.
     */
    public void openNextScreen(Intent data) {
        ArrayList<VehicleInfo> vehicles = app.vehiclesProvider.getActiveVehicles();
        ArrayList<VehicleInfo> readyVehicles = app.vehiclesProvider.getReadyVehicles();
        VehicleInfo activeVehicle = app.getActiveVehicle();

        if (vehicles.size() > 0) {
            Intent nextScreenIntent;
            if (readyVehicles.size() > 0 || activeVehicle == null) {
                nextScreenIntent = new Intent(this, VehiclesManagerActivity.class);
                if (data != null) {
                    // The year is -1 when the returned data has no year; model and brand are
                    // passed on as they are, possibly null.
                    nextScreenIntent.putExtra("vehicle_year", data.getIntExtra("vehicle_year", -1));
                    nextScreenIntent.putExtra("vehicle_model", data.getStringExtra("vehicle_model"));
                    nextScreenIntent.putExtra("brand", data.getStringExtra("brand"));
                }
            } else {
                CommonUtils.downloadVideosInBackground(app);

                // Open the Main Activity
                nextScreenIntent = new Intent(this, MainAct.class);
            }
            startActivity(nextScreenIntent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            finish();
        } else {
            Intent intent = new Intent(this, AddVehicleActivity.class);
            startActivityForResult(intent, 7);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on the result code, so a result of 8 from any request reopens the next-screen
        // choice, carrying the year, model and brand extras.
        switch (resultCode) {
            case 8:
                openNextScreen(data);
                break;
        }

        // Request 10 returning RESULT_OK resets all app data.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            CommonUtils.resetAppData(app, true, this);
        }
    }

    @Override
    public void onBackPressed() {
        // The walkthrough gets the back press first; if it does not handle it, an exit dialog
        // appears, so back never just closes the splash.
        if (walkthroughFragment == null || !walkthroughFragment.handleBackPressed()) {
            CommonUtils.showExitDialog(this);
        }
    }

    /**
     * Posted with runOnUiThread so it can be called from any thread. The pivot uses the drawable's
     * intrinsic width for both axes, so a 48 px drawable turns around (24, 24). The click
     * blocker's empty listener consumes taps on views behind the spinner.
     */
    public void showLoadingSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float pivotPoint = loadingSpinner.getDrawable().getIntrinsicWidth() / 2f;
                loadingSpinner.setPivotX(pivotPoint);
                loadingSpinner.setPivotY(pivotPoint);

                clickBlocker.setVisibility(View.VISIBLE);
                clickBlocker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Block view behind spinner
                    }
                });

                loadingSpinner.setVisibility(View.VISIBLE);
                spinnerAnimator.start();
            }
        });
    }

    public void hideLoadingSpinner() {
        clickBlocker.setVisibility(View.GONE);
        clickBlocker.setOnClickListener(null);

        loadingSpinner.setVisibility(View.GONE);
        // cancel runs only if the animator was started, and leaves the spinner at its last
        // rotation step while it is hidden.
        if (spinnerAnimator.isStarted()) {
            spinnerAnimator.cancel();
        }
    }
}
