/*
 * Shows the active vehicle's current mileage, the mileage of the next maintenance and a list of
 * upcoming service descriptions, and lets the user type a new mileage. onCreateView wires the
 * views, then either fetches the schedule through MaintenanceManager.fetchSchedule or renders the
 * schedule already cached in MaintenanceManager.cachedSchedule, and always finishes in view mode.
 * Saving calls fetchScheduleAtMileage with the typed value. Only on success does it write the new
 * mileage and a timestamp into the active VehicleInfo and vehiclesProvider, then re-render. Failed
 * requests open retry dialogs, and cancelling either dialog reveals the error layout.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.AdapterContainer;
import com.obdaren.mopar.ownersapp.accidentassistant.ParentForwardingFragment;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/** Maintenance mileage edit fragment */
public class MaintenanceMileageFragment extends ParentForwardingFragment {
	/** Root view object (inflated from xml resources) */
	private View rootView;
	/** Main manintenance section view */
	private AdapterContainer maintenanceSectionView;
	/** Progress bar layout */
	private View progressLayout;
	/** Error bar layout */
	private View errorLayout;
	/**
	 * Copied from the active vehicle by loadVehicleInfo each time showMileage renders; not written
	 * back anywhere from here.
	 */
	private int  currentMileage;
	/**
	 * Epoch milliseconds of the last mileage change; showMileage only uses it when currentMileage
	 * is above zero.
	 */
	private long lastUpdateMillis;
	/** True shows the Uconnect mileage layout, false the non-connected one */
	private boolean isUconnectConnected = false;
	/** True when editing, false in view mode */
	private boolean isEditing = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.vm_upcoming_fragment, container, false);
		
		// Get view objects
		ViewGroup recommendedLayout = (ViewGroup)rootView.findViewById(R.id.recommendedMaintenanceLayout);
		maintenanceSectionView = new AdapterContainer(recommendedLayout);
		progressLayout = rootView.findViewById(R.id.progressLayout);
		errorLayout = rootView.findViewById(R.id.errorLayout);

		ExtendedProgressBar progressBar = (ExtendedProgressBar)rootView.findViewById(R.id.progressBar);
		progressBar.setColor(MoparApp.brandMainColor);
		
		TextView errorTextView = (TextView)rootView.findViewById(R.id.errorTextView);
		errorTextView.setText(
		    getString(R.string.AppAlert_Alert_Content_General_ServerError) + " " + 
		    getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain)
		    );
		
		// Nothing in this class sets the flag to true, so updateMileageLayout shows the
		// non-connected layout.
		isUconnectConnected = false;
		
		updateMileageLayout();
		// Listeners are bound before any data loads, so the edit controls work even while the
		// schedule request is still pending.
		bindEditButtons();
		watchMileageInput();		
		
		// Load mileage data
		if (MaintenanceManager.needsRefresh()) {
			loadMileage();
		} else {
			showMileage();
		}
		
		// Runs right after loadMileage starts its request, so the screen is in view mode before
		// any result arrives; it also hides the keyboard.
		exitEditMode();
		
		return rootView;
	}
	
	/** Loads mileage with our maintenance manager */
	private void loadMileage() {
		// Needs a non-null active vehicle and login session.
		String vin = MoparApp.getInstance().getActiveVehicle().vin;
		String userId = MoparApp.getInstance().getLoginSession().uid;
		
		progressLayout.setVisibility(View.VISIBLE);
		MaintenanceManager.fetchSchedule(userId, vin, new ResultCallback<MaintenanceInfo>() {
			@Override
			public void onResult(MaintenanceInfo result, Object metadata) {
				// Prevent execution if detached from the view hierarchy
				if (!isAdded()) return;
				
				// Either non-null metadata or a null result counts as failure; the progress layout
				// is hidden after the dialog is opened, whatever the outcome.
				if (metadata != null || result == null) {
					showLoadRetryDialog();
				} else {
					showMileage();
				}
				
				progressLayout.setVisibility(View.GONE);
			}
		});
	}

	private void loadVehicleInfo() {
		VehicleInfo vehicle = MoparApp.getInstance().getActiveVehicle();
		currentMileage = vehicle.currentMiles;
		lastUpdateMillis = vehicle.lastMileageUpdate;
	}
	
	/** Show retry dialog when the request fails */
	private void showLoadRetryDialog() {
		// Confirm reloads the schedule, cancel reveals the error layout, and the retry callback
		// does nothing.
		CommonUtils.showMoparDialog(
			getString(R.string.AppAlert_Alert_Content_General_ServerError) + " " + 
			getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain),
			null,
			getString(android.R.string.cancel),
			getString(R.string.AppAlert_Alert_Content_General_TryAgain),
			getActivity(),
			new CommonUtils.DialogCallback() {
				@Override
				public void onConfirm() {
					progressLayout.setVisibility(View.VISIBLE);
					loadMileage();
				}
				@Override
				public void onRetry() {
				} 
				@Override
				public void onCancel() {
				    errorLayout.setVisibility(View.VISIBLE);
				}
			}
		);
	}

	/** Show retry dialog when the mileage update request fails */
	private void showSaveRetryDialog() {
		CommonUtils.showMoparDialog(
			getString(R.string.AppAlert_Alert_Content_General_ServerError) + " " + 
			getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain),
			null,
			getString(android.R.string.cancel),
			getString(R.string.AppAlert_Alert_Content_General_TryAgain),
			getActivity(),
			new CommonUtils.DialogCallback() {
				@Override
				public void onConfirm() {
				    // saveMileage reads the box again, so a retry sends whatever the box holds
				    // when the user confirms.
				    saveMileage();
				}
				@Override
				public void onRetry() {
				} 
				@Override
				public void onCancel() {
				    errorLayout.setVisibility(View.VISIBLE);
				}
			}
		);
	}
	
	/** Change views to display mileage and maintenance information */
	private void showMileage() {
		TextView currentMileageView = (TextView)rootView.findViewById(R.id.currentMileageTextView);
		TextView   mileageView = (TextView)rootView.findViewById(R.id.mileageTextView);
		TextView   maintenanceMileageView = (TextView)rootView.findViewById(R.id.maintenanceMileageTextView);
		TextView   lastUpdateView = (TextView)rootView.findViewById(R.id.lastUpdateTextView);
		TextView   asOfView = (TextView)rootView.findViewById(R.id.asOfTextView);
		// Formatting is fixed to US grouping, so 45231 shows as 45,231 on every device; the date
		// format follows the default locale.
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		String lastUpdateText = getString(R.string.Vehicle_Maintenance_Content_Upcoming_LastUpdate);
		String asOfText = getString(R.string.Vehicle_Maintenance_Content_Upcoming_AsOf);
		DateFormat dateFormat = DateFormat.getDateInstance();
		
		// Without a cached schedule, the method returns before any text is set, so the views keep
		// their layout defaults.
		if (MaintenanceManager.cachedSchedule == null) return;
		
		loadVehicleInfo();
		
		MaintenanceInfo schedule = MaintenanceManager.cachedSchedule;
		int futureMileage = schedule.futureMileage;
		List<String> upcomingMessage = new ArrayList<String>();

		// A null recommendations list leaves the message list empty, so the section shows no rows.
		if (schedule.recommendations != null)
		for (ServiceRecommendation recommendation : schedule.recommendations) {
			upcomingMessage.add(recommendation.description);
		}
		
		Calendar lastUpdateCalendar = GregorianCalendar.getInstance();
		// With currentMileage 0 the calendar stays at the current time, so both date labels show
		// today's date rather than a stored update time.
		if (currentMileage > 0) {
			lastUpdateCalendar.setTimeInMillis(lastUpdateMillis);
		}
		
		currentMileageView.setText(numberFormat.format(currentMileage));
		mileageView.setText(numberFormat.format(currentMileage));
		maintenanceMileageView.setText(numberFormat.format(futureMileage));
		lastUpdateView.setText(lastUpdateText + " " +
		    dateFormat.format(lastUpdateCalendar.getTime()));
		asOfView.setText(asOfText + " " +
		    dateFormat.format(lastUpdateCalendar.getTime()));
		    
		// A new adapter is built on every render and replaces the previous one.
		UpcomingItemAdapter upcomingAdapter = new UpcomingItemAdapter(getActivity(), upcomingMessage);
		maintenanceSectionView.setAdapter(upcomingAdapter);
	}
	
	/** Initial layout update after opening this fragment */
	private void updateMileageLayout() {
		View   uconnectMileageLayout = rootView.findViewById(R.id.uconnectMileageLayout);
		View nonconnectedMileageLayout = rootView.findViewById(R.id.nonconnectedMileageLayout);
		
		// The two layouts are mutually exclusive: exactly one is visible.
		if (isUconnectConnected) {
			uconnectMileageLayout.setVisibility(View.VISIBLE);
			nonconnectedMileageLayout.setVisibility(View.GONE);
		} else {
			uconnectMileageLayout.setVisibility(View.GONE);
			nonconnectedMileageLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/** Bind edit buttons to their action listeners to enter and exit edit mode */
	private void bindEditButtons() {
		View editButton = rootView.findViewById(R.id.editButton);
		View cancelEditButton = rootView.findViewById(R.id.cancelEditButton);
		View saveButton = rootView.findViewById(R.id.saveButton);
		final TextView mileageBox = (TextView)rootView.findViewById(R.id.mileageBox);

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    MoparApp app = MoparApp.getInstance();
			    // The push-channel subscription happens before edit mode is entered, on every tap
			    // of the edit button.
			    app.subscribePushChannel("User_Navigated_Edit");
				enterEditMode();
			}
		});
		
		cancelEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitEditMode();
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Save is disabled while the box is empty, but parseInt still throws on text that
			    // is not a whole number within int range, so such a tap is ignored. Compared against
			    // the vehicle's stored mileage, so an equal value saves without a warning.
			    int typedMileage;
			    try {
			        typedMileage = Integer.parseInt(mileageBox.getText().toString());
			    } catch (NumberFormatException e) {
			        return;
			    }
			    if (typedMileage < 
				    MoparApp.getInstance().getActiveVehicle().currentMiles) { 
				    showLowMileageWarning();
				} else {
				    saveMileage();
				}
			}
		});
	}
	
	/** Show low mileage confirmation dialog and saves if a user accepts. */
	private void showLowMileageWarning() {
	    // Accept saves anyway; cancel does nothing, so the screen stays in edit mode with the
	    // typed value still in the box.
	    String message = getString(R.string.Edit_Vehicle_Edit_Vehicle_Lower_Miles_Warning);
		CommonUtils.showMoparDialog(message, null,
		    getString(android.R.string.cancel), getString(R.string.AppAlert_Alert_Content_Accept_Button), 
		    getActivity(), new CommonUtils.DialogCallback() {
		        @Override
		        public void onCancel() {
		        }
		        @Override
		        public void onConfirm() {
		        	saveMileage();
		        }
		        @Override
		        public void onRetry() {
		        }
		    });
	}

	private void watchMileageInput() {
		final TextView mileageBox = (TextView)rootView.findViewById(R.id.mileageBox);
		final View saveButton = rootView.findViewById(R.id.saveButton);
		mileageBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void  afterTextChanged(Editable s) {
				// Any text at all enables Save, including spaces; only an empty box disables it.
				saveButton.setEnabled((mileageBox.getText().length() > 0));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void      onTextChanged(CharSequence s, int start, int before, int count) { }
		});
	}
	
	private void enterEditMode() {
		final TextView   mileageBox = (TextView)rootView.findViewById(R.id.mileageBox);
		final View       mileageTextView = rootView.findViewById(R.id.mileageTextView);
		final View             saveButton = rootView.findViewById(R.id.saveButton);
		final View             editButton = rootView.findViewById(R.id.editButton);
		final View       cancelEditButton = rootView.findViewById(R.id.cancelEditButton);
		final View       divider = rootView.findViewById(R.id.divider);
		
		isEditing = true;
		mileageBox.setVisibility(View.VISIBLE);
		mileageTextView.setVisibility(View.INVISIBLE);
		saveButton.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.GONE);
		cancelEditButton.setVisibility(View.VISIBLE);
		// Clearing the box triggers the watcher, so Save starts disabled on each entry into edit
		// mode.
		mileageBox.setText("");
		
		rootView.setBackgroundResource(R.color.k216);
		divider.setBackgroundResource(R.color.k70);
	}
	
	private void exitEditMode() {
		final View       mileageBox = rootView.findViewById(R.id.mileageBox);
		final View       mileageTextView = rootView.findViewById(R.id.mileageTextView);
		final View             saveButton = rootView.findViewById(R.id.saveButton);
		final View             editButton = rootView.findViewById(R.id.editButton);
		final View       cancelEditButton = rootView.findViewById(R.id.cancelEditButton);
		final View       divider = rootView.findViewById(R.id.divider);
		
		CommonUtils.hideKeyboard(getActivity());
		
		isEditing = false;
		// INVISIBLE keeps the box's space in the layout; its text is not cleared here but by
		// enterEditMode.
		mileageBox.setVisibility(View.INVISIBLE);
		mileageTextView.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.GONE);
		editButton.setVisibility(View.VISIBLE);
		cancelEditButton.setVisibility(View.GONE);

		rootView.setBackgroundResource(android.R.color.white);
		divider.setBackgroundResource(R.color.k216);
	}
	
	/** Stores new mileage value to server and current vehicle info */
	private void saveMileage() {
		final TextView mileageBox = (TextView)rootView.findViewById(R.id.mileageBox);
		// The timestamp is taken when the save starts, not when the response arrives.
		final Calendar now = GregorianCalendar.getInstance();
		final int newMileage = Integer.parseInt(mileageBox.getText().toString());
		final MoparApp app = MoparApp.getInstance();
		final VehicleInfo vehicle = app.getActiveVehicle();
		
		CommonUtils.hideKeyboard(getActivity());
		progressLayout.setVisibility(View.VISIBLE);
		// The typed mileage is sent to the server first; the vehicle is updated only after a
		// successful reply, so a failure leaves the stored mileage unchanged.
		MaintenanceManager.fetchScheduleAtMileage(MoparApp.getInstance().getLoginSession().uid, vehicle.vin, newMileage, new ResultCallback<MaintenanceInfo>() {
			@Override
			public void onResult(MaintenanceInfo result, Object metadata) {
				// Prevent execution if detached from the view hierarchy
				if (!isAdded()) return;
				
				// Unlike loadMileage, the progress layout is hidden before any retry dialog
				// appears.
				progressLayout.setVisibility(View.GONE);

				if (metadata != null || result == null) {
					showSaveRetryDialog();
				} else {
					// Update vehicle info
					vehicle.currentMiles = newMileage;
					vehicle.lastMileageUpdate = now.getTimeInMillis();
					// Both columns are written through vehiclesProvider, keyed by the vehicle's
					// brand, model, year, language and market.
					app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language,
						vehicle.market, "current_miles", vehicle.currentMiles);
					app.vehiclesProvider.updateVehicleLong(vehicle.brand, vehicle.model, vehicle.year, vehicle.language,
						vehicle.market, "last_mileage_update", vehicle.lastMileageUpdate);

					// showMileage calls loadVehicleInfo, which reads the vehicle fields just
					// updated, so the labels show the new mileage and save time.
					exitEditMode();
					showMileage();
				}
			}
		});
	}
}
