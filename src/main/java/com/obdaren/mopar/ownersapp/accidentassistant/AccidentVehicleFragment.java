/*
 * Builds the add-or-edit form for one accident vehicle, with four text fields and three photo
 * slots that each pair a stored Uri with a current one. Picture buttons check the shared photo
 * limit, record the target slot in pendingPhotoSlot and launch the picker; onActivityResult then
 * imports the pick into that slot. Text watchers and photo changes call updateSaveState, which
 * enables the tablet save button or the phone banner subtitle. saveVehicle replaces the record
 * through ConProvAccidentVehicles and then syncs the photo count slot by slot. isValid acts as
 * cancel and discards unsaved photos, and both paths finish with forwardSaveState(null).
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentVehicles;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Form for adding or editing one vehicle in an accident report, with three photo slots: car,
 * insurance and plate. An "_id" entry in getArguments() selects edit mode. Each slot keeps its stored Uri
 * (original...) and its current Uri. A current Uri that differs from the original belongs to this
 * form until it is saved or cancelled.
 */
public class AccidentVehicleFragment extends ParentForwardingFragment implements Validatable {

    /**
     * Stored photos of the edited record, or null when adding. Each original Uri is set only in
     * onCreateView, and saveVehicle uses it to decide which stored photo to keep or delete.
     */
    private Uri originalVehiclePhotoUri;
    /**
     * Current photo of each slot. A value not equal to its original was imported by this form and
     * may be deleted freely.
     */
    private Uri vehiclePhotoUri;
    private Uri originalInsurancePhotoUri;
    private Uri insurancePhotoUri;
    private Uri originalPlatePhotoUri;
    private Uri platePhotoUri;

    private EditText vehicleNicknameBox;
    private EditText yearMakeModelBox;
    private EditText insuranceBox;
    private EditText licensePlateBox;
    private View carLayout;
    private ThumbnailView carThumbnail;
    private View insuranceLayout;
    private ThumbnailView insuranceThumbnail;
    private View plateLayout;
    private ThumbnailView plateThumbnail;

    /**
     * Created only on phones by setupActionBar and left null on tablets.
     */
    private AccidentBannerController actionBarHelper;

    /**
     * Slot that the open picker was launched for. It is set just before launchPhotoPicker and read
     * when the result arrives. Only one pick can be pending, so a later click overwrites it.
     */
    private int pendingPhotoSlot;
    /**
     * Values for pendingPhotoSlot; onActivityResult ignores any other value.
     */
    private static final int PHOTO_SLOT_CAR = 0;
    private static final int PHOTO_SLOT_INSURANCE = 1;
    private static final int PHOTO_SLOT_PLATE = 2;

    private List<PhotoItem> pendingItems = new ArrayList<>();

    private View carPictureButton;
    private View insurancePictureButton;
    private View licensePlatePictureButton;

    private View saveButton;
    /**
     * Read from resources in onCreateView. It chooses the save control and who launches the
     * picker.
     */
    private boolean isTablet = false;

