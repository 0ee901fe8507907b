/*
 * Shows the people involved in an accident as selectable, expandable rows and deletes removed
 * people from storage only when edit mode ends. loadPeople builds the rows from
 * ConProvAccidentPeople, giving each one click handlers for select, edit, remove, address, phone
 * and email. The fragment observes every row so that at most one is selected. Removing a person
 * moves them into pendingRemovals and drops the row; setEditing(false) then deletes those records
 * and photos, while unmarkRemoved discards the marks and reloads. On tablets the add and edit form
 * is embedded as a child fragment tagged AddPerson; on phones it opens as a dialog.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentPeople;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PeopleInvolvedFragment extends ParentForwardingFragment implements Editable2, Observer
{
	/**
	 * Rows currently shown; rebuilt by loadPeople, after which unmarkRemoved and forwardSaveState
	 * attach a new adapter.
	 */
	private List<VehicleRow> rows;
	private PeopleListAdapter peopleAdapter;
	private DualColumnAdapterContainer listContainer;
	private View addButton;
	private View cancelAddButton;
	private boolean editing = false;
	/**
	 * Tracks whether the embedded tablet form is present, so the add button does not open a second
	 * one.
	 */
	private boolean addFormShowing = false;
	private boolean isTablet = false;
	/**
	 * People removed in the UI but not yet deleted from storage; loadPeople skips anyone listed
	 * here.
	 */
	private List<AccidentPerson> pendingRemovals = new ArrayList<AccidentPerson>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    View root = inflater.inflate(R.layout.aa_people_involved_fragment, container, false);
	    isTablet = getResources().getBoolean(R.bool.isTablet);
	    
	    ViewGroup parent = (ViewGroup)root.findViewById(R.id.peopleList);
	    ViewGroup parent2 = (ViewGroup)root.findViewById(R.id.peopleList2);
	    addButton = root.findViewById(R.id.addButton);
	    cancelAddButton = root.findViewById(R.id.cancelAddButton);
	    
	    addButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isTablet) {
					if (!addFormShowing) {
						openPersonForm(null);
					}
				} else {
					showDialogViaParent(new AccidentPersonFragment(), "AddPerson", 1);
				}
			}
		});
	    
	    if (isTablet) {
	    	cancelAddButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentManager fmgr = getChildFragmentManager();
					Fragment fragment = fmgr.findFragmentByTag("AddPerson");
					((Validatable)fragment).isValid();
				}
			});
	    }
	    
	    loadPeople();
	    
	    if (isTablet) {
	    	// Tablets split rows over two columns and reveal the second list view.
	    	listContainer = new DualColumnAdapterContainer(parent, parent2);
	    	parent2.setVisibility(View.VISIBLE);
	    } else {
	    	listContainer = new DualColumnAdapterContainer(parent);
	    }
	    
	    peopleAdapter = new PeopleListAdapter(getActivity(), R.layout.aa_involved_person, rows);
	    listContainer.setAdapter(peopleAdapter);
	    
	    // Applies the current edit state to the new rows and the add button, which may close an
	    // open form.
	    updateRowsEditing();
	    updateAddButton();
	    
	    return root;
	}
	
	private void loadPeople() {
		rows = new ArrayList<VehicleRow>();
		ConProvAccidentPeople conProv = ConProvAccidentPeople.getInstance(getActivity());
		List<AccidentPerson> people = conProv.listPeople();
		 
		for (final AccidentPerson person : people)
		{
			// Uses List.contains, so matching relies on how AccidentPerson defines equality.
			if(!pendingRemovals.contains(person)){
				final VehicleRow row = new VehicleRow();
				SparseArray<OnClickListener> clickListeners = new SparseArray<OnClickListener>();
				row.setVehicle(person);
				
				clickListeners.put(R.id.selectButton, new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Toggle rules: a selected row is deselected, and an unselected row
						// becomes selected only when it is not expanded, so in edit mode a tap on
						// an unselected row does nothing.
						if (row.isExpanded() || row.isSelected()) {
							if (row.isSelected()) {
								row.setSelected(false);
							}
						} else {
							row.setSelected(true);
						}
					}
				});
				
				clickListeners.put(R.id.editButton, new OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{	
						if (isTablet) {
							openPersonForm(person);
						} else {							
							showPersonDialog(person);
						}
					}
				});
				
				clickListeners.put(R.id.removeEntryButton, new OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						// Only marks the person; the stored record survives until commitRemovals
						// runs.
						markForRemoval(row);
						peopleAdapter.notifyDataSetChanged();
					}
				});
				
				clickListeners.put(R.id.addressButton, new OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						showMapConfirmation(person.address);
					}
				});
				
				clickListeners.put(R.id.phoneNumberButton, new OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						CommonUtils.dialPhoneNumber(getActivity(), person.phone);
					}
				});
				
				clickListeners.put(R.id.emailButton, new OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						CommonUtils.sendEmail(getActivity(), person.email, null, null, null);
					}
				});
				
				row.setExpanded(editing);
				row.setClickListeners(clickListeners);
				// Observed so that update() can clear the other selections when this row becomes
				// selected.
				row.addObserver(this);
				rows.add(row);
			}
		}
	}
	
	private void showMapConfirmation(final String address) {
		String title = getString(R.string.AppAlert_Alert_Content_Title_Content);
		String cancel = getString(android.R.string.cancel);
		String confirm = getString(android.R.string.ok);
		CommonUtils.showMoparDialog(title, null, cancel, confirm, getActivity(), new CommonUtils.DialogCallback() {
			@Override
			public void onRetry() {
			}
			
			@Override
			public void onConfirm() {
				openMaps(address);						
			}
			
			@Override
			public void onCancel() {
			}
		});	
	}
	
	public void openMaps(String address) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
	            Uri.parse("http://maps.google.com/maps?saddr=" + address));
		// Targets the Google Maps app first; when no activity resolves for that package, the same
		// URI is opened by any viewer.
		intent.setPackage("com.google.android.apps.maps");
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
		  startActivity(intent);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW,
		            Uri.parse("http://maps.google.com/maps?saddr=" + address)));
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		VehicleRow changed = (VehicleRow)observable;
		// Enforces single selection, and deselecting a row changes nothing else. If clearing the
		// other rows notifies again, those rows are unselected, so no further clearing follows.
		if (changed.isSelected()) {
			for (VehicleRow row : rows) {
				if (!changed.equals(row)) {
					row.setSelected(false);
				}
			}
		}
	}
	
	private void showPersonDialog(AccidentPerson person) {
		AccidentPersonFragment fragment = new AccidentPersonFragment();
		Bundle args = new Bundle();
		args.putInt("_id", person.id);
		fragment.setArguments(args);
		showDialogViaParent(fragment, "AddPerson", 1);
	}
	
	private void markForRemoval(VehicleRow row) {
		AccidentPerson person = (AccidentPerson)row.getVehicle();
		pendingRemovals.add(person);
		// The row leaves the visible list immediately; callers refresh the adapter afterwards.
		rows.remove(row);
	}

	@Override
	public void setEditing(boolean value) {
		editing = value;
		updateRowsEditing();
		updateAddButton();
		
		if (!editing) {
			// Leaving edit mode is the point where marked removals become permanent.
			commitRemovals();
		}
	}
	
	private void openPersonForm(AccidentPerson person) {
		Fragment fragment = new AccidentPersonFragment();
		
		FragmentManager fmgr = getChildFragmentManager();
		if (person != null) {
			// Pass in the row to edit if we are editing, not adding
			Bundle args = new Bundle();
			args.putInt("_id", person.id);
			fragment.setArguments(args);
		}
		addFormShowing = true;
		showCancelButton();
		// Replace keeps at most one form in the container, and the tag lets hideAddForm and the
		// cancel button find it.
		fmgr.beginTransaction().replace(R.id.addFragmentContainer, fragment, "AddPerson").commit();
	}
	
	private void hideAddForm() {
		FragmentManager fmgr = getChildFragmentManager();
		Fragment fragment = fmgr.findFragmentByTag("AddPerson");
		addFormShowing = false;
		showAddButton();
		if (fragment != null) {
			fmgr.beginTransaction().remove(fragment).commit();
		}
	}
	
	private void showCancelButton() {
		cancelAddButton.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.GONE);
	}
	
	private void showAddButton() {
		cancelAddButton.setVisibility(View.GONE);
		addButton.setVisibility(View.VISIBLE);
		// Keeps the button disabled while editing even after the form closes.
		addButton.setEnabled(!editing);
	}
	
	private void updateRowsEditing() {
		if (rows != null) {
			for (VehicleRow row : rows) {
				row.setExpanded(editing);
			}
		}
	}
	
	private void updateAddButton() {
		if (addButton != null) {
			addButton.setEnabled(!editing);
			
			// Entering edit mode closes any open tablet form.
			if (editing && cancelAddButton != null && addFormShowing) {
				hideAddForm();
			}
		}
	}
	
	private void commitRemovals() {
		// Only commit if they aren't empty
		if(!pendingRemovals.isEmpty()){
			ConProvAccidentPeople conProv = ConProvAccidentPeople.getInstance(getActivity());
			for (AccidentPerson person : pendingRemovals)
			{
				// A person's stored photo is deleted with the record only when a photo URI is set.
				if(person.photoUri != null){
					PhotoStorage.deletePhoto(getActivity(), person.photoUri);
				}
				
				conProv.deletePerson(person.id);
			}
			
			// Cleared after deletion so that a later commit does not delete the same ids again.
			pendingRemovals.clear();
		}
	}

	@Override
	public void markRemoved() {
		// Each pass removes the first row from rows, so the loop ends once every row is marked.
		while (!rows.isEmpty()) {
			markForRemoval(rows.get(0));
		}
		
		peopleAdapter.notifyDataSetChanged();
	}

	@Override
	public void unmarkRemoved() {
		pendingRemovals.clear();
		// With nothing pending, every stored person gets a row again; a new adapter is needed
		// because loadPeople creates a new list.
		loadPeople();
		peopleAdapter = new PeopleListAdapter(getActivity(), R.layout.aa_involved_person, rows);
	    listContainer.setAdapter(peopleAdapter);
	}

	@Override
	public void forwardSaveState(Bundle bundle) {
		// Closes the form and reloads the rows; pending removals stay marked and remain hidden.
		hideAddForm();
		loadPeople();
		peopleAdapter = new PeopleListAdapter(getActivity(), R.layout.aa_involved_person, rows);
	    listContainer.setAdapter(peopleAdapter);
	}
}
