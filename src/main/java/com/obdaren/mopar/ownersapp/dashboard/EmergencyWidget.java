/*
 * Dashboard card with three tappable rows for roadside assistance, emergency procedures and
 * accident help. onCreateView inflates the layout, takes the hosting MainAct and application, and
 * snapshots the active vehicle before initViews wires each row with a highlight touch listener and
 * this fragment as its click listener. A click first subscribes a push channel named after the
 * destination, then asks MainAct to show the matching screen; on phones, emergency procedures
 * resolve a reference category from the vehicle snapshot.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.ReferenceCategory;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.fragments.RoadsideFragment;
import com.obdaren.vehicleinfo.ram.R;

public class EmergencyWidget extends Fragment implements View.OnClickListener {

  private View rootView;

  private RelativeLayout roadAssistLayout;
  private RelativeLayout emergencyProcLayout;
  private RelativeLayout accidentLayout;
  private ImageView roadAssistArrow;
  private ImageView emergencyProcArrow;
  private ImageView accidentArrow;

  private VehicleInfo vehicleData;

  private MainAct mainAct;
  private MoparApp app;

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.dashboard_widget_emergencies, container, false);

    mainAct = (MainAct) getActivity();
    app = ((MoparApp) mainAct.getApplication());
    // openEmergencyProcedures dereferences this object's year, brand, model, language and market
    // without a check, so it must be non-null before that row is tapped.
    vehicleData = app.getActiveVehicle();

    initViews();

    return rootView;
  }

  private void initViews() {

    roadAssistLayout = (RelativeLayout) rootView.findViewById(R.id.roadAssistLayout);
    // The touch listener handles only the highlight; navigation comes from the click listener set
    // below, so every row registers both.
    roadAssistLayout.setOnTouchListener(new HighlightTouchListener(roadAssistLayout, mainAct));

    emergencyProcLayout = (RelativeLayout) rootView.findViewById(R.id.emergencyProcLayout);
    emergencyProcLayout.setOnTouchListener(new HighlightTouchListener(emergencyProcLayout, mainAct));

    accidentLayout = (RelativeLayout) rootView.findViewById(R.id.accidentLayout);
    accidentLayout.setOnTouchListener(new HighlightTouchListener(accidentLayout, mainAct));

    roadAssistLayout.setOnClickListener(this);
    emergencyProcLayout.setOnClickListener(this);
    accidentLayout.setOnClickListener(this);

    roadAssistArrow = (ImageView) rootView.findViewById(R.id.roadAssistArrow);
    emergencyProcArrow = (ImageView) rootView.findViewById(R.id.emergencyProcArrow);
    accidentArrow = (ImageView) rootView.findViewById(R.id.accidentArrow);

    // Arrows are tinted with the app-wide brand colour once, at creation.
    roadAssistArrow.setColorFilter(MoparApp.brandMainColor);
    emergencyProcArrow.setColorFilter(MoparApp.brandMainColor);
    accidentArrow.setColorFilter(MoparApp.brandMainColor);
  }

  @Override
  public void onClick(View v) {

    // Dispatches on the id of the tapped row; the ids match the three layouts registered in
    // initViews, and any other view falls through with no action.
    switch (v.getId()) {

      case R.id.roadAssistLayout:
        app.subscribePushChannel("User_Navigated_RoadsideAssistance");
        openRoadsideAssistance();
        break;

      case R.id.emergencyProcLayout:
        app.subscribePushChannel("User_Navigated_EmergencyProcedures");
        // Phones open the category screen directly; tablets call showReferenceList with both flags
        // true instead.
        if (!MoparApp.isTabletDevice()) openEmergencyProcedures();
        else mainAct.showReferenceList(true, true);
        break;

      case R.id.accidentLayout:
        app.subscribePushChannel("User_Navigated_AccidentAssistant");
        mainAct.showAccidentAssistant(true);
        break;
    }
  }

  private void openRoadsideAssistance() {

    RoadsideFragment roadsideFragment = new RoadsideFragment();
    // getId() is this widget fragment's own id, passed to MainAct together with the new roadside
    // screen.
    mainAct.showFragment(roadsideFragment, getId());
  }

  private void openEmergencyProcedures() {

    // The category is looked up by the localized resource-key string plus the active vehicle's
    // year, brand, model, language and market, and the result goes to showCategory as returned.
    ReferenceCategory category =
        app.categoriesProvider.getCategoryByResourceKey(
            mainAct.getResources().getString(R.string.omKeyEmergencyProcedures),
            vehicleData.year,
            vehicleData.brand,
            vehicleData.model,
            vehicleData.language,
            vehicleData.market);

    mainAct.showCategory(category);
  }
}
