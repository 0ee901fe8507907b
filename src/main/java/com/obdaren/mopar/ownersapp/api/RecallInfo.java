/*
 * Fetches open recalls for the user's vehicles from a JSON recall service, and keeps per-VIN
 * recall trackers in Parse Cloud in step with the app's vehicle lists. Each RecallInfo pairs one
 * recall's fields from the service with details copied from its VehicleInfo.
 * fetchRecallsForVehicles runs fetchRecalls on a worker thread, stores the RecallResult in
 * MoparApp.apiConfig and sends a local "recalls_intent" broadcast. The broadcast carries no data,
 * so the result is passed only through apiConfig, which fetchRecalls sets to null before querying.
 * syncRecallTrackers separately calls the createRecallTracker and removeRecallTracker cloud
 * functions and drops each vehicle from its list once its call succeeds.
 */
package com.obdaren.mopar.ownersapp.api;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecallInfo {
    public String vin;
    public int year;
    public String model;
    public String make;
    public String plant;
    public String color;
    public String trim;
    public String bodyStyle;
    public String dealerNote;
    public String nhtsaRecallNumber;
    public String recallIssueDate;
    public String recallType;
    public String vinRecallUrl;
    public String safetyRepairDescription;
    public String chryslerRecallNumber;
    public String defectReportDate;
    public String vinRecallStatus;
    public String lastRecallUpdate;
    public String safetyDefectDescription;
    public String recallDesc;
    /**
     * Wall-clock milliseconds taken when the constructor runs, so recalls built during one fetch
     * get nearly equal values.
     */
    public long fetchTime;

    public RecallInfo(final VehicleInfo vehicle) {
        vin = vehicle.vin;
        year = vehicle.year;
        model = vehicle.model;
        make = vehicle.modelDisplay;
        plant = vehicle.brand;
        color = vehicle.brandDisplay;
        trim = vehicle.trim;
        // dealerNote is never left null: a vehicle without a nickname gets an empty string.
        if (vehicle.nickname != null) {
            dealerNote = vehicle.nickname;
        } else {
            dealerNote = "";
        }
        fetchTime = System.currentTimeMillis();
    }


    public static void fetchRecallsForVehicles() {
        // The list reference is read on the calling thread before the worker starts, and the
        // background fetch works on that list.
        final ArrayList<VehicleInfo> vehicles = MoparApp.getInstance().vehiclesProvider.getVehicles();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // apiConfig is assigned before the broadcast, so a receiver woken by it finds the
                // finished result. This is the second broadcast of a fetch, after the one
                // fetchRecalls sends when it clears apiConfig.
                MoparApp.apiConfig = fetchRecalls(vehicles);
                //Send the results to the main thread
                Intent mainIntent = new Intent("recalls_intent");
                LocalBroadcastManager.getInstance(MoparApp.getInstance()).sendBroadcast(mainIntent);
            }
        });

        thread.start();
    }

    /**
     * Makes one blocking HTTP request per vehicle, so it has to run off the Android main thread.
     * Status 1 with a list means at least one recall was parsed. Status 2 means no recalls were
     * collected but at least one response body parsed as JSON. Status 0 covers a null or empty
     * list, no parsed response, and every early abort. Example: vehicle A answers with the
     * no-incomplete-recall failure and vehicle B throws on connect; tmpRecalls is empty but
     * successfulResponse is true, so the status is 2.
     */
    public static RecallResult fetchRecalls (ArrayList<VehicleInfo> vehicles) {
        RecallResult result = null;

        // Receivers of this first broadcast see apiConfig as null until the caller stores the new
        // result.
        MoparApp.apiConfig = null;
        Intent mainIntent = new Intent("recalls_intent");
        LocalBroadcastManager.getInstance(MoparApp.getInstance()).sendBroadcast(mainIntent);

        if (vehicles != null && vehicles.size() != 0) {
            ArrayList<RecallInfo> tmpRecalls = new ArrayList<RecallInfo>();
            boolean successfulResponse = false;

            for (int i=0; i < vehicles.size(); i++) {
                VehicleInfo vehicle = vehicles.get(i);
                // Entries without a 17-character VIN are skipped and do not count as a response.
                if (vehicle == null || vehicle.vin == null) continue;
                if (vehicle.vin.length() != 17) continue;

                // Only the last eight VIN characters go into the query: for a 17-character VIN,
                // substring(9) takes indices 9 through 16.
                String vinRequestString = String.format("https://www.recall-service.example/vinrecall/VINRecallServlet?vin=%s&service=json", vehicle.vin.substring(9));
                Log.d("Recall", "recalls url: " + vinRequestString);

                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(vinRequestString);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.connect();
                    int code = urlConnection.getResponseCode();
                    Log.d("Recall", "recalls code: " + code);
                    // Any non-200 status ends the whole fetch with status 0 and discards recalls
                    // already gathered for earlier vehicles.
                    if (code != HttpURLConnection.HTTP_OK) {
                        result = new RecallResult(0);
                        return result;
                    }

                    String response = CommonUtils.readStream (urlConnection.getInputStream());
                    Log.d("Recall", "recalls response: " + response);

                    JSONObject mainJson = null;
                    // A body that does not start with a brace is cut from its first '{' to its
                    // last '}', so a wrapper such as cb({...}) leaves only the object. A body with
                    // no braces makes substring throw, which the catch below logs before the loop
                    // moves to the next vehicle.
                    if (response.startsWith("{")) {
                        mainJson = new JSONObject (response);
                    } else {
                        int startParen = response.indexOf("{");
                        int endParen = response.lastIndexOf("}");
                        mainJson = new JSONObject(response.substring(startParen, endParen + 1));
                    }
                    if (mainJson != null) {
                        // Records that at least one vehicle got a parseable reply; at the end this
                        // decides between status 2 and status 0.
                        successfulResponse = true;
                    }

                    // A failure status with no description aborts the fetch for every vehicle with
                    // status 0.
                    if (mainJson.getString("recall_status").equalsIgnoreCase("failure")
                            && ! mainJson.has("recall_status_desc")) {
                        result = new RecallResult(0);
                        return result;
                    }

                    // This exact description means this vehicle has no open recalls; the next
                    // vehicle is still queried.
                    if (mainJson.getString("recall_status").equalsIgnoreCase("failure")
                            && mainJson.has("recall_status_desc")
                            && mainJson.getString("recall_status_desc").equalsIgnoreCase("No Incomplete Recall Exists")) {

                        continue;
                    }
                    // Any reply that is not the no-recall failure and lacks RecallDetails also
                    // aborts with status 0, including a failure status with some other
                    // description.
                    if (! mainJson.has("RecallDetails")) {
                        result = new RecallResult(0);
                        return result;
                    }

                    JSONArray jsonArrayRecalls = mainJson.getJSONArray("RecallDetails");
                    Log.d("Recall", "recalls count: " + jsonArrayRecalls.length() + " for vin: " + vehicle.vin);
                    for (int j=0; j < jsonArrayRecalls.length(); j++) {
                        JSONObject jsonTmpRecall = jsonArrayRecalls.getJSONObject(j);
                        // getString throws when any of these keys is missing, which ends this
                        // vehicle's loop; recalls added for earlier entries stay in tmpRecalls.
                        RecallInfo tmp = new RecallInfo(vehicle);
                        tmp.nhtsaRecallNumber = jsonTmpRecall.getString("NHTSA_recall_number");
                        tmp.recallIssueDate = jsonTmpRecall.getString("recall_issue_date");
                        tmp.recallType = jsonTmpRecall.getString("type_of_recall");
                        tmp.vinRecallUrl = jsonTmpRecall.getString("vin_recall_url");
                        tmp.safetyRepairDescription = jsonTmpRecall.getString("safety_repair_description");
                        tmp.chryslerRecallNumber = jsonTmpRecall.getString("Chrysler_recall_number");
                        tmp.defectReportDate = jsonTmpRecall.getString("defect_report_date");
                        tmp.vinRecallStatus = jsonTmpRecall.getString("vin_recall_status");
                        tmp.lastRecallUpdate = jsonTmpRecall.getString("last_recall_update");
                        tmp.safetyDefectDescription = jsonTmpRecall.getString("Safety_defect_description & safety _risk");
                        tmp.recallDesc = jsonTmpRecall.getString("recall_desc");

                        tmpRecalls.add(tmp);
                    }
                } catch (Exception ex) {
                    // Exceptions are handled per vehicle: they are logged and the outer loop
                    // continues with the next vehicle.
                    Log.d("app.log", "recalls exception: " + Log.getStackTraceString(ex));
                } finally {
                    // Runs on every exit, including the early returns, so each opened connection
                    // is disconnected.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
            if (tmpRecalls.size() > 0) {
                result = new RecallResult (tmpRecalls, 1);
                return result;
            } else if (successfulResponse) {
                result = new RecallResult (2);
                return result;
            }
        }
        result = new RecallResult (0);
        return result;
    }

    public static void syncRecallTrackers (final MoparApp app) {
        // Without network nothing is sent, and the pending entries stay in their lists for a later
        // call.
        if (CommonUtils.isNetworkAvailable(app)) {
            String installationObjectId = ParseInstallation.getCurrentInstallation().getObjectId();

            if (app.pendingRecallVehicles != null && app.pendingRecallVehicles.size() > 0) {
                // A vehicle leaves pendingRecallVehicles only in the callback after
                // createRecallTracker succeeds, so failed vehicles remain and are sent again by
                // the next sync.
                for (final VehicleInfo vehicle : app.pendingRecallVehicles) {
                    Map<String, Object> selectParams = new HashMap<String, Object>();
                    selectParams.put("installationObjectId", installationObjectId);
                    selectParams.put("vin", vehicle.vin);
                    selectParams.put("language", MoparApp.locale.toLowerCase());

                    ParseCloud.callFunctionInBackground("createRecallTracker", selectParams,
                        new FunctionCallback<Object>() {
                            @Override
                            public void done(Object result, ParseException e) {
                                if (e != null) {
                                    Log.d("app.log", "ParseCloud createRecallTracker failed with exception " + e.getMessage());
                                } else {
                                    app.pendingRecallVehicles.remove(vehicle);
                                }
                            }
                    });
                }
            }

            // vehiclesCopyB is drained the same way through removeRecallTracker, which gets no
            // language parameter.
            if (app.vehiclesCopyB != null && app.vehiclesCopyB.size() > 0) {
                for (final VehicleInfo vehicle : app.vehiclesCopyB) {
                    Map<String, Object> selectParams = new HashMap<String, Object>();
                    selectParams.put("installationObjectId", installationObjectId);
                    selectParams.put("vin", vehicle.vin);

                    ParseCloud.callFunctionInBackground("removeRecallTracker", selectParams,
                        new FunctionCallback<Object>() {
                            @Override
                            public void done(Object result, ParseException e) {
                                if (e != null) {
                                    Log.d("app.log", "ParseCloud removeRecallTracker failed with exception " + e.getMessage());
                                } else {
                                    app.vehiclesCopyB.remove(vehicle);
                                }
                            }
                        });
                }
            }
        }
    }
}
