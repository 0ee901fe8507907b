/*
 * Shows the logged-in user's pending vehicles in a list and lets the user tick the ones to
 * download content for, then starts content loading for each ticked vehicle and moves on.
 * loadVehicles runs first in onCreate and fills foundVehicles and selectedVehicles. The adapter
 * reads both lists, and its click handlers edit selectedVehicles, which downloadSelectedVehicles
 * later walks. When the user has no vehicles, or none can be selected, the activity redirects to
 * AddVehicleActivity and finishes. When SplashAct started it for a result, both cancel and
 * download return result code 8. Back is ignored, so the cancel, add and download buttons are the
 * only ways to leave.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.ImageUrl;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.BrandedCheckBox;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.common.CustomFontTextView;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.splash.SplashAct;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;

/**
 * Lists the logged-in user's vehicles so the user can pick which ones to download content for.
 * Vehicles with status 6 are shown but cannot be selected.
 */
public class FoundVehiclesActivity extends BaseActivity {
    private MoparApp app;
    private CustomFontBrandedButton addButton;

    private ArrayList<VehicleInfo> foundVehicles;
    private ArrayList<VehicleInfo> selectedVehicles;
    private VehicleListAdapter adapter;
    public boolean passThrough;
    private ListView vehiclesList;
    private CustomFontBrandedButton downloadButton;
    private Handler handler;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The extra defaults to false, so passThrough stays false unless the caller sets it to
        // true.
        if (getIntent().getBooleanExtra("intent_pass_through", false)) {
            passThrough = true;
        }
        app = (MoparApp) getApplication();

        handler = new Handler();

        setContentView(R.layout.found_vehicles_activity);

        // loadVehicles may already have started AddVehicleActivity and called finish. A count of 0
        // skips all view wiring below. A positive count with nothing selectable still builds the
        // list.
        int vehiclesFound = loadVehicles();
        
