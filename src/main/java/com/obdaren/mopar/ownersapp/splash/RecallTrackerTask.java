/*
 * Runs on a background thread and registers each stored vehicle that has a VIN with the Parse
 * cloud function "createRecallTracker", sending the current installation id, the VIN and the
 * lowercased app locale. When the network is down or the call throws a ParseException, the vehicle
 * is appended to the shared app.pendingRecallVehicles list, which is created on first use. After
 * walking a non-empty vehicle list it clears the "first_run_4_4" preference, whether or not every
 * registration went through.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.os.AsyncTask;
import android.util.Log;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RecallTrackerTask extends AsyncTask<Void, Void, Void>
{

    MoparApp app;

    public RecallTrackerTask(MoparApp app)
    {
        this.app = app;
    }

    protected Void doInBackground(Void... unparsedVINS)
    {

        List<VehicleInfo> vehicleInfos = app.vehiclesProvider.getVehicles();
        // A null or empty list skips all work, so the "first_run_4_4" preference is left unchanged
        // in that case.
        if (vehicleInfos!=null && vehicleInfos.size()>0)
        {
            for (VehicleInfo v : vehicleInfos)
            {
                // Vehicles without a VIN are neither sent nor queued as pending.
                if (v.vin != null && !v.vin.isEmpty())
                {
                    if (CommonUtils.isNetworkAvailable(app))
                    {
                        Map<String, Object> constraints = new HashMap<String, Object>();
                        constraints.put("installationObjectId", ParseInstallation.getCurrentInstallation().getObjectId());
						constraints.put("vin", v.vin);
						constraints.put("language", MoparApp.locale.toLowerCase());
                        try
                        {
                            // The call blocks until the cloud function answers, which is
                            // acceptable only because doInBackground runs off the main thread.
                            ParseCloud.callFunction("createRecallTracker", constraints);
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                            Log.d("mopar.log", "ParseCloud createRecallTracker failed with exception" + e.getMessage());
                            if (app.pendingRecallVehicles == null)
                                app.pendingRecallVehicles = new Vector<VehicleInfo>();
                            app.pendingRecallVehicles.add(v);
                        }
                    }
                    else
                    {
                        if (app.pendingRecallVehicles == null)
                            app.pendingRecallVehicles = new Vector<VehicleInfo>();
                        app.pendingRecallVehicles.add(v);
                    }
                }
            }
            // Vehicles that failed stay in pendingRecallVehicles, so this flag is cleared even
            // when some registrations did not succeed.
            app.setBooleanPreference("first_run_4_4", false);
        }

        return null;
    }

}
