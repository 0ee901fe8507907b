/*
 * Builds the GET URL for the temporary-password service from the configured base URL and a
 * URL-encoded e-mail, and turns the JSON reply into a Boolean for the ResultCallback.
 * ApiRequestTask calls getUrl to make the request and parseResult to read the reply.
 */
package com.obdaren.mopar.ownersapp.splash;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.ApiRequestTask;
import com.obdaren.mopar.ownersapp.common.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * This requests a temporary password.
 * <p/>
 * This request calls the remote tempPassword service for an e-mail address and reports the
 * returned status.
 *
 */
public class TempPasswordRequest extends ApiRequestTask {

	private static final String baseUrl = MoparApp.b2cServicesUrl;

	/**
	 * The path already contains a query string, so getUrl appends every further parameter with
	 * "&".
	 */
	private static final String tempPasswordUrl = TempPasswordRequest.baseUrl + "/OAuthlnrws/GetTempPwdServlet?appID=YOUR_APP_ID";

	private String email;

	/**
	 * A {@link TempPasswordRequest} requests a temporary password from the b2c server.
	 *
	 * @param email    the e-mail address for which we are requesting a temporary password
	 * @param callback the callback to be invoked after the request is completed
	 */
	public TempPasswordRequest( String email, ResultCallback<Boolean> callback ) {

		// String.matches needs the whole base URL to match the pattern, so one of these hosts with
		// a trailing path or slash yields false.
		super( callback, baseUrl.matches( "https://uat.services.example" ) ||
				baseUrl.matches( "https://test.services.example" ) );

		this.email = email;
	}

	/* (non-Javadoc)
	 * @see com.obdaren.mopar.ownersapp.common.ApiRequestTask#getUrl()
	 */
	@Override
	protected String getUrl() {
		StringBuilder url = new StringBuilder();
		url.append( tempPasswordUrl );
		try {
			url.append( "&PRF_EMAIL=" );
			url.append( URLEncoder.encode( email, "UTF-8" ) );
			url.append( "&OAuth_appid=YOUR_OAUTH_APP_ID" );
		}
		catch ( UnsupportedEncodingException e ) {
			// Nothing to do here.
		}
		return url.toString();
	}

	/**
	 * Reads lnr_service.status. A missing object, a missing key or a non-boolean value all give
	 * false rather than an exception.
	 */
	protected Boolean parseStatus( JSONObject json ) {
		Boolean status;
		try {
			JSONObject header = json.getJSONObject( "lnr_service" );
			status = header.getBoolean( "status" );
		}
		catch ( Exception e ) {
			status = false;
		}
		return status;
	}

	// Unimplemented
	@Override
	protected Object parseMetadata( JSONObject json ) {
		return null;
	}

	@Override
	protected Object parseResult( JSONObject json ) {
		// Returns the Boolean that the ResultCallback<Boolean> given to the constructor expects.
		return parseStatus( json );
	}

}
