/*
 * Shows one vehicle maintenance record in a form with three modes: add when there is no "record"
 * argument, edit, and view-only. onCreateView takes the record from saved state, from a new blank
 * record that can pre-check services listed in a comma-separated "initial_services" argument, or
 * from the local store by id, then builds the form, applies the mode and wires the buttons. The
 * mode is recomputed from the arguments and isEditing wherever it is needed, so edit and view
 * switch by flipping isEditing and calling updateMode. Saving copies the form into the shared
 * record, reconciles three photo URI lists and sends an add or update request. On success it
 * stores the record locally and runs a follow-up action; deletion takes a similar request path.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentBannerController;
import com.obdaren.mopar.ownersapp.accidentassistant.AdapterContainer;
import com.obdaren.mopar.ownersapp.accidentassistant.DualColumnAdapterContainer;
import com.obdaren.mopar.ownersapp.accidentassistant.ParentForwardingFragment;
import com.obdaren.mopar.ownersapp.accidentassistant.PhotoItem;
import com.obdaren.mopar.ownersapp.accidentassistant.PhotoListAdapter;
import com.obdaren.mopar.ownersapp.accidentassistant.PhotoStorage;
import com.obdaren.mopar.ownersapp.accidentassistant.Validatable;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.ConProvMaintenance;
import com.obdaren.mopar.ownersapp.data.MaintenanceRecord;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MaintenanceRecordFragment extends ParentForwardingFragment implements Validatable {

    /**
     * Inflated layout. Every view lookup in this class goes through it, so onCreateView sets it
     * before any setup method runs.
     */
    private View rootView;
    /**
     * True while the form is editable. In getMode it only separates mode 1 from mode 2 when a
     * "record" argument exists, but it also sets new photo items' edit state and the direction of
     * the photo padding animation.
     */
    private boolean isEditing;
    /**
     * Read from a boolean resource. It chooses the two-column services container and the divider
     * style used for each mode.
     */
    private boolean isTablet;
    private AccidentBannerController actionBar;
    /**
     * Holds the services adapter: a FilterItemAdapter of checkable items in the editable modes, or
     * a ServicesSummaryAdapter of names when read-only.
     */
    private AdapterContainer servicesList;
    private AdapterContainer photoList;
    private PhotoListAdapter photoAdapter;
    private ViewGroup photosLayout;
    private FrameLayout photosLayoutWrapper;
    private View clearPhotosButton;
    private View progressLayout;
    /**
     * Checkable entries built by populateFields. isValid2, guardedSave and the item click counter
     * iterate it, so populateFields must have run before any of them.
     */
    private List<FilterItem> serviceItems;
    /**
     * The record being shown. Only guardedSave writes form values into it; it is saved in
     * onSaveInstanceState so a recreated fragment keeps it.
     */
    private MaintenanceRecord record;
    /**
     * Date chosen for the record. populateFields seeds it from record.date, the picker replaces
     * it, and guardedSave copies it back into the record.
     */
    private Calendar selectedDate;
    private MoparApp app = MoparApp.getInstance();
    /**
     * Set while an add, update or delete request is outstanding, and cleared when its callback
     * runs on an attached fragment; isValid reports it.
     */
    private boolean isSaving;

    /**
     * Photos imported since the last successful save. Their files are deleted when the edit is
     * cancelled, when one is removed, or when isValid runs outside a save.
     */
    private List<Uri> newPhotoUris = new ArrayList<Uri>();
    /**
     * Saved photos the user removed during this edit. Their files are deleted only when a save is
     * sent, and cancelEdit re-adds them as thumbnails.
     */
    private List<Uri> removedPhotoUris = new ArrayList<Uri>();
    /**
     * URIs the record listed when loaded or after the last save. removePhoto checks it to tell
     * saved photos from new ones.
     */
    private List<Uri> existingPhotoUris = new ArrayList<Uri>();
    /**
     * Backing list of photoAdapter, with one PhotoItem per thumbnail shown.
     */
    private List<PhotoItem> photoItems = new ArrayList<PhotoItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.vm_record_fragment, container, false);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        photosLayout = (ViewGroup) rootView.findViewById(R.id.photosLayout);
        photosLayoutWrapper = (FrameLayout) rootView.findViewById(R.id.photosLayoutWrapper);
        clearPhotosButton = rootView.findViewById(R.id.clearPhotosButton);
        progressLayout = rootView.findViewById(R.id.progressLayout);

        // Restored state wins over the arguments, so a recreated fragment keeps its unsaved record
        // and edit flag instead of reloading the record from the store.
        if (null != savedInstanceState) {
            isEditing = savedInstanceState.getBoolean("isEditing");
            record = (MaintenanceRecord) savedInstanceState.getSerializable("record");
        } else if (isNewRecord()) {
            Bundle bundle = getArguments();
            record = new MaintenanceRecord();
            // A new record starts with synced true. View-only mode disables editing and hides
            // delete only for records with synced false.
            record.synced = true;
            record.prefix = MoparApp.getInstance().getActiveVehicle().vin;
            if (null != bundle && bundle.containsKey("initial_services")) {
                String servicesList = bundle.getString("initial_services");

                // parse serialized service items
                String[] items = servicesList.split(",");
                List<FilterCategory> categories = new ArrayList<FilterCategory>();
                for (int i = 0; i < items.length; i++) {
                    categories.add(FilterCategory.findById(Integer.parseInt(items[i])));
                }

                record.maintenanceItems = categories;
            }
            // New records open editable. getMode ignores this flag in add mode, but addPhoto and
            // updatePhotoPadding read it.
            isEditing = true;
        } else {
            // An existing record is read from the local store by the id passed in the "record"
            // argument.
            String recordId = getArguments().getString("record");
            record = ConProvMaintenance.getInstance(getActivity()).getRecordById(recordId);
        }

        // The order matters. setupForm creates servicesList and the photo items that updateMode
        // reads, and updateMode builds the actionBar that refreshActions and the mileage watcher
        // use.
        int mode = getMode();
        setupCarInfo();
        setupForm(mode);
        updateMode(mode);

        // Click handlers are attached last, after every view and the action bar exist.
        setupDateBox();
        setupPhotoButton();
        setupShareButton();
        setupDeleteButton();

        return rootView;
    }

    /**
     * A record counts as new when getArguments() is null or holds no "record" key; getMode uses the same
     * test.
     */
    private boolean isNewRecord() {
        return null == getArguments() || !getArguments().containsKey("record");
    }

    private void setupDateBox() {
        rootView.findViewById(R.id.dateBox).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    private void setupPhotoButton() {
        rootView.findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickPhoto();
            }
        });
    }

    private void setupShareButton() {
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each user action first sends a named event through subscribePushChannel, then
                // runs its handler.
                app.subscribePushChannel("User_Navigated_Share");
                shareRecord();
            }
        });
    }

    private void setupDeleteButton() {
        rootView.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.subscribePushChannel("User_Navigated_Delete");
                confirmDelete();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the edit flag and the record are kept. Photo lists, selectedDate and check states
        // are rebuilt from the record, so changes not yet copied into it by guardedSave are not
        // restored.
        super.onSaveInstanceState(outState);
        outState.putBoolean("isEditing", isEditing);
        outState.putSerializable("record", record);
    }

    /**
     * Read the current form mode from the arguments.
     *
     * @return `0` for adding a record, `1` for view/edit, `2` for view-only
     */
    private int getMode() {
        // Uses the same argument test as isNewRecord, so a recreated add-mode fragment stays in
        // mode 0 whatever isEditing holds.
        boolean viewMode = getArguments() != null && getArguments().containsKey("record");
        if (viewMode) {
            return isEditing ? 1 : 2;
        } else {
            return 0;
        }
    }

    /**
     * Based on the current form mode, set up the action bar contents
     * and handlers.
     *
     * @param mode the current form mode
     * @see #getMode()
     */
    private void setupActionBar(int mode) {
        // A fresh controller is built on each updateMode call, and its handlers are then set for
        // the current mode only.
        actionBar = new AccidentBannerController((MainAct) getActivity());
        if (1 == mode) {
            // EDIT MODE
            actionBar.setTitle(R.string.Vehicle_Maintenance_Content_Record_EditRecord);
            actionBar.setSubtitleClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.subscribePushChannel("User_Navigated_Save");
                    saveEdits();
                }
            });
            actionBar.setTitleClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.subscribePushChannel("User_Navigated_Edit");
                    cancelEdit();
                }
            });
        } else if (2 == mode) {
            // VIEW-ONLY MODE
            actionBar.setTitle(R.string.Vehicle_Maintenance_Content_Record_ViewRecord);
            actionBar.hideLeftButton();
            actionBar.showSubtitle(R.string.Vehicle_Maintenance_Content_Record_Edit);

            // A record with synced false stays view-only: the right action is disabled and no edit
            // handler is attached.
            if (!record.synced) {
                actionBar.setRightEnabled(false);
            } else {
                actionBar.setSubtitleClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        app.subscribePushChannel("User_Navigated_Edit");
                        startEditing();
                    }
                });
            }
        } else {
            // ADD MODE
            actionBar.setTitle(R.string.Vehicle_Maintenance_Content_Record_AddMaintenanceRecord);
            actionBar.setSubtitleClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.subscribePushChannel("User_Navigated_Save");
                    saveNewRecord();
                }
            });
            actionBar.setTitleClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.subscribePushChannel("User_Navigated_Cancel");
                    // Cancelling a new record leaves through forwardSaveState(null) without
                    // sending any request.
                    forwardSaveState(null);
                }
            });
        }

        // Both editable modes share the Cancel and Save labels. View-only mode only shows the Edit
        // subtitle, set above.
        if (1 == mode || 0 == mode) {
            // ADD MODE, EDIT MODE
            actionBar.showTitle(android.R.string.cancel);
            actionBar.showSubtitle(R.string.Vehicle_Maintenance_Content_Record_Save);
        }
    }

    /**
     * Based on the current form mode, configure the behavior of the
     * various widgets.
     *
     * @param mode the current form mode
     * @see #getMode()
     */
    private void setupForm(int mode) {
        // set up disclaimer text
        TextView disclaimerView = (TextView) rootView.findViewById(R.id.disclaimerTextView);
        String disclaimer = getString(R.string.Vehicle_Maintenance_Content_Record_Disclaimer);
        SpannableString spannable = new SpannableString(disclaimer);
        // The italic span covers the whole disclaimer, from index 0 to its length.
        spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), 0);
        disclaimerView.setText(spannable);

        // set up services list (single column on phone, double column on tablet)
        if (isTablet) {
            ViewGroup column0 = (ViewGroup) rootView.findViewById(R.id.servicesColumn0);
            ViewGroup column1 = (ViewGroup) rootView.findViewById(R.id.servicesColumn1);
            servicesList = new DualColumnAdapterContainer(column0, column1);
        } else {
            ViewGroup servicesGroup = (ViewGroup) rootView.findViewById(R.id.servicesLayout);
            servicesList = new AdapterContainer(servicesGroup);
        }

        // Editable modes get input widgets filled by populateFields. View-only mode gets plain
        // text from populateReadOnly, and serviceItems stays unset until editing starts.
        if (1 == mode || 0 == mode) {
            populateFields();
        } else {
            populateReadOnly();
        }

        TextView countView = (TextView) rootView.findViewById(R.id.countTextView);
        // The count badge background is tinted with the main brand color using MULTIPLY, and its
        // text uses the secondary color.
        countView.getBackground().setColorFilter(MoparApp.brandMainColor, PorterDuff.Mode.MULTIPLY);
        countView.setTextColor(MoparApp.brandSecondaryColor);

        clearPhotosButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPhotos();
            }
        });

        photoList = new AdapterContainer(photosLayout);
        photoAdapter = new PhotoListAdapter(getActivity(), R.layout.aa_thumbnail, photoItems);
        photoList.setAdapter(photoAdapter);

        // import existing photos
        if (null != record.attachmentUris) {
            for (String str : record.attachmentUris) {
                Uri uri = Uri.parse(str);
                addPhoto(uri);
                existingPhotoUris.add(uri);
            }
        }
        // The adapter is notified once after the loop, because addPhoto only appends to
        // photoItems.
        photoAdapter.notifyDataSetChanged();

        ((TextView) rootView.findViewById(R.id.mileageBox)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            // Validity is checked again after every mileage edit, so Save becomes enabled as soon
            // as usable digits appear.
            public void afterTextChanged(Editable s) {
                refreshActions();
            }
        });

        ((ExtendedProgressBar) rootView.findViewById(R.id.progressBar)).setColor(MoparApp.brandMainColor);
    }

    private void setupCarInfo() {
        ((TextView) rootView.findViewById(R.id.carInfoTextView)).setText(getCarInfoText());
    }

    private String getCarInfoText() {
        // Puts the login first and last name in place of {0}, and the active vehicle's year, brand
        // and model in place of {1}. For example "{0}: {1}" becomes "First Last: 2015 Brand
        // Model".
        String lbl = getString(R.string.Vehicle_Maintenance_Content_Record_OwnerAndCar);
        VehicleInfo vi = MoparApp.getInstance().getActiveVehicle();
        return lbl.replace("{0}", MoparApp.getInstance().getLoginSession().firstname + " " + MoparApp.getInstance().getLoginSession().lastname)
                .replace("{1}", vi.year + " " + vi.brand + " " + vi.model);
    }

    /**
     * Based on the current form mode, set up all the views and handlers.
     *
     * @param mode the current form mode
     * @see #getMode()
     */
    private void updateMode(int mode) {
        // The action bar is rebuilt before the views are toggled, because refreshActions at the
        // end of this method needs it.
        setupActionBar(mode);

        TextView headerView = (TextView) rootView.findViewById(R.id.servicesHeader);
        LinearLayout servicesLayout = (LinearLayout) rootView.findViewById(R.id.servicesLayout);
        LinearLayout column0 = (LinearLayout) rootView.findViewById(R.id.servicesColumn0);
        LinearLayout column1 = (LinearLayout) rootView.findViewById(R.id.servicesColumn1);
        View headerDivider = rootView.findViewById(R.id.servicesHeaderDivider);
        View eventDetailsLayout = rootView.findViewById(R.id.eventDetailsLayout);
        View editEventDetailsLayout = rootView.findViewById(R.id.editEventDetailsLayout);
        View notesTextView = rootView.findViewById(R.id.notesTextView);
        View notesBox = rootView.findViewById(R.id.notesBox);
        View photoButton = rootView.findViewById(R.id.photoButton);
        TextView photosHeader = (TextView) rootView.findViewById(R.id.photosHeader);
        View photosDescriptor = rootView.findViewById(R.id.photosDescriptor);
        View disclaimerDivider = rootView.findViewById(R.id.disclaimerDivider);
        View deleteButton = rootView.findViewById(R.id.deleteButton);

        // The editable modes hide the list dividers and swap the read-only detail views for input
        // widgets.
        if (1 == mode || 0 == mode) {
            // EDIT MODE, ADD MODE
            if (isTablet) {
                headerDivider.setVisibility(View.GONE);
                column0.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
                column1.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            } else {
                servicesLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            }
            eventDetailsLayout.setVisibility(View.GONE);
            editEventDetailsLayout.setVisibility(View.VISIBLE);
            notesTextView.setVisibility(View.GONE);
            notesBox.setVisibility(View.VISIBLE);
        } else {
            // VIEW-ONLY MODE
            if (isTablet) {
                headerDivider.setVisibility(View.VISIBLE);
                column0.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
                column1.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
            } else {
                servicesLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
            }
            eventDetailsLayout.setVisibility(View.VISIBLE);
            editEventDetailsLayout.setVisibility(View.GONE);
            // The notes text is shown only for a synced record whose notes are non-null and
            // non-empty.
            notesTextView.setVisibility((record.synced && (null != record.notes && !record.notes.isEmpty())) ? View.VISIBLE : View.GONE);
            notesBox.setVisibility(View.GONE);
        }

        // Styling for each mode. The cases cover 0, 1 and 2, which are the only values getMode
        // returns.
        switch (mode) {
            case 0: // ADD MODE
                rootView.setBackgroundResource(android.R.color.transparent);
                headerView.setText(R.string.Vehicle_Maintenance_Content_Record_AddServices);
                photosHeader.setText(R.string.Vehicle_Maintenance_Content_Record_AddPhotos);
                disclaimerDivider.setBackgroundResource(R.color.k216);
                photosLayoutWrapper.setBackgroundResource(android.R.color.transparent);
                photosLayoutWrapper.setPadding(0, 0, 0, 0);
                photosHeader.setVisibility(View.VISIBLE);
                photosDescriptor.setVisibility(View.VISIBLE);
                photoButton.setVisibility(View.VISIBLE);
                photosLayoutWrapper.setVisibility(View.VISIBLE);
                clearPhotosButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                break;
            case 1: // EDIT MODE
                rootView.setBackgroundResource(R.color.k216);
                headerView.setText(R.string.Vehicle_Maintenance_Content_Record_ServicesPerformed);
                photosHeader.setText(R.string.Vehicle_Maintenance_Content_Record_Photos);
                disclaimerDivider.setBackgroundResource(R.color.k70);
                photosHeader.setVisibility(View.VISIBLE);
                photosDescriptor.setVisibility(View.GONE);
                photoButton.setVisibility(View.VISIBLE);
                photosLayoutWrapper.setVisibility(View.VISIBLE);
                // isEditing is true in this mode, so updatePhotoPadding sets the gray border and
                // animates the padding to 15 dp.
                updatePhotoPadding();
                clearPhotosButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                break;
            case 2: // VIEW-ONLY MODE
                rootView.setBackgroundResource(android.R.color.transparent);
                headerView.setText(R.string.Vehicle_Maintenance_Content_Record_ServicesPerformed);
                photosHeader.setText(R.string.Vehicle_Maintenance_Content_Record_Photos);
                disclaimerDivider.setBackgroundResource(R.color.k216);
                photosDescriptor.setVisibility(View.GONE);
                photoButton.setVisibility(View.GONE);
                // An empty photo list hides the whole photos section in view-only mode.
                if (photoItems.isEmpty()) {
                    photosHeader.setVisibility(View.GONE);
                    photosLayoutWrapper.setVisibility(View.GONE);
                } else {
                    updatePhotoPadding();
                    photosHeader.setVisibility(View.VISIBLE);
                    photosLayoutWrapper.setVisibility(View.VISIBLE);
                }
                // Delete is offered only for synced records.
                deleteButton.setVisibility(record.synced ? View.VISIBLE : View.GONE);
                break;
        }

        // Recomputes whether Save is enabled in the editable modes; in view-only mode this does
        // nothing.
        refreshActions();
    }

    /**
     * Create a list item for each service category. Check the items for
     * which `initial` contains an equivalent service.
     *
     * @param initial list of services to check
     */
    private List<FilterItem> createServiceItems(List<FilterCategory> initial) {
        // Builds one item per FilterCategory.getAll() entry, in that order. contains() uses equals
        // to decide each checked state, and a null initial list leaves every item unchecked.
        List<FilterItem> items = new ArrayList<FilterItem>();
        FilterCategory[] all = FilterCategory.getAll();
        List<FilterCategory> toggled = initial;

        if (null == toggled) {
            toggled = new ArrayList<FilterCategory>();
        }

        for (int i = 0; i < all.length; i++) {
            FilterItem item = new FilterItem();
            item.setChecked(toggled.contains(all[i]));
            item.setCategory(all[i]);
            bindServiceItem(item);
            items.add(item);
        }

        return items;
    }

    private void bindServiceItem(final FilterItem item) {
        item.setClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.subscribePushChannel("User_Added_Services");
                // The badge is recounted over all of serviceItems on each click, not kept as a
                // running total. For example, checking a third item after two shows 3.
                item.setChecked(!item.getChecked());

                TextView countView = (TextView) rootView.findViewById(R.id.countTextView);
                int count = 0;
                for (FilterItem temp : serviceItems) {
                    if (temp.getChecked()) {
                        count++;
                    }
                }
                countView.setText(Integer.toString(count));

                // The toggle can change validity, so the Save action is refreshed.
                refreshActions();
            }
        });
    }

    /**
     * Valid needs some digits left after CommonUtils.stripNonDigits, within int range, and at
     * least one checked service.
     */
    private boolean isValid2() {
        TextView mileageBox = (TextView) rootView.findViewById(R.id.mileageBox);
        String str = mileageBox.getText().toString();
        // After stripping, a digit string beyond int range makes parseInt throw, and the catch
        // treats it as invalid. For example 99999999999 exceeds 2147483647.
        str = CommonUtils.stripNonDigits(str);
        try {
            if (str == null || str.isEmpty() || Integer.parseInt(str) < 0) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        // Validity also needs at least one checked service, so an empty serviceItems list fails.
        for (FilterItem item : serviceItems) {
            if (item.getChecked()) {
                return true;
            }
        }
        return false;
    }

    private void refreshActions() {
        int mode = getMode();
        // Only the editable modes have a Save action to enable or disable.
        if (1 == mode || 0 == mode) {
            // EDIT MODE, ADD MODE
            actionBar.setRightEnabled(isValid2());
        }
    }

    private void guardedSave(final Runnable action) {
        // Without an access token the user is logged out and sent to login instead of saving. If
        // isValid2 fails, nothing happens at all.
        if (AuthService.getAccessToken() == null) {
            MoparApp.getInstance().logout();
            ((MainAct) getActivity()).goToSplashLogin();
        } else if (isValid2()) {
            TextView mileageBox = (TextView) rootView.findViewById(R.id.mileageBox);
            TextView serviceProviderBox = (TextView) rootView.findViewById(R.id.serviceProviderBox);
            TextView locationBox = (TextView) rootView.findViewById(R.id.locationBox);
            TextView notesBox = (TextView) rootView.findViewById(R.id.notesBox);

            // Checked categories are collected in serviceItems order.
            List<FilterCategory> categories = new ArrayList<FilterCategory>();
            for (FilterItem item : serviceItems) {
                if (item.getChecked()) {
                    categories.add(item.getCategory());
                }
            }

            record.date = selectedDate;
            // An empty mileage box is stored as -1, which populateFields and populateReadOnly both
            // show as blank.
            if (mileageBox.getText().toString().isEmpty()) {
                record.mileage = -1;
            } else {
                record.mileage = Integer.parseInt(mileageBox.getText().toString());
            }
            record.serviceProvider = serviceProviderBox.getText().toString();
            record.location = locationBox.getText().toString();
            record.maintenanceItems = categories;
            record.notes = notesBox.getText().toString();
            // Newlines in the notes become spaces before the record is stored.
            record.notes = record.notes.replace('\n', ' ');

            // Builds the kept photo list: saved photos that were not removed, then every new photo
            // in the order added. For example existing [a,b], removed [b] and new [c] give [a,c].
            ArrayList<Uri> savePhotoUris = new ArrayList<Uri>();
            ArrayList<String> saveStrings = new ArrayList<String>();

            for (Uri uri : existingPhotoUris) {
                if (!removedPhotoUris.contains(uri)) {
                    saveStrings.add(uri.toString());
                    savePhotoUris.add(uri);
                }
            }
            // newPhotoUris is emptied here, before the request, so these files now count as saved
            // and cancelEdit and isValid no longer delete them.
            while (newPhotoUris.size() > 0) {
                Uri uri = newPhotoUris.get(0);
                saveStrings.add(uri.toString());
                savePhotoUris.add(uri);
                newPhotoUris.remove(uri);
            }
            // Files of removed saved photos are deleted now, also before the request result is
            // known.
            while (removedPhotoUris.size() > 0) {
                Uri uri = removedPhotoUris.get(0);
                PhotoStorage.deletePhoto(getActivity(), uri);
                removedPhotoUris.remove(uri);
            }
            // existingPhotoUris now matches the URIs the record lists, so later removals are
            // tracked against it.
            existingPhotoUris.clear();
            existingPhotoUris = savePhotoUris;
            record.attachmentUris = saveStrings;

            // Shows progress, sets isSaving and disables both actions, so no second save or cancel
            // can start while the request runs.
            progressLayout.setVisibility(View.VISIBLE);
            isSaving = true;
            actionBar.setRightEnabled(false);
            actionBar.setTitleEnabled(false);

            final Activity activity = getActivity();
            ResultCallback<String> callback = new ResultCallback<String>() {
                @Override
                public void onResult(final String id, Object error) {
                    // Views and the record are touched only when isAdded() is true; otherwise the result
                    // is dropped.
                    if (isAdded()) {
                        progressLayout.setVisibility(View.GONE);
                        isSaving = false;
                        actionBar.setRightEnabled(true);
                        actionBar.setTitleEnabled(true);

                        // A null id counts as a failure, the same as an error. The retry dialog's
                        // confirm re-enters guardedSave with the same follow-up, which reads the
                        // form again.
                        if (null != error || null == id) {
                            showRetryDialog(new CommonUtils.DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    // try again
                                    guardedSave(action);
                                }

                                @Override
                                public void onRetry() {
                                    // never used
                                }

                                @Override
                                public void onCancel() {
                                    // do nothing
                                }
                            });
                        } else {
                            // The returned id becomes record.title, so later saves of this record
                            // go through the update request.
                            record.title = id;
                            ConProvMaintenance.getInstance(activity).saveRecord(record);

                            // The follow-up runs only after the record has been written to the
                            // local store.
                            action.run();
                        }
                    }
                }
            };

            // A null or empty title means no server id has been assigned yet, so an add request is
            // sent; otherwise an update request is sent.
            if (null == record.title || record.title.isEmpty()) {
                AddServiceHistoryRequest req = new AddServiceHistoryRequest(
                        app.getLoginSession().uid,
                        record, callback);
                req.execute();
            } else {
                UpdateServiceHistoryRequest req = new UpdateServiceHistoryRequest(
                        app.getLoginSession().uid,
                        record, callback);
                req.execute();
            }
        }
    }

    private void cancelEdit() {
        // Leaves edit mode without a request. Only guardedSave writes to record, so the values
        // shown afterwards are the last saved ones.
        isEditing = false;
        CommonUtils.hideKeyboard(getActivity());

        // remove any new photos
        for (Uri uri : new ArrayList<Uri>(newPhotoUris)) {
            for (PhotoItem item : photoItems) {
                if (uri == item.getPhotoUri()) {
                    removePhoto(item);
                    break;
                }
            }
            PhotoStorage.deletePhoto(getActivity(), uri);
        }
        newPhotoUris.clear();

        // restore any previously-removed photos
        for (Uri uri : removedPhotoUris) {
            addPhoto(uri);
        }
        removedPhotoUris.clear();

        // toggle off all photos
        for (PhotoItem item : photoItems) {
            item.setEditing(false);
        }
        photoAdapter.notifyDataSetChanged();
        // Decided once the photos are back, so restored photos are shown.
        updateMode(getMode());

        // Service names come from maintenanceItems, or from the servicesPerformed strings when
        // that list is null or empty. For example, two saved categories show a count of 2.
        List<String> servicesPerformed = new ArrayList<String>();
        if (null != record.maintenanceItems && record.maintenanceItems.size() > 0) {
            for (FilterCategory category : record.maintenanceItems) {
                servicesPerformed.add(category.getName());
            }
        } else if (null != record.servicesPerformed && record.servicesPerformed.size() > 0) {
            for (String service : record.servicesPerformed) {
                servicesPerformed.add(service);
            }
        }

        TextView countView = (TextView) rootView.findViewById(R.id.countTextView);
        countView.setText(Integer.toString(servicesPerformed.size()));

        // Swaps the checkable list for the read-only summary of the saved services.
        ServicesSummaryAdapter adapter = new ServicesSummaryAdapter(getActivity(), servicesPerformed);
        servicesList.setAdapter(adapter);
    }

    private void startEditing() {
        // populateFields must run before updateMode, so that serviceItems exists when
        // refreshActions calls isValid2.
        isEditing = true;
        populateFields();
        updateMode(getMode());

        // toggle on all photos
        for (PhotoItem item : photoItems) {
            item.setEditing(true);
        }
    }

    private void saveEdits() {
        if (isValid2()) {
            guardedSave(new Runnable() {
                public void run() {
                    // After a successful save the saved values are shown read-only and the form
                    // returns to view mode.
                    populateReadOnly();
                    isEditing = false;
                    updateMode(getMode());

                    // toggle off all photos
                    for (PhotoItem photoItem : photoItems) {
                        photoItem.setEditing(false);
                    }
                }
            });
        }
    }

    private void saveNewRecord() {
        // A new record leaves through forwardSaveState(null) once the save succeeds and the record
        // is stored.
        if (isValid2()) {
            guardedSave(new Runnable() {
                public void run() {
                    forwardSaveState(null);
                }
            });
        }
    }

    private void populateFields() {
        TextView dateBox = (TextView) rootView.findViewById(R.id.dateBox);
        TextView mileageBox = (TextView) rootView.findViewById(R.id.mileageBox);
        TextView serviceProviderBox = (TextView) rootView.findViewById(R.id.serviceProviderBox);
        TextView locationBox = (TextView) rootView.findViewById(R.id.locationBox);
        TextView countView = (TextView) rootView.findViewById(R.id.countTextView);
        TextView notesBox = (TextView) rootView.findViewById(R.id.notesBox);

        // Rebuilds serviceItems from the record each time, so checks that were not saved are
        // discarded.
        DateFormat dateFormat = DateFormat.getDateInstance();
        serviceItems = createServiceItems(record.maintenanceItems);
        FilterItemAdapter adapter = new FilterItemAdapter(getActivity(), serviceItems);

        // selectedDate holds the same Calendar object as record.date. The picker assigns a new
        // calendar rather than changing this one.
        selectedDate = record.date;
        // record.date must be non-null here, or getTime throws.
        dateBox.setText(dateFormat.format(record.date.getTime()));
        // A mileage of -1 means no mileage was entered and shows as an empty box.
        if (-1 == record.mileage) {
            mileageBox.setText("");
        } else {
            mileageBox.setText(Integer.toString(record.mileage));
        }
        serviceProviderBox.setText(record.serviceProvider);
        locationBox.setText(record.location);
        int count = 0;
        for (FilterItem item : serviceItems) {
            if (item.getChecked()) {
                count++;
            }
        }
        countView.setText(Integer.toString(count));
        notesBox.setText(record.notes);

        // Attaches the checkable list, replacing any summary adapter that was there.
        servicesList.setAdapter(adapter);
    }

    private void populateReadOnly() {
        TextView dateView = (TextView) rootView.findViewById(R.id.dateTextView);
        TextView mileageView = (TextView) rootView.findViewById(R.id.mileageTextView);
        TextView serviceProviderView = (TextView) rootView.findViewById(R.id.serviceProviderTextView);
        TextView locationView = (TextView) rootView.findViewById(R.id.locationTextView);
        TextView countView = (TextView) rootView.findViewById(R.id.countTextView);
        TextView notesView = (TextView) rootView.findViewById(R.id.notesTextView);

        DateFormat dateFormat = DateFormat.getDateInstance();
        List<String> servicesPerformed = new ArrayList<String>();
        // Same name source as cancelEdit: maintenanceItems first, then servicesPerformed.
        if (null != record.maintenanceItems && record.maintenanceItems.size() > 0) {
            for (FilterCategory category : record.maintenanceItems) {
                servicesPerformed.add(category.getName());
            }
        } else if (null != record.servicesPerformed && record.servicesPerformed.size() > 0) {
            for (String service : record.servicesPerformed) {
                servicesPerformed.add(service);
            }
        }
        ServicesSummaryAdapter adapter = new ServicesSummaryAdapter(getActivity(), servicesPerformed);

        dateView.setText(dateFormat.format(record.date.getTime()));
        String lbl = getResources().getString(R.string.Vehicle_Maintenance_Content_Upcoming_Miles);
        // Mileage is grouped with US separators whatever the device locale. For example 45000
        // shows as "45,000" followed by the miles label.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        if (-1 == record.mileage) {
            mileageView.setText("");
        } else {
            mileageView.setText(formatter.format(record.mileage) + " " + lbl);
        }
        serviceProviderView.setText(record.serviceProvider);
        locationView.setText(record.location);
        countView.setText(Integer.toString(servicesPerformed.size()));
        notesView.setText(record.notes);

        servicesList.setAdapter(adapter);
    }

    private void showDatePicker() {
        // the activity may be missing or finishing
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }

        // The picker opens on selectedDate, so populateFields must have set it first.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months and GregorianCalendar months are both zero-based, so
                // monthOfYear passes straight through.
                selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                TextView textView = (TextView) rootView.findViewById(R.id.dateBox);
                textView.setText(DateFormat.getDateInstance().format(selectedDate.getTime()));
            }
        }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    private void pickPhoto() {
        // Request code 1889 must match the check in onActivityResult(int, int, Intent); other codes go to the
        // superclass there.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // EXTRA_LOCAL_ONLY asks the picker for images already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        launchIntentForResult(intent, 1889, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (1889 == requestCode) {
            if (Activity.RESULT_OK == resultCode && null != data) {
                // An import that fails shows an error dialog. A successful one is tracked as new,
                // so cancelling or isValid can delete its file.
                Uri uri = PhotoStorage.importPhoto(getActivity(), data);
                if (null == uri) {
                    CommonUtils.showMoparDialog("Unable to add photo", "Sorry, we were unable to add that file to your accident report. Please try another.", null, "OK", getActivity(), null);
                } else {
                    newPhotoUris.add(uri);
                    addPhoto(uri);
                    photoAdapter.notifyDataSetChanged();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Update the background of the photos list wrapper and animate its
     * padding when it differs from the current form state.
     */
    private void updatePhotoPadding() {
        // 15 dp converted to pixels. For example, a density of 2.0 gives 30 px.
        final float scale = getResources().getDisplayMetrics().density;
        final int padding = (int) (15 * scale);
        final int from = isEditing ? 0 : padding;
        final int to = isEditing ? padding : 0;

        photosLayoutWrapper.setBackgroundResource(isEditing ? R.drawable.gray_border : android.R.color.transparent);

        // Skips the animation when the left padding already equals the target, so repeated mode
        // updates do not replay it.
        if (photosLayoutWrapper.getPaddingLeft() == to) {
            return;
        }

        // Animates from the other state's padding to the target over 120 ms, setting all four
        // sides on each frame.
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(120L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                photosLayoutWrapper.setPadding(value, value, value, value);
            }
        });
        anim.start();
    }

    private void addPhoto(final Uri uri) {
        final PhotoItem item = new PhotoItem();
        item.setPhotoUri(uri);
        // A new item takes the current edit state, so its remove control matches the mode.
        item.setEditing(isEditing);
        item.setRemoveListener(new View.OnClickListener() {
            public void onClick(View v) {
                removePhoto(item);
                photoAdapter.notifyDataSetChanged();
            }
        });
        photoItems.add(item);

        // Only in edit mode does adding a photo re-show the photo area and the clear button.
        if (1 == getMode()) {
            photosLayoutWrapper.setVisibility(View.VISIBLE);
            clearPhotosButton.setVisibility(View.VISIBLE);
        }
    }

    private void removePhoto(final PhotoItem item) {
        Uri uri = item.getPhotoUri();
        photoItems.remove(item);
        // A new photo has no saved reference, so its file is deleted at once. A saved photo is
        // only queued, so cancelEdit can restore it. A URI in neither list is just dropped from
        // the view.
        if (newPhotoUris.contains(uri)) {
            newPhotoUris.remove(uri);
            PhotoStorage.deletePhoto(getActivity(), uri);
        } else if (existingPhotoUris.contains(uri)) {
            removedPhotoUris.add(uri);
        }

        // The photo area and the clear button are hidden once the last thumbnail is gone.
        if (photoItems.isEmpty()) {
            photosLayoutWrapper.setVisibility(View.GONE);
            clearPhotosButton.setVisibility(View.GONE);
        }
    }

    private void clearPhotos() {
        // trigger a removePhoto() for each, so it will handle the details
        while (photoItems.size() > 0) {
            removePhoto(photoItems.get(0));
        }
        // The adapter is notified once, after all removals are done.
        photoAdapter.notifyDataSetChanged();

        photosLayoutWrapper.setVisibility(View.GONE);
        clearPhotosButton.setVisibility(View.GONE);
    }

    /**
     * Returns true while a save is in progress. Otherwise deletes the photos
     * added since the last save and returns false.
     */
    @Override
    public boolean isValid() {
        // a save is in progress: keep the photos
        if (isSaving) {
            return true;
        }

        // otherwise remove the photos added since the last save
        for (Uri uri : newPhotoUris) {
            PhotoStorage.deletePhoto(getActivity(), uri);
        }
        return false;
    }

    private void shareRecord() {
        // attachments is handed to buildDescriptionHtml and then to sendEmail, so whatever that
        // call adds goes out as an attachment.
        ArrayList<Uri> attachments = new ArrayList<Uri>();
        String carInfo = getCarInfoText();
        String body = carInfo + "<br/><br/>" + record.buildDescriptionHtml(getActivity(), attachments);
        CommonUtils.sendEmail(getActivity(), "", carInfo, body, attachments);
    }

    private void confirmDelete() {
        // Same token check as guardedSave: without a token the user is logged out instead of shown
        // the dialog.
        if (AuthService.getAccessToken() == null) {
            MoparApp.getInstance().logout();
            ((MainAct) getActivity()).goToSplashLogin();
        } else {
            CommonUtils.showMoparDialog(getString(R.string.Vehicle_Maintenance_Content_Record_ConfirmDelete), null,
                    getString(R.string.Vehicle_Maintenance_Content_Record_ConfirmDelete_Yes),
                    getString(R.string.Vehicle_Maintenance_Content_Record_ConfirmDelete_No),
                    getActivity(), new CommonUtils.DialogCallback() {
                public void onConfirm() {
                    // unused
                }

                public void onRetry() {
                    // unused
                }

                // deleteRecord is wired to onCancel; onConfirm and onRetry do nothing.
                public void onCancel() {
                    deleteRecord();
                }
            });
        }
    }

    private void deleteRecord() {
        String accountSfdc = MoparApp.getInstance().getLoginSession().uid;
        String vvSfdc = MoparApp.getInstance().getActiveVehicle().vin;
        String recordSfdc = record.title;
        // Enters the same busy state as a save: progress shown, isSaving set and both actions
        // disabled.
        progressLayout.setVisibility(View.VISIBLE);
        isSaving = true;
        actionBar.setRightEnabled(false);
        actionBar.setTitleEnabled(false);

        Activity activity = getActivity();
        CommonUtils.hideKeyboard(activity);
        // The activity is copied into a final local, so the anonymous callback can reach it when
        // the request returns.
        final Activity outerActivity = activity;

        DeleteServiceHistoryRequest req = new DeleteServiceHistoryRequest(
                accountSfdc, vvSfdc, recordSfdc, new ResultCallback<String>() {
            @Override
            public void onResult(String result, Object error) {
                if (isAdded()) {
                    isSaving = false;
                    actionBar.setRightEnabled(true);
                    actionBar.setTitleEnabled(true);

                    // The progress overlay is hidden here only on failure. On success the fragment
                    // leaves through forwardSaveState.
                    if (null == result || null != error) {
                        showRetryDialog(new CommonUtils.DialogCallback() {
                            @Override
                            public void onConfirm() {
                                // try again
                                deleteRecord();
                            }

                            @Override
                            public void onRetry() {
                                // never used
                            }

                            @Override
                            public void onCancel() {
                                // do nothing
                            }
                        });
                        progressLayout.setVisibility(View.GONE);
                    } else {
                        // The local copy is removed by record.compositeKey() only after the server
                        // confirms the delete.
                        ConProvMaintenance.getInstance(outerActivity).removeRecord(record.compositeKey());

                        forwardSaveState(null);
                    }
                }
            }
        });
        req.execute();
    }

    private void showRetryDialog(CommonUtils.DialogCallback callback) {
        // Joins the server error string and the please-try-again string into one message. Callers
        // put the retry in onConfirm.
        CommonUtils.showMoparDialog(
                getString(R.string.AppAlert_Alert_Content_General_ServerError) + " " +
                        getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain),
                null,
                getString(android.R.string.cancel),
                getString(R.string.AppAlert_Alert_Content_General_TryAgain),
                getActivity(), callback
        );
    }

}
