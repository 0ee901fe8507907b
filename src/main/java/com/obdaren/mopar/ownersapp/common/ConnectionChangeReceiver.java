/*
 * Reacts to connectivity broadcasts. Once a network is connected and at least one active vehicle
 * exists, it resumes content downloads, may refetch recalls and syncs recall trackers, in that
 * order. With no active network, a null vehicle list or an empty one, nothing runs.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.RecallInfo;
import com.obdaren.mopar.ownersapp.data.ConProvVehicles;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.myvehicles.ContentSyncTask;

import java.util.ArrayList;

public class ConnectionChangeReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // The cast requires the application object to be MoparApp, which owns
            // vehiclesProvider.
            MoparApp appContext = (MoparApp) context.getApplicationContext();
            ArrayList<VehicleInfo> vehicles = appContext.vehiclesProvider.getActiveVehicles();
            if (vehicles != null && vehicles.size() != 0) {
                ContentSyncTask.resumeDownloads(appContext);
                refreshVehicleDataIfNeeded();
                RecallInfo.syncRecallTrackers(appContext);
            }
        }
    }

    /**
     * Recalls are refetched only while MainAct is active, some VIN is stored, and the API config
     * has no recall entries: a null config, a null list or an empty list all qualify.
     */
    private void refreshVehicleDataIfNeeded() {
        if (MainAct.isActive && ConProvVehicles.hasAnyVin()
                && (MoparApp.apiConfig == null || MoparApp.apiConfig.recalls == null || MoparApp.apiConfig.recalls.size() == 0)) {
            RecallInfo.fetchRecallsForVehicles();
        }
    }
}
