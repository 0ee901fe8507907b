/*
 * Fetches a user's service history for a vehicle from the ncsvchstry service and turns it into
 * MaintenanceRecord objects. On a success reply, parseHistoryList first rebuilds the global
 * FilterCategory registry from the reply's category list, which the filter screen's
 * FilterCategory.getAll also reads. It then parses each record and resolves the record's category
 * ids against that registry. parseMetadata returns null for status success, the whole JSON for any
 * other status, and the exception when the reply cannot be read. parseResult gives a null list in
 * both failure cases.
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

public class ServiceHistoryRequest extends ApiRequestTask {
  private static final String baseUrl = MoparApp.b2cServicesUrl;
  private static final String historyUrlTemplate = baseUrl + "/OAuthNcvhstws/OAuthNcvhstwsControllerServlet?action=ViewServiceHistory&vin={0}&userid={1}&responsetype=json&responsemode=s&OAuth_appid=secure&OAuth_token={2}";

  private String vin;
  private String userId;

  public ServiceHistoryRequest(String vin, String userId, ResultCallback<List<MaintenanceRecord>> callback) {
    super(callback, baseUrl.matches("https://uat.api.example") || baseUrl.matches("https://test.api.example"));

    this.vin = vin;
    this.userId = userId;
  }

  @Override
  protected String getUrl() {
    return historyUrlTemplate.replace("{0}", vin).replace("{1}", userId).replace("{2}", org.apache.commons.lang3.StringUtils.deleteWhitespace(AuthService.getAccessToken()));
  }

  @Override
  protected void onBeforeRequest() {
    MoparApp.getInstance().subscribePushChannel("Application_Timeout");
  }

  protected List<MaintenanceRecord> parseHistoryList(JSONObject result) {
    List<MaintenanceRecord> history = null;
    
    try {
      history = new ArrayList<MaintenanceRecord>();
      
      JSONObject service = result.getJSONObject("ncsvchstry_service");
      String status = service.getString("status");
      if ("success".equals(status)) {
          JSONArray categoryArray = service.getJSONObject("service_category_list").getJSONArray("service_category_details");
          // The registry is cleared and refilled before any record is parsed, because parseRecord
          // resolves category ids through findById. A missing category list throws on the line
          // above, before the clear, so the old registry stays in place.
          FilterCategory.clearRegistry();
          for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject categoryJson = categoryArray.getJSONObject(i);
            int id = categoryJson.getInt("service_category_id");
            String description = categoryJson.getString("service_category_desc");

            FilterCategory category = new FilterCategory(id, description);
            FilterCategory.register(category);
          }
          
          // The vin taken from the reply, not the one passed in, becomes the prefix of each
          // record.
          String header = service.getString("vin");
          JSONObject records = null;
          JSONArray details1 = null;
          JSONObject details2 = null;
    
          // A missing service_history_records object is not treated as an error: the list comes
          // back empty.
          try {
            records = service.getJSONObject("service_history_records");
          } catch (Exception e) {}
  
          if (records != null && records.has("service_details")) {
            // service_details may be an array or a single object. Both reads are tried, the one
            // that fails is ignored, and the array wins if both succeed.
            try {
              details1 = records.getJSONArray("service_details");
            } catch (Exception e) {}
      
            try {
              details2 = records.getJSONObject("service_details");
            } catch (Exception e) {}
      
            if (details1 != null) {
              for (int i = 0; i < details1.length(); i++) {
                JSONObject serviceJson = details1.getJSONObject(i);
                MaintenanceRecord rec = parseRecord(serviceJson, header);
                history.add(rec);
              }
            } else if (details2 != null) {
              MaintenanceRecord rec = parseRecord(details2, header);
              history.add(rec);
            }
          }
        } else {
          history = null;
        }
    } catch (Exception e) {
      // Any exception, including one from a single bad record or an unparsable category id, makes
      // the whole result null.
      history = null;
    }
    return history;
  }

  private static MaintenanceRecord parseRecord(JSONObject details, String header) throws ParseException, JSONException {
    MaintenanceRecord rec = new MaintenanceRecord();

    rec.prefix = header;
    rec.title = details.getString("service_id");

    String categoryStr = details.getString("service_category");
    // service_category holds comma-separated numeric ids. For example, "3,7" calls findById(3) and
    // then findById(7). Any extra text around a comma, such as a space, makes parseInt throw.
    String[] categoryIds = categoryStr.split(",");
    List<FilterCategory> categories = new ArrayList<FilterCategory>();
    for (int i = 0; i < categoryIds.length; i++) {
      categories.add(FilterCategory.findById(Integer.parseInt(categoryIds[i])));
    }
    rec.maintenanceItems = categories;

    rec.date = GregorianCalendar.getInstance();
    String dateStr = details.getString("service_date");
    SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
    rec.date.setTime(format.parse(dateStr));

    rec.location = details.getString("location");

    rec.synced = true;

    rec.mileage = details.getInt("odometer_reading");

    rec.serviceProvider = details.getString("service_provider");
    rec.notes = details.getString("service_desc");
    // A service_desc that reads as the literal text {} is stored as empty notes.
    if ("{}".equals(rec.notes)) {
      rec.notes = "";
    }
    return rec;
  }

  @Override
  protected Object parseMetadata(JSONObject result) {
    Object metadata;
    try {
      metadata = result;
      List<MaintenanceRecord> history = new ArrayList<MaintenanceRecord>();
      
      JSONObject service = result.getJSONObject("ncsvchstry_service");
      String status = service.getString("status");
      if ("success".equals(status)) {
        metadata = null;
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
