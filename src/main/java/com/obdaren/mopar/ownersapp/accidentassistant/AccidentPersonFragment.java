/*
 * Builds the add-or-edit form for one accident person and loads the stored record when the
 * arguments carry an "_id". It keeps the save control enabled only while some field or a photo is
 * present. Text watchers and photo actions all call updateSaveState, which drives either the
 * tablet save button or the phone banner subtitle. Photos flow from launchPhotoPicker to
 * onActivityResult, which imports the pick and replaces the current photo. savePerson writes the
 * record through ConProvAccidentPeople and then adjusts the shared photo count, while isValid acts
 * as cancel and discards unsaved photos; both end with forwardSaveState(null).
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentPeople;
import com.obdaren.vehicleinfo.ram.R;

/**
 * Form for adding or editing one person in an accident report. An "_id" entry in getArguments() selects edit
 * mode. originalPhotoUri is the stored photo and photoUri the current one. Any photo that differs
 * from the original belongs to this form until it is saved or cancelled.
 */
public class AccidentPersonFragment extends ParentForwardingFragment implements Validatable {

    /**
     * Stored photo of the edited record, or null when adding. It is set only in onCreateView. A
     * photo equal to it is never deleted by the remove button, a new pick or cancel; only
     * savePerson deletes it.
     */
    Uri originalPhotoUri;
    /**
     * Photo currently shown, or null when there is none. It is compared with originalPhotoUri by
     * equals before any delete.
     */
    Uri photoUri;

    EditText fullNameBox;
    EditText roleInAccidentBox;
    EditText driversLicenseBox;
    EditText addressBox;
    EditText phoneNumberBox;
    EditText emailBox;
    View licenseLayout;
    ThumbnailView licenseThumbnail;

    /**
     * Created only on phones by setupActionBar and left null on tablets, so every use must first
     * branch on isTablet.
     */
    AccidentBannerController actionBarHelper;

    View driversLicensePictureButton;

    View saveButton;
    /**
     * Read from resources in onCreateView. It chooses between the in-layout save button and the
     * banner, and decides who launches the picker.
     */
    boolean isTablet = false;

