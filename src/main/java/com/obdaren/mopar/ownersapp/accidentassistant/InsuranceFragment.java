/*
 * Shows the stored insurance records as a list of rows and lets the user add, edit, email or
 * delete them. Records are read from ConProvInsurance each time the view is created, and each one
 * becomes a RowState whose click listeners call back into this fragment. The title bar subtitle
 * toggles an edit mode in which the action button clears the list and the title acts as cancel.
 * Deletions are only queued in pendingRemovals and reach the store when toggleEditMode leaves edit
 * mode.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.ConProvInsurance;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;

public class InsuranceFragment extends ParentForwardingFragment {

  View rootView;
  AccidentBannerController titleBar;
  SolidButton actionButton;

  AdapterContainer listController;
  AccidentInfoAdapter adapter;
  List<RowState> rows;
  ConProvInsurance insuranceStore;
  MoparApp app;

  /**
   * True while rows are shown checked for editing; buildRows, refreshRows and updateButtons all
   * read it.
   */
  boolean editing = false;
  /**
   * Set only when the first view creation finds no records, so onResume opens the add dialog at
   * once instead of showing an empty list.
   */
  boolean addOnFirstEmpty = false;
  /**
   * Set when a later view creation finds no records; onResume then calls forwardSaveState(null)
   * instead of showing an empty list.
   */
  boolean finishOnEmpty = false;

  /**
   * Records taken off the list but not yet deleted from the store; emptied either by
   * commitRemovals or by the cancel listener, which turns them back into rows.
   */
  List<InsuranceRecord> pendingRemovals = new ArrayList<InsuranceRecord>();

  @Override
  public void onResume() {
    super.onResume();
    // The flags are set in onCreateView, which runs before onResume, so this acts on what the view
    // creation found; addOnFirstEmpty is checked first if both are set.
    if(addOnFirstEmpty) {
      showDialogViaParent(new AccidentInsuranceFragment(), "AddInsurance", 1);
    }
    else if(finishOnEmpty) {
      forwardSaveState(null);
    }
  }

  /**
   * Kept on the fragment instance, so only the first onCreateView can take the branch that opens
   * the add dialog; every later call takes the else branch.
   */
  boolean firstLaunch = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    insuranceStore = ConProvInsurance.getInstance(getActivity());
    app = (MoparApp) getActivity().getApplication();
    List<InsuranceRecord> insurance = insuranceStore.getAllInsurance();

    if(firstLaunch) {

      firstLaunch = false;

      // An empty store returns a blank placeholder view, so rootView, rows and adapter are left
      // unset on this path.
      if(insurance.size() == 0) {
        addOnFirstEmpty = true;

        return new View(getActivity());
      }
    }
    else {
      // Cleared so a view created after the first does not reopen the add dialog on resume.
      addOnFirstEmpty = false;

      if(insurance.size() == 0) {
        finishOnEmpty = true;

        return new View(getActivity());
      }
    }

    rootView = inflater.inflate(R.layout.aa_insurance_info_fragment,
        container, false);

    setupTitleBar();

    ViewGroup insuranceLayout = (ViewGroup) rootView.findViewById(R.id.insuranceLayout);
    actionButton = (SolidButton) rootView.findViewById(R.id.utilityButton);

    // The adapter below is built on this same list, so rows removed from it disappear from the
    // screen once notifyDataSetChanged runs.
    rows = new ArrayList<RowState>();
    buildRows(insurance);

    listController = new AdapterContainer(insuranceLayout);
    adapter = new AccidentInfoAdapter(getActivity(), R.layout.aa_insurance_entry, rows);

    listController.setAdapter(adapter);

    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In edit mode this button clears the list instead of adding; its label is switched by
        // updateButtons.
        if(editing) {
          removeAllRows();
        }
        else {
          app.subscribePushChannel("User_Insurance_Added");

          showDialogViaParent(new AccidentInsuranceFragment(), "AddInsurance", 1);
        }
      }
    });

    // editing is a field and may already be true when the view is built again, so the new rows and
    // buttons are brought in line with it.
    refreshRows();
    updateButtons();

    return rootView;
  }

  private void setupTitleBar() {
    titleBar = new AccidentBannerController((MainAct) getActivity());

    titleBar.showBackButton();
    titleBar.showSubtitle(R.string.Accident_Assistant_Insurance_Edit_Button);
    titleBar.showStatus(R.string.Accident_Assistant_General_My_Insurance_Information_Title);
    titleBar.setSubtitleClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleEditMode();
      }
    });
  }

  /**
   * Appends one row per record, tagging it with its record so markForRemoval can read it back;
   * when restoring queued removals the rows come after those still shown.
   */
  private void buildRows(List<InsuranceRecord> insurance) {
    for(final InsuranceRecord record : insurance) {
      final RowState row = new RowState();

      row.setTag(record);
      row.setChecked(editing);

      row.setEditClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          editInsurance(record);
        }
      });
      row.setRemoveClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only queues the record; the store is untouched until commitRemovals.
          markForRemoval(row);
          adapter.notifyDataSetChanged();
        }
      });

      row.setSelectClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          emailInsurance(record);
        }
      });

      rows.add(row);
    }

  }

  private void editInsurance(InsuranceRecord record) {
    app.subscribePushChannel("User_Insurance_Edited");

    AccidentInsuranceFragment addInsuranceFragment = new AccidentInsuranceFragment();
    Bundle args = new Bundle();

    // The record id is the only argument; the add path in onCreateView passes none.
    args.putInt("_id", record.id);
    addInsuranceFragment.setArguments(args);

    showDialogViaParent(addInsuranceFragment,"AddInsurance", 1);
  }

  private void markForRemoval(RowState row) {
    InsuranceRecord record = (InsuranceRecord) row.getTag();
    pendingRemovals.add(record);
    rows.remove(row);
  }

  /**
   * Deletes each queued record from the store by id, then clears the queue, so a second call
   * deletes nothing.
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

  private void emailInsurance(InsuranceRecord record) {

    app.subscribePushChannel("User_Sent_InsuranceInformation");

    ArrayList<Uri> imageURIs = new ArrayList<Uri>();
    String subject = getString(R.string.Accident_Assistant_Document_An_Accident_Email_Subject);

    // The same list object goes to both calls, so sendEmail receives whatever the report builder
    // leaves in imageURIs.
    String strReport = AccidentReportBuilder.buildInsuranceReport(getActivity(), record, imageURIs);

    CommonUtils.sendEmail(getActivity(), "", subject, strReport, imageURIs);
  }

  /**
   * Called from the subtitle and from the cancel listener; leaving edit mode commits what is still
   * queued, which is nothing after a cancel because that listener emptied the queue.
   */
  private void toggleEditMode() {
    editing = !editing;

    refreshRows();
    updateButtons();

    if(!editing) {
      commitRemovals();
    }
  }

  private void refreshRows() {
    if(rows != null) {
      for(RowState row : rows) {
        row.setChecked(editing);
      }
    }
  }

  private void updateButtons() {
    Resources res = getResources();

    if(editing) {
      String title = res.getString(R.string.Accident_Assistant_Document_An_Accident_Clear_Button_Title);
      String subtitle = res.getString(R.string.Accident_Assistant_Insurance_Done_Editing);
      String status = res.getString(R.string.Accident_Assistant_Document_An_Accident_Cancel);
      int background = res.getColor(R.color.rgb222);

      actionButton.setText(title);
      actionButton.setIconResource(-1);

      titleBar.showSubtitle(subtitle);
      titleBar.showTitle(status);

      // The title acts as cancel only while editing; the non-editing branch removes this listener
      // with setTitleClickListener(null).
      setDoneListener();


      rootView.setBackgroundColor(background);
    }
    else {
      String title = res.getString(R.string.Accident_Assistant_Insurance_Add_Title);
      String subtitle = res.getString(R.string.Accident_Assistant_Insurance_Edit_Button);
      int background = res.getColor(android.R.color.transparent);

      actionButton.setText(title);
      actionButton.setIconResource(R.drawable.icon_30_add);

      titleBar.showSubtitle(subtitle);
      titleBar.setTitleClickListener(null);
      titleBar.showBackButton();

      rootView.setBackgroundColor(background);
    }
  }

  /**
   * Always takes the first row because markForRemoval shrinks rows; with three rows the loop runs
   * three times and leaves three records queued.
   */
  private void removeAllRows() {
    while(!rows.isEmpty()) {
      markForRemoval(rows.get(0));
    }

    adapter.notifyDataSetChanged();
  }

  public void setDoneListener() {
    titleBar.setTitleClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // restore the rows that were marked for removal
        if(!pendingRemovals.isEmpty()) {
          // Rows rebuilt here start checked because editing is still true; toggleEditMode then
          // unchecks them all and finds nothing left to commit.
          buildRows(pendingRemovals);
          pendingRemovals.clear();

          adapter.notifyDataSetChanged();
        }

        toggleEditMode();
      }
    });
  }
}
