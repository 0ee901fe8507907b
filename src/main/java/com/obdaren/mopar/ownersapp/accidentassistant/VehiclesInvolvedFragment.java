/*
 * Lists the accident's vehicles from the vehicle provider as rows, in one or two columns depending
 * on a tablet resource flag, and lets the user add, edit, select and remove them. Removals are
 * staged: a removed row leaves the list and enters pendingRemovals. Provider records and their
 * photos are deleted only when edit mode is switched off. On tablets the add/edit form is embedded
 * in a child container with a cancel button; on other devices it is pushed through the parent.
 * Observing the rows enforces a single selection.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentVehicles;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VehiclesInvolvedFragment extends ParentForwardingFragment implements Editable2, Observer {

	private MoparApp app;

	private VehicleListAdapter adapter;
	private DualColumnAdapterContainer adapterContainer;
	private List<VehicleRow> entries;
	/**
	 * Vehicles removed from the list but not yet deleted; loadEntries skips any vehicle contained
	 * here, and unmarkRemoved discards the list.
	 */
	private List<AccidentVehicle> pendingRemovals = new ArrayList<AccidentVehicle>();

	private boolean editing = false;
	/**
	 * True while the embedded tablet form occupies the add container; it guards against opening
	 * the form twice.
	 */
	private boolean formShown = false;
	private boolean isTablet = false;

	private View addButton;
	private View cancelButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.aa_vehicles_involved_fragment, container, false);

		app = (MoparApp) getActivity().getApplication();
		isTablet = getResources().getBoolean(R.bool.isTablet);

		ViewGroup leftVehiclesList = (ViewGroup) view.findViewById(R.id.vehiclesList);
		ViewGroup rightVehiclesList = (ViewGroup) view.findViewById(R.id.vehiclesList2);

		this.addButton = view.findViewById(R.id.vehicles_involved_addButton);
		this.cancelButton = view.findViewById(R.id.cancelAddButton);

		this.addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tablets embed the form unless it is already shown; other devices push it as a
				// screen through the parent under tag AddVehicle.
				if (isTablet) {
					if (!formShown) {
						showVehicleForm(null);
					}
				} else {
					showDialogViaParent(new AccidentVehicleFragment(), "AddVehicle", 1);
				}
			}
		});

		if (isTablet) {
			// Only tablets embed the form, so only they get a cancel handler; it asks the embedded
			// form to validate and ignores the result.
			this.cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((Validatable) getChildFragmentManager().findFragmentByTag("AddVehicle")).isValid();
				}
			});
		}

		// Entries must be loaded before the adapter is built from them.
		loadEntries();

		if (isTablet) {
			// Tablets fill both columns and make the second list visible.
			adapterContainer = new DualColumnAdapterContainer(leftVehiclesList, rightVehiclesList);
			rightVehiclesList.setVisibility(View.VISIBLE);
		} else {
			adapterContainer = new DualColumnAdapterContainer(leftVehiclesList);
		}

		adapter = new VehicleListAdapter(getActivity(), R.layout.aa_involved_vehicle, entries);
		adapterContainer.setAdapter(adapter);

		// Applies the editing flag, which setEditing can set before the view exists, to the fresh
		// rows and the add button.
		applyEditMode();
		updateAddButton();

		return view;
	}

	private void loadEntries() {
		// Builds a new list on each call, skipping staged removals; callers must then wrap it in a
		// new adapter, as unmarkRemoved and forwardSaveState do.
		entries = new ArrayList<VehicleRow>();

		for (final AccidentVehicle vehicle : ConProvAccidentVehicles.getInstance(getActivity()).listVehicles()) {
			if (!pendingRemovals.contains(vehicle)) {
				final VehicleRow row = new VehicleRow();
				SparseArray<OnClickListener> listeners = new SparseArray<OnClickListener>();

				row.setVehicle(vehicle);
				// Rows start expanded while in edit mode.
				row.setExpanded(editing);

				listeners.put(R.id.selectButton, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggle: a collapsed, unselected row becomes selected and a selected row
						// is deselected; an expanded, unselected row ignores the tap.
						if (!row.isExpanded() && !row.isSelected()) {
							row.setSelected(true);
						} else if (row.isSelected()) {
							row.setSelected(false);
						}
					}
				});

				listeners.put(R.id.editButton, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isTablet) {
							showVehicleForm(vehicle);
						} else {
							editVehicle(vehicle);
						}
					}
				});

				listeners.put(R.id.removeEntryButton, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removal is only staged; the adapter redraws now, and deletion waits
						// until edit mode ends.
						removeEntry(row);
						adapter.notifyDataSetChanged();
					}
				});

				row.setClickListeners(listeners);
				// This fragment observes every row so update can enforce a single selection.
				row.addObserver(this);
				entries.add(row);
			}
		}
	}

	private void editVehicle(AccidentVehicle vehicle) {
		AccidentVehicleFragment fragment = new AccidentVehicleFragment();
		Bundle arguments = new Bundle();

		arguments.putInt("_id", vehicle.id);
		fragment.setArguments(arguments);

		showDialogViaParent(fragment, "AddVehicle", 1);
	}

	private void removeEntry(VehicleRow row) {
		AccidentVehicle vehicle = (AccidentVehicle) row.getVehicle();

		entries.remove(row);
		pendingRemovals.add(vehicle);
	}

	/**
	 * Runs on every row change. When a row becomes selected, every other row is deselected; those
	 * calls notify again but change nothing further, since their rows are now unselected.
	 */
	@Override
	public void update(Observable observable, Object data) {
		VehicleRow row = (VehicleRow) observable;

		if (row.isSelected()) {
			for (VehicleRow entry : entries) {
				if (!row.equals(entry)) {
					entry.setSelected(false);
				}
			}
		}
	}

	/**
	 * Leaving edit mode commits the staged removals; entering it hides any open form through
	 * updateAddButton.
	 */
	@Override
	public void setEditing(boolean editing) {
		this.editing = editing;
		applyEditMode();
		updateAddButton();
		if (!editing) {
			deleteRemovedVehicles();
		}
	}

	private void showVehicleForm(AccidentVehicle vehicle) {
		AccidentVehicleFragment fragment = new AccidentVehicleFragment();
		FragmentManager fm = getChildFragmentManager();
		Bundle arguments = new Bundle();

		if (vehicle != null) {
			arguments.putInt("_id", vehicle.id);
			fragment.setArguments(arguments);
		}

		formShown = true;
		showCancelButton();
		// A new vehicle gets no arguments, while an edit passes its _id. The form is placed
		// without a back-stack entry, and hideVehicleForm removes it by the same tag.
		fm.beginTransaction().replace(R.id.addFragmentContainer, fragment, "AddVehicle").commit();
	}

	private void hideVehicleForm() {
		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentByTag("AddVehicle");

		formShown = false;
		showAddButton();
		if (fragment != null) {
			fm.beginTransaction().remove(fragment).commit();
		}
	}

	private void showCancelButton() {
		cancelButton.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.GONE);
	}

	private void showAddButton() {
		cancelButton.setVisibility(View.GONE);
		addButton.setVisibility(View.VISIBLE);
		addButton.setEnabled(!editing);
	}

	private void applyEditMode() {
		if (entries != null) {
			for (VehicleRow entry : entries) {
				entry.setExpanded(editing);
			}
		}
	}

	private void updateAddButton() {
		if (addButton != null) {
			addButton.setEnabled(!editing);

			// we are changing edit mode and the form is still up, hide it
			if (editing && (cancelButton != null) && formShown) {
				hideVehicleForm();
			}
		}
	}

	/**
	 * Deletes up to three stored photos per vehicle before its provider record, then clears the
	 * staged list so a repeat call does nothing.
	 */
	private void deleteRemovedVehicles() {
		if (!pendingRemovals.isEmpty()) {
			ConProvAccidentVehicles vehicles = ConProvAccidentVehicles.getInstance(getActivity());

			for (AccidentVehicle vehicle : pendingRemovals) {
				if (vehicle.photo1Uri != null) {
					PhotoStorage.deletePhoto(getActivity(), vehicle.photo1Uri);
				}

				if (vehicle.photo2Uri != null) {
					PhotoStorage.deletePhoto(getActivity(), vehicle.photo2Uri);
				}

				if (vehicle.photo3Uri != null) {
					PhotoStorage.deletePhoto(getActivity(), vehicle.photo3Uri);
				}

				vehicles.deleteVehicle(vehicle.id);
			}
			pendingRemovals.clear();
		}
	}

	@Override
	public void markRemoved() {
		// Stages every remaining row; removeEntry shrinks the list, so index 0 is always the next
		// row.
		while (!entries.isEmpty()) {
			removeEntry(entries.get(0));
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void unmarkRemoved() {
		// Cancels the staged removals and rebuilds the rows and adapter from the provider.
		pendingRemovals.clear();
		loadEntries();

		adapter = new VehicleListAdapter(getActivity(), R.layout.aa_involved_vehicle, entries);
		adapterContainer.setAdapter(adapter);
	}

	/**
	 * Closes any embedded form and reloads the rows from the provider into a fresh adapter.
	 */
	@Override
	public void forwardSaveState(Bundle savedState) {
		hideVehicleForm();
		loadEntries();

		adapter = new VehicleListAdapter(getActivity(), R.layout.aa_involved_vehicle, entries);
		adapterContainer.setAdapter(adapter);
	}
}
