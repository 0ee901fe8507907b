/*
 * Lists stored insurance records as VehicleRow entries in an AccidentListAdapter and embeds the
 * add or edit form as a child fragment tagged "AddInsurance". The fragment observes its rows so
 * that at most one is selected at a time. Edit mode expands the rows, disables the add button and
 * queues deletions that reach the store only when edit mode is left; each change is then reported
 * to the parent fragment through EditModeListener. forwardSaveState closes the form and rebuilds
 * the list from the store.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.ConProvInsurance;
import com.obdaren.vehicleinfo.ram.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class InsuranceTabletFragment extends ParentForwardingFragment implements Observer {

  private MoparApp app;

  View rootView;

  AdapterContainer listController;
  AccidentListAdapter adapter;
  List<VehicleRow> rows;

  View addButton;
  View cancelAddButton;
  View toggleEditButton;

  /**
   * Together with addShowing, chooses one of three button layouts, both in onCreateView and in
   * openAddForm and closeAddForm.
   */
  boolean editing = false;
  boolean addShowing = false;

  List<InsuranceRecord> pendingRemovals = new ArrayList<InsuranceRecord>();

  /**
   * Held weakly so the parent is not kept alive by this fragment; it is only set in onResume, so
   * toggleEdit relies on onResume having run.
   */
  WeakReference<EditModeListener> listenerRef;

  public interface EditModeListener {
    void onEditModeChanged(boolean editing);
  }

  @Override
  public void onResume() {
    super.onResume();

    Fragment parent = getParentFragment();
    // The cast requires the parent fragment to implement EditModeListener; any other parent throws
    // ClassCastException here.
    listenerRef = new WeakReference<EditModeListener>((EditModeListener)parent);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.aa_insurance_tablet_fragment, container, false);
    app = (MoparApp) getActivity().getApplication();

    addButton = rootView.findViewById(R.id.addButton);
    cancelAddButton = rootView.findViewById(R.id.cancelAddButton);
    toggleEditButton = rootView.findViewById(R.id.toggleEditButton);

    ViewGroup insuranceLayout = (ViewGroup) rootView.findViewById(R.id.insuranceLayout);

    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        app.subscribePushChannel("User_Insurance_Added");
        openAddForm(null);
      }
    });

    cancelAddButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Delegates to the embedded form's isValid and assumes the tagged form exists; only
        // openAddForm for a new record shows this button.
        Validatable addFragment = (Validatable) getChildFragmentManager().findFragmentByTag("AddInsurance");
        addFragment.isValid();
      }
    });

    toggleEditButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleEdit();
      }
    });

    // Restores the button layout from the saved flags; editing takes priority over an open form.
    if(editing) {
      addButton.setVisibility(View.VISIBLE);
      addButton.setEnabled(false);
      cancelAddButton.setVisibility(View.GONE);
    }
    else if(addShowing) {
      addButton.setVisibility(View.INVISIBLE);
      cancelAddButton.setVisibility(View.VISIBLE);
    }
    else {
      addButton.setVisibility(View.VISIBLE);
      addButton.setEnabled(true);
      cancelAddButton.setVisibility(View.GONE);
    }

    buildRows();

    listController = new AdapterContainer(insuranceLayout);
    adapter = new AccidentListAdapter(getActivity(), R.layout.aa_insurance_tablet_entry, rows);
    listController.setAdapter(adapter);

    return rootView;
  }

  /**
   * Replaces rows with a new list, so an adapter built on the old list must be replaced too, as
   * forwardSaveState does.
   */
  private void buildRows() {
    rows = new ArrayList<VehicleRow>();

    ConProvInsurance insuranceStore = ConProvInsurance.getInstance(getActivity());
    List<InsuranceRecord> insurance = insuranceStore.getAllInsurance();

    for(final InsuranceRecord record : insurance) {
      final VehicleRow row = new VehicleRow();
      // Listeners are keyed by the view ids of the buttons they serve.
      SparseArray<OnClickListener> listeners = new SparseArray<View.OnClickListener>();

      row.setVehicle(record);

      listeners.put(R.id.selectButton, new OnClickListener() {
        @Override
        public void onClick(View v) {
          // An unselected row is selected only while collapsed, so in edit mode this does nothing
          // to it; a selected row is always deselected.
          if(!row.isExpanded() && !row.isSelected()) {
            row.setSelected(true);
          }
          else if(row.isSelected()) {
            row.setSelected(false);
          }
        }
      });

      listeners.put(R.id.editButton, new OnClickListener() {
        @Override
        public void onClick(View v) {
          openAddForm(record);
        }
      });

      listeners.put(R.id.removeEntryButton, new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The store is untouched until commitRemovals; any open form is closed as well.
          markForRemoval(row);
          closeAddForm();
          adapter.notifyDataSetChanged();
        }
      });
      
      listeners.put(R.id.emailButton, new OnClickListener() {
        @Override
        public void onClick(View v) {
          emailInsurance(record);
        }
      });

      row.setExpanded(editing);
      row.setClickListeners(listeners);

      row.addObserver(this);

      rows.add(row);
    }

  }
  
  private void emailInsurance(final InsuranceRecord record) {
    
    ArrayList<Uri> imageURIs = new ArrayList<Uri>();
    String subject = getString(R.string.Accident_Assistant_Document_An_Accident_Email_Subject);

    String strReport = AccidentReportBuilder.buildInsuranceReport(getActivity(), record, imageURIs);
    
    CommonUtils.sendEmail(getActivity(), "", subject, strReport, imageURIs);
  }

  @Override
  public void update(Observable observable, Object data) {

    // Runs when a row notifies its observers; only a row that is now selected clears the others,
    // so with B selected, selecting A leaves only A selected.
    VehicleRow changedRow = (VehicleRow) observable;

    if(changedRow.isSelected()) {
      for(VehicleRow row : rows) {
        if(!row.equals(changedRow)) {
          row.setSelected(false);
        }
      }
    }
  }

  private void toggleEdit() {
    if(addShowing) {
      // force button cleanup
      closeAddForm();
    }

    editing = !editing;

    refreshRowsEditing();
    updateAddButton();

    // Leaving edit mode deletes the queued records; entering it only subscribes the push channel.
    if(!editing) {
      commitRemovals();
    }
    else {
      app.subscribePushChannel("User_Insurance_Edited");
    }

    // The parent is told the new state after rows, buttons and store are updated.
    if(listenerRef.get() != null) {
      listenerRef.get().onEditModeChanged(editing);
    }
  }

  private void markForRemoval(VehicleRow row) {

    InsuranceRecord insurance = (InsuranceRecord) row.getVehicle();

    pendingRemovals.add(insurance); // just track it

    rows.remove(row);
  }

  /**
   * A null record means add, and the cancel button takes the add button's place; with a record the
   * add button stays visible but disabled and no cancel button shows. replace keeps at most one
   * form in addFragmentContainer.
   */
  private void openAddForm(InsuranceRecord record) {
    AccidentInsuranceFragment addInsuranceFragment = new AccidentInsuranceFragment();
    FragmentManager fm = getChildFragmentManager();
    Bundle args = new Bundle();

    if(record != null) {
      args.putInt("_id", record.id);
    }

    args.putBoolean("isComponent", true);

    addInsuranceFragment.setArguments(args);
    addShowing = true;

    if(record != null) {
      addButton.setVisibility(View.VISIBLE);
      addButton.setEnabled(false);
      cancelAddButton.setVisibility(View.GONE);
    }
    else {
      addButton.setVisibility(View.INVISIBLE);
      cancelAddButton.setVisibility(View.VISIBLE);
    }

    fm.beginTransaction().replace(R.id.addFragmentContainer, addInsuranceFragment, "AddInsurance").commit();
  }

  /**
   * Acts only if the tagged form is found, so calling it with no form open changes nothing; the
   * add button comes back enabled unless editing.
   */
  private void closeAddForm() {
    FragmentManager fm = getChildFragmentManager();
    Fragment addFragment = fm.findFragmentByTag("AddInsurance");

    if(addFragment != null) {
      addShowing = false;

      addButton.setVisibility(View.VISIBLE);
      addButton.setEnabled(editing ? false : true);

      cancelAddButton.setVisibility(View.GONE);

      fm.beginTransaction().remove(addFragment).commit();
    }
  }

  /**
   * Reloads rows from the store, then needs a new adapter because buildRows replaced the list the
   * old adapter held.
   */
  @Override
  public void forwardSaveState(Bundle state) {
    closeAddForm();
    buildRows();
    adapter = new AccidentListAdapter(getActivity(), R.layout.aa_insurance_tablet_entry,rows);
    listController.setAdapter(adapter);
  }

  private void refreshRowsEditing() {
    if(rows != null) {
      for(VehicleRow row : rows) {
        row.setExpanded(editing);
      }
    }
  }

  /**
   * The null check lets this run before onCreateView has found the buttons.
   */
  private void updateAddButton() {

    if(addButton != null) {
      addButton.setEnabled(editing ? false : true);

      if(cancelAddButton != null && addShowing) {
        closeAddForm();
      }
    }
  }

  /**
   * Deletes each queued record by id, then empties the queue; an empty queue does nothing.
   */
  private void commitRemovals() {
    if(!pendingRemovals.isEmpty()) {
      ConProvInsurance insurance = ConProvInsurance.getInstance(getActivity());

      for(InsuranceRecord record : pendingRemovals) {
        insurance.deleteInsurance(record.id);
      }

      pendingRemovals.clear();
    }
  }
}