    //
    // Lifecycle
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.aa_add_person_fragment, container, false);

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
        driversLicensePictureButton = contentView.findViewById(R.id.driversLicensePictureButton);
        fullNameBox = (EditText) contentView.findViewById(R.id.fullNameBox);
        roleInAccidentBox = (EditText) contentView.findViewById(R.id.roleInAccidentBox);
        driversLicenseBox = (EditText) contentView.findViewById(R.id.driversLicenseBox);
        addressBox = (EditText) contentView.findViewById(R.id.addressBox);
        phoneNumberBox = (EditText) contentView.findViewById(R.id.phoneNumberBox);
        emailBox = (EditText) contentView.findViewById(R.id.emailBox);
        licenseLayout = contentView.findViewById(R.id.licenseLayout);
        licenseThumbnail = (ThumbnailView) contentView.findViewById(R.id.licenseThumbnail);
        saveButton = contentView.findViewById(R.id.saveButton);

        //
        // Setup event listeners
        //
        driversLicensePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDriversLicenseClicked();
            }
        });

        // Only tablets wire the in-layout save button; on phones saving goes through the banner
        // subtitle.
        if (isTablet) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePerson();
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
                // Every edit re-evaluates hasInput, so clearing the last filled field disables
                // saving again.
                updateSaveState();
            }
        };

        TextWatcher phoneTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                // Keeps digits only and caps them at 11 before formatting. For example, 13 typed
                // digits keep only the first 11.
                String strippedPhone = CommonUtils.stripNonDigits(phone);
                phone = strippedPhone.length() > 11 ? strippedPhone.substring(0, 11) : strippedPhone;
                phone = PhoneNumberUtils.formatNumber(phone);

                // setText fires this watcher again. The second pass produces the same string and
                // stops here, which prevents endless re-entry. The cursor is then moved to the end
                // because setText resets it.
                if(!s.toString().equals(phone)) {
                    phoneNumberBox.setText(phone);
                    phoneNumberBox.setSelection(phone.length());
                }
            }
        };

        fullNameBox.addTextChangedListener(textWatcher);
        roleInAccidentBox.addTextChangedListener(textWatcher);
        driversLicenseBox.addTextChangedListener(textWatcher);
        addressBox.addTextChangedListener(textWatcher);
        phoneNumberBox.addTextChangedListener(textWatcher);
        // The phone box gets both watchers, so phone edits update the save state as well as being
        // reformatted.
        phoneNumberBox.addTextChangedListener(phoneTextWatcher);
        emailBox.addTextChangedListener(textWatcher);

        licenseThumbnail.setRemoveButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoUri != null) {
                    // A photo other than the stored one was imported by this form, so it is
                    // deleted now. The stored one is kept because the saved record still points to
                    // it until savePerson runs.
                    if (!photoUri.equals(originalPhotoUri)) {
                        PhotoStorage.deletePhoto(getActivity(), photoUri);
                    }
                    photoUri = null;
                    licenseLayout.setVisibility(View.GONE);
                    updateSaveState();
                }
            }
        });

        //
        // Check if editing now or adding new person
        //
        Bundle extra = getArguments();
        // Listeners are already attached, so the setText calls below also run the watchers,
        // including phone formatting.
        if (extra != null && extra.containsKey("_id")) {
            ConProvAccidentPeople conProv = ConProvAccidentPeople.getInstance(getActivity());
            AccidentPerson person = conProv.getPerson(extra.getInt("_id"));
            originalPhotoUri = person.photoUri;
            photoUri = person.photoUri;

            fullNameBox.setText(person.name);
            roleInAccidentBox.setText(person.role);
            driversLicenseBox.setText(person.license);
            addressBox.setText(person.address);
            phoneNumberBox.setText(person.phone);
            emailBox.setText(person.email);

            if (person.photoUri != null) {
                ThumbnailLoader.load(getActivity(), person.photoUri, new ThumbnailLoader.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        if (bitmap == null) {
                            licenseLayout.setVisibility(View.GONE);
                        } else {
                            licenseThumbnail.showBitmap(bitmap, true);
                        }
                    }
                });
                // The layout is shown at once and hidden by the callback if no bitmap loads.
                // showPhotoThumbnail instead shows it only on success.
                licenseLayout.setVisibility(View.VISIBLE);
            }
        }
        // Sets the initial state: disabled for a new empty form, and enabled for an edited record
        // that has any value or photo.
        updateSaveState();

        return contentView;
    }

    private void setupActionBar() {
        MainAct mainAct = (MainAct) getActivity();
        actionBarHelper = new AccidentBannerController(mainAct);

        // The title acts as cancel and the subtitle acts as save.
        actionBarHelper.showTitle(R.string.Accident_Assistant_Document_An_Accident_Cancel);
        actionBarHelper.showSubtitle(R.string.Accident_Assistant_Document_An_Accident_Save);
        actionBarHelper.showStatus(R.string.Accident_Assistant_Document_An_Accident_Person_Title);
        actionBarHelper.setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value is ignored; isValid always returns true and closes the form.
                isValid();
            }
        });

        actionBarHelper.setSubtitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MoparApp) getActivity().getApplication()).subscribePushChannel("User_Added_People");
                // Only this phone path subscribes to the push channel; the tablet save button
                // calls savePerson directly.
                savePerson();
            }
        });
    }

    //
    // Event handlers
    //

    private void onDriversLicenseClicked() {
        boolean showAlert = false;
        // The count check runs only when there is no stored photo, and it alerts only when the
        // stored count equals exactly 20.
        if (originalPhotoUri == null) {
            // Photo limit already reached
            if (20 == PhotoStorage.getPhotoCount(getActivity())) {
                showAlert = true;
            }
        }

        if (showAlert) {
            PhotoStorage.showMaxPhotosAlert(getActivity());

        } else {
            launchPhotoPicker();
        }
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
                // A null result means the import failed, and the current photo is left unchanged.
                Uri newPhotoUri = PhotoStorage.importPhoto(getActivity(), data);

                if (newPhotoUri == null) {
                    CommonUtils.showMoparDialog("Unable to add photo",
                            "Sorry, we were unable to add that file to your accident report. Please try another.",
                            null, "OK", getActivity(), null);
                } else {
                    // The replaced photo is deleted only if this form imported it; a stored
                    // original stays on disk until savePerson.
                    if (photoUri != null && !photoUri.equals(originalPhotoUri)) {
                        PhotoStorage.deletePhoto(getActivity(), photoUri);
                    }
                    photoUri = newPhotoUri;
                    showPhotoThumbnail();
                    updateSaveState();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showPhotoThumbnail() {
        ThumbnailLoader.load(getActivity(), photoUri, new ThumbnailLoader.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    licenseLayout.setVisibility(View.VISIBLE);
                    licenseThumbnail.showBitmap(bitmap, true);
                } else {
                    licenseLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Does nothing when hasInput is false. In edit mode it deletes the old row and inserts a fresh
     * AccidentPerson with the same id and the edit flag, rather than updating in place.
     */
    private void savePerson() {

        String fullName = fullNameBox.getText().toString();
        String roleInAccident = roleInAccidentBox.getText().toString();
        String driversLicense = driversLicenseBox.getText().toString();
        String address = addressBox.getText().toString();
        String phoneNumber = phoneNumberBox.getText().toString();
        String emailAddress = emailBox.getText().toString();

        if (hasInput()) {

            Bundle extra = getArguments();
            ConProvAccidentPeople conProv = ConProvAccidentPeople.getInstance(getActivity());
            AccidentPerson person = new AccidentPerson();

            boolean edit = false;
            int id = -1;
            if (extra != null && extra.containsKey("_id")) {
                id = extra.getInt("_id");
                edit = true;
            }

            if (edit) {
                person.id = id;
            }

            // An empty name gets the default label plus a number. When adding, the number is the
            // count of stored people plus one, so three stored gives 4. When editing, it is the
            // indexOf position of this object plus one; with no match indexOf yields -1 and the
            // number is 0.
            if (fullName.isEmpty()) {
                int ref;
                if (edit) {
                    ref = conProv.listPeople().indexOf(person) + 1;
                } else {
                    ref = conProv.listPeople().size() + 1;
                }
                fullName = getString(R.string.Accident_Assistant_Document_An_Accident_Default_Person) + ref;
            }

            person.name = fullName;
            person.role = roleInAccident;
            person.license = driversLicense;
            person.address = address;
            person.phone = phoneNumber;
            person.email = emailAddress;
            person.photoUri = photoUri;

            if (edit) {
                conProv.deletePerson(id);

                // The stored photo is deleted when it was cleared or replaced. When it is
                // unchanged it stays with the reinserted record.
                if ((photoUri == null || !photoUri.equals(originalPhotoUri)) && originalPhotoUri != null) {
                    PhotoStorage.deletePhoto(getActivity(), originalPhotoUri);
                }
            }
            conProv.insertPerson(person, edit);

            // Runs after the insert and compares the two Uris, which are not reset, to adjust the
            // shared count.
            syncPhotoStorage();
            forwardSaveState(null);
        }
    }

    /**
     * Changes the shared photo count only when the slot moves between empty and filled. No photo
     * to a photo adds one, a photo to none subtracts one, and replacing one photo with another
     * leaves the count unchanged.
     */
    private void syncPhotoStorage() {
        if (photoUri == null && originalPhotoUri != null) {
            PhotoStorage.decrementPhotoCount(getActivity());
        } else if (photoUri != null && originalPhotoUri == null) {
            PhotoStorage.incrementPhotoCount(getActivity());
        }
    }

    /**
     * True when any field has text or a photo is set. Whitespace alone counts as input, because
     * isFilled only checks length.
     */
    private boolean hasInput() {
        String fullName = fullNameBox.getText().toString();
        String roleInAccident = roleInAccidentBox.getText().toString();
        String driversLicense = driversLicenseBox.getText().toString();
        String address = addressBox.getText().toString();
        String phoneNumber = phoneNumberBox.getText().toString();
        String emailAddress = emailBox.getText().toString();

        return isFilled(fullName) || isFilled(roleInAccident) || isFilled(driversLicense) ||
               isFilled(address) || isFilled(phoneNumber) || isFilled(emailAddress) ||
               photoUri != null;
    }

    private void updateSaveState() {
        if (isTablet) {
            saveButton.setEnabled(hasInput());
        } else {
            actionBarHelper.setSubtitleEnabled(hasInput());
        }
    }

    private boolean isFilled(String s) {
        return s != null && s.length() > 0;
    }

    //
    // Cancel: discard unsaved photos and close
    //
    @Override
    public boolean isValid() {
        // Used as cancel. It deletes a photo picked in this session but leaves the stored one,
        // then closes through forwardSaveState(null) and always returns true.
        if (photoUri != null && !photoUri.equals(originalPhotoUri)) {
            PhotoStorage.deletePhoto(getActivity(), photoUri);
        }

        forwardSaveState(null);
        return true;
    }

    @Override
    public void launchIntentForResult(Intent intent, int requestCode, android.support.v4.app.Fragment parent) {
        // On phones the parent fragment starts the picker, so the result is delivered to that
        // fragment's onActivityResult rather than directly to this one.
        if (isTablet) {
            super.launchIntentForResult(intent, requestCode, parent);
        } else {
            getParentFragment().startActivityForResult(intent, requestCode);
        }
    }
}
