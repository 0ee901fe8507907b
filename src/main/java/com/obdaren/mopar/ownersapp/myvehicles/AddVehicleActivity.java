/*
 * Lets the user add a vehicle in one of two ways: by typing or scanning a VIN, or by picking a
 * brand, model year and model from the catalogue held in app.vehicles. onCreate wires every view,
 * then either applies a known brand (a branded app or saved state) or shows the brand overlay.
 * onBrandSelected filters the catalogue into vehiclesForBrand and modelYears, which feed the year
 * and model dropdowns. VIN submissions go through submitVin to VinLookupTask, whose result arrives
 * in onVinLookupResult and is kept in the static MoparApp.myVehicles, as scanner results are; any
 * edit of the VIN field clears it. Both paths hand the chosen VehicleInfo, with nickname and
 * ownership status, to MyVehiclesUtils.loadModelContent.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.UserSession;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.BrandedEditText;
import com.obdaren.mopar.ownersapp.common.BrandedNoTextButton;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.common.CustomFontTextView;
import com.obdaren.mopar.ownersapp.common.CustomFontTitleBarButton;
import com.obdaren.mopar.ownersapp.common.DropdownList;
import com.obdaren.mopar.ownersapp.common.MenuAction;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.menu.MenuItemView;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.MaintenanceTab;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;

public class AddVehicleActivity extends BaseActivity implements VinLookupTask.VinLookupListener, ContentSyncTask.ItemsListener {

    /**
     * Name of the boolean intent extra that must be true for showNotSeeingVehicleAlert to show its
     * once-per-user dialog.
     */
    public static String showNotSeeingVehicleHint;

    /**
     * Bundle keys for the ownership status and the chosen brand. onCreate treats the presence of
     * the brand key as proof that a brand was already picked before recreation.
     */
    private final String ownStatusParam = "param_ownstatus";
    private final String selectedBrandParam = "param_selected_brand";
    private CustomFontTitleBarButton overlayCancelButton;
    /**
     * Distinct model years of the selected brand, in descending order once loadVehiclesForBrand
     * has run. Year menu item i refers to element i of this list.
     */
    public ArrayList<Integer> modelYears;
    /**
     * Catalogue entries of the selected brand with a nonzero year. The list is replaced on each
     * brand choice and filtered by year in populateModels.
     */
    public Vector<VehicleInfo> vehiclesForBrand;
    /**
     * Brand id chosen on the overlay or fixed by a branded app. It stays null until then, which is
     * why onSaveInstanceState only stores it when set.
     */
    public Integer selectedBrand;
    /**
     * Ownership choice: -1 means no choice made yet, otherwise 0, 1 or 2 as set by the describe
     * dropdown. A value of -1 is turned into 0 just before a vehicle is added.
     */
    private int ownStatus;
    private LinearLayout byVinOptions;
    private LinearLayout manualOptions;
    private MaintenanceTab vinTab;
    private MaintenanceTab manualTab;
    private BrandedEditText vinField;
    private FrameLayout ramButton;
    private FrameLayout dodgeButton;
    private FrameLayout chryslerButton;
    private FrameLayout jeepButton;
    private FrameLayout srtButton;
    private FrameLayout fiatButton;
    private FrameLayout alfaButton;
    private View overlayShade;
    private RelativeLayout overlayContainer;
    private CustomFontTextView chooseAnotherBrandText;
    private CustomFontBrandedButton addByVinButton;
    private BrandedNoTextButton scanVinButton;
    private CustomFontTextView whatIsThisText;
    private BrandedNoTextButton whatIsThisIcon;
    private DropdownList yearsList;
    private DropdownList modelsList;
    private CustomFontBrandedButton addManuallyButton;
    private BrandedEditText nicknameField;
    /**
     * Self reference for the anonymous listeners and tasks that need the activity rather than
     * their own this.
     */
    private AddVehicleActivity activity;
    private MoparApp app;
    /**
     * Points at one of two dropdowns, the VIN tab's or the manual tab's. showVinEntry and
     * showManualEntry swap it, so the listeners that close it act on the one of the visible tab.
     */
    private DropdownList describeList;
    /**
     * Models of the brand for the year last picked, in catalogue order. Model menu item i refers
     * to element i.
     */
    public ArrayList<VehicleInfo> modelsForYear;
    /**
     * Model last picked in the models dropdown. Only the manual add button reads it.
     */
    private VehicleInfo selectedVehicle;
    /**
     * Full-screen layer shown while a VIN request runs. A no-op click listener is set on it so
     * taps do not reach the form beneath.
     */
    private FrameLayout downloadingContent;
    private Handler handler;
    /**
     * Both flags are computed once in onCreate and only decide whether the overlay's cancel button
     * is offered.
     */
    private boolean hasSelectedVehicle;
    private boolean hasVehicles;
    private ImageView titleLogo;

    /**
     * Builds the screen in three steps: it wires the tabs, help, scan, text and brand views, then
     * applies a known brand or shows the brand overlay, and finally opens the VIN tab. Listeners
     * that use fields assigned further down only run on user events, which come after onCreate
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        app = (MoparApp) getApplication();
        handler = new Handler();

        setContentView(R.layout.add_vehicle_activity);

        downloadingContent = (FrameLayout) findViewById(R.id.add_vehicle_downloading_content);

        vinTab = (MaintenanceTab) findViewById(R.id.add_vehicle_with_vin_tab);
        manualTab = (MaintenanceTab) findViewById(R.id.add_vehicle_with_model_tab);

        // Each tab switch also subscribes a push channel named after the action.
        // showVinEntry(true) resets the ownership choice along with the dropdown title.
        vinTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVinEntry(true);
                app.subscribePushChannel("User_Added_Vehicle_Using_VIN");
            }
        });

        manualTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both text fields are deactivated and the keyboard is hidden before the manual
                // options replace the VIN ones, so no field stays highlighted on a hidden tab.
                vinField.setActivated(false);
                nicknameField.setActivated(false);
                CommonUtils.hideKeyboard(activity);
                showManualEntry();
                app.subscribePushChannel("User_Added_Vehicle_Manually");
            }
        });


        overlayShade = findViewById(R.id.add_vehicle_shade);
        overlayContainer = (RelativeLayout) findViewById(R.id.add_vehicle_overlay_container);

        chooseAnotherBrandText = (CustomFontTextView) findViewById(R.id.my_vehicles_choose_another_brand);
        chooseAnotherBrandText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.subscribePushChannel("User_Selected_Additional_Brand");
                showOverlay();
            }
        });

        byVinOptions = (LinearLayout) findViewById(R.id.my_vehicles_add_by_vin_options);
        manualOptions = (LinearLayout) findViewById(R.id.my_vehicles_manual_options);

        scanVinButton = (BrandedNoTextButton) findViewById(R.id.my_vehicles_scan_vin_button);
        // Scanning needs a camera. On devices without one the button is removed from the layout
        // instead of being left inert.
        if (MoparApp.hasCamera) {
            scanVinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.subscribePushChannel("User_VIN_Scanned");
                    startBarcodeScan();
                }
            });
        } else {
            scanVinButton.setVisibility(View.GONE);
        }

        whatIsThisText = (CustomFontTextView) findViewById(R.id.my_vehicles_what_is_this);
        whatIsThisText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVinHelp();
            }
        });

        whatIsThisIcon = (BrandedNoTextButton) findViewById(R.id.my_vehicles_what_is_this_icon);
        whatIsThisIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVinHelp();
            }
        });

        nicknameField = (BrandedEditText) findViewById(R.id.my_vehicles_nickname);
        nicknameField.setFadeOnDeactivate(false);
        // Only the ACTION_DOWN of a gesture is handled. Returning false lets the EditText still
        // process the touch and take focus as usual.
        nicknameField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                final int action = ev.getAction();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        vinField.setActivated(false);
                        // Touching a field closes an open describe dropdown by restoring its
                        // earlier selection, so only one input is in an active state at a time.
                        if (describeList.isExpanded()) {
                            describeList.restoreSelection();
                        }

                        // The field is highlighted only when the configuration does not report the
                        // keyboard as hidden.
                        if (getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES) {
                            nicknameField.setActivated(true);
                        }

                        app.subscribePushChannel("User_Nickname_Entered");
                        break;
                }

                return false;
            }
        });

        vinField = (BrandedEditText) findViewById(R.id.my_vehicles_vin);
        // AllCaps uppercases typed letters and LengthFilter caps the text at 17 characters, the
        // exact length validateVin requires.
        vinField.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(17)});
        vinField.setFadeOnDeactivate(false);
        vinField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                final int action = ev.getAction();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:

                        nicknameField.setActivated(false);
                        // Leaving the nickname field trims surrounding whitespace from it. The
                        // same trim is repeated wherever focus moves away or a VIN vehicle is
                        // submitted.
                        nicknameField.setText(org.apache.commons.lang3.StringUtils.trim(nicknameField.getText().toString()));

                        if (describeList.isExpanded()) {
                            describeList.restoreSelection();
                        }

                        if (getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES) {
                            vinField.setActivated(true);
                        }

                        app.subscribePushChannel("User_VIN_Entered");
                        break;
                }

                return false;
            }
        });

        // On a fresh start the watcher is added here; a recreated activity adds it in
        // onRestoreInstanceState, after the VIN text is restored. setVinText adds it back after
        // writing a scanned VIN.
        if (savedInstanceState == null) {
            vinField.addTextChangedListener(vinTextWatcher);
        }

        addByVinButton = (CustomFontBrandedButton) findViewById(R.id.my_vehicles_add_vehicle_by_vin);
        addByVinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaced in showVinEntry
            }
        });

        yearsList = (DropdownList) findViewById(R.id.my_vehicles_years_list);
        modelsList = (DropdownList) findViewById(R.id.my_vehicles_models_list);

        addManuallyButton = (CustomFontBrandedButton) findViewById(R.id.my_vehicles_add_vehicle_manually);
        describeList = (DropdownList) findViewById(R.id.my_vehicles_describe_you_manual);

        overlayCancelButton = (CustomFontTitleBarButton) findViewById(R.id.add_vehicle_overlay_cancel_button);
        titleLogo = (ImageView) findViewById(R.id.title_bar_logo);

        // Initial setup
        {
            // With neither a selected vehicle nor any saved vehicle, the overlay cannot be
            // dismissed: the cancel button is hidden and the title logo cleared. Otherwise cancel
            // clears the cached lookup and leaves the screen.
            hasSelectedVehicle = app.vehiclesProvider.getSelectedVehicle() != null;
            hasVehicles = app.vehiclesProvider.getVehicles().size() > 0;

            if (!hasSelectedVehicle && !hasVehicles) {
                overlayCancelButton.setVisibility(View.GONE);
                titleLogo.setImageResource(0);
            } else {
                overlayCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Clear the last VIN lookup result
                        MoparApp.myVehicles = null;

                        // getCallingActivity is only non-null when this screen was started for a
                        // result. So only a SplashAct caller that expects a result gets result 9;
                        // every other caller goes through onBackPressed.
                        if (getCallingActivity() != null && getCallingActivity().getClassName().equals(SplashAct.class.getName())) {
                            // Started from the splash screen: report back to it
                            setResult(9);
                            finish();
                        } else {
                            AddVehicleActivity.this.onBackPressed();
                        }
                    }
                });
            }
        }

        ramButton = (FrameLayout) findViewById(R.id.add_vehicle_ram);
        dodgeButton = (FrameLayout) findViewById(R.id.add_vehicle_dodge);
        chryslerButton = (FrameLayout) findViewById(R.id.add_vehicle_chrysler);
        jeepButton = (FrameLayout) findViewById(R.id.add_vehicle_jeep);
        srtButton = (FrameLayout) findViewById(R.id.add_vehicle_srt);
        fiatButton = (FrameLayout) findViewById(R.id.add_vehicle_fiat);
        alfaButton = (FrameLayout) findViewById(R.id.add_vehicle_alfa);

        // Each brand button passes its fixed id to onBrandSelected. The same ids pick the
        // highlighted button in the switch below, and MoparApp.getBrandName resolves them to the
        // name matched against catalogue entries.
        ramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBrandSelected(view, 1);
            }
        });

        dodgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBrandSelected(view, 2);
            }
        });

        chryslerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBrandSelected(view, 3);
            }
        });

        jeepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBrandSelected(view, 4);
            }
        });

        srtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBrandSelected(view, 7);
            }
        });

        fiatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBrandSelected(view, 6);
            }
        });

        alfaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBrandSelected(view, 9);
            }
        });

        // ownStatus is restored before showVinEntry runs at the end of onCreate, because that call
        // decides from it whether to reset the ownership choice.
        if (savedInstanceState != null) {
            this.ownStatus = savedInstanceState.getInt(this.ownStatusParam);
        }

        // A branded app always uses its own brand id. Otherwise a recreated activity with a saved
        // brand restores it and skips the brand overlay.
        if (MoparApp.isBrandedApp || (savedInstanceState != null && savedInstanceState.containsKey(this.selectedBrandParam))) {

            if (MoparApp.isBrandedApp)
                selectedBrand = getResources().getInteger(R.integer.app_brand_id);
            else
                selectedBrand = savedInstanceState.getInt(this.selectedBrandParam);

            // This repeats the work of onBrandSelected without its network check. applyBrandColors
            // below reads the static colors that MoparApp.applyBrandColors sets here, so this
            // order must be kept.
            MoparApp.applyBrandLogo(this, selectedBrand, titleLogo);
            MoparApp.applyBrandColors(getApplication(), selectedBrand);

            manualTab.loadColors();
            manualTab.updateColors();

            vinTab.loadColors();
            vinTab.updateColors();

            // Fresh lists are needed because loadVehiclesForBrand only appends to them.
            modelYears = new ArrayList<Integer>();
            vehiclesForBrand = new Vector<VehicleInfo>();
            loadVehiclesForBrand();
            applyBrandColors();
            populateYears();
            hideOverlay();

            String title = getString(R.string.Add_Vehicle_Welcome_Alert_Title);

            // Highlights the button of the restored brand. An id with no case leaves every button
            // on its default background.
            switch (selectedBrand) {
                case 1:
                    ramButton.setBackgroundResource(R.drawable.button_add_vehicle_active);
                    title = getString(R.string.Add_Vehicle_Welcome_Alert_Ram_Title);
                    break;
                case 2:
                    dodgeButton.setBackgroundResource(R.drawable.button_add_vehicle_active);
                    title = getString(R.string.Add_Vehicle_Welcome_Alert_Dodge_Title);
                    break;
                case 3:
                    chryslerButton.setBackgroundResource(R.drawable.button_add_vehicle_active);
                    title = getString(R.string.Add_Vehicle_Welcome_Alert_Chrysler_Title);
                    break;
                case 4:
                    jeepButton.setBackgroundResource(R.drawable.button_add_vehicle_active);
                    title = getString(R.string.Add_Vehicle_Welcome_Alert_Jeep_Title);
                    break;
                case 7:
                    srtButton.setBackgroundResource(R.drawable.button_add_vehicle_active);
                    break;
                case 6:
                    fiatButton.setBackgroundResource(R.drawable.button_add_vehicle_active);
                    title = getString(R.string.Add_Vehicle_Welcome_Alert_Fiat_Title);
                    break;
                case 9:
                    alfaButton.setBackgroundResource(R.drawable.button_add_vehicle_active);
                    title = getString(R.string.Add_Vehicle_Welcome_Alert_Alfa_Title);
                    break;
            }

            // The once-per-user hint is checked only after a brand is known, here and at the end
            // of onBrandSelected.
            showNotSeeingVehicleAlert();
        } else {
            app.subscribePushChannel("Visited_Select_Brand");
            showOverlay();
        }

        // On a fresh start, or when no ownership choice survived recreation, the VIN tab resets
        // the describe dropdown. Otherwise the restored ownStatus is kept and only the items are
        // rebuilt. Example: recreated with ownStatus 1, this passes false, so the status stays 1.
        showVinEntry(savedInstanceState == null || ownStatus == -1);
    }

    private void showNotSeeingVehicleAlert() {

        // Show dialog once per user, but check if this should be shown
        final UserSession session = MoparApp.getInstance().getLoginSession();
        // All four conditions must hold: a session with a uid, the intent extra set to true, and
        // the preference user_known_<uid> still false. Only confirming sets that preference, so
        // closing the dialog any other way lets it appear again on a later visit.
        if (session != null && session.uid != null && getIntent().getBooleanExtra(showNotSeeingVehicleHint, false) && !app.getBooleanPreference("user_known_" + session.uid, false)) {
            CommonUtils.showMoparDialog(getString(R.string.Add_Vehicle_Add_Vehicle_Not_Seeing_Vehicle_Title), getString(R.string.Add_Vehicle_Add_Vehicle_Not_Seeing_Vehicle_Body),
                    null, getString(R.string.AppAlert_Alert_Content_Accept_Button), activity, new CommonUtils.DialogCallback() {
                        @Override
                        public void onConfirm() {
                            app.setBooleanPreference("user_known_" + session.uid, true);
                        }

                        @Override
                        public void onRetry() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    private void startBarcodeScan() {
        // Scanning needs both network and a non-empty catalogue. If either is missing, a
        // no-internet dialog whose retry repeats this check is shown instead of the scan. If the
        // network is up but the catalogue is empty, a ContentSyncTask is also started; its
        // onItemsLoaded callback here is empty.
        if (!CommonUtils.isNetworkAvailable(this) || app.vehicles.size() == 0) {
            CommonUtils.showNoInternetDialog(this, new CommonUtils.DialogCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onRetry() {
                    startBarcodeScan();
                }

                @Override
                public void onCancel() {
                }
            });

            if (CommonUtils.isNetworkAvailable(this)) {
                new ContentSyncTask(app, this).execute();
            }

            return;
        }

        // Clears any earlier lookup, so that when onActivityResult reads MoparApp.myVehicles it
        // holds only what the scanner left there.
        MoparApp.myVehicles = null;

        CommonUtils.hideKeyboard(activity);
        if (describeList.isExpanded()) {
            describeList.restoreSelection();
        }

        nicknameField.setActivated(false);
        nicknameField.setText(org.apache.commons.lang3.StringUtils.trim(nicknameField.getText().toString()));
        vinField.setActivated(false);

        // Limits the scan to CODE_39 barcodes and uses the app's BarcodeScannerActivity as the
        // capture screen, with its orientation locked. The outcome comes back through
        // onActivityResult.
        Collection<String> formats = new ArrayList<String>();
        formats.add("CODE_39");

        com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        integrator.setCaptureActivity(BarcodeScannerActivity.class);

        integrator.setDesiredBarcodeFormats(formats);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    /**
     * Enables the add button only for exactly 17 word characters other than lowercase i, o and q.
     * The class [^\Wioq] accepts letters, digits and underscore. Example: ABC12345678901234 (3
     * letters plus 14 digits) enables the button; 16 characters, or any hyphen or space, disables
     * it.
     */
    private void validateVin(String barcode) {
        if (barcode.matches("^[^\\Wioq]{17}$")) {
            addByVinButton.setEnabled(true);
        } else {
            addByVinButton.setEnabled(false);
        }
    }

    /**
     * Null or empty text leaves the field untouched. The watcher is detached while writing,
     * because it would otherwise clear MoparApp.myVehicles, which still holds the scan result; the
     * button state is set directly instead.
     */
    private void setVinText(String text) {
        if (text != null && !text.isEmpty()) {
            vinField.removeTextChangedListener(vinTextWatcher);
            vinField.setText(text);
            validateVin(text);
            vinField.addTextChangedListener(vinTextWatcher);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        hideOverlay();

        // The overlay is hidden for any result. The scanned data is read from MoparApp.myVehicles,
        // not from the result intent, so a cancelled scan or a null result changes nothing but the
        // overlay.
        if (requestCode == 49374) {
            if (resultCode == Activity.RESULT_OK && MoparApp.myVehicles != null) {
                Log.d("AddVehicleActivity", "Result from BarcodeScannerActivityu: " + MoparApp.myVehicles.label);
                setVinText(MoparApp.myVehicles.label);

                // A count of 1 switches to the manual tab with the scanned VIN still in the field.
                // For a count of 0, retry looks up the VIN in the field when online; if still
                // offline, it re-enters this method, which shows the dialog again.
                if (MoparApp.myVehicles.count == 1) {
                    showManualEntry();
                } else if (MoparApp.myVehicles.count == 0) {
                    // Scanner could not reach the backend...
                    CommonUtils.showNoInternetDialog(this, new CommonUtils.DialogCallback() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onRetry() {
                            if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
                                new VinLookupTask(activity).execute(vinField.getText().toString().toUpperCase(Locale.ENGLISH));
                            } else
                                onActivityResult(requestCode, resultCode, intent);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no caller expecting a result and no saved vehicles there is no screen to return to,
        // so an exit dialog is shown. A SplashAct caller gets result 9 unless the user is logged
        // in, in which case back does nothing. Every other case finishes with a slide-out
        // animation.
        if (getCallingActivity() == null && app.vehiclesProvider.getVehicles().size() == 0) {
	        CommonUtils.showExitDialog(this);
        } else {
	        if (getCallingActivity() != null && getCallingActivity().getClassName().equals(SplashAct.class.getName())) {
		        if (app.isLoggedIn())
		        	return;

		        setResult(9);
	        }

	        finish();
	        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    /**
     * Linear scan that stops at the first match. Entries with year 0 never count, as in
     * loadVehiclesForBrand, and brand names compare case-insensitively.
     */
    private boolean containsBrandVehicle(Vector<VehicleInfo> vehicles, String brandName) {
        boolean result = false;

        for (int i = 0; i < vehicles.size(); i++) {
            VehicleInfo vehicle = vehicles.get(i);

            if (vehicle.year != 0 && vehicle.brand.equalsIgnoreCase(brandName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * The Alfa button is shown only when the catalogue has at least one alfa_romeo entry with a
     * nonzero year. A null or empty catalogue leaves its visibility as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Hide ALFA button (if no alpha romeo vehicle is available)
        if (app.vehicles != null && app.vehicles.size() != 0) {
            boolean hasAlfaRomeo = containsBrandVehicle(app.vehicles, "alfa_romeo");
            if (!hasAlfaRomeo) {
                alfaButton.setVisibility(View.GONE);
            } else {
                alfaButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Offline, the brand is not changed, and the dialog's retry calls this method again with the
     * same view and id. Online, the brand's colors and logo are applied, the year list is rebuilt,
     * the model list is hidden until a year is picked, and only the tapped button is highlighted
     * before the overlay closes.
     */
    protected void onBrandSelected(final View view, final int brandId) {
        app.subscribePushChannel("User_Selected_Brand");

        if (!CommonUtils.isNetworkAvailable(getApplication())) {
            app.subscribePushChannel("Connection_Fail");
            CommonUtils.showNoInternetDialog(AddVehicleActivity.this, new CommonUtils.DialogCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onRetry() {
                    app.subscribePushChannel("User_Reconnect_Attempted");
                    onBrandSelected(view, brandId);
                }

                @Override
                public void onCancel() {
                    app.subscribePushChannel("User_Reconnect_Cancelled");
                }
            });
        } else {
            app.subscribePushChannel("Connection_Success");
            selectedBrand = brandId;
            MoparApp.applyBrandColors(getApplication(), brandId);
            MoparApp.applyBrandLogo(this, brandId, titleLogo);
            modelYears = new ArrayList<Integer>();
            vehiclesForBrand = new Vector<VehicleInfo>();
            loadVehiclesForBrand();
            applyBrandColors();
            populateYears();
            modelsList.setVisibility(View.GONE);
            resetBrandBackgrounds();

            view.setBackgroundResource(R.drawable.button_add_vehicle_active);

            hideOverlay();
        }

        // These lines run in both branches, so tab colors are reloaded and the hint is checked
        // even after an offline attempt.
        manualTab.loadColors();
        manualTab.updateColors();

        vinTab.loadColors();
        vinTab.updateColors();

        showNotSeeingVehicleAlert();
    }

    /**
     * Filters vehiclesForBrand to the given year and lists their modelDisplay names. Picking a
     * model only records it and enables the button. Example: with entries 2017 A, 2016 B and 2017
     * C, year 2017 lists A then C.
     */
    private void populateModels(int year) {
        modelsList.setVisibility(View.VISIBLE);
        modelsForYear = new ArrayList<VehicleInfo>();

        for (int i = 0; i < vehiclesForBrand.size(); i++) {
            final VehicleInfo vehicle = vehiclesForBrand.get(i);

            if (vehicle.year == year) {
                modelsForYear.add(vehicle);
            }
        }

        ArrayList<MenuAction> items = new ArrayList<MenuAction>();

        for (int i = 0; i < modelsForYear.size(); i++) {
            final VehicleInfo vehicle = modelsForYear.get(i);
            items.add(new MenuAction(vehicle.modelDisplay, new MenuAction.ActionListener() {

                @Override
                public void onSelected() {
                    onModelSelected(vehicle);
                }

            }, i));
        }

        modelsList.setTitle(getString(R.string.Add_Vehicle_Add_Vehicle_Select_Model), false);
        modelsList.setItemsList(items);
        // Opening one dropdown closes the other two by restoring their selection, which keeps at
        // most one list expanded. The year and describe lists follow the same pattern.
        modelsList.setOnSelectorClickListener(new MenuItemView.OnChangedListener() {
            @Override
            public void onChanged() {
                if (yearsList.isExpanded()) {
                    yearsList.restoreSelection();
                }

                if (describeList != null) {
                    if (describeList.isExpanded()) {
                        describeList.restoreSelection();
                    }
                }
            }
        });
        modelsList.collapse();
        // Each new year disables the button again. A model picked for an earlier year cannot be
        // submitted until a model of this year is chosen.
        addManuallyButton.setEnabled(false);
        // Mirrors finishAddingVehicle: a missing ownership choice becomes 0, and the untrimmed
        // nickname text and the status are written onto the chosen catalogue entry before content
        // loading starts.
        addManuallyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedVehicle != null) {

                    if (ownStatus == -1) ownStatus = 0;

                    selectedVehicle.nickname = nicknameField.getText().toString();
                    selectedVehicle.ownStatus = ownStatus;

                    app.subscribePushChannel("User_Navigated_DownloadContent");
                    MyVehiclesUtils.loadModelContent(activity, app, selectedVehicle, true);
                }
            }
        });
    }

    protected void onModelSelected(VehicleInfo vehicle) {
        addManuallyButton.setEnabled(true);
        selectedVehicle = vehicle;
    }

    /**
     * Builds one menu item per entry of modelYears, labelled with the year. Each listener reads
     * the year from the modelYears field when picked, so a replaced list must be followed by a new
     * call here, as onBrandSelected does.
     */
    private void populateYears() {
        if (yearsList != null) {
            ArrayList<MenuAction> items = new ArrayList<MenuAction>();

            for (int i = 0; i < modelYears.size(); i++) {
                final int index = i;
                items.add(new MenuAction("" + modelYears.get(i), new MenuAction.ActionListener() {

                    @Override
                    public void onSelected() {
                        populateModels(modelYears.get(index));
                    }
                }, i));
            }

            yearsList.setTitle(getString(R.string.Add_Vehicle_Add_Vehicle_Select_Year), false);
            yearsList.setItemsList(items);
            yearsList.setOnSelectorClickListener(new MenuItemView.OnChangedListener() {
                @Override
                public void onChanged() {
                    if (modelsList.isExpanded()) {
                        modelsList.restoreSelection();
                    }

                    if (describeList != null) {
                        if (describeList.isExpanded()) {
                            describeList.restoreSelection();
                        }
                    }
                }
            });
            yearsList.collapse();
        }
    }

    /**
     * Appends matching catalogue entries and their distinct years. With an empty catalogue both
     * lists stay empty and the year dropdown shows no items.
     */
    private void loadVehiclesForBrand() {
        if (app.vehicles.size() != 0) {
            for (int i = 0; i < app.vehicles.size(); i++) {
                VehicleInfo vehicle = app.vehicles.get(i);

                // Skip entries without a model year
                if (vehicle.year != 0 && vehicle.brand.equalsIgnoreCase(MoparApp.getBrandName(selectedBrand))) {
                    vehiclesForBrand.add(vehicle);

                    if (!modelYears.contains(vehicle.year))
                        modelYears.add(vehicle.year);
                }
            }
        }

        // Sorting ascending and then reversing gives newest first. Example: entries of 2015, 2017,
        // 2015 and 2016 give modelYears 2017, 2016, 2015.
        Collections.sort(modelYears);
        Collections.reverse(modelYears);
    }




    /**
     * ownStatus is always saved, the brand only once chosen. onCreate relies on that difference to
     * decide whether to show the brand overlay after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(this.ownStatusParam, ownStatus);

        if (selectedBrand != null)
            outState.putInt(this.selectedBrandParam, selectedBrand);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Added only now, so restoring the VIN text does not drop the lookup result; the restored
        // VIN is checked as showVinEntry checks existing text.
        vinField.addTextChangedListener(vinTextWatcher);
        if (vinField.getText().toString().length() > 0) {
            validateVin(vinField.getText().toString());
        }
    }

    /**
     * Pushes the static brand colors set by MoparApp.applyBrandColors onto every brand-colored
     * view of the form, so it must run after that call.
     */
    private void applyBrandColors() {

        if (chooseAnotherBrandText != null) {
            chooseAnotherBrandText.setTextColor(MoparApp.brandMainColor);
        }

        if (addManuallyButton != null) {
            addManuallyButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
            addManuallyButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
        }

        if (addByVinButton != null) {
            addByVinButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
            addByVinButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
        }

        if (scanVinButton != null)
            scanVinButton.applyNormalColors();

        if (yearsList != null) {
            yearsList.setBrandColor(MoparApp.brandMainColor);
        }

        if (modelsList != null) {
            modelsList.setBrandColor(MoparApp.brandMainColor);
        }

        if (describeList != null) {
            describeList.setBrandColor(MoparApp.brandMainColor);
        }

        if (whatIsThisText != null) {
            whatIsThisText.setTextColor(MoparApp.brandMainColor);
        }

        if (whatIsThisIcon != null)
            whatIsThisIcon.applyNormalColors();
    }

    /**
     * Closes the describe dropdown, and deactivates and trims the text fields, before opening the
     * help screen, so the form is in a settled state when the user returns.
     */
    private void openVinHelp() {
        app.subscribePushChannel("User_Navigated_WhatIsThis");

        if (describeList.isExpanded()) {
            describeList.restoreSelection();
        }
        vinField.setActivated(false);
        nicknameField.setActivated(false);
        nicknameField.setText(org.apache.commons.lang3.StringUtils.trim(nicknameField.getText().toString()));

        startActivity(new Intent(getApplicationContext(), VinHelperActivity.class));
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Removing the shade's listener together with hiding it undoes exactly what showOverlay sets.
     */
    private void hideOverlay() {
        overlayShade.setVisibility(View.GONE);
        overlayShade.setOnClickListener(null);
        overlayContainer.setVisibility(View.GONE);
    }

    /**
     * Returns all seven brand buttons to the inactive background so the caller can highlight
     * exactly one.
     */
    protected void resetBrandBackgrounds() {
        ramButton.setBackgroundResource(R.drawable.button_add_vehicle);
        dodgeButton.setBackgroundResource(R.drawable.button_add_vehicle);
        chryslerButton.setBackgroundResource(R.drawable.button_add_vehicle);
        jeepButton.setBackgroundResource(R.drawable.button_add_vehicle);
        srtButton.setBackgroundResource(R.drawable.button_add_vehicle);
        fiatButton.setBackgroundResource(R.drawable.button_add_vehicle);
        alfaButton.setBackgroundResource(R.drawable.button_add_vehicle);
    }

    /**
     * The no-op click listener makes the shade consume taps, so nothing beneath it reacts while
     * the brand overlay is up.
     */
    private void showOverlay() {
        overlayShade.setVisibility(View.VISIBLE);
        overlayShade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Do nothing
            }
        });
        overlayContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Resets ownStatus to -1 (no choice made) whenever the title is set, so switching tabs
     * discards the earlier ownership choice.
     */
    private void setupOwnershipOptions(boolean useTitle) {
        // The dropdown is collapsed before its title and items are replaced. With useTitle false,
        // the earlier title is kept along with the restored ownStatus.
        describeList.collapse();
        if (useTitle)
            ownStatus = -1;

        if (useTitle)
            describeList.setTitle(getString(R.string.Add_Vehicle_Add_Vehicle_Car_Description), false);

        // Menu labels come from one string resource, split on the characters of a second resource.
        // Each token's position decides the status it sets, so the order of the tokens matters.
        String ownTypes = getString(R.string.Add_Vehicle_Add_Vehicle_Car_Descriptions);
        String parsekey = getString(R.string.Add_Vehicle_Add_Vehicle_Car_Description_Parsekey);
        StringTokenizer tokenizer = new StringTokenizer(ownTypes, parsekey);

        ArrayList<MenuAction> items = new ArrayList<MenuAction>();

        while (tokenizer.hasMoreTokens()) {
            final int index = items.size();
            items.add(new MenuAction(tokenizer.nextToken(), new MenuAction.ActionListener() {

                @Override
                public void onSelected() {
                    // Menu position maps to status: the first item sets 2, the second 1, the third
                    // 0, and any further item also 0. Only the first three subscribe a push
                    // channel.
                    switch (index) {
                        case 0:
                            app.subscribePushChannel("User_Selected_Own");
                            ownStatus = 2;
                            break;

                        case 1:
                            app.subscribePushChannel("User_Selected_Lease");
                            ownStatus = 1;
                            break;

                        case 2:
                            app.subscribePushChannel("User_Selected_Exploring");
                            ownStatus = 0;
                            break;

                        default:
                            ownStatus = 0;
                    }
                }
            }, index));
        }

        describeList.setItemsList(items);
        // Opening the describe list deactivates and trims the text fields, hides the keyboard and
        // closes the other two lists.
        describeList.setOnSelectorClickListener(new MenuItemView.OnChangedListener() {
            @Override
            public void onChanged() {
                nicknameField.setActivated(false);
                nicknameField.setText(org.apache.commons.lang3.StringUtils.trim(nicknameField.getText().toString()));
                vinField.setActivated(false);
                CommonUtils.hideKeyboard(activity);

                if (modelsList.isExpanded()) {
                    modelsList.restoreSelection();
                }

                if (yearsList.isExpanded()) {
                    yearsList.restoreSelection();
                }
            }
        });
        describeList.setBrandColor(MoparApp.brandMainColor);
    }

    /**
     * Switches to the VIN tab, disables the add button and installs its real click handler, then
     * points describeList at the VIN tab's dropdown before rebuilding it. Existing text is
     * revalidated because the watcher only reacts to later edits, so a restored or scanned VIN
     * re-enables the button.
     */
    private void showVinEntry(boolean isFirstEntry) {
        vinTab.setChecked(true);
        manualTab.setChecked(false);
        manualOptions.setVisibility(View.GONE);
        byVinOptions.setVisibility(View.VISIBLE);

        addByVinButton.setEnabled(false);
        addByVinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nicknameField.setText(org.apache.commons.lang3.StringUtils.trim(nicknameField.getText().toString()));
                CommonUtils.hideKeyboard(activity);
                app.subscribePushChannel("User_Navigated_DownloadContent");
                submitVin();
            }
        });

        describeList = (DropdownList) findViewById(R.id.my_vehicles_describe_you_by_vin);
        setupOwnershipOptions(isFirstEntry);

        if (vinField.getText().toString().length() > 0) {
            validateVin(vinField.getText().toString());
        }

    }

    /**
     * Needs network; otherwise a dialog offers a retry of this method. The downloading layer
     * blocks the form first, and both branches wait 1250 ms before acting.
     */
    private void submitVin() {
        if (CommonUtils.isNetworkAvailable(activity)) {
            downloadingContent.setVisibility(View.VISIBLE);
            downloadingContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Prevent the use of content until the request is finished
                }
            });

            // A cached result is reused only when it came from a successful lookup, count 3 with
            // an item. The VIN field's watcher clears this cache on every edit of the field.
            if (MoparApp.myVehicles != null && MoparApp.myVehicles.item != null && MoparApp.myVehicles.count == 3) {

                // Reuse the earlier successful lookup result
                AddVehicleActivity.this.finishAddingVehicle(MoparApp.myVehicles.item, false);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // With no caller expecting a result, the vehicles manager is opened with
                        // the added vehicle's year, model and brand. A SplashAct caller instead
                        // receives them with result 8. The activity finishes in every case.
                        if (getCallingActivity() == null) {
                            Intent intent = new Intent(app.getApplicationContext(), VehiclesManagerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("vehicle_year", MoparApp.myVehicles.item.year);
                            intent.putExtra("vehicle_model", MoparApp.myVehicles.item.model);
                            intent.putExtra("brand", MoparApp.myVehicles.item.brand);
                            AddVehicleActivity.this.startActivity(intent);
                            AddVehicleActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }


                        // Started from the splash screen: hand the added vehicle back to it
                        else if (getCallingActivity().getClassName().equals(SplashAct.class.getName())) {
                            Intent data = new Intent();
                            data.putExtra("vehicle_year", MoparApp.myVehicles.item.year);
                            data.putExtra("vehicle_model", MoparApp.myVehicles.item.model);
                            data.putExtra("brand", MoparApp.myVehicles.item.brand);
                            setResult(8, data);
                        }
                        finish();
                    }
                }, 1250);
            } else {
                // Otherwise the field text, uppercased with the English locale, is sent to
                // VinLookupTask. Its result comes back in onVinLookupResult, which also hides the
                // downloading layer.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new VinLookupTask(activity).execute(vinField.getText().toString().toUpperCase(Locale.ENGLISH));
                    }
                }, 1250);
            }
        } else {
            CommonUtils.showNoInternetDialog(activity, new CommonUtils.DialogCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onRetry() {
                    submitVin();
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Rebuilds the year list for the current brand, hides the model list until a year is picked,
     * and switches describeList to the manual tab's dropdown with its choice reset to -1. The
     * nickname is trimmed here because the manual add button copies it as it stands.
     */
    private void showManualEntry() {
        nicknameField.setText(org.apache.commons.lang3.StringUtils.trim(nicknameField.getText().toString()));

        vinTab.setChecked(false);
        manualTab.setChecked(true);
        populateYears();
        byVinOptions.setVisibility(View.GONE);
        manualOptions.setVisibility(View.VISIBLE);
        modelsList.setVisibility(View.GONE);
        addManuallyButton.setEnabled(false);

        describeList = (DropdownList) findViewById(R.id.my_vehicles_describe_you_manual);
        setupOwnershipOptions(true);
    }

    /**
     * Null is ignored. The parameter hides the field of the same name, so the vehicle passed in,
     * not the one picked in the models dropdown, receives the nickname and the ownership status,
     * with -1 mapped to 0.
     */
    private void finishAddingVehicle(VehicleInfo selectedVehicle, boolean isVinAdd) {
        if (selectedVehicle != null) {
            if (ownStatus == -1) ownStatus = 0;

            selectedVehicle.nickname = nicknameField.getText().toString();
            selectedVehicle.ownStatus = ownStatus;

            MyVehiclesUtils.loadModelContent(activity, app, selectedVehicle, isVinAdd);
        }
    }

    /**
     * Stores the result as the cache submitVin checks, and hides the downloading layer before
     * branching on count. Count 3 with an item adds the vehicle. Count 1 shows the
     * scan-unavailable notice, whose confirm clears the cache, closes that overlay and moves to
     * the manual tab. Count 2 shows the not-recognized notice, whose confirm does the same but
     * stays on the VIN tab. Count 3 without an item, or any other count, only leaves the layer
     * hidden.
     */
    @Override
    public void onVinLookupResult(final ItemRequest result) {
        MoparApp.myVehicles = result;
        downloadingContent.setVisibility(View.GONE);
        downloadingContent.setOnClickListener(null);

        if (result.count == 3 && result.item != null) {
            // Lookup found the vehicle

            app.subscribePushChannel("VIN_Scan_Result_Success");
            finishAddingVehicle(result.item, true);

        } else if (result.count == 1) {

            MyVehiclesUtils.showVinScanUnavailable(this, overlayContainer.getRootView(), result.label.toUpperCase(Locale.ENGLISH), new CommonUtils.DialogCallback() {
                @Override
                public void onConfirm() {
                    app.subscribePushChannel("User_Navigated_EditMyVIN");
                    MoparApp.myVehicles = null;
                    LinearLayout vinNotRecognizedOverlay = (LinearLayout) AddVehicleActivity.this.findViewById(R.id.vin_not_recognized_overlay);
                    vinNotRecognizedOverlay.setOnClickListener(null);
                    vinNotRecognizedOverlay.setVisibility(View.GONE);
                    showManualEntry();
                }

                @Override
                public void onRetry() {
                }

                @Override
                public void onCancel() {
                }
            });

        } else if (result.count == 2) {

            app.subscribePushChannel("VIN_RecognitionError_Shown");
            MyVehiclesUtils.showVinNotRecognized(this, overlayContainer.getRootView(), result.label.toUpperCase(Locale.ENGLISH), new CommonUtils.DialogCallback() {
                @Override
                public void onConfirm() {
                    app.subscribePushChannel("User_Navigated_EditMyVIN");
                    MoparApp.myVehicles = null;
                    LinearLayout vinNotRecognizedOverlay = (LinearLayout) AddVehicleActivity.this.findViewById(R.id.vin_not_recognized_overlay);
                    vinNotRecognizedOverlay.setOnClickListener(null);
                    vinNotRecognizedOverlay.setVisibility(View.GONE);
                }

                @Override
                public void onRetry() {
                }

                @Override
                public void onCancel() {
                }
            });

        } else if (result.count == 0) {
            // Could not connect with service

            CommonUtils.showNoInternetDialog(this, new CommonUtils.DialogCallback() {
                @Override
                public void onConfirm() {
                }

                // Retry looks up the VIN in the field again when online. When still offline, it
                // re-enters this method with the same result, which shows the dialog again.
                @Override
                public void onRetry() {
                    app.subscribePushChannel("User_Navigated_TryAgain");
                    if (CommonUtils.isNetworkAvailable(activity)) {
                        new VinLookupTask(activity).execute(vinField.getText().toString().toUpperCase(Locale.ENGLISH));
                    } else
                        onVinLookupResult(result);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    @Override
    public void onItemsLoaded(JSONArray result) {
    }

    /**
     * Created by a field initializer, so it exists before onCreate adds it. Every text change
     * clears the cached lookup in MoparApp.myVehicles, so submitVin cannot reuse a result for a
     * different VIN, and then revalidates the text to set the add button.
     */
    private TextWatcher vinTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            MoparApp.myVehicles = null;
            validateVin(s.toString());
        }

    };
}
