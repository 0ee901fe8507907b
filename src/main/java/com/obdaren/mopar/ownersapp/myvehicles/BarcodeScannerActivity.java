/*
 * Scans a vehicle barcode with the ZXing embedded camera view, checks the decoded text as a VIN
 * and sends valid ones off for lookup. onCreate builds the scanner view and a separate GUI
 * overlay, then starts a BarcodeCaptureManager whose returnResult feeds handleVin. onResume asks
 * for the camera permission before resuming capture and attaching the overlay on top. handleVin
 * shows a not-recognized dialog, starts a VinLookupTask, or, when offline, stores the VIN
 * directly. Outcomes reach the rest of the app through the static MoparApp.myVehicles; the
 * activity result code carries no data.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.BrandedNoTextButton;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarcodeScannerActivity extends BaseActivity implements VinLookupTask.VinLookupListener {

    /**
     * Matched in onRequestPermissionsResult to tell the camera request apart from any other
     * permission callback.
     */
    private final int cameraPermissionRequestCode = 100;
    MoparApp app;

    protected CompoundBarcodeView barcodeView;
    protected CaptureManager captureManager;
    protected View guiOverlay, titleBarShade;
    protected RelativeLayout titleBar;
    protected int titleBarHeight;
    protected BrandedNoTextButton flashButton, helpButton;

    /**
     * Starts false, so the first toggle turns the torch on; the flag is only changed in
     * toggleFlash.
     */
    protected boolean flashOn;

    /**
     * An empty grant array counts as a denial, so an interrupted request also closes the scanner.
     * A grant needs no handling here because onResume runs again and then finds the permission
     * held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the scanner can't work without the camera permission
        if (requestCode == cameraPermissionRequestCode
                && (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = MoparApp.getInstance();

        setContentView(R.layout.my_vehicles_barcode_scanner);

        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner_barcode_view);

        // Hiding the library's own viewfinder and status text leaves the custom overlay as the
        // only visible UI.
        ViewfinderView vfView = (ViewfinderView) barcodeView.findViewById(R.id.zxing_viewfinder_view);
        vfView.setVisibility(View.GONE);
        TextView tv = (TextView) barcodeView.findViewById(R.id.zxing_status_view);
        tv.setVisibility(View.GONE);

        BarcodeView zbv = (BarcodeView) findViewById(R.id.zxing_barcode_surface);
        zbv.getCameraSettings().setContinuousFocusEnabled(true);
        // Inflated with no parent; onResume attaches it once the camera permission is confirmed.
        guiOverlay = View.inflate(this, R.layout.my_vehicles_barcode_scanner_gui, null);
        setupViews();

        captureManager = new BarcodeCaptureManager(this, barcodeView);
        // Scan options come from the launching intent and any saved state; decode() then starts
        // decoding, and a result arrives through BarcodeCaptureManager.returnResult.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    private void setupViews() {
        VinTargetLockedZXingView vtlzv = (VinTargetLockedZXingView) guiOverlay.findViewById(R.id.vin_scanner_target_locked);
        // The target-locked view is given the same preview surface that the barcode view uses.
        vtlzv.setCameraPreview((BarcodeView) barcodeView.findViewById(R.id.zxing_barcode_surface));
        titleBarHeight = getResources().getDimensionPixelSize(R.dimen.homeTitleBarHeight);
        titleBar = (RelativeLayout) guiOverlay.findViewById(R.id.vin_scanner_title_bar);
        titleBarShade = guiOverlay.findViewById(R.id.vin_scanner_title_bar_shade);

        guiOverlay.findViewById(R.id.vin_scanner_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScanner();
            }
        });

        flashButton = (BrandedNoTextButton) guiOverlay.findViewById(R.id.vin_scanner_flash);
        helpButton = (BrandedNoTextButton) guiOverlay.findViewById(R.id.vin_scanner_need_help);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.subscribePushChannel("User_Navigated_FindYourVIN");
                Intent intent = new Intent(getApplicationContext(), VinHelperActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        // Only devices that report a flash get a click handler; on others the button is hidden, so
        // toggleFlash cannot run without a flash.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFlash();
                }
            });
        } else {
            flashButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        closeScanner();
    }

    private void closeScanner() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * The torch state is tracked only by flashOn, and the icon shows the action the next tap will
     * take.
     */
    private void toggleFlash() {
        if (flashOn) {
            barcodeView.setTorchOff();
            flashOn = false;
            flashButton.setImageResource(R.drawable.icon_flash);

        } else {
            barcodeView.setTorchOn();
            flashOn = true;
            flashButton.setImageResource(R.drawable.icon_flash_off);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Capture is resumed only after the check passes, so the camera is never opened before the
        // permission is granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    cameraPermissionRequestCode);
        } else {
            captureManager.onResume();

            if (guiOverlay != null) {
                // A repeated resume finds the overlay already attached, so it is not added twice;
                // bringToFront keeps it above the camera views.
                if (guiOverlay.getParent() == null) {
                    addContentView(guiOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                guiOverlay.bringToFront();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the first chance at each key, and keys it does not handle fall
        // through to the default behaviour.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Null or empty text is ignored, so the scanner stays open and no dialog appears.
     */
    private void handleVin(String vin) {

        if ((vin != null) && (!vin.isEmpty())) {
            // If it's an 18 character code from a 2D scan, drop the leading
            // character and keep the 17 VIN characters that follow.
            if (vin.length() == 18) {
                // For an 18-character scan such as "XABCDEFGH123456789", substring(1, 18) keeps
                // the 17 characters "ABCDEFGH123456789".
                vin = vin.substring(1, 18);
            }
            // Kept in a field so the dialog callback below can still read it after this method
            // returns.
            this.vin = vin;
            // Now process the scanned data as usual.
            Pattern pattern = Pattern.compile("^[^\\Wioq]{17}$");
            Matcher matcher = pattern.matcher(vin);
            if (!matcher.matches()) {
                app.subscribePushChannel("VIN_RecognitionError_Shown");
                MyVehiclesUtils.showVinNotRecognized(this, guiOverlay, vin, new CommonUtils.DialogCallback() {
                    @Override
                    public void onRetry() {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        app.subscribePushChannel("User_Navigated_EditMyVIN");
                        // Stores the scanned VIN with count -1 before closing, unlike the 0 used
                        // on the offline path.
                        MoparApp.myVehicles = new ItemRequest(null, BarcodeScannerActivity.this.vin, -1);
                        closeScanner();
                    }
                });


            } else {
                // look up the VIN asynchronously
                if (CommonUtils.isNetworkAvailable((Context) this)) {
                    VinLookupTask task = new VinLookupTask(this);
                    // Upper-casing with Locale.ENGLISH keeps the result independent of the device
                    // locale, for example Turkish dotted i rules.
                    task.execute(vin.toUpperCase(Locale.ENGLISH));

                } else {
                    // Without a network the VIN is stored with count 0 and the scanner closes
                    // without a lookup.
                    MoparApp.myVehicles = new ItemRequest(null, this.vin, 0);
                    closeScanner();
                }
            }
        }
    }

    private String vin;

    @Override
    public void onVinLookupResult(ItemRequest result) {

        // Stored before branching, so every outcome leaves the lookup result in myVehicles.
        MoparApp.myVehicles = result;

        // A count of 1 shows the unavailable dialog, 2 shows the not-recognized dialog, and any
        // other count closes the scanner as a success.
        if (result.count == 1) {
            MyVehiclesUtils.showVinScanUnavailable(this, guiOverlay, result.label, scanListener);
        } else if (result.count == 2) {
            // unrecognized vin
            app.subscribePushChannel("VIN_RecognitionError_Shown");
            MyVehiclesUtils.showVinNotRecognized(this, guiOverlay, result.label, scanListener);
        } else {
            // success!
            app.subscribePushChannel("VIN_Scan_Result_Success");
            closeScanner();
        }
    }

    /**
     * Shared by both lookup dialogs; only confirm acts, closing without changing myVehicles from
     * the value set in onVinLookupResult.
     */
    private CommonUtils.DialogCallback scanListener = new CommonUtils.DialogCallback() {
        @Override
        public void onRetry() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
            app.subscribePushChannel("User_Navigated_EditMyVIN");
            closeScanner();
        }
    };

    /**
     * An inner class, so returnResult can call the enclosing activity's handleVin.
     */
    public class BarcodeCaptureManager extends CaptureManager {

        Activity activity;

        public BarcodeCaptureManager(Activity activity, CompoundBarcodeView barcodeView) {
            super(activity, barcodeView);
            this.activity = activity;
        }

        @Override
        protected void returnResult(BarcodeResult result) {
            Log.d("BarcodeScannerActivity", "Raw result from scanner: " + result.toString());
            // RESULT_OK is set without data and the activity is not finished here; the VIN goes
            // through handleVin, and closing happens later through closeScanner.
            activity.setResult(RESULT_OK);
            handleVin(result.toString());
        }
    }
}