        if (vehiclesFound > 0) {
	        // ==== Cancel button ===================================================
	        findViewById(R.id.title_bar_cancel_button).setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                // SplashAct can only be the calling activity when it used
	                // startActivityForResult. It then receives code 8. Otherwise the user goes to
	                // add a vehicle if none is saved as active, or to MainAct if one is.
	                if ((getCallingActivity() != null) && (getCallingActivity().getClassName().equals(SplashAct.class.getName()))) {
	                    setResult(8);
	                    finish();
	                } else {
	                    int vehiclesSavedCount = app.vehiclesProvider.getActiveVehicles().size();
	                    if (vehiclesSavedCount == 0) {
	                        goToAddVehicle();
	                    } else {
	                        Intent launchAppIntent = new Intent(FoundVehiclesActivity.this, MainAct.class);
	                        startActivity(launchAppIntent);
	                        finish();
	                    }
	                }
	            }
	        });
	
	
	        vehiclesList = (ListView) findViewById(R.id.found_vehicles_list);
	        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	        // Add footer before setting adapter
	        vehiclesList.addFooterView(inflater.inflate(R.layout.found_vehicle_list_footer, null, false));
	        // The title, download and add views are found below through vehiclesList rather than
	        // the activity, so this header and the footer must be inflated first.
	        vehiclesList.addHeaderView(inflater.inflate(R.layout.found_vehicle_list_header, null, false));
	
	        final String VEHICLES_NOUN = getString(R.string.Add_Vehicle_Account_Vehicles_Vehicles);
	        // With 1 vehicle the singular noun is used, giving "Subtitle1 1 Vehicle Subtitle2".
	        // With 3 it gives "Subtitle1 3 Vehicles Subtitle2", where each part is the localized
	        // string.
	        String vehiclesNoun = vehiclesFound == 1 ? getString(R.string.Add_Vehicle_Account_Vehicles_Vehicle) : VEHICLES_NOUN;
	        String title1 = getString(R.string.Add_Vehicle_Account_Vehicles_Subtitle1);
	        String title2 = getString(R.string.Add_Vehicle_Account_Vehicles_Subtitle2);
	        CustomFontTextView page_title = (CustomFontTextView) vehiclesList.findViewById(R.id.found_vehicle_page_title);
	        page_title.setText(title1 + " " + vehiclesFound + " " + vehiclesNoun + " " + title2);
	
	        downloadButton = (CustomFontBrandedButton) vehiclesList.findViewById(R.id.found_vehicles_download);
	        downloadButton.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                app.subscribePushChannel("User_Navigated_DownloadContent");
	                downloadSelectedVehicles();
	            }
	        });
	        downloadButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
	        downloadButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
	
	        addButton = (CustomFontBrandedButton) vehiclesList.findViewById(R.id.found_vehicles_add);
	        addButton.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                app.subscribePushChannel("User_Navigated_AddNewVehicle");
	                // The activity finishes before AddVehicleActivity starts.
	                // FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already at the top of
	                // the stack.
	                finish();
	                Intent intent = new Intent(getApplicationContext(), AddVehicleActivity.class);
	                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                startActivity(intent);
	            }
	        });
	        addButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
	        addButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
	
	
	        // The adapter is backed by foundVehicles, so unsupported vehicles still get rows.
	        // Selection is tracked separately in selectedVehicles.
	        adapter = new VehicleListAdapter(this, R.layout.found_vehicle_list_item, foundVehicles);
	        vehiclesList.setAdapter(adapter);
        }
    }

    /**
     * Keeps the current user's vehicles and preselects the supported ones.
     * Returns the number of vehicles found for the user.
     */
    private int loadVehicles() {
        // The argument false is passed through to the provider unchanged.
        ArrayList<VehicleInfo> allVehicles = app.vehiclesProvider.getPendingVehicles(false);

        if (allVehicles.size() > 0) {
            foundVehicles = allVehicles;
            // Filters in place. After a removal, i is decremented so that the element shifted into
            // slot i is checked next. For example, with [other, mine], i=0 removes other and
            // becomes -1 then 0, so mine is checked at index 0. Each vehicle's userId must be
            // non-null, because equals is called on it.
            int i = 0;
            while (i < foundVehicles.size()) {
                if (!foundVehicles.get(i).userId.equals(app.getLoginSession().uid)) {
                    foundVehicles.remove(i);
                    i--;
                }
                i++;
            }

            // Clones list of vehicles
            selectedVehicles = new ArrayList<VehicleInfo>();
            // A separate list means unselecting a vehicle never removes its row from the display.
            selectedVehicles.addAll(foundVehicles);
            i = 0;

            // Do not select vehicles which are not supported
            while (i < selectedVehicles.size()) {
                if (selectedVehicles.get(i).status == 6) {
                    // Model not supported
                    selectedVehicles.remove(i);
                    i--;

                }
                i++;
            }

            // No supported vehicle means nothing could be downloaded, so the user is sent to add
            // one.
            if (selectedVehicles.size() == 0) {
                goToAddVehicle();
            }
            int result = foundVehicles.size();
            if (result == 0) {
                goToAddVehicle();
            }
            // The count includes unsupported vehicles, because it feeds the page title.
            return result;
        } else {
            goToAddVehicle();
            return 0;
        }
    }

    /**
     * Download is enabled only while at least one vehicle is selected. The selection handlers call
     * this after every change.
     */
    private void updateDownloadButton() {
        if (selectedVehicles.size() == 0) {
            downloadButton.setEnabled(false);
        } else {
            downloadButton.setEnabled(true);
        }
    }

    /**
     * Starts content loading for every selected vehicle before navigating. A null calling activity
     * means the screen was started without a result request, so the vehicles manager opens. A
     * SplashAct caller gets code 8. Any other caller just sees the activity finish. The transition
     * override follows finish so that it applies to this exit.
     */
    private void downloadSelectedVehicles() {
        for (int i = 0; i < selectedVehicles.size(); i++) {
            MyVehiclesUtils.loadModelContent(this, app, selectedVehicles.get(i), false);
        }
        if (getCallingActivity() == null) {
            Intent intent = new Intent(getApplicationContext(), VehiclesManagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (getCallingActivity().getClassName().equals(SplashAct.class.getName())) {
            setResult(8);
        }
        finish();
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.still);
    }


    /**
     * Shared exit for every "nothing to show" case. finish removes this screen, so back from
     * AddVehicleActivity does not return here.
     */
    private void goToAddVehicle() {
        Intent intent = new Intent(getApplicationContext(), AddVehicleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Left empty so the system back key cannot close the screen.
     */
    @Override
    public void onBackPressed() {
        // Disable back button
    }

    /**
     * Binds each VehicleInfo to a row whose check state comes from the outer selectedVehicles
     * list. Its clicks edit that list and refresh the download button.
     */
    public class VehicleListAdapter extends ArrayAdapter<VehicleInfo> {

        int layoutResourceId;
        Context context;
        ArrayList<VehicleInfo> vehicles = null;

        public VehicleListAdapter(Context context, int layoutResourceId, ArrayList<VehicleInfo> vehicles) {
            super(context, layoutResourceId, vehicles);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.vehicles = vehicles;
        }

        @Override
        public int getItemViewType(int position) {
            // Reports each position as its own view type.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // The holder caches child lookups on the row's tag, so a reused row skips
            // findViewById.
            if (v == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                v = inflater.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.heroShot = (ImageView) v.findViewById(R.id.my_vehicles_hero_shot);
                holder.titleView = (CustomFontTextView) v.findViewById(R.id.my_vehicles_vehicle_title);
                holder.vinView = (CustomFontTextView) v.findViewById(R.id.my_vehicles_vin);
                holder.chooseContainer = (RelativeLayout) v.findViewById(R.id.found_vehicle_choose_container);
                holder.checkBox = (BrandedCheckBox) v.findViewById(R.id.found_vehicle_choose);
                holder.notSupportedView = (CustomFontTextView) v.findViewById(R.id.found_vehicle_not_supported);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Each row is sized from the list's parent height. For example, a 950 px parent gives
            // 950 / 1.9 = 500 px rows, which is just under two rows per screen.
            int totalHeight = ((ViewGroup) vehiclesList.getParent()).getHeight();
            float targetHeight = totalHeight / 1.9f;
            v.getLayoutParams().height = Math.round(targetHeight);

            final VehicleInfo vehicle = vehicles.get(position);
            // Both branches set visibility, colors and the click listener, because a reused row
            // may still carry the other state.
            if (vehicle.status == 6) {
                // Vehicle is not supported
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setEnabled(false);
                holder.titleView.setTextColor(0xff888888);
                holder.vinView.setTextColor(0xff888888);
                v.setBackgroundColor(0xffd5d5d5);
                holder.notSupportedView.setVisibility(View.VISIBLE);
                holder.notSupportedView.setTextColor(0xff888888);
                holder.heroShot.setVisibility(View.GONE);
                holder.chooseContainer.setOnClickListener(null);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setCheckBoxTint(0xff000000);
                // The check state is read from selectedVehicles on each bind, so it survives
                // scrolling and row reuse.
                holder.checkBox.setChecked(selectedVehicles.contains(vehicle));
                holder.checkBox.setEnabled(true);
                holder.titleView.setTextColor(0xff000000);
                holder.vinView.setTextColor(0xff000000);
                v.setBackgroundColor(0xffededed);
                holder.notSupportedView.setVisibility(View.GONE);

                if (vehicle.heroShot != null) {
                    holder.heroShot.setVisibility(View.VISIBLE);
                    // The URL is MoparApp.idnUrl with the vehicle's heroShot path appended.
                    // DiskCacheStrategy.RESULT caches the transformed image instead of the source.
                    Glide.with(app)
                            .load(new ImageUrl(MoparApp.idnUrl + vehicle.heroShot))
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(holder.heroShot);
                }

                // A final local copy lets both click listeners reach this row's checkbox.
                final BrandedCheckBox checkBox = holder.checkBox;

                // Set the click on container
                holder.chooseContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the container flips the checkbox itself and then syncs the
                        // list. A tap on the checkbox below only syncs the list to the state the
                        // checkbox reports.
                        checkBox.setChecked(!checkBox.isChecked());
                        toggleSelection(vehicle, checkBox);
                    }

                });
                // Set the click for checkbox
                holder.checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(vehicle, checkBox);
                    }
                });
            }

            holder.titleView.setText(vehicle.year + " " + vehicle.brand + " " + vehicle.model);
            if (vehicle.vin != null && !vehicle.vin.isEmpty()) {
                holder.vinView.setText(getString(R.string.Add_Vehicle_Account_Vehicles_VIN) + ": " + vehicle.vin);
            }
            return v;
        }

        /**
         * The checkbox state decides the outcome. The contains checks keep selectedVehicles free
         * of duplicates, and each unselect also subscribes the push channel.
         */
        private void toggleSelection(VehicleInfo vehicle, BrandedCheckBox checkBox) {
            if (checkBox.isChecked()) {
                if (!selectedVehicles.contains(vehicle)) {
                    selectedVehicles.add(vehicle);
                }
            } else {
                app.subscribePushChannel("User_Unselected_Vehicle");
                if (selectedVehicles.contains(vehicle)) {
                    selectedVehicles.remove(vehicle);
                }
            }
            updateDownloadButton();
        }

        /**
         * Cached child views of one row, stored as the row's tag.
         */
        class ViewHolder {
            RelativeLayout chooseContainer;
            BrandedCheckBox checkBox;
            CustomFontTextView titleView;
            ImageView heroShot;
            CustomFontTextView vinView;
            CustomFontTextView notSupportedView;
        }
    }
}
