/*
 * Fetches maintenance schedules from a web service and shares one in-flight request among callers
 * through static state. fetchSchedule and fetchScheduleAtMileage reuse the running request when
 * its mode, user, VIN and (for the second) mileage match, and queue the caller's callback on it.
 * Otherwise they flag the old request cancelled, drop its queued callbacks and start a new one.
 * ScheduleCallback takes the parsed result and may re-request at the vehicle's newer mileage. It
 * writes the server odometer back to the active vehicle, then calls each queued callback and
 * clears the in-flight state. parseSchedule also fills the static cache that needsRefresh compares
 * against.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.util.Log;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.ApiRequestTask;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaintenanceManager extends ApiRequestTask {
    private static final String baseUrl = MoparApp.b2cServicesUrl;
    /**
     * getUrl fills {0} to {3} with the VIN, mileage, user id and whitespace-stripped access token.
     * This URL is used when useScheduleMode is false.
     */
    private static final String storeMileageUrl = baseUrl + "/OAuthsvcmntws/OAuthSvcmntwsControllerServlet?action=StoreUEM&vin={0}&uem={1}&userid={2}&responsemode=u&responsetype=json&OAuth_appid=secure&OAuth_token={3}";
    /**
     * Used when useScheduleMode is true; fetchSchedule sends mileage 0 here.
     */
    private static final String scheduleUrl = baseUrl + "/OAuthsvcmntws/OAuthSvcmntwsControllerServlet?action=MaintSchedule&vin={0}&uem={1}&userid={2}&detailschedule=N&responsemode=S&responsetype=json&OAuth_appid=secure&OAuth_token={3}";

    /**
     * The request whose result ScheduleCallback will deliver. Every path that sets requestInFlight
     * to false also sets this to null.
     */
    private static MaintenanceManager currentRequest;

    private static boolean requestInFlight;
    /**
     * All callbacks here receive the same result. The list is emptied when the request completes
     * or is superseded.
     */
    private static List<ResultCallback<MaintenanceInfo>> pendingCallbacks = new ArrayList<>();
    /**
     * These three cache fields are reset at the start of every parseSchedule and set again only
     * when a parse succeeds.
     */
    public static String cachedVin;
    public static long cachedTime;
    public static MaintenanceInfo cachedSchedule;

    /**
     * The instance fields identify a request for the match checks in the fetch methods. cancelled
     * tells its callback to ignore the result.
     */
    private boolean useScheduleMode;
    private String userId;
    private String vin;
    private int mileage;
    private boolean cancelled;

    public static void fetchSchedule(String userId, String vin, ResultCallback<MaintenanceInfo> callback) {
        // A null user id becomes empty and others are lower-cased, so the match against the
        // running request ignores case.
        if(userId == null)
            userId = "";
        else
            userId = userId.toLowerCase();

        if(requestInFlight) {
            // Superseding discards the old request's queued callbacks without calling them.
            // Example: a call for VIN A while a request for VIN B is running flags B's request
            // cancelled and starts a new request for A.
            if(!currentRequest.useScheduleMode || !currentRequest.userId.equals(userId) || !currentRequest.vin.equals(vin)) {
                currentRequest.cancelled = true;
                currentRequest = null;
                requestInFlight = false;
                pendingCallbacks.clear();
            } else {
                pendingCallbacks.add(callback);
                return;
            }
        }

        pendingCallbacks.add(callback);
        requestInFlight = true;
        // Each request gets its own ScheduleCallback; the constructor links the callback back to
        // the request.
        currentRequest = new MaintenanceManager(true, userId, vin, 0, new ScheduleCallback());
        currentRequest.execute();
    }

    public static void fetchScheduleAtMileage(String userId, String vin, int mileage, ResultCallback<MaintenanceInfo> callback) {
        if(userId == null)
            userId = "";
        else
            userId = userId.toLowerCase();

        if(requestInFlight) {
            // Only a running store-mileage request with the same user, VIN and mileage is shared.
            // A running schedule-mode request is always superseded.
            if (currentRequest.useScheduleMode || !currentRequest.userId.equals(userId) || !currentRequest.vin.equals(vin) || currentRequest.mileage != mileage)
            {
                currentRequest.cancelled = true;
                currentRequest = null;
                requestInFlight = false;
                pendingCallbacks.clear();
            } else {
                pendingCallbacks.add(callback);
                return;
            }
        }

        pendingCallbacks.add(callback);
        requestInFlight = true;
        currentRequest = new MaintenanceManager(false, userId, vin, mileage, new ScheduleCallback());
        currentRequest.execute();
    }

    private MaintenanceManager(boolean useScheduleMode, String userId, String vin, int mileage, ScheduleCallback callback) {
        super(callback, MoparApp.b2cServicesUrl.startsWith("https://uat") || MoparApp.b2cServicesUrl.startsWith("https://test"));
        // Lets onResult read this request's cancelled flag, user id and VIN.
        callback.request = this;
        this.useScheduleMode = useScheduleMode;
        this.userId = userId;
        this.vin = vin;
        this.mileage = mileage;
    }

    private static class ScheduleCallback implements ResultCallback<MaintenanceInfo> {
        public MaintenanceManager request;

        @Override
        public void onResult(MaintenanceInfo info, Object error) {
            // A cancelled request returns without touching the static state, which by then belongs
            // to its replacement.
            if(!request.cancelled) {
                if (error == null && info != null) {
                    // Compare current vehicle mileage with last fetched server mileage
                    VehicleInfo currentVehicle = MoparApp.getInstance().getActiveVehicle();
                    // Server reading is behind the vehicle's mileage
                    if (currentVehicle != null && info.odometer < currentVehicle.currentMiles) {
                        // Fetch a new schedule at last updated mileage and swap callback to avoid showing old schedule
                        currentRequest = new MaintenanceManager(true, request.userId, request.vin, currentVehicle.currentMiles, this);
                        request = currentRequest;
                        currentRequest.execute();
                        return;
                    }
                    // Reached only on a successful parse whose odometer is at least the vehicle's
                    // mileage; it copies the cache that parseSchedule just filled.
                    saveMileage();
                }
                // Failures and null results are delivered as well, so every queued callback must
                // handle a null info.
                for (ResultCallback<MaintenanceInfo> callback : pendingCallbacks) {
                    callback.onResult(info, error);
                }
                pendingCallbacks.clear();
                requestInFlight = false;
                currentRequest = null;
            }
        }
    }

    /**
     * Example: the VIN matches cachedVin and the vehicle shows 30000 while the cached odometer is
     * 29500, so the result is true. With no active vehicle or an empty VIN it returns false.
     */
    public static boolean needsRefresh() {
        VehicleInfo vehicle = MoparApp.getInstance().getActiveVehicle();
        if(vehicle == null || vehicle.vin == null || vehicle.vin.isEmpty())
            return false;
        return (cachedSchedule == null || !vehicle.vin.equals(cachedVin) || vehicle.currentMiles != cachedSchedule.odometer);
    }

    @Override
    protected String getUrl() {
        // The mileage is written in decimal, so a fetchSchedule request carries uem=0.
        return (useScheduleMode ? scheduleUrl : storeMileageUrl)
                .replace("{0}", vin)
                .replace("{1}", Integer.toString(mileage))
                .replace("{2}", userId)
                .replace("{3}", org.apache.commons.lang3.StringUtils.deleteWhitespace(AuthService.getAccessToken()));
    }

    @Override
    protected void onBeforeRequest() {
        MoparApp app = MoparApp.getInstance();
        app.subscribePushChannel("Application_Timeout");
    }

    @Override
    protected Object parseResult(JSONObject json) {
        return parseSchedule(json);
    }

    @Override
    protected Object parseMetadata(JSONObject json) {
        // Returns null on success, the whole JSON object for any other status, and the exception
        // when msws_service or status is missing.
        try {
            String status = json.getJSONObject("msws_service").getString("status");
            if ("success".equals(status)) {
                return null; // No error
            }
            return json;
        } catch (Exception ex) {
            return ex;
        }
    }

    protected MaintenanceInfo parseSchedule(JSONObject json) {
        // Clearing the cache first means every failure path below leaves it empty, so needsRefresh
        // then returns true for a vehicle with a VIN.
        cachedVin = null;
        cachedSchedule = null;
        cachedTime = 0;
        try {
            MaintenanceInfo info = new MaintenanceInfo();
            JSONObject response = json.getJSONObject("msws_service");
            String status = response.getString("status");
            if ("success".equals(status)) {
                info.vin = response.getString("vin");
                info.userId = response.getString("user_id");
                info.recommendations = new ArrayList<>();
                JSONObject mileage = response.getJSONObject("maintenance_schedule");
                SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
                // Any string value yields 0. A value that is not an Integer makes the cast throw,
                // and the catch below returns null for the whole parse.
                Object futureMiles = mileage.get("future_maintenance_mileage");
                if(futureMiles instanceof String)
                    info.futureMileage = 0;
                else
                    info.futureMileage = (Integer) futureMiles;

                info.odometer = mileage.getInt("last_odometer_reading");
                info.lastReadingDate = GregorianCalendar.getInstance();
                // The date text must match MM-dd-yyyy; a parse failure also ends in the catch and
                // returns null.
                info.lastReadingDate.setTime(format.parse(mileage.getString("last_odometer_reading_date")));

                Object recommendationsObject = response.get("service_recommendation_future");
                // When this entry is not a JSON object, recommendations stays an empty list.
                if (recommendationsObject instanceof JSONObject) {
                    JSONArray recommendations = ((JSONObject) recommendationsObject).getJSONArray("service_rec");
                    for (int i = 0; i < recommendations.length(); i++) {
                        JSONObject item = recommendations.getJSONObject(i);
                        ServiceRecommendation recommendation = new ServiceRecommendation();
                        // Only the exact string "Y" marks a priority recommendation.
                        recommendation.priority = "Y".equals(item.getString("ser_rec_priority"));
                        recommendation.description = item.getString("ser_rec_desc");
                        info.recommendations.add(recommendation);
                    }
                }

                // Caches the VIN this request asked for, not info.vin from the response.
                cachedVin = vin;
                cachedSchedule = info;
                cachedTime = System.currentTimeMillis();
            } else {
                // Every non-success status returns null, but only "failure" logs its description.
                if (status.equals("failure")) {
                    String errorDescription = response.getString("error_desc");
                    Log.d("MileageAndMaintenance", "Request failed");
                    if (errorDescription != null) {
                        Log.d("MileageAndMaintenance", "Request error description: " + errorDescription);
                    }
                }
                return null;
            }
            return info;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Does nothing when there is no active vehicle or no cache. Otherwise it copies the cached
     * odometer and reading time onto the vehicle and persists both columns through the vehicles
     * provider, keyed by brand, model, year, language and market.
     */
    private static void saveMileage() {
        MoparApp app = MoparApp.getInstance();
        VehicleInfo vehicle = app.getActiveVehicle();
        if(vehicle != null && cachedSchedule != null) {
            vehicle.currentMiles = cachedSchedule.odometer;
            vehicle.lastMileageUpdate = cachedSchedule.lastReadingDate.getTimeInMillis();
            app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "current_miles", vehicle.currentMiles);
            app.vehiclesProvider.updateVehicleLong(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "last_mileage_update", vehicle.lastMileageUpdate);
        }
    }
}
