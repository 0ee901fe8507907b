/*
 * Builds an authenticated call that deletes one service-history entry for a vehicle and reads the
 * reply's status. getUrl fills the template from the constructor's three ids and the current
 * access token. parseMetadata and parseResult both read the ncsvchstry_service object: a success
 * status gives null metadata and the returned service_id as the result, while any other status
 * leaves the result null.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.ApiRequestTask;
import com.obdaren.mopar.ownersapp.common.ResultCallback;

import org.json.JSONObject;

public class DeleteServiceHistoryRequest extends ApiRequestTask {
  private static final String baseUrl = MoparApp.b2cServicesUrl;
  /**
   * Placeholders {0} to {3} each appear once and are filled by getUrl with plain String.replace,
   * so the values go in exactly as given.
   */
  private static final String deleteUrlTemplate = baseUrl + "/OAuthNcvhstws/OAuthNcvhstwsControllerServlet?action=DeleteServiceHistory&vin={0}&userid={1}&servicehistoryid={2}&responsetype=json&responsemode=D&OAuth_appid=secure&OAuth_token={3}";

  private String vin;
  private String userId;
  private String serviceHistoryId;
  
  public DeleteServiceHistoryRequest(String userId, String vin, String serviceId, ResultCallback<String> callback) {
    // The second argument is true only when the whole base URL matches one of two fixed patterns,
    // since String.matches must match the entire string.
    super(callback, baseUrl.matches("https://uat.api.example") || baseUrl.matches("https://test.api.example"));

    this.vin = vin;
    this.userId = userId;
    this.serviceHistoryId = serviceId;
  }

  @Override
  protected String getUrl() {
    return deleteUrlTemplate
        .replace("{0}", vin)
        .replace("{1}", userId)
        .replace("{2}", serviceHistoryId)
        .replace("{3}", org.apache.commons.lang3.StringUtils.deleteWhitespace(AuthService.getAccessToken()));
  }

  @Override
  protected void onBeforeRequest() {
    MoparApp.getInstance().subscribePushChannel("Application_Timeout");
  }

  protected String parseServiceId(JSONObject result) {
    String serviceId = null;
    
    try {
      JSONObject service = result.getJSONObject("ncsvchstry_service");

      String status = service.getString("status");
      if ("success".equals(status)) {
        serviceId = service.getString("service_id");
      }
    } catch (Exception e) {
      serviceId = null;
    }
    
    return serviceId;
  }

  @Override
  protected Object parseMetadata(JSONObject result) {
    Object metadata;
    try {
      metadata = result;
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
    return parseServiceId(result);
  }
}
