/*
 * Builds the query URL that changes an existing maintenance record through the service history
 * servlet, then reads its JSON reply. It sends the same parameters as AddServiceHistoryRequest,
 * plus servicehistoryid taken from record.title, and sets responsemode to U instead of I. The
 * stored user id and record are only read in getUrl, and both parse methods check the status
 * inside ncsvchstry_service.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.ApiRequestTask;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.MaintenanceRecord;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/** To update maintenance record through the web service. */
public class UpdateServiceHistoryRequest extends ApiRequestTask {
    private static final String baseUrl = MoparApp.b2cServicesUrl;
    private static final String servletUrl =
    	baseUrl + "/OAuthNcvhstws/OAuthNcvhstwsControllerServlet?";

    private String userId;
    private MaintenanceRecord record;

	@Override
	protected Object parseResult(JSONObject response) {
		return parseServiceId(response);
	}
	
	public UpdateServiceHistoryRequest(String userId, MaintenanceRecord record, 
			ResultCallback<String> callback) {
	    // Same flag rule as the add request: true only when the whole base URL matches either
	    // pattern.
	    super(callback, baseUrl.matches("https://uat.services.example")
	    || baseUrl.matches("https://test.services.example"));

	    this.userId = userId;
	    this.record = record;
	}
	
	@Override
	protected String getUrl() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");

		StringBuilder categoryIds = new StringBuilder();
		int categoryId = 0;
		// record.maintenanceItems must be non-null; the post-incremented counter puts a comma
		// before every id but the first.
		for (FilterCategory category : record.maintenanceItems) {
			if (categoryId++ > 0) categoryIds.append(',');
			categoryIds.append(category.getId());
		}
		
	    StringBuilder url = new StringBuilder();
	    url.append(servletUrl);
	    
	    try {
	    	url.append("action=ModifyServiceHistory");
	    	url.append('&').append("vin=").append(record.prefix);
	    	url.append('&').append("userid=").append(userId);
	    	// The record's title is sent as the id of the history entry to change.
	    	url.append('&').append("servicehistoryid=").append(record.title);
	    	// record.date must be non-null; it is formatted as a two-digit month, two-digit day
	    	// and four-digit year in the default time zone.
	    	url.append('&').append("servicedate=").
	    		append(dateFormat.format(record.date.getTime()));
	    	
	    	if (record.serviceProvider != null && !record.serviceProvider.isEmpty()) {
	    		url.append('&').append("serviceprovider=").
	    			append(URLEncoder.encode(record.serviceProvider, "UTF-8"));
	    	}
	    	
	    	if (record.location != null && !record.location.isEmpty()) {
	    		url.append('&').append("location=").
	    			append(URLEncoder.encode(record.location, "UTF-8"));
	    	}
	    	
	    	url.append('&').append("category=").append(categoryIds.toString());
	    	
	    	if (record.notes != null && !record.notes.isEmpty()) {
	    		url.append('&').append("servicedesc=").
	    			append(URLEncoder.encode(record.notes, "UTF-8").replace("%0A", "%20"));
	    	}
	    	
	    	url.append('&').append("odometer=").append(Integer.toString(record.mileage));
	    	
	    	url.append('&').append("responsetype=json");
	 		url.append('&').append("responsemode=U");
	 		url.append('&').append("OAuth_appid=secure");
	 		// deleteWhitespace removes every whitespace character from the token before it is
	 		// appended.
	 		url.append('&').append("OAuth_token=").
	 			append(org.apache.commons.lang3.StringUtils.deleteWhitespace(AuthService.getAccessToken()));
	    } catch (UnsupportedEncodingException e) {
	    	throw new AssertionError("UTF-8 not supported");
	    }
		
		return url.toString();
	}
    
	
    @Override
    protected void onBeforeRequest() {
        MoparApp app = MoparApp.getInstance();
        app.subscribePushChannel("Application_Timeout");
    }
    
    protected String parseServiceId(JSONObject response) {
    	String serviceId = null;
    	
		try {
			JSONObject data = response.getJSONObject("ncsvchstry_service");
			String status = data.getString("status");
			if ("success".equals(status)) {
				serviceId = data.getString("service_id");
			}
		} catch (Exception e) {
			serviceId = null;
		}
		
		return serviceId;
    }
	
	
	@Override
	protected Object parseMetadata(JSONObject response) {
		// Starts as the whole response, so any status other than success returns that response as
		// the error. A success status clears it to null, and a missing object or key returns the
		// caught exception. A success reply without service_id therefore gives null metadata but a
		// null id from parseResult.
		Object error = response;
		try {
			JSONObject data = response.getJSONObject("ncsvchstry_service");
			String status = data.getString("status");
			if ("success".equals(status)) error = null;
		} catch (Exception e) {
			error = e;
		}
		return error;
	}
}
