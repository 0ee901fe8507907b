/*
 * Shows the signed-in user's profile as read-only text and lets them switch to an edit form, check
 * it, send it to the server and copy the saved values into the stored login session and account.
 * onCreateView binds the views, adds input filters and text watchers, then either restores a
 * retained profile or starts loadProfile. The action-bar subtitle routes every click to
 * onEditSaveClicked, which alternates between entering edit mode and saving through
 * collectAndSave, sendSaveRequest and a result callback. The shared profile field must be set
 * before displayProfile, fillEditFields or collectAndSave run; it survives re-creation together
 * with isDataDownloaded through onSaveInstanceState. A separate toggle reads and writes the
 * push-notification preference.
 */
package com.obdaren.mopar.ownersapp.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentBannerController;
import com.obdaren.mopar.ownersapp.accidentassistant.BrandEditText;
import com.obdaren.mopar.ownersapp.accidentassistant.Validatable;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.api.UserSession;
import com.obdaren.mopar.ownersapp.common.BrandColorToggle;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.common.ExtendedTextView;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.UserProfile;
import com.obdaren.mopar.ownersapp.splash.AccountHelper;
import com.obdaren.vehicleinfo.ram.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its Validatable contract is met by isValid, which reports whether a save is in progress rather
 * than whether the fields are valid.
 */
public class MyProfileFragment extends Fragment implements Validatable {

    /**
     * Read-only views, visible while not editing and only after profile data has been shown.
     */
    View normalLayout;
    TextView nameTextView;
    TextView emailTextView;
    TextView passwordTextView;
    TextView addressTextView2;
    TextView cityStateTextView2;
    TextView phoneNumberTextView;

    /**
     * Edit form; the BrandEditText boxes support an error state via setError(boolean) and have
     * paired error labels, while the plain EditText boxes are optional and never validated.
     */
    View editLayout;
    BrandEditText firstNameBox;
    EditText middleNameBox;
    BrandEditText lastNameBox;
    BrandEditText emailBox;
    BrandEditText oldPasswordBox;
    BrandEditText newPasswordBox;
    BrandEditText confirmPasswordBox;
    EditText address1Box;
    EditText address2Box;
    EditText cityBox;
    EditText stateBox;
    BrandEditText zipBox;
    BrandEditText phoneNumberBox;

    /**
     * Error labels shown by validateFields or the incorrect-password path and hidden again by
     * attachErrorClearer on the next change to the paired box.
     */
    ExtendedTextView firstNameErrorView;
    ExtendedTextView lastNameErrorView;
    ExtendedTextView emailErrorView;
    ExtendedTextView zipErrorView;
    ExtendedTextView phoneNumberErrorView;
    ExtendedTextView passwordErrorView;
    ExtendedTextView newPasswordErrorView;
    ExtendedTextView confirmPasswordErrorView;
    /**
     * The title acts as Cancel in edit mode and the subtitle as Edit/Done; the right button's
     * enabled state follows isPasswordChangeValid.
     */
    AccidentBannerController actionBar;

    /**
     * Selects which branch onEditSaveClicked takes: false enters edit mode, true saves.
     */
    boolean isEditing = false;
    /**
     * True from the start of a save until its callback, or the incorrect-password reset, restores
     * the action bar.
     */
    boolean isSaving;
    /**
     * Last profile fetched or saved; null until loadProfile succeeds or saved state is restored,
     * and the methods that read its fields assume it is set.
     */
    UserProfile profile;
    BrandColorToggle pushNotificationsToggle;
    View toggleDivider;
    View progressLayout;
    View errorLayout;
    TextView errorTextView;
    View errorIcon;

    // whether the profile data has already been downloaded
    boolean isDataDownloaded;
    /**
     * Shown only while a push preference is being written.
     */
    View pushNotificationsProgressBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only touches the activity and action bar, so it can run before the layout is inflated.
        setupActionBar();
        View mainView = inflater.inflate(R.layout.fragment_my_profile, container, false);