    //
    // Lifecycle
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.aa_add_vehicle_fragment, container, false);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        //
        // Setup header actions
        //
        if (!isTablet) {
            // Must run before updateSaveState at the end of this method, because on phones that
            // call uses actionBarHelper.
            setupActionBar();
        }

        //
        // Setup main screen UI
        //
        carPictureButton = contentView.findViewById(R.id.carPictureButton);
        insurancePictureButton = contentView.findViewById(R.id.insurancePictureButton);
        licensePlatePictureButton = contentView.findViewById(R.id.licensePlatePictureButton);
        vehicleNicknameBox = (EditText) contentView.findViewById(R.id.vehicleNicknameBox);
        yearMakeModelBox = (EditText) contentView.findViewById(R.id.yearMakeModelBox);
        insuranceBox = (EditText) contentView.findViewById(R.id.insuranceBox);
        licensePlateBox = (EditText) contentView.findViewById(R.id.licensePlateBox);
        carLayout = contentView.findViewById(R.id.carLayout);
        carThumbnail = (ThumbnailView) contentView.findViewById(R.id.carThumbnail);
        insuranceLayout = contentView.findViewById(R.id.insuranceLayout);
        insuranceThumbnail = (ThumbnailView) contentView.findViewById(R.id.insuranceThumbnail);
        plateLayout = contentView.findViewById(R.id.plateLayout);
        plateThumbnail = (ThumbnailView) contentView.findViewById(R.id.plateThumbnail);
        saveButton = contentView.findViewById(R.id.saveButton);

        //
        // Setup event listeners
        //
        carPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCarPhotoClicked();
            }
        });

        insurancePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInsurancePhotoClicked();
            }
        });

        licensePlatePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlatePhotoClicked();
            }
        });

        // Only tablets wire the in-layout save button; on phones saving goes through the banner
        // subtitle.
        if (isTablet) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveVehicle();
                }
            });
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveState();
            }
        };

        // The four text fields share one watcher, so each edit re-evaluates hasInput. Unlike the
        // person form, no field is reformatted.
        vehicleNicknameBox.addTextChangedListener(textWatcher);
        yearMakeModelBox.addTextChangedListener(textWatcher);
        insuranceBox.addTextChangedListener(textWatcher);
        licensePlateBox.addTextChangedListener(textWatcher);

        carThumbnail.setRemoveButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vehiclePhotoUri != null) {

                    // Only a photo imported by this form is deleted at once. A stored one stays on
                    // disk until saveVehicle finds it cleared.
                    if (!vehiclePhotoUri.equals(originalVehiclePhotoUri)) {
                        PhotoStorage.deletePhoto(getActivity(), vehiclePhotoUri);
                    }

                    vehiclePhotoUri = null;
                    carLayout.setVisibility(View.GONE);
                    updateSaveState();
                }
            }
        });

        insuranceThumbnail.setRemoveButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (insurancePhotoUri != null) {

                    // Same rule as the car slot, applied to the insurance photo.
                    if (!insurancePhotoUri.equals(originalInsurancePhotoUri)) {
                        PhotoStorage.deletePhoto(getActivity(), insurancePhotoUri);
                    }

                    insurancePhotoUri = null;
                    insuranceLayout.setVisibility(View.GONE);
                    updateSaveState();
                }
            }
        });

        plateThumbnail.setRemoveButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (platePhotoUri != null) {

                    // Same rule as the car slot, applied to the plate photo.
                    if (!platePhotoUri.equals(originalPlatePhotoUri)) {
                        PhotoStorage.deletePhoto(getActivity(), platePhotoUri);
                    }

                    platePhotoUri = null;
                    plateLayout.setVisibility(View.GONE);
                    updateSaveState();
                }
            }
        });

        //
        // Check if editing now or adding new vehicle
        //
        Bundle extra = getArguments();
        // Listeners are already attached, so the setText calls below also trigger updateSaveState.
        if (extra != null && extra.containsKey("_id")) {
            ConProvAccidentVehicles conProv = ConProvAccidentVehicles.getInstance(getActivity());
            AccidentVehicle vehicle = conProv.getVehicle(extra.getInt("_id"));

            // Each slot starts with its current Uri equal to the stored one, so nothing counts as
            // changed until the user acts.
            originalVehiclePhotoUri = vehicle.photo1Uri;
            vehiclePhotoUri = vehicle.photo1Uri;
            originalInsurancePhotoUri = vehicle.photo2Uri;
            insurancePhotoUri = vehicle.photo2Uri;
            originalPlatePhotoUri = vehicle.photo3Uri;
            platePhotoUri = vehicle.photo3Uri;

            vehicleNicknameBox.setText(vehicle.name);
            yearMakeModelBox.setText(vehicle.yearMakeModel);
            insuranceBox.setText(vehicle.insurance);
            licensePlateBox.setText(vehicle.plate);

            if (vehicle.photo1Uri != null) {
                ThumbnailLoader.load(getActivity(), vehicle.photo1Uri, new ThumbnailLoader.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        if (bitmap == null) {
                            carLayout.setVisibility(View.GONE);
                        } else {
                            carThumbnail.showBitmap(bitmap, true);
                        }
                    }
                });
                // The layout is shown at once and hidden by the callback if no bitmap loads. The
                // same pattern follows for the other two slots.
                carLayout.setVisibility(View.VISIBLE);
            }

            if (vehicle.photo2Uri != null) {
                ThumbnailLoader.load(getActivity(), vehicle.photo2Uri, new ThumbnailLoader.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        if (bitmap == null) {
                            insuranceLayout.setVisibility(View.GONE);
                        } else {
                            insuranceThumbnail.showBitmap(bitmap, true);
                        }
                    }
                });
                insuranceLayout.setVisibility(View.VISIBLE);
            }

            if (vehicle.photo3Uri != null) {
                ThumbnailLoader.load(getActivity(), vehicle.photo3Uri, new ThumbnailLoader.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        if (bitmap == null) {
                            plateLayout.setVisibility(View.GONE);
                        } else {
                            plateThumbnail.showBitmap(bitmap, true);
                        }
                    }
                });
                plateLayout.setVisibility(View.VISIBLE);
            }
        }

        // Sets the initial state: disabled for a new empty form, and enabled for a record with any
        // value or photo.
        updateSaveState();

        return contentView;
    }

    private void setupActionBar() {
        MainAct mainAct = (MainAct) getActivity();
        actionBarHelper = new AccidentBannerController(mainAct);

        // The title acts as cancel and the subtitle acts as save.
        actionBarHelper.showTitle(R.string.Accident_Assistant_Document_An_Accident_Cancel);
        actionBarHelper.showSubtitle(R.string.Accident_Assistant_Document_An_Accident_Save);
        actionBarHelper.showStatus(R.string.Accident_Assistant_Document_An_Accident_Vehicle_Title);
        actionBarHelper.setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isValid();
            }
        });

        actionBarHelper.setSubtitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MoparApp) getActivity().getApplication()).subscribePushChannel("User_Added_Vehicles");
                // Only this phone path subscribes to the push channel; the tablet save button
                // calls saveVehicle directly.
                saveVehicle();
            }
        });
    }
    //
    // Event handlers
    //

    private void saveVehicle() {
        // Does nothing when hasInput is false. Otherwise it builds a new AccidentVehicle from the
        // fields and current photos. In edit mode it deletes the old row and any stored photo that
        // was removed or replaced, then inserts with the same id and the edit flag.
        String vehicleNickName = vehicleNicknameBox.getText().toString();
        String yearMakeModel = yearMakeModelBox.getText().toString();
        String insurance = insuranceBox.getText().toString();
        String licensePlate = licensePlateBox.getText().toString();

        if (hasInput()) {
            Bundle extra = getArguments();
            ConProvAccidentVehicles conProv = ConProvAccidentVehicles.getInstance(getActivity());
            AccidentVehicle vehicle = new AccidentVehicle();

            boolean edit = false;
            int id = -1;
            if (extra != null && extra.containsKey("_id")) {
                id = extra.getInt("_id");
                edit = true;
            }

            if (edit) {
                vehicle.id = id;
            }

            // An empty nickname gets the default label plus a number. When adding, the number is
            // the stored count plus one, so two stored vehicles give 3. When editing, it is the
            // indexOf position plus one, and it is 0 when indexOf finds no match.
            if (vehicleNickName.isEmpty()) {
                int ref;
                if (edit) {
                    ref = conProv.listVehicles().indexOf(vehicle) + 1;
                } else {
                    ref = conProv.listVehicles().size() + 1;
                }
                vehicleNickName = getString(R.string.Accident_Assistant_Document_An_Accident_Default_Vehicle) + ref;
            }

            vehicle.name = vehicleNickName;
            vehicle.yearMakeModel = yearMakeModel;
            vehicle.insurance = insurance;
            vehicle.plate = licensePlate;
            vehicle.photo1Uri = vehiclePhotoUri;
            vehicle.photo2Uri = insurancePhotoUri;
            vehicle.photo3Uri = platePhotoUri;

            if (edit) {
                conProv.deleteVehicle(id);

                // Each slot is checked on its own. For example, replacing the car photo and
                // leaving the plate unchanged deletes only the old car photo.
                if ((vehiclePhotoUri == null || !vehiclePhotoUri.equals(originalVehiclePhotoUri)) && originalVehiclePhotoUri != null) {
                    PhotoStorage.deletePhoto(getActivity(), originalVehiclePhotoUri);
                }
                if ((insurancePhotoUri == null || !insurancePhotoUri.equals(originalInsurancePhotoUri)) && originalInsurancePhotoUri != null) {
                    PhotoStorage.deletePhoto(getActivity(), originalInsurancePhotoUri);
                }
                if ((platePhotoUri == null || !platePhotoUri.equals(originalPlatePhotoUri)) && originalPlatePhotoUri != null) {
                    PhotoStorage.deletePhoto(getActivity(), originalPlatePhotoUri);
                }
            }
            conProv.insertVehicle(vehicle, edit);

            // Runs after the insert and compares the current and original Uris, which are not
            // reset, to adjust the shared count.
            syncPhotoStorage();
            forwardSaveState(null);
        }
    }

    /**
     * Each slot adjusts the count independently: empty to filled adds one, filled to empty
     * subtracts one, and a replacement adds nothing. For example, adding a car photo and clearing
     * the stored plate photo gives +1 and -1, a net change of zero.
     */
    private void syncPhotoStorage() {
        if (vehiclePhotoUri == null && originalVehiclePhotoUri != null) {
            PhotoStorage.decrementPhotoCount(getActivity());
        } else if (vehiclePhotoUri != null && originalVehiclePhotoUri == null) {
            PhotoStorage.incrementPhotoCount(getActivity());
        }

        if (insurancePhotoUri == null && originalInsurancePhotoUri != null) {
            PhotoStorage.decrementPhotoCount(getActivity());
        } else if (insurancePhotoUri != null && originalInsurancePhotoUri == null) {
            PhotoStorage.incrementPhotoCount(getActivity());
        }

        if (platePhotoUri == null && originalPlatePhotoUri != null) {
            PhotoStorage.decrementPhotoCount(getActivity());
        } else if (platePhotoUri != null && originalPlatePhotoUri == null) {
            PhotoStorage.incrementPhotoCount(getActivity());
        }
    }

    /**
     * True when any text field has text or any slot holds a photo. Whitespace alone counts,
     * because isFilled only checks length.
     */
    private boolean hasInput() {
        String vehicleNickName = vehicleNicknameBox.getText().toString();
        String yearMakeModel = yearMakeModelBox.getText().toString();
        String insurance = insuranceBox.getText().toString();
        String licensePlate = licensePlateBox.getText().toString();

        return isFilled(vehicleNickName) || isFilled(yearMakeModel) || isFilled(insurance) ||
               isFilled(licensePlate) || vehiclePhotoUri != null || insurancePhotoUri != null || platePhotoUri != null;
    }

    private boolean isFilled(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * On tablets this enables the in-layout button; on phones it enables the banner subtitle.
     * Either way the state is recomputed from hasInput.
     */
    private void updateSaveState() {
        if (isTablet) {
            saveButton.setEnabled(hasInput());
        } else {
            actionBarHelper.setSubtitleEnabled(hasInput());
        }
    }

    private void onCarPhotoClicked() {
        boolean showAlert = false;
        // The limit is checked only when this slot is empty. Replacing an existing photo skips the
        // check, because it does not change the count.
        if (vehiclePhotoUri == null) {
            showAlert = isPhotoLimitReached();
        }

        if (showAlert) {
            PhotoStorage.showMaxPhotosAlert(getActivity());
        } else {
            // Recorded before launching so that onActivityResult knows which slot receives the
            // result.
            pendingPhotoSlot = PHOTO_SLOT_CAR;
            launchPhotoPicker();
        }
    }

    private void onInsurancePhotoClicked() {
        boolean showAlert = false;
        if (insurancePhotoUri == null) {
            showAlert = isPhotoLimitReached();
        }

        if (showAlert) {
            PhotoStorage.showMaxPhotosAlert(getActivity());
        } else {
            pendingPhotoSlot = PHOTO_SLOT_INSURANCE;
            launchPhotoPicker();
        }
    }

    private void onPlatePhotoClicked() {
        boolean showAlert = false;
        if (platePhotoUri == null) {
            showAlert = isPhotoLimitReached();
        }

        if (showAlert) {
            PhotoStorage.showMaxPhotosAlert(getActivity());
        } else {
            pendingPhotoSlot = PHOTO_SLOT_PLATE;
            launchPhotoPicker();
        }
    }

    /**
     * The saved count does not include this form's unsaved changes, so each slot adds its pending
     * difference before the comparison with 20. For example, a saved count of 19 plus a new car
     * photo not yet saved gives 20, and a new insurance photo is refused.
     */
    private boolean isPhotoLimitReached() {
        int photoCount = PhotoStorage.getPhotoCount(getActivity());

        // Accounting for changes to photos not yet saved
        if (vehiclePhotoUri == null && originalVehiclePhotoUri != null) {
            photoCount -= 1;
        } else if (vehiclePhotoUri != null && originalVehiclePhotoUri == null) {
            photoCount += 1;
        }

        if (insurancePhotoUri == null && originalInsurancePhotoUri != null) {
            photoCount -= 1;
        } else if (insurancePhotoUri != null && originalInsurancePhotoUri == null) {
            photoCount += 1;
        }

        if (platePhotoUri == null && originalPlatePhotoUri != null) {
            photoCount -= 1;
        } else if (platePhotoUri != null && originalPlatePhotoUri == null) {
            photoCount += 1;
        }

        return 20 <= photoCount;
    }

    private void launchPhotoPicker() {
        android.content.Intent photoPickerIntent = new android.content.Intent(android.content.Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // 1889 is the request code that onActivityResult matches; any other code is passed to the
        // superclass.
        launchIntentForResult(photoPickerIntent, 1889, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (1889 == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                // A null result means the import failed, and every slot is left unchanged.
                Uri photoUri = PhotoStorage.importPhoto(getActivity(), data);

                if (photoUri == null) {
                    CommonUtils.showMoparDialog("Unable to add photo",
                            "Sorry, we were unable to add that file to your accident report. Please try another.",
                            null, "OK", getActivity(), null);
                } else {
                    // The target slot comes from pendingPhotoSlot. That slot's previous photo is
                    // deleted only if this form imported it; a stored original waits for
                    // saveVehicle.
                    switch (pendingPhotoSlot) {
                        case PHOTO_SLOT_CAR:
                            if (vehiclePhotoUri != null && !vehiclePhotoUri.equals(originalVehiclePhotoUri)) {
                                PhotoStorage.deletePhoto(getActivity(), vehiclePhotoUri);
                            }
                            vehiclePhotoUri = photoUri;
                            showThumbnail(carThumbnail, carLayout, vehiclePhotoUri);
                            break;
                        case PHOTO_SLOT_INSURANCE:
                            if (insurancePhotoUri != null && !insurancePhotoUri.equals(originalInsurancePhotoUri)) {
                                PhotoStorage.deletePhoto(getActivity(), insurancePhotoUri);
                            }
                            insurancePhotoUri = photoUri;
                            showThumbnail(insuranceThumbnail, insuranceLayout, insurancePhotoUri);
                            break;
                        case PHOTO_SLOT_PLATE:
                            if (platePhotoUri != null && !platePhotoUri.equals(originalPlatePhotoUri)) {
                                PhotoStorage.deletePhoto(getActivity(), platePhotoUri);
                            }
                            platePhotoUri = photoUri;
                            showThumbnail(plateThumbnail, plateLayout, platePhotoUri);
                            break;
                        default:
                            break;
                    }
                    // Runs after any slot change so that the save control reflects the newly added
                    // photo.
                    updateSaveState();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shared loader for picked photos. The container is shown only when a bitmap arrives and is
     * hidden otherwise. The parameters are final because the callback captures them.
     */
    private void showThumbnail(final ThumbnailView thumbnailView, final View container, final Uri uri) {
        ThumbnailLoader.load(getActivity(), uri, new ThumbnailLoader.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    container.setVisibility(View.VISIBLE);
                    thumbnailView.showBitmap(bitmap, true);
                } else {
                    container.setVisibility(View.GONE);
                }
            }
        });
    }

    //
    // Cancel: discard unsaved photos and close
    //
    @Override
    public boolean isValid() {
        // Cancel: each slot's photo is deleted only when it differs from the stored one, so stored
        // photos stay with the record. The method always returns true.
        if (vehiclePhotoUri != null && !vehiclePhotoUri.equals(originalVehiclePhotoUri)) {
            PhotoStorage.deletePhoto(getActivity(), vehiclePhotoUri);
        }

        if (platePhotoUri != null && !platePhotoUri.equals(originalPlatePhotoUri)) {
            PhotoStorage.deletePhoto(getActivity(), platePhotoUri);
        }

        if (insurancePhotoUri != null && !insurancePhotoUri.equals(originalInsurancePhotoUri)) {
            PhotoStorage.deletePhoto(getActivity(), insurancePhotoUri);
        }

        forwardSaveState(null);
        return true;
    }

    /**
     * On tablets the request is started by this fragment; otherwise it is
     * handed to getParentFragment().
     */
    @Override
    public void launchIntentForResult(Intent intent, int requestCode, android.support.v4.app.Fragment parent) {
        if (isTablet) {
            super.launchIntentForResult(intent, requestCode, parent);
        } else {
            // The result then arrives at the parent fragment's onActivityResult rather than this
            // one.
            getParentFragment().startActivityForResult(intent, requestCode);
        }
    }
}
