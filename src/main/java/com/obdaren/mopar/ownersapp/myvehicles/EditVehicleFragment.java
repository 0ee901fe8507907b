/*
 * Lets the user edit a vehicle's nickname and current mileage and replace or remove its hero
 * photo, then writes the changes through the app's vehicles provider. The vehicle comes from the
 * app's active vehicle when hosted by MainAct, or from the vehicles manager's selection otherwise.
 * The photo chooser is an inline fading panel on tablets and a non-cancelable dialog on phones.
 * Gallery and camera results pass through onActivityResult into addPhoto, which scales the image
 * on a worker thread and stages it under a random name in the private user_photos directory.
 * Nothing is persisted until save: saveVehicle may first confirm a lower mileage, then saveMileage
 * writes everything, refreshes the host and goes back, while cancel deletes only the staged file.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.PermissionHelper;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.api.ImageUrl;
import com.obdaren.mopar.ownersapp.api.UserSession;
import com.obdaren.mopar.ownersapp.common.BrandedEditText;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.common.CustomFontOverlayNegativeButton;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.MaintenanceInfo;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.MaintenanceManager;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class EditVehicleFragment extends Fragment {

    protected MoparApp app;
    protected MainAct mainActivity;
    /**
     * Set only when the host is not MainAct; exactly one of mainActivity and vehiclesActivity is
     * assigned in onCreateView, and inVehiclesManager records which one.
     */
    protected VehiclesManagerActivity vehiclesActivity;
    /**
     * The chooser panel found inside either the dialog or the root view, depending on which one
     * setupPhotoChooser was given; the fade animations change its alpha.
     */
    private View photoChooser;
    /**
     * Only created on phones; the chooser buttons and onActivityResult dismiss it.
     */
    private Dialog photoDialog;
    private View rootView;
    private VehicleInfo vehicle;
    private boolean inVehiclesManager;
    private CustomFontBrandedButton defaultPhotoButton;
    /**
     * photoChooserShown becomes true only when the show animation ends and false when the hide
     * animation ends, and animating blocks a second fade from starting while one runs.
     */
    private boolean photoChooserShown;
    private boolean animating;
    private final int animationDuration = 175;
    private boolean milesShown = false;
    private BrandedEditText nicknameBox;
    private BrandedEditText milesBox;
    private ImageView heroShot;
    /**
     * Absolute path of the file handed to the camera app as its output target; it is kept in the
     * saved instance state so onActivityResult can still find it after the fragment is recreated.
     */
    private String newPhotoPath;
    /**
     * File path of the picked gallery image as read from the MediaStore DATA column, or null when
     * the provider has no such path.
     */
    private String existingPhotoPath;
    /**
     * Name of the scaled copy staged in user_photos; it becomes the vehicle's user_photo only on
     * save, and it is deleted on cancel or when another photo replaces it.
     */
    private String newPhotoName;
    /**
     * Set by removePhoto and cleared by addPhoto; on save it makes saveMileage delete the saved
     * photo and store null.
     */
    private boolean photoRemoved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EditVehicleFragment", "onCreate");
        app = MoparApp.getInstance();
        photoRemoved = false;
        // Only the two photo paths are restored; the staged newPhotoName is not part of the saved
        // state.
        if (savedInstanceState != null) {
            Log.d("EditVehicleFragment", "found savedInstanceState");
            if (savedInstanceState.containsKey("NEW PHOTO PATH")) {
                newPhotoPath = savedInstanceState.getString("NEW PHOTO PATH");
            }
            if (savedInstanceState.containsKey("EXISTING PHOTO PATH")) {
                existingPhotoPath = savedInstanceState.getString("EXISTING PHOTO PATH");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("EditVehicleFragment", "onCreateView");

        // The host activity decides where the vehicle comes from: MainAct edits the app's active
        // vehicle, and any other host is cast to VehiclesManagerActivity and edits its selected
        // vehicle.
        if (getActivity() instanceof MainAct) {
            inVehiclesManager = false;
            mainActivity = (MainAct) getActivity();
            vehicle = app.getActiveVehicle();
        }
        else {
            inVehiclesManager = true;
            vehiclesActivity = (VehiclesManagerActivity) getActivity();
            vehicle = vehiclesActivity.getSelectedVehicle();
        }

        if (MoparApp.isTabletDevice()) {
            rootView = inflater.inflate(
                    R.layout.edit_vehicle_fragment, container, false);
        }
        else {
            rootView = inflater.inflate(
                    R.layout.edit_vehicle_fragment, container, false);
        }

        if (MoparApp.isTabletDevice()) {
            // On tablets the empty listener consumes taps on the fragment's root so they do not
            // reach views laid out behind it.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // handle swallowing clicks
                }
            });
        }

        milesBox = (BrandedEditText) rootView.findViewById(R.id.edit_vehicle_miles_box);
        nicknameBox = (BrandedEditText) rootView.findViewById(R.id.edit_vehicle_nickname);

        rootView.findViewById(R.id.change_hero_shot_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tablets fade in the inline chooser inside this layout; phones open the
                        // chooser as a separate dialog.
                        if (MoparApp.isTabletDevice()) {
                            showPhotoChooser();
                        }
                        else {
                            showPhotoOptionsDialog();
                        }
                    }
                });

        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(MyVehiclesUtils.describeVehicle(vehicle));

        // The VIN line keeps its layout text when the vehicle has no VIN.
        if (vehicle.vin != null) {
            TextView vinLabel = (TextView) rootView.findViewById(R.id.vin);
            vinLabel.setText(getString(R.string.Edit_Vehicle_Edit_Vehicle_VIN_Prefix) + " " + vehicle.vin);
        }

        heroShot = (ImageView) rootView.findViewById(R.id.heroShot);
        loadHeroShot();

        TextView detailsLabel = (TextView) rootView
                .findViewById(R.id.mileage_details);
        TextView mileageLabel = (TextView) rootView
                .findViewById(R.id.mileage);
        View mileageLine = rootView.findViewById(R.id.mileage_line);
        String milesText = getString(R.string.Dashboard_Widgets_Vehicle_Overview_Miles);

        if (milesShown) {
            mileageLabel.setVisibility(View.VISIBLE);
            mileageLine.setVisibility(View.VISIBLE);
            if (vehicle.currentMiles == 0) {
                mileageLabel
                        .setText(getString(R.string.Dashboard_Widgets_Vehicle_Overview_Unknown_Miles)
                                + " " + milesText);
            }
            else {
                mileageLabel.setText(MyVehiclesUtils.formatNumber(vehicle.currentMiles) + " " + milesText);
            }
            ((View) milesBox.getParent()).setVisibility(View.GONE);
        }
        else {
            // The editable miles box is shown and prefilled with the formatted mileage; a mileage
            // of zero leaves it blank so the user types a fresh value.
            mileageLabel.setVisibility(View.GONE);
            mileageLine.setVisibility(View.GONE);
            ((View) milesBox.getParent()).setVisibility(View.VISIBLE);
            if (vehicle.currentMiles != 0) {
                milesBox.setText(MyVehiclesUtils.formatNumber(vehicle.currentMiles));
            }
        }

        milesBox.setFadeOnDeactivate(false);
        milesBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // On a touch-down, the other box loses its active look and this one gains it
                // unless the hardware keyboard setting is hidden; returning false lets the
                // EditText still take focus and place the cursor.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (!milesShown) {
                            nicknameBox.setActivated(false);
                        }
                        if (getResources().getConfiguration().keyboardHidden !=
                                Configuration.KEYBOARDHIDDEN_YES) {
                            milesBox.setActivated(true);
                        }
                        break;
                }
                return false;
            }
        });
        milesBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher passes itself along with the box to the shared number-input helper.
                MyVehiclesUtils.watchNumberInput(milesBox, this);
            }
        });

        // Zero miles shows the no-mileage text; otherwise lastMileageUpdate, epoch milliseconds,
        // is formatted as abbreviated weekday, month, day and 12-hour time with an am/pm marker.
        if (vehicle.currentMiles == 0) {
            detailsLabel.setText(getString(R.string.Edit_Vehicle_Edit_Vehicle_No_Mileage_Description));
        }
        else {
            org.joda.time.DateTime mileageUpdateTime = new org.joda.time.DateTime(vehicle.lastMileageUpdate);
            detailsLabel.setText(getString(R.string.Edit_Vehicle_Edit_Vehicle_Updated_Prefix) + " " + mileageUpdateTime.toString("EEE, MMM d, h:mmaa"));
        }

        // A null or empty nickname leaves the box empty so its hint stays visible.
        if (vehicle.nickname != null && !vehicle.nickname.isEmpty()) {
            nicknameBox.setText(vehicle.nickname);
        }

        nicknameBox.setFadeOnDeactivate(false);
        nicknameBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (!milesShown) {
                            milesBox.setActivated(false);
                        }
                        if (getResources().getConfiguration().keyboardHidden !=
                                Configuration.KEYBOARDHIDDEN_YES) {
                            nicknameBox.setActivated(true);
                        }
                        break;
                }
                return false;
            }
        });
        nicknameBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tablets use the Save and Cancel footer buttons, phones the toolbar's save and back
        // buttons; both pairs call saveVehicle and the same discard path.
        if (MoparApp.isTabletDevice()) {
            setupFooterButtons();
        } else {
            setupToolbarButtons();
        }

        return rootView;
    }

    /**
     * Accepts either the phone Dialog or the tablet root View, since both offer findViewById, and
     * wires the same four buttons in either case. Take photo is hidden without a camera, and the
     * default-photo button is hidden when no user photo is saved.
     */
    private void setupPhotoChooser(Object photoOptions) {
        CustomFontBrandedButton takePhotoButton = null;
        CustomFontBrandedButton choosePhotoButton = null;
        CustomFontOverlayNegativeButton cancelPhotoButton = null;

        if (photoOptions instanceof Dialog) {
            Dialog dialogView = (Dialog) photoOptions;
            photoChooser = dialogView.findViewById(R.id.edit_vehicle_photo_chooser);
            takePhotoButton = (CustomFontBrandedButton) dialogView.findViewById(R.id.edit_vehicle_take_photo_button);
            choosePhotoButton = (CustomFontBrandedButton) dialogView.findViewById(R.id.edit_vehicle_choose_button);
            defaultPhotoButton = (CustomFontBrandedButton) dialogView.findViewById(R.id.edit_vehicle_default_button);
            cancelPhotoButton = (CustomFontOverlayNegativeButton) dialogView.findViewById(R.id.edit_vehicle_cancel_photo_button);

            photoChooser.setVisibility(View.VISIBLE);

        } else {
            View normalView = (View) photoOptions;
            photoChooser = normalView.findViewById(R.id.edit_vehicle_photo_chooser);
            takePhotoButton = (CustomFontBrandedButton) normalView.findViewById(R.id.edit_vehicle_take_photo_button);
            choosePhotoButton = (CustomFontBrandedButton) normalView.findViewById(R.id.edit_vehicle_choose_button);
            defaultPhotoButton = (CustomFontBrandedButton) normalView.findViewById(R.id.edit_vehicle_default_button);
            cancelPhotoButton = (CustomFontOverlayNegativeButton) normalView.findViewById(R.id.edit_vehicle_cancel_photo_button);

            // The tablet panel gets the fixed tablet width and the container's current height;
            // this runs from a click, so the container has already been laid out and reports its
            // real height.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) photoChooser.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(
                    R.dimen.edit_vehicle_tablet_width);
            layoutParams.height = normalView.findViewById(R.id.edit_vehicle_tablet_container).getHeight();
            photoChooser.setLayoutParams(layoutParams);
        }

        // The empty listener keeps taps on the panel from falling through to the form underneath.
        photoChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Capture clicks on the photo chooser so they don't propagate
            }
        });

        if (MoparApp.hasCamera) {
            takePhotoButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
            takePhotoButton.setNormalColors(MoparApp.brandMainColor,
                    MoparApp.brandSecondaryColor);
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera opens only after the permission result arrives in
                    // onRequestPermissionsResult.
                    requestCameraPermission();
                }
            });
        }
        else {
            takePhotoButton.setVisibility(View.GONE);
        }

        choosePhotoButton.setPressedColors(MoparApp.brandPressedColor,
                MoparApp.brandSecondaryPressedColor);
        choosePhotoButton.setNormalColors(MoparApp.brandMainColor,
                MoparApp.brandSecondaryColor);
        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhotoFromGallery();
            }
        });

        if (vehicle.userPhoto == null) {
            defaultPhotoButton.setVisibility(View.GONE);
        }
        else {
            defaultPhotoButton.setPressedColors(MoparApp.brandPressedColor,
                    MoparApp.brandSecondaryPressedColor);
            defaultPhotoButton.setNormalColors(MoparApp.brandMainColor,
                    MoparApp.brandSecondaryColor);
            defaultPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On phones the dialog closes first; removePhoto then reloads the server image
                    // and asks hidePhotoChooser to fade the panel, which only acts on tablets
                    // where the panel is shown.
                    if (!MoparApp.isTabletDevice() && photoDialog != null) {
                        photoDialog.dismiss();
                    }
                    removePhoto();
                }
            });
        }

        cancelPhotoButton.setColors(Color.WHITE, 0xFF333333, 0xFF333333);
        cancelPhotoButton.setCenterText(false);
        cancelPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MoparApp.isTabletDevice() && photoDialog != null) {
                    photoDialog.dismiss();
                }
                else {
                    hidePhotoChooser();
                }
            }
        });
    }

    /**
     * A parsed mileage lower than the stored one needs confirmation, e.g. a box value of 11500
     * against a stored 12000 opens the warning dialog; an equal, higher or unparsable value (null)
     * goes straight to saveMileage.
     */
    private void saveVehicle() {
        Integer currentMiles = MyVehiclesUtils.parseFormattedInt(milesBox);
        if (currentMiles != null && currentMiles != vehicle.currentMiles && currentMiles < vehicle.currentMiles) {
            confirmLowerMiles(currentMiles);
        }
        else {
            saveMileage(currentMiles);
        }
    }

    /**
     * Writes every pending change, not just mileage: mileage, then nickname, then the staged photo
     * or its removal, and finally refreshes the host and navigates back. A null currentMiles skips
     * only the mileage part.
     */
    private void saveMileage(Integer currentMiles) {
        // Mileage is written only when it changed. Both columns are keyed by brand, model, year,
        // language and market. The timestamp is epoch milliseconds.
        if (currentMiles != null && currentMiles != vehicle.currentMiles) {
            vehicle.currentMiles = currentMiles;
            vehicle.lastMileageUpdate = new Date().getTime();
            app.vehiclesProvider.updateVehicleInt(vehicle.brand,
                    vehicle.model, vehicle.year, vehicle.language,
                    vehicle.market, "current_miles", vehicle.currentMiles);
            app.vehiclesProvider.updateVehicleLong(vehicle.brand,
                    vehicle.model, vehicle.year, vehicle.language,
                    vehicle.market, "last_mileage_update", vehicle.lastMileageUpdate);
            
            // After a local mileage change, a logged-in user with an access token and a VIN also
            // has the maintenance schedule requested for the new mileage; the callback ignores the
            // result.
            if (app.isLoggedIn()) {
                UserSession session = app.getLoginSession();
                
                if (AuthService.getAccessToken() != null && vehicle.vin != null) { // user is logged in, push to server
                    MaintenanceManager.fetchScheduleAtMileage(session.uid, vehicle.vin, currentMiles.intValue(), new ResultCallback<MaintenanceInfo>() {
    
                        @Override
                        public void onResult(MaintenanceInfo booking, Object data) {
                        }
                    });
                }
            }
        }
        // Only a real change is written: a null nickname with an empty box writes nothing, while a
        // saved "Red" with an empty box writes the empty string.
        String currentNickname = nicknameBox.getText().toString();
        if ((vehicle.nickname == null && !currentNickname.isEmpty())
                || (vehicle.nickname != null && !vehicle.nickname.equals(currentNickname))) {
            vehicle.nickname = currentNickname;
            app.vehiclesProvider.updateVehicleString(vehicle.brand,
                    vehicle.model, vehicle.year, vehicle.language,
                    vehicle.market, "nickname", currentNickname);
            if (!inVehiclesManager) {
                mainActivity.updateTitle();
            }
        }

        // Three cases: a staged photo not removed replaces the saved one and deletes the old file;
        // a removal deletes the saved photo and stores null; otherwise the photo field is
        // untouched.
        if (newPhotoName != null && !newPhotoName.isEmpty() && !photoRemoved) {
            // We have a new photo, and don't want to remove it, so we save
            // it to the db and delete the existing photo (if any)
            if (vehicle.userPhoto != null && !vehicle.userPhoto.isEmpty()) {
                File existing = new File(getActivity().getDir("user_photos", Context.MODE_PRIVATE), vehicle.userPhoto);
                existing.delete();
            }
            app.updateVehicleField(vehicle, "user_photo", newPhotoName);
        }
        else if (photoRemoved) {
            MyVehiclesUtils.deleteUserPhoto(getActivity(), vehicle);
            app.updateVehicleField(vehicle, "user_photo", null);
        }

        // The vehicle is re-read from the app before finishEditing hands it to MainAct as
        // currentVehicle.
        vehicle = app.getActiveVehicle();
        finishEditing();
        refreshMainActivity();
        CommonUtils.hideKeyboard(getActivity());
        // Keyboard is hidden before popping back so it does not stay up over the previous screen.
        getActivity().onBackPressed();
    }

    private void refreshMainActivity() {
        if (!inVehiclesManager) {
            // Calls the vehicles fragment's onResume directly to make it re-read vehicle data, but
            // only while that fragment is attached.
            if (mainActivity.vehiclesFragment != null && mainActivity.vehiclesFragment.isAdded()) {
                mainActivity.vehiclesFragment.onResume();
            }
        }
    }

    /**
     * Cancel does nothing, so no field is saved and the user stays on the form; accept runs the
     * whole save with the lower value.
     */
    private void confirmLowerMiles(final Integer currentMiles) {
        CommonUtils.showMoparDialog(getString(R.string.Edit_Vehicle_Edit_Vehicle_Lower_Miles_Warning), null,
                getString(android.R.string.cancel),
                getString(R.string.AppAlert_Alert_Content_Accept_Button),
                getActivity(), new CommonUtils.DialogCallback() {

                    @Override
                    public void onRetry() {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        saveMileage(currentMiles);
                    }
                });
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        // createTempFile adds a unique numeric part between the IMG_ timestamp prefix and the .jpg
        // suffix, so two captures in the same second still get different files.
        File imageF = File.createTempFile(imageFileName, ".jpg", getPhotoDirectory());
        return imageF;
    }

    private File getPhotoDirectory() {
        // The shared Pictures directory with an app-named subfolder, so the camera output lives in
        // public storage and can be indexed by the media scanner.
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.app_name));

        // When storage is not mounted the path is still returned, just without creating the
        // folder.
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Log.d(getString(R.string.app_name),
                    "External storage is not mounted READ/WRITE.");
        }
        else {
            // This location works best if you want the created images to be
            // shared between applications and persist after your app has
            // been uninstalled.

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.mkdirs() && !mediaStorageDir.exists()) {
                Log.d("CameraSample", "failed to create directory");
                return null;
            }
        }

        return mediaStorageDir;
    }

    /**
     * Accepts a file path, a content Uri or both, preferring the file when it exists; with neither
     * usable it shows an error dialog instead.
     */
    private void addPhoto(String photoPath, Uri photoUri) {
        File f = null;
        if (!TextUtils.isEmpty(photoPath)) {
            f = new File(photoPath);
        }
        if ((f != null && f.exists()) || photoUri != null) {
            final boolean useFile = f != null && f.exists();
            final String path = photoPath;
            final Uri uri = photoUri;

            // A photo staged earlier in this session is deleted first, so at most one staged file
            // exists at a time.
            if (newPhotoName != null && !newPhotoName.isEmpty()) {
                File existing = new File(this.app.getDir("user_photos", Context.MODE_PRIVATE), newPhotoName);
                existing.delete();
                newPhotoName = null;
            }

            photoRemoved = false;

            // A random UUID name keeps the staged copy from overwriting the saved user photo,
            // which is deleted only when the edit is saved.
            final String fName = UUID.randomUUID().toString()
                    + ".jpg";
            // Glide's future get() blocks until decoding finishes, so the scaling runs on its own
            // thread rather than the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics metrics = app.getResources().getDisplayMetrics();
                    int targetWidth;
                    if (MoparApp.isTabletDevice()) {
                        targetWidth = Math.round(metrics.widthPixels / 2.0f);
                    }
                    else {
                        targetWidth = metrics.widthPixels;
                    }
                    // The target keeps a 4:3 shape: a 1080-pixel-wide phone gives 1080 x 810, and
                    // a 2048-pixel-wide tablet gives half the width, 1024 x 768; fitCenter scales
                    // the image to fit inside that box.
                    int targetHeight = Math.round(targetWidth * 0.75f);

                    try {
                        RequestManager glideRequestManager = Glide.with(MoparApp.getInstance());
                        Bitmap scaled;
                        if (useFile) {
                            scaled = glideRequestManager.load(new File(path)).asBitmap().fitCenter().into(targetWidth, targetHeight).get();
                        }
                        else {
                            scaled = glideRequestManager.load(uri).asBitmap().fitCenter().into(targetWidth, targetHeight).get();
                        }

                        // The scaled bitmap is saved as JPEG at quality 90 into the private
                        // user_photos directory and then recycled, since only the file is needed
                        // from here on.
                        File copy = new File(app.getDir("user_photos", Context.MODE_PRIVATE), fName);
                        FileOutputStream fos = new FileOutputStream(copy);
                        scaled.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                        fos.close();
                        scaled.recycle();
                        // newPhotoName is set from this worker thread, and the preview reload is
                        // posted to the main looper because views can only be touched on the UI
                        // thread.
                        if (copy.exists()) {
                            newPhotoName = fName;
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    loadUserPhoto(true);
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else {
            CommonUtils.showMoparDialog("Unable to add photo",
                    "Sorry, we were unable to add that file to your accident report. "
                            + "Please try another.", null, "OK", getActivity(), null);
        }
    }

    /**
     * Clearing MainAct.heroShotLoaded makes the main screen reload its hero image; the vehicles
     * manager host is refreshed through its onResume instead.
     */
    private void finishEditing() {
        MainAct.heroShotLoaded = false;
        if (!inVehiclesManager) {
            refreshMainActivity();
            mainActivity.currentVehicle = vehicle;
            mainActivity.refreshHeroImage();
            if (mainActivity.vehiclesFragment != null) {
                mainActivity.vehiclesFragment.refreshHero();
            }
        }
        else {
            vehiclesActivity.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("EditVehicleFragment", "OnSaveInstanceState");
        // Empty or null paths are left out of the bundle, and onCreate checks containsKey before
        // reading them back.
        if (newPhotoPath != null && !newPhotoPath.isEmpty()) {
            outState.putString("NEW PHOTO PATH", newPhotoPath);
        }
        if (existingPhotoPath != null && !existingPhotoPath.isEmpty()) {
            outState.putString("EXISTING PHOTO PATH", existingPhotoPath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled pick or capture leaves the chooser or
        // dialog open.
        if (Activity.RESULT_OK == resultCode) {
            // The request code used by pickPhotoFromGallery; the selected Uri is queried for a
            // file path so addPhoto can read the file directly, falling back to the Uri when there
            // is no cursor or no path.
            if (33331 == requestCode) {
                if (Activity.RESULT_OK == resultCode) {
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        if (selectedImage == null) {
                            CommonUtils.showMoparDialog("Unable to add photo",
                                    "Sorry, we were unable to add that file to your accident report. "
                                            + "Please try another.", null, "OK", getActivity(), null);
                        }
                        else {
                            String[] filePathColumn = { MediaStore.Images.Media.DATA };
                            Cursor cursor = getActivity().getContentResolver().query(
                                    selectedImage, filePathColumn, null, null,
                                    null);
                            if (cursor == null) {
                                addPhoto(null, selectedImage);
                            }
                            else {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                existingPhotoPath = null;
                                if (cursor.moveToFirst() && columnIndex >= 0) {
                                    existingPhotoPath = cursor.getString(columnIndex);
                                }
                                cursor.close();
                                addPhoto(existingPhotoPath, selectedImage);
                            }
                        }
                    }
                }
            }
            else if (33332 == requestCode) {
                addPhoto(newPhotoPath, data == null ? null : data.getData());
                scanMediaFile();
                newPhotoPath = null;
            }
            else {
                super.onActivityResult(requestCode, resultCode, data);
            }
            if (inVehiclesManager) {
                vehiclesActivity.onResume();
            }
            // After any successful result the chooser closes: fading out on tablets, dismissing
            // the dialog on phones.
            if (MoparApp.isTabletDevice()) {
                hidePhotoChooser();
            }
            else {
                if (photoDialog != null) {
                    photoDialog.dismiss();
                }
            }
        }
    }

    private void scanMediaFile() {
        // Broadcasting the file Uri asks the media scanner to index the captured photo in the
        // shared gallery.
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(newPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * No dialog is shown while getActivity() is finishing. It cannot be cancelled, so only the chooser
     * buttons close it.
     */
    private void showPhotoOptionsDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Both edit boxes drop their active styling while the dialog covers them;
            // setupPhotoChooser runs after show so it wires the buttons of the dialog's content
            // view.
            milesBox.setActivated(false);
            nicknameBox.setActivated(false);
            photoDialog = new Dialog(getActivity(), R.style.mopar_dialog_p2_theme);
            photoDialog.setContentView(R.layout.edit_vehicle_photo_options);
            photoDialog.setCanceledOnTouchOutside(false);
            photoDialog.setCancelable(false);
            photoDialog.show();
            setupPhotoChooser(photoDialog);
        }
    }

    private void setupToolbarButtons() {
        TextView title = (TextView) rootView.findViewById(R.id.edit_vehicle_tbar_title);
        title.setText(MyVehiclesUtils.describeVehicle(vehicle));

        rootView.findViewById(R.id.edit_vehicle_tbar_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVehicle();
            }
        });

        rootView.findViewById(R.id.edit_vehicle_tbar_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back discards only the staged photo and writes nothing to the provider; mileage
                // and nickname edits are dropped with the view.
                deleteNewPhoto();
                CommonUtils.hideKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });
    }

    private void setupFooterButtons() {
        rootView.findViewById(R.id.edit_vehicle_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteNewPhoto();
                CommonUtils.hideKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.edit_vehicle_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVehicle();
            }
        });
    }

    /**
     * Deletes only the staged file, never the saved userPhoto.
     */
    private void deleteNewPhoto() {
        if (newPhotoName != null && !newPhotoName.isEmpty()) {
            File newPhoto = new File(app.getDir("user_photos", Context.MODE_PRIVATE), newPhotoName);
            newPhoto.delete();
        }
    }

    /**
     * A saved user photo wins over the server hero shot.
     */
    private void loadHeroShot() {
        if (vehicle.userPhoto != null) {
            loadUserPhoto(false);
        }
        else {
            loadHeroShotFromServer();
        }
    }

    /**
     * The looked-up URL only decides whether to load. The request itself is built from
     * idnUrl and heroShot.
     */
    private void loadHeroShotFromServer() {
        // The hero shot's key is looked up in the images provider, and an absent or empty result
        // leaves the ImageView as the layout set it.
        String vehicleUrl = app.imagesProvider.getEtagByUrl(vehicle.heroShot);

        if (vehicleUrl != null && !vehicleUrl.isEmpty()) {
            Glide.with(getActivity()).load(new ImageUrl(MoparApp.idnUrl + vehicle.heroShot)).asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                    .centerCrop()
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(heroShot) {
                @Override
                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                    super.onResourceReady(bitmap, glideAnimation);
                    DisplayMetrics metrics = app.getResources().getDisplayMetrics();
                    int targetWidth;
                    if (MoparApp.isTabletDevice()) {
                        targetWidth = Math.round(metrics.widthPixels / 2.0f);
                    }
                    else {
                        targetWidth = metrics.widthPixels;
                    }

                    // Axis and offset are cached crop coordinates for this hero shot; with none
                    // cached both stay 0, giving a top margin of 0 and a bottom margin of the full
                    // image height.
                    int axis = 0;
                    int offset = 0;

                    int imageHeight = bitmap.getHeight();
                    int actualHeroShotWidth = bitmap.getWidth();

                    int[] margins = app.imagesProvider.getOffsets(vehicle.heroShot); // check for cached coordinates

                    if (margins != null) {
                        axis = margins[0];
                        offset = margins[1];
                    }

                    ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) heroShot.getLayoutParams();

                    // need to calculate margins
                    float scale = (float) targetWidth / (float) actualHeroShotWidth;
                    // Cached coordinates are divided by the scale, e.g. targetWidth 1080 over
                    // bitmap width 540 gives scale 2.0, so axis 200 becomes a top margin of 100,
                    // and offset 600 with a 400-pixel-high image gives a bottom margin of 400 -
                    // 300 = 100; both are applied as negative margins to crop the view.
                    int topMargin = Math.round((float) axis / scale);
                    int bottomMargin = imageHeight - Math.round((float) offset / scale);

                    ((RelativeLayout.LayoutParams) params).topMargin = -topMargin;
                    ((RelativeLayout.LayoutParams) params).bottomMargin = -bottomMargin;
                    params.height = imageHeight;
                    heroShot.setLayoutParams(params);

                    // Both shades are hidden for the server image, and loadUserPhoto turns them
                    // back on for user photos.
                    rootView.findViewById(R.id.vehicle_widget_top_shade).setVisibility(View.GONE);
                    rootView.findViewById(R.id.vehicle_widget_bot_shade).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * With isNewPhoto set and a staged name present the staged file is shown; otherwise the saved
     * vehicle.userPhoto file is loaded. Any exception, such as from reading the EXIF data, is only
     * logged and leaves the previous image in place.
     */
    private void loadUserPhoto(boolean isNewPhoto) {
        try {
            File userPhoto;
            if (isNewPhoto && (newPhotoName != null && !newPhotoName.isEmpty())) {
                userPhoto = new File(getActivity().getDir("user_photos", Context.MODE_PRIVATE), newPhotoName);
            }
            else {
                userPhoto = new File(getActivity().getDir("user_photos", Context.MODE_PRIVATE), vehicle.userPhoto);
            }
            if (userPhoto == null || userPhoto.exists()) {
                ExifInterface exif = new ExifInterface(userPhoto.getAbsolutePath());
                // The EXIF orientation is only logged; Glide does the actual decoding.
                Log.d("EditVehicleFragment", "Orientation of user photo from app directory: " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));

                Glide.with(getActivity()).load(userPhoto).asBitmap().centerCrop().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(heroShot) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        super.onResourceReady(bitmap, glideAnimation);
                        // Margins are reset to 0 to undo the negative crop margins
                        // loadHeroShotFromServer may have applied earlier.
                        ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) heroShot.getLayoutParams();
                        ((RelativeLayout.LayoutParams) params).bottomMargin = 0;
                        ((RelativeLayout.LayoutParams) params).topMargin = 0;
                        params.height = bitmap.getHeight();
                        heroShot.setLayoutParams(params);

                        rootView.findViewById(R.id.vehicle_widget_top_shade).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.vehicle_widget_bot_shade).setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal is only recorded here: the saved photo file is deleted on save, while a staged photo
     * is deleted right away and the server image is shown as a preview.
     */
    private void removePhoto() {
        photoRemoved = true;
        if (newPhotoName != null && !newPhotoName.isEmpty()) {
            File existing = new File(getActivity().getDir("user_photos", Context.MODE_PRIVATE), newPhotoName);
            existing.delete();
            newPhotoName = null;
        }
        loadHeroShotFromServer();
        hidePhotoChooser();
    }

    private void pickPhotoFromGallery() {
        Intent pictureActionIntent = new Intent(Intent.ACTION_PICK);
        pictureActionIntent.setType("image/*");
        startActivityForResult(pictureActionIntent, 33331);
    }

    private void requestCameraPermission() {
        // Both CAMERA and WRITE_EXTERNAL_STORAGE are requested under request code 5, which
        // onRequestPermissionsResult matches.
        PermissionHelper.requestPermissionsForFragment((AppCompatActivity)getActivity(), this,
                5,
                new String[]{  Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The capture goes ahead when the first entry, the CAMERA permission, is granted and some
        // activity can handle the capture intent; otherwise nothing happens.
        if (requestCode == 5 &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureActionIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoURI = null;
                try {
                    photoURI = createPhotoFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    newPhotoPath = null;
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photoURI != null) {
                    // The camera writes its full-size image to this file Uri, and onActivityResult
                    // later reads it back through newPhotoPath.
                    takePictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoURI));
                    startActivityForResult(takePictureActionIntent, 33332);
                }
            }
        }
    }

    /**
     * Records the absolute path as soon as the file exists so it is in place before the camera
     * activity starts and the fragment can be saved.
     */
    private File createPhotoFile() throws IOException {
        File photoFile = createImageFile();
        newPhotoPath = photoFile.getAbsolutePath();
        return photoFile;
    }

    private void hidePhotoChooser() {
        // Fades alpha from 1 to 0 over 175 ms; the panel is set GONE and marked hidden only at the
        // end, and calls made mid-animation or while it is already hidden are ignored.
        if (!animating && photoChooserShown) {
            ValueAnimator fadeAnim = ValueAnimator.ofFloat(1f, 0f);
            fadeAnim.setDuration(animationDuration);
            fadeAnim.setInterpolator(new DecelerateInterpolator(1.5f));
            fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                    float opacity = (Float) updatedAnimation.getAnimatedValue();
                    photoChooser.setAlpha(opacity);
                }
            });
            fadeAnim.start();
            animating = true;
            fadeAnim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    photoChooserShown = false;
                    photoChooser.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showPhotoChooser() {
        // Rebuilds the chooser each time so its size matches the container's current height, hides
        // the keyboard, deactivates both boxes, then fades alpha from 0 to 1; photoChooserShown
        // turns true only when the fade ends.
        if (!animating && !photoChooserShown) {
            setupPhotoChooser(rootView);

            if (vehicle.userPhoto == null) {
                defaultPhotoButton.setVisibility(View.GONE);
            }
            else {
                defaultPhotoButton.setVisibility(View.VISIBLE);
            }
            CommonUtils.hideKeyboard(getActivity());
            milesBox.setActivated(false);
            nicknameBox.setActivated(false);
            photoChooser.setVisibility(View.VISIBLE);
            ValueAnimator fadeAnim = ValueAnimator.ofFloat(0f, 1f);
            fadeAnim.setDuration(animationDuration);
            fadeAnim.setInterpolator(new DecelerateInterpolator(1.5f));
            fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                    float opacity = (Float) updatedAnimation.getAnimatedValue();
                    photoChooser.setAlpha(opacity);
                }
            });
            fadeAnim.start();
            animating = true;
            fadeAnim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    photoChooserShown = true;
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("EditVehicleFragment", "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("EditVehicleFragment", "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("EditVehicleFragment", "onDetach");
    }
}