        // Must precede setupTextWatchers and every later step, since they all dereference the
        // fields assigned here.
        bindViews(mainView);
        setupTextWatchers();
        // The stored preference, defaulting to true when never set, decides the initial checked
        // state.
        pushNotificationsToggle.setChecked(MoparApp.getInstance().getBooleanPreference("push_notifications_enabled", true));
        pushNotificationsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              //Checks Push notification setting and disables or enables accordingly
                if (MoparApp.getInstance().getBooleanPreference("push_notifications_enabled", true)) {
                    // The branch is chosen from the stored preference, not from the toggle's
                    // checked state, so each click flips whatever is persisted.
                    disablePushNotifications();
                } else {
                    enablePushNotifications();
                }
            }
        });

        // only letters and spaces are allowed in the name fields
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An empty source is a deletion and passes; any other inserted chunk with a
                // character outside letters and space is dropped whole, so pasting "Ann2" inserts
                // nothing while "Ann Marie" is kept.
                if (!source.equals("") && !source.toString().matches("[a-zA-Z ]+")) {
                    return "";
                }
                return source;
            }
        };

        // Appended rather than replacing, so filters already set on the boxes stay in effect.
        addFilter(firstNameBox, filter);
        addFilter(middleNameBox, filter);
        addFilter(lastNameBox, filter);

        // network error refs
        errorTextView = (TextView)mainView.findViewById(R.id.errorTextView);
        // Default network-error text; loadProfile replaces it with a login prompt when no access
        // token exists.
        errorTextView.setText(getString(R.string.AppAlert_Alert_Content_General_ServerError) + " " + getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain));
        errorIcon = mainView.findViewById(R.id.profile_error_icon);
        errorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // retry download
                loadProfile();
            }
        });

        ExtendedProgressBar progressBar = (ExtendedProgressBar)mainView.findViewById(R.id.progressBar);
        progressBar.setColor(MoparApp.brandMainColor);
        if (savedInstanceState != null) {
            // try to restore the retained profile
            if (savedInstanceState.containsKey("profile")) {
                // Restores the profile written by onSaveInstanceState so a rotation does not
                // trigger a new download.
                profile = (UserProfile)savedInstanceState.getSerializable("profile");
            }
            // did the data download complete before the state was saved?
            if (savedInstanceState.containsKey("isDataDownloaded")) {
                // A saved true is overridden below if no profile came back with it.
                isDataDownloaded = savedInstanceState.getBoolean("isDataDownloaded");
            }
        }

        // we can't use this screen w/o the data
        if (profile == null) {
            // Without a profile the screen cannot be shown, so a download is forced even if the
            // flag was restored as true.
            isDataDownloaded = false;
        }

        // are we NOT signed in??
        if ((!MoparApp.getInstance().isLoggedIn()) || AuthService.getAccessToken() == null) {
            // Nothing is loaded here, and setupActionBar skipped the Edit subtitle on the same
            // condition, so edit mode cannot be entered.
            hideProfileViews();
        } else if (isDataDownloaded) {
            // restore the profile data
            displayProfile();
            // Shown from the retained profile without a network call; the normal layout keeps the
            // visibility it has in the inflated layout.
            fillEditFields();
        } else {
            // profile data not downloaded yet, so hide views and request data from server
            hideProfileViews();
            // Views stay hidden until loadProfile's success path calls showNormalLayout.
            loadProfile();
        }

        return mainView;
    }

    /**
     * Copies the current filters into an array one longer and puts the new filter last, e.g. one
     * existing filter becomes two with the new one at index 1.
     */
    private static void addFilter(EditText editText, InputFilter filter) {
        InputFilter[] old = editText.getFilters();
        InputFilter[] newf = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, newf, 0, old.length);
        newf[old.length] = filter;
        editText.setFilters(newf);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The profile must be Serializable for this to work; onCreateView reads both keys back.
        outState.putSerializable("profile", profile);
        outState.putBoolean("isDataDownloaded", isDataDownloaded);
    }

    /**
     * A new controller is built each time the view is created and reset clears whatever the
     * previous screen left on the bar.
     */
    private void setupActionBar() {
        actionBar = new AccidentBannerController((MainAct)getActivity());
        actionBar.reset();
        actionBar.setTitle(R.string.My_Profile_My_Profile_Title);

        // not signed in?? get out now
        if (!MoparApp.getInstance().isLoggedIn() || AuthService.getAccessToken() == null)
            return;

        // add listener to edit button
        actionBar.showSubtitle(R.string.My_Profile_My_Profile_Edit);
        // Added only when logged in with a token, as the early return above skips it otherwise.
        actionBar.setSubtitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditSaveClicked();
            }
        });
    }

    /**
     * Both layouts are hidden so no empty form or empty text appears before the data arrives.
     */
    private void hideProfileViews() {
        // hide the normal and edit views
        normalLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        toggleDivider.setVisibility(View.GONE);
    }

    /**
     * Leaves editLayout alone, since it is only called while not in edit mode.
     */
    private void showNormalLayout() {
        normalLayout.setVisibility(View.VISIBLE);
        toggleDivider.setVisibility(View.VISIBLE);
    }

    private void onEditSaveClicked() {
        // A missing token at save time logs out and goes to the login screen, discarding the
        // edits.
        if (isEditing) {
            // SAVE clicked

            if (AuthService.getAccessToken() == null) {
                // clear the user session
                MoparApp.getInstance().logout();

                // session expired
                ((MainAct)getActivity()).goToSplashLogin();
                return;
            } else {
                // Sent before validation, so failed attempts are reported as well.
                MoparApp.getInstance().subscribePushChannel("User_Navigated_Save");

                // On failure the errors are already shown inline and the form stays in edit mode
                // with nothing sent.
                if (validateFields()) {
                    // disable done button and show progress view
                    actionBar.setRightButtonEnabled(false);
                    // Disabling Done and the Cancel title blocks a second save or an exit while
                    // the request runs; the callback and the incorrect-password path undo all four
                    // steps.
                    progressLayout.setVisibility(View.VISIBLE);
                    isSaving = true;
                    actionBar.setTitleEnabled(false);

                    // Captured now because the callback runs later, when the box may hold other
                    // text.
                    final String newPassword = newPasswordBox.getText().toString();

                    // Success means extra is null and result non-null; any other combination is
                    // handled as an error below.
                    collectAndSave(new ResultCallback<UserProfile>() {
                        @Override
                        public void onResult(UserProfile result, Object extra) {

                            // enable done button
                            actionBar.setRightButtonEnabled(true);
                            progressLayout.setVisibility(View.GONE);
                            isSaving = false;
                            actionBar.setTitleEnabled(true);

                            boolean handled = false;
                            if (extra == null && result != null)
                            {
                                // save the new profile data
                                profile = result;

                                // update the session, if logged in
                                if (MoparApp.getInstance().isLoggedIn()) {
                                    // The session object is changed in place and persisted by
                                    // saveSession at the end of this block.
                                    UserSession session = MoparApp.getInstance().getLoginSession();
                                    // if the user has changed their password, store it in the session
                                    if (!newPassword.isEmpty()) {
                                        // An empty new password leaves the stored password
                                        // unchanged.
                                        session.password = newPassword;
                                    }

                                    // copy the updated address fields into the session
                                    session.addressLine1 = profile.addressLine1;
                                    // Address fields come from the server result, not from the
                                    // boxes, so the session matches what was saved.
                                    session.addressLine2 = profile.addressLine2;
                                    session.city = profile.city;
                                    session.state = profile.state;

                                    // was logged in with email?
                                    if (session.signedInWithEmail) {

                                        // Since a non-empty new password was already written to
                                        // session.password above, this yields the new password
                                        // when one was entered and the previous stored one
                                        // otherwise. session.email is only overwritten further
                                        // down, so the account call below still receives the old
                                        // address first and the new one second.
                                        String newPasswordToUse = session.password;
                                        if (!newPassword.isEmpty()) {
                                            newPasswordToUse = newPassword;
                                        }

                                        // replace the stored account with one for the new email
                                        AccountHelper.removeAccountByName(
                                                MoparApp.getInstance(),
                                                session.email,
                                                profile.email,
                                                newPasswordToUse,
                                                new Handler());

                                        // The new email is remembered for the next login.
                                        MoparApp.getInstance().setStringPreference("last_user", profile.email);
                                    } else if (!newPassword.isEmpty()) {
                                        // not signed in with email, only the stored password changes
                                        AccountHelper.updateAccountPassword(
                                                MoparApp.getInstance(),
                                                session.uid,
                                                newPassword,
                                                new Handler());
                                    }

                                    // Updated only after the account calls above, which needed the
                                    // old value.
                                    session.email = profile.email;

                                    session.firstname = profile.firstName;
                                    session.middleName = profile.middleName;
                                    session.lastname = profile.lastName;

                                    session.zip = profile.zip;

                                    // split the phone number into area code and number
                                    String phoneNumberLocal;
                                    // Only an exact ten-digit number is split, e.g. "5551234567"
                                    // gives area code "555" and number "1234567"; null, empty or
                                    // any other length clears both, including the eleven-digit
                                    // numbers validateFields lets through.
                                    if (profile.phoneNumber != null && profile.phoneNumber.length() == 10) {
                                        phoneNumberLocal = profile.phoneNumber;
                                        session.homePhoneAreaCode = phoneNumberLocal.substring(0,3);
                                        session.homePhoneNumber = phoneNumberLocal.substring(3);
                                    } else {
                                        session.homePhoneAreaCode = "";
                                        session.homePhoneNumber = "";
                                    }

                                    // don't forget to persist the new session
                                    UserSession.saveSession(MoparApp.getInstance(), session);
                                }

                                // exit edit mode
                                exitEditMode();
                            } else {
                                // did we get an error back?
                                if (extra != null && extra instanceof JSONObject) {
                                    try {
                                        // Expects the error text at lnr_service.errordesc; if
                                        // either key is missing the JSONException leaves handled
                                        // false and the retry dialog is shown instead.
                                        String errorMsg = ((JSONObject) extra).getJSONObject("lnr_service").getString("errordesc");

                                        // show specific error message to user
                                        showErrorDialog(errorMsg);

                                        handled = true;
                                    } catch (JSONException e) {
                                        // keep going
                                    }
                                }

                                // Reached for a null result without a JSON error, or for a JSON
                                // error without the expected keys.
                                if (!handled) {
                                    // network or other unknown error
                                    showRetryDialog(new CommonUtils.DialogCallback() {
                                        @Override
                                        public void onRetry() {
                                            // nothing
                                        }

                                        @Override
                                        public void onCancel() {
                                            // nothing
                                        }

                                        @Override
                                        public void onConfirm() {
                                            // Try Again re-enters onEditSaveClicked while still in
                                            // edit mode, so the fields are validated and sent
                                            // again as they stand now.
                                            onEditSaveClicked();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        } else {
            // EDIT clicked
            MoparApp.getInstance().subscribePushChannel("User_Navigated_Edit");

            // Edit branch: switches the screen into edit mode.
            isEditing = true;

            // fill the edit fields before showing them
            fillEditFields();

            // fillEditFields fires the text watchers, which enable Done because all password boxes
            // are empty, so disabling it must come after; Done then stays off until a field
            // changes. Cancel re-shows the unchanged profile, and the abandoned edits are
            // overwritten by fillEditFields on the next entry.
            actionBar.showTitle(android.R.string.cancel);
            actionBar.showSubtitle(R.string.My_Profile_My_Profile_Done);
            actionBar.setRightButtonEnabled(false);

            normalLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);

            // add cancel listener
            actionBar.setTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoparApp.getInstance().subscribePushChannel("User_Navigated_Cancel");
                    
                    exitEditMode();
                }
            });
        }
    }

    /**
     * Rebuilds the read-only text from the current profile, which is the saved result after a save
     * or the old data after Cancel.
     */
    private void exitEditMode() {
        // dismiss the keyboard
        CommonUtils.hideKeyboard(getActivity());

        // display updated views
        displayProfile();

        // refresh the title bar
        isEditing = false;
        // Returns the bar to its Edit state and re-enables the right button.
        actionBar.hideLeftButton();
        actionBar.showSubtitle(R.string.My_Profile_My_Profile_Edit);
        actionBar.setRightButtonEnabled(true);

        normalLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
    }

    private void updateSaveButton() {
        // Only the password boxes decide this; watchers on the other boxes call it just to
        // recompute.
        actionBar.setRightButtonEnabled(isPasswordChangeValid());
    }

    private boolean isPasswordChangeValid() {
        String currentPassword = oldPasswordBox.getText().toString();
        String newPassword = newPasswordBox.getText().toString();
        String confirmNewPassword = confirmPasswordBox.getText().toString();
        // All three empty gives true, as does current "a" with new and confirm both "b"; current
        // empty with new "b", or confirm "c" against new "b", gives false.
        return (currentPassword.isEmpty() && newPassword.isEmpty() && confirmNewPassword.isEmpty()) || (
                !currentPassword.isEmpty() &&
                        !newPassword.isEmpty() &&
                        newPassword.equals(confirmNewPassword));
    }

    private void collectAndSave(ResultCallback<UserProfile> callback) {
        // Password text is used untrimmed, unlike the other fields.
        final String currentPassword = oldPasswordBox.getText().toString();
        final String newPassword = newPasswordBox.getText().toString();
        final String confirmNewPassword = confirmPasswordBox.getText().toString();
        // Any non-empty password box counts as a change; validateFields has already required a
        // valid new password matching its confirmation in that case. Without a change, the direct
        // request below receives the two empty strings.
        boolean changePassword = !currentPassword.isEmpty() || !newPassword.isEmpty() || !confirmNewPassword.isEmpty();

        // A new object is built so the stored profile stays unchanged until the server confirms;
        // only userId is carried over from it.
        UserProfile newProfile = new UserProfile();
        newProfile.userId = profile.userId;
        newProfile.firstName = firstNameBox.getText().toString().trim();
        newProfile.middleName = middleNameBox.getText().toString().trim();
        newProfile.lastName = lastNameBox.getText().toString().trim();
        newProfile.email = emailBox.getText().toString().trim();
        newProfile.addressLine1 = address1Box.getText().toString().trim();
        newProfile.addressLine2 = address2Box.getText().toString().trim();
        newProfile.city = cityBox.getText().toString().trim();
        newProfile.state = stateBox.getText().toString().trim();
        newProfile.zip = zipBox.getText().toString().trim();
        // Digits only, the same form validateFields checks and the session split expects.
        newProfile.phoneNumber = CommonUtils.stripNonDigits(phoneNumberBox.getText().toString());

        // are we updating the password?
        if (changePassword) {
            // need to re-auth first
            sendSaveRequest(newProfile, currentPassword, newPassword, confirmNewPassword, callback);
        } else {
            // do just the save
            new UpdateProfileRequest(newProfile, newPassword, confirmNewPassword, callback).execute();
        }
    }

    /**
     * Authentication runs on a new thread, followed by the update request on that same thread. If
     * the fragment is no longer added afterwards nothing further happens and the callback never
     * runs, so the progress view is left as it is.
     */
    private void sendSaveRequest(final UserProfile newProfile, final String currentPassword, final String newPassword, final String confirmNewPassword, final ResultCallback<UserProfile> callback) {
        // need to authenticate first, then issue update request
        // on separate thread to keep UI thread flowing
        Runnable r = new Runnable() {
            // The login identifier is the email for email sign-ins and the uid otherwise.
            @Override
            public void run() {
                // execute auth
                UserSession user = MoparApp.getInstance().getLoginSession();
                // the result is not checked here
                AuthService.authenticate(user.signedInWithEmail ? user.email : user.uid, currentPassword);

                // make sure we're still here
                if (isAdded()) {

                    // only continue with the save while connected
                    if (MoparApp.serviceClient != null && MoparApp.serviceClient.valid) {
                        // A valid service client after authenticating is taken as success;
                        // otherwise the UI is reset on the UI thread, because view changes are not
                        // allowed from this worker thread.
                        new UpdateProfileRequest(newProfile, newPassword, confirmNewPassword, callback).execute();
                    } else {
                        // we're not connected...which means auth probably failed
                        // update UI on UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // enable done button
                                actionBar.setRightButtonEnabled(true);
                                progressLayout.setVisibility(View.GONE);
                                isSaving = false;
                                actionBar.setTitleEnabled(true);
                                // The failure is shown against the current-password box, which
                                // validateFields never flags itself.
                                passwordErrorView.setVisibility(View.VISIBLE);
                                passwordErrorView.setItalicText(R.string.My_Profile_My_Profile_Error_IncorrectPassword);
                                oldPasswordBox.setError(true);
                            }
                        });
                    }
                }
            }
        };
        new Thread(r).start();
    }

    private boolean validateFields() {
        // Every check runs even after one fails, so all errors are shown at once; each branch
        // either shows the error and marks the box or hides it and clears the mark.
        boolean valid = true;

        // Names, email and zip are trimmed before checking, so whitespace alone counts as empty.
        String firstName = firstNameBox.getText().toString().trim();
        String lastName = lastNameBox.getText().toString().trim();
        String email = emailBox.getText().toString().trim();
        String currentPassword = oldPasswordBox.getText().toString();
        String newPassword = newPasswordBox.getText().toString();
        String confirmNewPassword = confirmPasswordBox.getText().toString();
        String zip = zipBox.getText().toString().trim();
        String phoneNumber = CommonUtils.stripNonDigits(phoneNumberBox.getText().toString());

        // Same rule as collectAndSave, so the two always agree on whether a password change is
        // requested.
        boolean changingPassword = !currentPassword.isEmpty() || !newPassword.isEmpty() || !confirmNewPassword.isEmpty();

        // validate first name (required field)
        if (firstName.isEmpty()) {
            firstNameErrorView.setVisibility(View.VISIBLE);
            firstNameErrorView.setItalicText(R.string.My_Profile_My_Profile_Error_FieldRequired);
            firstNameBox.setError(true);
            valid = false;
        } else {
            firstNameErrorView.setVisibility(View.GONE);
            firstNameBox.setError(false);
        }

        // validate last name (required field)
        if (lastName.isEmpty()) {
            lastNameErrorView.setVisibility(View.VISIBLE);
            lastNameErrorView.setItalicText(R.string.My_Profile_My_Profile_Error_FieldRequired);
            lastNameBox.setError(true);
            valid = false;
        } else {
            lastNameErrorView.setVisibility(View.GONE);
            lastNameBox.setError(false);
        }

        // validate email (required field)
        if (email.isEmpty()) {
            emailErrorView.setVisibility(View.VISIBLE);
            emailErrorView.setItalicText(R.string.My_Profile_My_Profile_Error_FieldRequired);
            emailBox.setError(true);
            valid = false;
        } else if (!CommonUtils.isValidEmail(email)) {
            emailErrorView.setVisibility(View.VISIBLE);
            emailErrorView.setItalicText(R.string.My_Profile_My_Profile_Error_FieldRequired);
            emailBox.setError(true);
            valid = false;
        } else {
            emailErrorView.setVisibility(View.GONE);
            emailBox.setError(false);
        }

        if (changingPassword) {
            // the current password is checked by the server
            passwordErrorView.setVisibility(View.GONE);
            // The current password is only checked by the server through authentication in
            // sendSaveRequest.
            oldPasswordBox.setError(false);

            // validate new password
            if (!CommonUtils.isValidPassword(newPassword)) {
                // invalid or empty
                newPasswordErrorView.setVisibility(View.VISIBLE);
                newPasswordErrorView.setItalicText(R.string.My_Profile_My_Profile_Error_InvalidPassword);
                newPasswordBox.setError(true);
                valid = false;
            } else {
                newPasswordErrorView.setVisibility(View.GONE);
                newPasswordBox.setError(false);
            }

            // confirm password and new password matching
            if (!newPassword.equals(confirmNewPassword)) {
                // Also flags an empty confirmation against a filled new password, since the
                // strings differ.
                confirmPasswordErrorView.setVisibility(View.VISIBLE);
                confirmPasswordErrorView.setItalicText(R.string.My_Profile_My_Profile_Error_PasswordMismatch);
                confirmPasswordBox.setError(true);
                valid = false;
            } else {
                confirmPasswordErrorView.setVisibility(View.GONE);
                confirmPasswordBox.setError(false);
            }
        } else {
            passwordErrorView.setVisibility(View.GONE);
            newPasswordErrorView.setVisibility(View.GONE);
            confirmPasswordErrorView.setVisibility(View.GONE);

            oldPasswordBox.setError(false);
            newPasswordBox.setError(false);
            confirmPasswordBox.setError(false);
        }

        // validate zip
        if (!zip.isEmpty() && zip.length() < 5) {
            // Empty is allowed and only the length is checked: "123" fails, while "12345" or
            // "12345-6789" pass.
            zipErrorView.setVisibility(View.VISIBLE);
            zipErrorView.setItalicText(R.string.My_Profile_My_Profile_Error_InvalidZip);
            zipBox.setError(true);
            valid = false;
        } else {
            zipErrorView.setVisibility(View.GONE);
            zipBox.setError(false);
        }

        // validate phone
        if (!phoneNumber.isEmpty() && phoneNumber.length() < 10) {
            // Empty is allowed and fewer than ten digits fail, e.g. seven digits; more than ten
            // pass.
            phoneNumberErrorView.setVisibility(View.VISIBLE);
            phoneNumberErrorView.setItalicText(R.string.My_Profile_My_Profile_Error_InvalidPhoneNumber);
            phoneNumberBox.setError(true);
            valid = false;
        } else {
            phoneNumberErrorView.setVisibility(View.GONE);
            phoneNumberBox.setError(false);
        }

        // False if any check above failed.
        return valid;
    }

    private void bindViews(View mainView) {
        // The casts assume the view types used in the layout; errorTextView and errorIcon are
        // bound in onCreateView instead.
        normalLayout = mainView.findViewById(R.id.normalLayout);
        nameTextView = (TextView)mainView.findViewById(R.id.nameTextView);
        emailTextView = (TextView)mainView.findViewById(R.id.emailTextView);
        passwordTextView = (TextView)mainView.findViewById(R.id.passwordTextView);
        addressTextView2 = (TextView)mainView.findViewById(R.id.addressTextView);
        cityStateTextView2 = (TextView)mainView.findViewById(R.id.cityStateTextView);
        phoneNumberTextView = (TextView)mainView.findViewById(R.id.phoneNumberTextView);

        editLayout = mainView.findViewById(R.id.editLayout);
        firstNameBox = (BrandEditText)mainView.findViewById(R.id.firstNameBox);
        middleNameBox = (EditText)mainView.findViewById(R.id.middleNameBox);
        lastNameBox = (BrandEditText)mainView.findViewById(R.id.lastNameBox);
        emailBox = (BrandEditText)mainView.findViewById(R.id.emailBox);
        oldPasswordBox = (BrandEditText)mainView.findViewById(R.id.oldPasswordBox);
        newPasswordBox = (BrandEditText)mainView.findViewById(R.id.newPasswordBox);
        confirmPasswordBox = (BrandEditText)mainView.findViewById(R.id.confirmPasswordBox);
        address1Box = (EditText)mainView.findViewById(R.id.address1Box);
        address2Box = (EditText)mainView.findViewById(R.id.address2Box);
        cityBox = (EditText)mainView.findViewById(R.id.cityBox);
        stateBox = (EditText)mainView.findViewById(R.id.stateBox);
        zipBox = (BrandEditText)mainView.findViewById(R.id.zipBox);
        phoneNumberBox = (BrandEditText)mainView.findViewById(R.id.phoneNumberBox);

        firstNameErrorView = (ExtendedTextView)mainView.findViewById(R.id.firstNameErrorView);
        lastNameErrorView = (ExtendedTextView)mainView.findViewById(R.id.lastNameErrorView);
        emailErrorView = (ExtendedTextView)mainView.findViewById(R.id.emailErrorView);
        passwordErrorView = (ExtendedTextView)mainView.findViewById(R.id.passwordErrorView);
        newPasswordErrorView = (ExtendedTextView)mainView.findViewById(R.id.newPasswordErrorView);
        confirmPasswordErrorView = (ExtendedTextView)mainView.findViewById(R.id.confirmPasswordErrorView);
        zipErrorView = (ExtendedTextView)mainView.findViewById(R.id.zipErrorView);
        phoneNumberErrorView = (ExtendedTextView)mainView.findViewById(R.id.phoneNumberErrorView);

        pushNotificationsToggle = (BrandColorToggle)mainView.findViewById(R.id.pushNotificationsToggle);
        pushNotificationsProgressBar = mainView.findViewById(R.id.pushNotificationsProgressBar);
        toggleDivider = mainView.findViewById(R.id.toggleDivider);
        progressLayout = mainView.findViewById(R.id.progressLayout);
        errorLayout = mainView.findViewById(R.id.errorLayout);
    }

    private void setupTextWatchers() {
        // text watchers to update the done button
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Covers boxes without an error label; boxes with one get attachErrorClearer,
                // which also calls updateSaveButton, so zip and phone run it twice per change.
                updateSaveButton();
            }
        };

        // The middle name, address, city and state boxes are never validated, so only this button
        // refresh is attached to them.
        middleNameBox.addTextChangedListener(watcher);
        address1Box.addTextChangedListener(watcher);
        address2Box.addTextChangedListener(watcher);
        cityBox.addTextChangedListener(watcher);
        stateBox.addTextChangedListener(watcher);
        zipBox.addTextChangedListener(watcher);
        phoneNumberBox.addTextChangedListener(watcher);

        // if an error is showing, clear it on text change
        attachErrorClearer(firstNameBox, firstNameErrorView);
        // Name, email, zip, phone and password boxes each clear their own error label on change.
        attachErrorClearer(lastNameBox, lastNameErrorView);
        attachErrorClearer(emailBox, emailErrorView);
        attachErrorClearer(zipBox, zipErrorView);
        attachErrorClearer(phoneNumberBox, phoneNumberErrorView);
        attachErrorClearer(oldPasswordBox, passwordErrorView);
        attachErrorClearer(newPasswordBox, newPasswordErrorView);
        attachErrorClearer(confirmPasswordBox, confirmPasswordErrorView);

        // attach phone formatter
        attachPhoneFormatter(phoneNumberBox);
        // Also attached to the read-only text, so the raw digits set by displayProfile are shown
        // formatted.
        attachPhoneFormatter(phoneNumberTextView);
    }

    private void attachErrorClearer(final BrandEditText editText, final View errorView) {
        // The first change after a failed validation hides the label and clears the box's error
        // state.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility is checked first so a box without an error is left unchanged.
                if (errorView.getVisibility() == View.VISIBLE) {
                    // clear the error icon and message
                    errorView.setVisibility(View.GONE);
                    editText.setError(false);
                }

                updateSaveButton();
            }
        });
    }

    /**
     * Keeps at most ten digits and formats them with PhoneNumberUtils.formatNumber.
     */
    private static void attachPhoneFormatter(final TextView phoneNumberBox) {
        phoneNumberBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including the one caused by setText below.
                String original = s.toString();
                String formatted;
                String unmasked = CommonUtils.stripNonDigits(original);
                String formattable;
                // Extra digits are dropped, e.g. eleven digits typed keep only the first ten.
                if (unmasked.length() > 10) {
                    formattable = unmasked.substring(0, 10);
                } else {
                    formattable = unmasked;
                }
                formatted = PhoneNumberUtils.formatNumber(formattable);

                // Stops the recursion: the setText below re-enters this method, which then finds
                // the text already formatted and returns.
                if (original.equals(formatted))
                    return;

                // update the text box
                phoneNumberBox.setText(formatted);
                // Only editable boxes have a cursor, which is moved to the end of the new text.
                if (phoneNumberBox instanceof EditText) {
                    ((EditText) phoneNumberBox).setSelection(formatted.length());
                }
            }
        });
    }

    /**
     * Joins only the parts that are set, e.g. "Ann", null and "Lee" give "Ann Lee", and city
     * "Austin", state "TX" and a null zip give "Austin TX " with a trailing space.
     */
    private void displayProfile() {
        // rebuild the display string
        String fullName = "";
        if (!isBlank(profile.firstName)) {
            fullName += profile.firstName + " ";
        }
        if (!isBlank(profile.middleName)) {
            fullName += profile.middleName + " ";
        }
        fullName += nullToEmpty(profile.lastName);
        nameTextView.setText(fullName);

        // set email
        emailTextView.setText(nullToEmpty(profile.email));

        // fill address
        String street = nullToEmpty(profile.addressLine1);
        // The two address lines are separated by a newline only when both are non-empty.
        if (!isBlank(street) && !isBlank(profile.addressLine2)) {
            street += "\n";
        }
        street += nullToEmpty(profile.addressLine2);
        addressTextView2.setText(street);

        // fill city, state and zip
        String cityStateZip = "";
        if (!isBlank(profile.city)) {
            cityStateZip += profile.city + " ";
        }
        if (!isBlank(profile.state)) {
            cityStateZip += profile.state + " ";
        }
        cityStateZip += nullToEmpty(profile.zip);
        // The phone number is set raw; the formatter attached to this view reformats it.
        cityStateTextView2.setText(cityStateZip);

        // set phone number
        phoneNumberTextView.setText(profile.phoneNumber);
    }

    private void fillEditFields() {
        // Each setText fires the attached watchers, so error labels clear, the phone is
        // reformatted and the Done state is recomputed.
        firstNameBox.setText(profile.firstName);
        middleNameBox.setText(profile.middleName);
        lastNameBox.setText(profile.lastName);
        emailBox.setText(profile.email);
        address1Box.setText(profile.addressLine1);
        address2Box.setText(profile.addressLine2);
        cityBox.setText(profile.city);
        stateBox.setText(profile.state);
        zipBox.setText(profile.zip);
        phoneNumberBox.setText(profile.phoneNumber);
        // Password boxes are always cleared, so no password change carries over between edit
        // sessions.
        oldPasswordBox.setText("");
        newPasswordBox.setText("");
        confirmPasswordBox.setText("");
    }

    private void loadProfile() {
        // Without a token the error layout shows a login prompt with the retry icon hidden, so no
        // retry is offered.
        if (AuthService.getAccessToken() == null) {
            // not signed in, show the error layout with a login prompt
            errorLayout.setVisibility(View.VISIBLE);
            errorTextView.setText(R.string.Vehicle_Maintenance_Content_Widget_Login_Prompt);
            errorIcon.setVisibility(View.GONE);
        } else {
            // Cleared so a view re-creation during the request starts a new download instead of
            // trusting stale data.
            isDataDownloaded = false;
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            actionBar.setRightButtonEnabled(false);
            // The profile is requested by the session uid; the callback ignores results that
            // arrive after the fragment is detached.
            new ProfileRequest(MoparApp.getInstance().getLoginSession().uid, new ResultCallback<UserProfile>() {
                @Override
                public void onResult(UserProfile result, Object extra) {
                    // only execute UI logic if the fragment is still added
                    if (isAdded()) {
                        progressLayout.setVisibility(View.GONE);

                        // was the request successful?
                        if (extra == null && result != null) {
                            // save the fetched profile
                            profile = result;
                            // Recorded before the views are filled so that a later save of
                            // instance state keeps it.
                            isDataDownloaded = true;
                            // restore normal screen since the data is downloaded now
                            showNormalLayout();
                            displayProfile();
                            // updateSaveButton afterwards re-enables the right button that was
                            // disabled when the request started.
                            fillEditFields();
                            // refresh the done button state
                            updateSaveButton();
                        } else {
                            // request failed, show retry dialog; on cancel show the error layout
                            showRetryDialog(new CommonUtils.DialogCallback() {
                                // Cancel leaves the error layout visible, whose icon also calls
                                // loadProfile; Try Again calls it directly.
                                @Override
                                public void onRetry() {

                                }

                                @Override
                                public void onCancel() {
                                    errorLayout.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onConfirm() {
                                    loadProfile();
                                }
                            });
                        }
                    }
                }
            }).execute();
        }
    }

    private static boolean isBlank(String str) {
        // Whitespace-only text counts as not blank, e.g. " ".
        return str == null || str.isEmpty();
    }

    private static String nullToEmpty(String str) {
        // Lets the string building in displayProfile append optional fields without printing
        // "null".
        if (str == null)
            return "";
        return str;
    }

    /**
     * Display the specified message in an AlertDialog with a single accept button.
     * Use for server validation errors.
     * @param message The message to display
     */
    private void showErrorDialog(String message)
    {
        // A missing or finishing activity cannot host a dialog, so the message is dropped.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // The only button cancels the dialog and the user stays in edit mode to correct the
        // fields.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.AppAlert_Alert_Content_Accept_Button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    private void showRetryDialog(CommonUtils.DialogCallback callback) {
        // only execute UI logic if the fragment is still added
        if (isAdded()) {
            // The message matches the default text of the network error layout.
            CommonUtils.showMoparDialog(
                    getString(R.string.AppAlert_Alert_Content_General_ServerError) + " " + getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain),
                    null,
                    getString(android.R.string.cancel),
                    getString(R.string.AppAlert_Alert_Content_General_TryAgain),
                    getActivity(), callback);
        }
    }

    @Override
    public boolean isValid() {
        // True from the moment a save starts until its callback or the incorrect-password reset.
        return isSaving;
    }

    /*
     * Persisting the push notifications setting as enabled.
     */
    private void enablePushNotifications(){
        // All steps run in one call on the click thread, so the toggle ends enabled with the
        // progress bar hidden; the lasting effect is the checked state and the stored preference.
        pushNotificationsToggle.setEnabled(false);
        pushNotificationsProgressBar.setVisibility(View.VISIBLE);
        pushNotificationsToggle.setChecked(true);
        MoparApp.getInstance().setBooleanPreference("push_notifications_enabled", true);
        pushNotificationsToggle.setEnabled(true);
        pushNotificationsProgressBar.setVisibility(View.GONE);
    }

    /*
     * Persisting the push notifications setting as disabled.
     */
    private void disablePushNotifications(){
        // Mirrors enablePushNotifications with false; the click handler picks between them from
        // the stored value.
        pushNotificationsToggle.setEnabled(false);
        pushNotificationsProgressBar.setVisibility(View.VISIBLE);
        pushNotificationsToggle.setChecked(false);
        MoparApp.getInstance().setBooleanPreference("push_notifications_enabled", false);
        pushNotificationsToggle.setEnabled(true);
        pushNotificationsProgressBar.setVisibility(View.GONE);
    }


}
