/*
 * Calls the account web services over HTTPS with the current OAuth access token and turns their
 * JSON replies into a user id, a profile or the user's vehicles. Each request is a blocking GET
 * that needs a 200 response; any other status, a missing token or argument, or any exception
 * yields null. getUserVehicles also writes what it finds into the app's local vehicle store. It
 * matches each reply entry against the app's vehicle catalog first and falls back to addVehicle's
 * VIN lookup. Android throws NetworkOnMainThreadException for network use on the main thread, so
 * these methods must be called from a background thread.
 */
package com.obdaren.mopar.ownersapp.api;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.myvehicles.ItemRequest;
import com.obdaren.mopar.ownersapp.myvehicles.VinLookupTask;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnersApi {
    /**
     * Discards every message, so the log calls in this class have no effect.
     */
    private static void log(String msg) {
    }

    /**
     * Looks up the account uid for an email. Returns null without any request when the email or
     * the access token is null. Also returns null on a non-200 status, an unreadable body or a
     * missing key; exceptions go to Crashlytics instead of being thrown.
     */
    public static String getUserId(String email) {
        String result = null;
        HttpsURLConnection urlConnection = null;
        String oAuth_token = AuthService.getAccessToken();
        if(email == null || oAuth_token == null) return result;
        
        try {
            String urlStr = MoparApp.b2cServicesUrl
                    + String.format("/OAuthlnrws/LDAPvalidationServlet?appID=YOUR_APP_ID&PRF_EMAIL=%s&ldapValFlag=2&country=us&language=en&OAuth_appid=secure&OAuth_token=%s",
                    URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(oAuth_token, "UTF-8")) ;
            URL url = new URL(urlStr);
            log("getUserId url: " + urlStr);
        
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
      
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Accept", "application/json");
        
            urlConnection.connect();
            log("getUserId code: " + Integer.toString(urlConnection.getResponseCode()));
            // Any status other than 200 ends the call before the body is read, and finally still
            // disconnects.
            if(urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) return result;
        
            InputStream is = urlConnection.getInputStream();
            
            String responseStr = CommonUtils.readStream(is);
            JSONObject entity = new JSONObject(responseStr);
            log("getUserId responce: " + entity.toString(6));
            JSONObject lnr_service = null;
            // the key may come with a trailing space
            try {
                lnr_service = entity.getJSONObject("lnr_service ");
            } catch (JSONException ex) {
                // If the padded key is absent, the plain key is tried. If that is absent too, the
                // exception reaches the outer catch and the result stays null.
                lnr_service = entity.getJSONObject("lnr_service");
            }
            // getString throws when uid is missing, so a service object without uid still yields
            // null.
            result = lnr_service.getString("uid");
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.getInstance();
            com.crashlytics.android.Crashlytics.logException(e);
            log("getUserId exception: " + e.getMessage());
        } finally {
            // Runs on every exit path, including the early return on a bad status.
            if (urlConnection != null)  urlConnection.disconnect();
        }
        
        return result;
    }

    /**
     * Fetches the full profile for a uid such as the one getUserId returns, and copies each field
     * of the service object into a new UserSession. Every key read below must be present.
     * getString and getBoolean throw on a missing key, and the method then returns null rather
     * than a partly filled session.
     */
    public static UserSession getUserProfile(String uid) {
        HttpsURLConnection urlConnection = null;
        String oAuth_token = AuthService.getAccessToken();
        if(uid == null || oAuth_token == null) return null;
        try {
            URL url = new URL(MoparApp.b2cServicesUrl
                    + String.format("/OAuthlnrws/GetProfileServlet?appID=YOUR_APP_ID&USERNAME=%s&OAuth_appid=secure&OAuth_token=%s",
                    URLEncoder.encode(uid, "UTF-8"), URLEncoder.encode(oAuth_token, "UTF-8")));
            log("getUserProfile url: " + url);
            
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
          
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Accept", "application/json");
            
            urlConnection.connect();
            log("getUserProfile code: " + Integer.toString(urlConnection.getResponseCode()));
            if(urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
            
            InputStream is = urlConnection.getInputStream();
            String responseStr = CommonUtils.readStream(is);
            JSONObject entity = new JSONObject(responseStr);
            log("getUserProfile responce: " + entity.toString(6)); 
            JSONObject lnr_service = null;
            // the key may come with a trailing space
            try {
                lnr_service = entity.getJSONObject("lnr_service ");
            } catch (JSONException ex) {
                lnr_service = entity.getJSONObject("lnr_service");
            }
            UserSession us = new UserSession();
            us.vehicleMaker3 = lnr_service.getString("vehicleMaker3");
            us.uid = lnr_service.getString("uid");
            us.vehicleMaker2 = lnr_service.getString("vehicleMaker2");
            us.vehicleMaker1 = lnr_service.getString("vehicleMaker1");
            us.vehicleMaker1 = lnr_service.getString("vehicleMaker1");
            us.loginTime = lnr_service.getString("loginTime");
            us.vehicleMaker5 = lnr_service.getString("vehicleMaker5");
            us.b2CUserProfileDisabledDate = lnr_service.getString("b2CUserProfileDisabledDate");
            us.vehicleMaker4 = lnr_service.getString("vehicleMaker4");
            us.workAreaCode = lnr_service.getString("workAreaCode");
            us.state = lnr_service.getString("state");
            us.lastname = lnr_service.getString("lastname");
            us.workPhoneNumber = lnr_service.getString("workPhoneNumber");
            us.homePhoneNumber = lnr_service.getString("homePhoneNumber");
            us.profileChange = lnr_service.getString("profileChange");
            us.mobilePhoneNumber = lnr_service.getString("mobilePhoneNumber");
            us.city = lnr_service.getString("city");
            us.title = lnr_service.getString("title");
            us.zip4 = lnr_service.getString("zip4");
            us.poBox = lnr_service.getString("poBox");
            us.preferedContactMethod = lnr_service.getString("preferedContactMethod");
            us.faxAreaCode = lnr_service.getString("faxAreaCode");
            us.mobileAreaCode = lnr_service.getString("mobileAreaCode");
            us.pwdQuestion2 = lnr_service.getString("pwdQuestion2");
            us.faxPhoneNumber = lnr_service.getString("faxPhoneNumber");
            us.middleName = lnr_service.getString("middleName");
            us.zip = lnr_service.getString("zip");
            // Read as a boolean; getBoolean also accepts the strings "true" and "false" but throws
            // for any other value.
            us.status = lnr_service.getBoolean("status");
            us.privacyConsent = lnr_service.getString("privacyConsent");
            us.preferedLanguage = lnr_service.getString("preferedLanguage");
            us.emeaStatus = lnr_service.getString("emeaStatus");
            us.firstname = lnr_service.getString("firstname");
            us.addressLine2 = lnr_service.getString("addressLine2");
            us.suffix = lnr_service.getString("suffix");
            us.addressLine1 = lnr_service.getString("addressLine1");
            us.userNickName = lnr_service.getString("userNickName");
            us.country = lnr_service.getString("country");
            us.picture = lnr_service.getString("picture");
            us.pwdQuestion = lnr_service.getString("pwdQuestion");
            us.pwdQuestionAnswer2 = lnr_service.getString("pwdQuestionAnswer2");
            us.email = lnr_service.getString("email");
            us.socialId = lnr_service.getString("socialId");
            us.pwdQuestionAnswer = lnr_service.getString("pwdQuestionAnswer");
            us.homePhoneAreaCode = lnr_service.getString("homePhoneAreaCode");    
        
            return us;
        } catch (SocketTimeoutException e) {
            MoparApp.getInstance().subscribePushChannel("Application_Timeout");
            com.crashlytics.android.Crashlytics.getInstance();
            com.crashlytics.android.Crashlytics.logException(e);
            log("getUserProfile exception: " + e.getMessage());
        }catch (Exception e) {
            com.crashlytics.android.Crashlytics.getInstance();
            com.crashlytics.android.Crashlytics.logException(e);
            log("getUserProfile exception: " + e.getMessage());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        
        return null;
    }

    /**
     * Downloads the vehicles registered to this email and stores new ones locally. Returns null
     * when the email or token is null, the status is not 200, or any exception occurs. Otherwise
     * it returns only the vehicles inserted by this call, which is empty when the reply's status
     * is not success or every vehicle was already stored. Inserts made before an exception stay in
     * the store even though null is returned.
     */
    public static ArrayList<VehicleInfo> getUserVehicles(MoparApp app, String email) {
        
        String oAuth_token = AuthService.getAccessToken();
      
        if(email == null || oAuth_token == null) return null;
        ArrayList<VehicleInfo> vehicles = new ArrayList<VehicleInfo>();

        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(MoparApp.b2cServicesUrl
                    + String.format("/OAuthOcuws/OAuthOcuwsControllerServlet?action=REQUESTVEHICLE&userId=%s&service=json&OAuth_appid=secure&OAuth_token=%s",
                    URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(oAuth_token, "UTF-8")));
            log("getUserVehicles url: " + url);
        
            MoparApp mopar = MoparApp.getInstance();
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
          
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Accept", "application/json");
            
            urlConnection.connect();
            log("getUserVehicles code: " + Integer.toString(urlConnection.getResponseCode()));
            if(urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;

            InputStream is = urlConnection.getInputStream();
            String responseStr = CommonUtils.readStream(is);
            log("getUserVehicles responce: " + responseStr);
            JSONObject entity = new JSONObject(responseStr);
            JSONObject ocu_service = entity.getJSONObject("ocu_service");
            
            String status = null;
            // The status is read from "status" or, failing that, "Status". With neither key,
            // status stays null and nothing is added.
            if(ocu_service.has("status"))status = ocu_service.getString("status");
            else if(ocu_service.has("Status"))status = ocu_service.getString("Status");
            
            boolean added = false;
            // matches with this plain pattern needs the whole value to be exactly success, so
            // "Success" or "success " do not match.
            if(status != null && status.matches("success")){
                String customerId = ocu_service.getString("customerId");
                
                JSONArray array = ocu_service.getJSONArray("owner_vehicle_info");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject vehicle_details = array.getJSONObject(i).getJSONObject("vehicle_details");
                    
                    // A model_year that is not an integer string throws NumberFormatException,
                    // which ends the whole loop through the outer catch.
                    int model_year = Integer.parseInt(vehicle_details.getString("model_year"));
                    String vehicle_brand = vehicle_details.getString("vehicle_brand");
                    String vehicle_desc = vehicle_details.getString("vehicle_desc");
                    String VIN = vehicle_details.getString("VIN");
                    vehicle_details.getString("purchase_date");
                    String dealerName = vehicle_details.getString("asgnDealerName");
                
                    // Turns the description into a catalog model key: " Model One " trims to
                    // "Model One" and becomes "Model_One".
                    String modelKey = vehicle_desc.trim().replaceAll(" ", "_");
                    boolean fnd = false;
                    for(int j = 0; j < mopar.vehicles.size(); j++){
                        VehicleInfo vi = mopar.vehicles.get(j);
                        // A catalog entry matches when the year is equal, the reply's brand begins
                        // with the entry's brand and the model equals the key, with brand and
                        // model compared ignoring case. For example, reply brand "Xyz Trucks"
                        // matches catalog brand "xyz". Only the first match is used because of the
                        // break below.
                        if (vi.year != model_year || !vehicle_brand.toLowerCase(Locale.ENGLISH).startsWith(vi.brand.toLowerCase(Locale.ENGLISH)) || !vi.model.toLowerCase(Locale.ENGLISH).equals(modelKey.toLowerCase(Locale.ENGLISH)))continue;
                        fnd = true;
                        // The catalog object itself is filled in and inserted, so the returned
                        // list and the catalog share that object.
                        if(!app.vehiclesProvider.hasVehicle(vi.id)){
                            vi.flags = 0;
                            vi.vin = VIN;
                            vi.userId = email;
                            vi.customerId = customerId;
                            vi.assignedDealerName = dealerName;
                            vehicles.add(vi);
                            app.vehiclesProvider.insertVehicle(vi, false, 8);
                        }else if(MoparApp.knownIds != null && MoparApp.knownIds.contains(email)){
                            app.vehiclesProvider.updateVehicleString(vi.brand, vi.model, vi.year, vi.language, vi.market, "customer_id", customerId);
                            added = true;
                        }
                        break;
                    }
                    // With no catalog match the VIN lookup is tried. If it also fails, a
                    // placeholder with brand and model "na" and status 6 is stored, so the vehicle
                    // still appears.
                    if(!fnd && !addVehicle(app, vehicles, VIN, email, dealerName, customerId)){
                        VehicleInfo vi = new VehicleInfo();
                        vi.status = 6;
                        vi.description = vehicle_desc;
                        vi.model = "na";
                        vi.brandDisplay = vehicle_brand;
                        vi.brand = "na";
                        vi.vin = VIN;
                        vi.userId = email;
                        vi.customerId = customerId;
                        vi.year = model_year;
                        // -Math.abs of a hash is never positive: even for Integer.MIN_VALUE, whose
                        // abs stays negative, the negation stays MIN_VALUE. So this random id is
                        // always zero or below.
                        vi.id = -Math.abs(UUID.randomUUID().hashCode());
                        vehicles.add(vi);
                        app.vehiclesProvider.insertVehicle(vi, false, 6);
                    }
                }
                
                // After a customer_id update, the active vehicle is refreshed, known ids are
                // pruned and the main screen menu is rebuilt.
                if(added){
                    MoparApp.getInstance().refreshActiveVehicle();
                    ArrayList<VehicleInfo> vehicles2 = mopar.vehiclesProvider.getVehicles();
                    if(MoparApp.knownIds != null && !MoparApp.knownIds.isEmpty()){
                        // A known id is removed when none of the stored vehicles passes the filter
                        // below for it. known is used as a regular expression against each
                        // vehicle's userId.
                        for(String known : MoparApp.knownIds){
                            int count = 0;
                            for(VehicleInfo vi : vehicles2){
                                if(vi.userId == null || !vi.userId.matches(known) || vi.vin == null || !vi.vin.isEmpty() || vi.customerId != null && !vi.customerId.isEmpty())continue;
                                count++;
                            }
                            if(count == 0)MoparApp.knownIds.remove(known);
                        }
                    }
                    
                    if(MainAct.isActive && MainAct.instance != null){
                        // runOnUiThread runs the update at once when already on the UI thread and
                        // otherwise posts it there. It reads the active vehicle's VIN at that
                        // moment.
                        MainAct.instance.runOnUiThread(new Runnable(){
                            public void run() {
                                MainAct.instance.addMainMenuItems(MoparApp.getInstance().getActiveVehicle().vin);
                            }
                        });
                    }
                }
            }else if(status != null && status.matches("failure")){
                log("getUserVehicles failure");
            }
        } catch (SocketTimeoutException e) {
            // A timeout also subscribes to the "Application_Timeout" push channel. Both catches
            // return null and discard the partly built list.
            MoparApp.getInstance().subscribePushChannel("Application_Timeout");
            log("getUserVehicles exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }catch (Exception e) {
            log("getUserVehicles exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null)  urlConnection.disconnect();
        }
        
        return vehicles;
    }

    /**
     * Resolves a VIN through VinLookupTask and stores the result. Returns true only when the
     * lookup gives an item with count 3, whether the vehicle was new or already stored. On false
     * the caller creates a placeholder.
     */
    public static boolean addVehicle(MoparApp app, ArrayList<VehicleInfo> vehicles, String VIN, String email, String dealerName, String customerId){
        boolean added = false;
        ItemRequest itReq = VinLookupTask.lookupVin(VIN);
        
        if (itReq != null && itReq.count == 3 && itReq.item != null) {
            added = true;
            // A new vehicle gets the account fields, the VIN assignment and an insert, and joins
            // the caller's list. A vehicle already stored only has its customer_id updated and is
            // not added to the list.
            if(!app.vehiclesProvider.hasVehicle(itReq.item.id)){
                itReq.item.flags = 0;
                itReq.item.vin = VIN;
                itReq.item.userId = email;
                itReq.item.customerId = customerId;
                itReq.item.assignedDealerName = dealerName;
                VinLookupTask.assignVin(itReq, VIN);
                vehicles.add(itReq.item);
                app.vehiclesProvider.insertVehicle(itReq.item, false, 8);
            }else app.vehiclesProvider.updateVehicleString(itReq.item.brand, itReq.item.model, itReq.item.year, itReq.item.language, itReq.item.market, "customer_id", customerId);
        }
        
        return added;
    }

}
