/*
 * Fetches a vehicle's service history by VIN from the older VSI service and turns it into
 * MaintenanceRecord objects. parseResult returns the list built by parseHistoryList, and
 * parseMetadata reads the same status fields, so both agree on which replies count as failures. A
 * reply with status success, or with an Error_Code of "2000", is treated as valid, and in the
 * second case the list is empty. Any other reply gives a null list with the whole JSON as
 * metadata, and a parse error gives a null list with the exception as metadata.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.ApiRequestTask;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.MaintenanceRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceHistoryLegacyRequest extends ApiRequestTask {
  private static final String baseUrl = MoparApp.b2cServicesUrl;
  private static final String legacyUrlTemplate = baseUrl + "/OAuthsvchstws/OAuthSvchstwsControllerServlet?action=viewservicehistory&vin={0}&infotype=servicehistory&responsetype=json&OAuth_appid=secure&OAuth_token={1}";

  private String vin;

  public ServiceHistoryLegacyRequest(String vin, ResultCallback<List<MaintenanceRecord>> callback) {
    super(callback, baseUrl.matches("https://uat.api.example") || baseUrl.matches("https://test.api.example"));

    this.vin = vin;
  }

  @Override
  protected String getUrl() {
    return legacyUrlTemplate.replace("{0}", vin).replace("{1}", org.apache.commons.lang3.StringUtils.deleteWhitespace(AuthService.getAccessToken()));
  }

  @Override
  protected void onBeforeRequest() {
    MoparApp.getInstance().subscribePushChannel("Application_Timeout");
  }

  protected List<MaintenanceRecord> parseHistoryList(JSONObject result) {
    List<MaintenanceRecord> history = null;
    
    try {
      // The list is created before parsing, so an Error_Code of "2000" returns it empty rather
      // than null.
      history = new ArrayList<MaintenanceRecord>();   
      JSONObject vsiService = result.getJSONObject("VSI_Service");
    
      String status = vsiService.getString("Status");
      if ("success".equals(status)) {
        JSONObject history1 = vsiService.getJSONObject("Vehicle_Service_History");
      JSONArray details1 = null;
      JSONObject details2 = null;
      
      // Service_Details may be an array or a single object, so its type is checked before it is
      // read. Any other type leaves the list empty.
      Object temp = history1.get("Service_Details");
      if (temp instanceof JSONArray) {
        details1 = history1.getJSONArray("Service_Details");
      } else if (temp instanceof JSONObject) {
        details2 = history1.getJSONObject("Service_Details");
      }
        
      if (details1 != null) {
        for (int i = 0; i < details1.length(); i++) {
          JSONObject details = details1.getJSONObject(i);
          MaintenanceRecord rec = parseRecord(details);
          history.add(rec);
        }
      } else if (details2 != null) {
        MaintenanceRecord rec = parseRecord(details2);
        history.add(rec);
      }
      } else {
        String vsiError = vsiService.getString("Error_Code");
        if (!"2000".equals(vsiError)) {
          history = null;
        }
      }
    } catch (Exception e) {
      // An exception in any one record, such as a missing field or a date that cannot be parsed,
      // discards the whole list and not just that record.
      history = null;
    }
    
    return history;
  }

  protected MaintenanceRecord parseRecord(JSONObject details) throws ParseException, JSONException {
    MaintenanceRecord rec = new MaintenanceRecord();
    
    rec.prefix = vin;
    rec.title = details.getString("RepairOrder_Number");

    // Calendar's getInstance factory gives a calendar in the default time zone and locale, and
    // only its time is then set from the parsed date.
    rec.date = GregorianCalendar.getInstance();
    String dateStr = details.getString("Service_Date");
    // The date is read as month, day and four-digit year with the English locale. Text it cannot
    // parse throws ParseException.
    SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
    rec.date.setTime(format.parse(dateStr));
    
    JSONObject temp = details.getJSONObject("Labor_Details");
    List<String> itemStr = new ArrayList<String>();
    
    JSONArray details1 = null;
    try {
      // Labor may be an array or a single object. getJSONArray throws on an object, that exception
      // is swallowed, and the object form is tried next. If neither form is present, the record
      // has no services.
      details1 = temp.getJSONArray("Labor");
    } catch (Exception e) {
    }
    JSONObject details2 = null;
    
    if (details1 != null) {
      for (int i = 0; i < details1.length(); i++) {
        JSONObject labor = details1.getJSONObject(i);
        itemStr.add(labor.getString("Service_Desc"));
      }
    } else {
      try {
        details2 = temp.getJSONObject("Labor");
      } catch (Exception e) {
      }
      if (details2 != null) {
        itemStr.add(details2.getString("Service_Desc"));
      }
    }
    
    rec.servicesPerformed = itemStr;
    
    // Every record built here is marked not synced, while ServiceHistoryRequest marks its records
    // synced.
    rec.synced = false;
    
    rec.location = details.getString("Dealer_City") + ", " + details.getString("Dealer_State");

    rec.serviceProvider = details.getString("Dealer_Name");
    rec.mileage = details.getInt("Odometer");
    
    return rec;
  }

  @Override
  protected Object parseMetadata(JSONObject result) {
    Object metadata;
    try {
      JSONObject vsiService = result.getJSONObject("VSI_Service");
      
      String status = vsiService.getString("Status");
      if ("success".equals(status)) {
        metadata = null;
      } else {
        String vsiError = vsiService.getString("Error_Code");
        if ("2000".equals(vsiError)) {
          metadata = null;
        } else {
          metadata = result;
        }
      }
    } catch (Exception e) {
      metadata = e;
    }
    
    return metadata;
  }

  @Override
  protected Object parseResult(JSONObject result) {
    return parseHistoryList(result);
  }
}
