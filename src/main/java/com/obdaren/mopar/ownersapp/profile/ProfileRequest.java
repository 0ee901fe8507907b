/*
 * Fetches the signed-in user's profile. getUrl fills the user name and current access token into
 * the profile service URL, and parseResult turns the JSON reply into a UserProfile. A parsing
 * failure leaves the result null and records the exception, which parseMetadata returns.
 */
package com.obdaren.mopar.ownersapp.profile;

import android.net.Uri;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.ApiRequestTask;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.UserProfile;

import org.json.JSONObject;

public class ProfileRequest extends ApiRequestTask
{
	private static final String serverUrl = MoparApp.b2cServicesUrl;
	private static final String profileUrlTemplate = serverUrl + "/OAuthlnrws/GetProfileServlet?appID=YOUR_APP_ID&USERNAME={0}&OAuth_appid=YOUR_OAUTH_APP_ID&OAuth_token={1}";
	
	private String userName;
	
	private Exception error;

	@Override
	protected Object parseResult(JSONObject json)
	{
		return parseProfile(json);
	}
	
	public ProfileRequest(String userName, ResultCallback<UserProfile> callback)
	{
		// The flag is true only when the services URL fully matches one of the two patterns.
		// matches treats each pattern as a regular expression.
		super(callback, (serverUrl.matches("https://uat.b2c-services.example") || serverUrl.matches("https://test.b2c-services.example")));
		
		this.userName = userName;
	}
	
	@Override
	protected String getUrl()
	{
		// With no access token the URL is null. Otherwise the placeholders are filled by plain
		// text replacement, with the user name URL-encoded and all whitespace removed from the
		// token.
		return (AuthService.getAccessToken() != null) ? profileUrlTemplate.replace("{0}", Uri.encode(userName)).replace("{1}", org.apache.commons.lang3.StringUtils.deleteWhitespace(AuthService.getAccessToken())) : null;
	}
	  
	@Override
	protected void onBeforeRequest() { MoparApp.getInstance().subscribePushChannel("Application_Timeout"); }
	
	protected UserProfile parseProfile(JSONObject json)
	{
		UserProfile profile = null;
		
		try
		{
			// A reply whose status is false, or that lacks any listed key, ends in the catch block
			// with a null profile.
			JSONObject serviceJson = json.getJSONObject("lnr_service");
			
			profile = new UserProfile();
			
			boolean status = serviceJson.getBoolean("status");
			if (status)
			{
				profile.userId = serviceJson.getString("uid");
				profile.firstName = serviceJson.getString("firstname");
				profile.middleName = serviceJson.getString("middleName");
				profile.lastName = serviceJson.getString("lastname");
				// The area code is followed directly by the number, e.g. "313" and "5550100" give
				// "3135550100".
				profile.phoneNumber = serviceJson.getString("homePhoneAreaCode") + serviceJson.getString("homePhoneNumber");
				profile.email = serviceJson.getString("email");
				profile.addressLine1 = serviceJson.getString("addressLine1");
				profile.addressLine2 = serviceJson.getString("addressLine2");
				profile.city = serviceJson.getString("city");
				profile.state = serviceJson.getString("state");
				profile.zip = serviceJson.getString("zip");
			}
			else
			{
				throw new Exception("Call failed");
			}
		}
		catch (Exception e)
		{
			profile = null;
			
			// Stored on the task and never cleared; parseMetadata returns it.
			this.error = e;
		}
		
		return profile;
	}

	@Override
	protected Object parseMetadata(JSONObject json) { return error; }
}
