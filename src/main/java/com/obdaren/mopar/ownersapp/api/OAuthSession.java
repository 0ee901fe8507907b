/*
 * Holds either one OAuth token response or an error message, and persists the token part to the
 * default SharedPreferences. save writes the timestamp, the tokens and the lifetime; load rebuilds
 * a session from those keys and derives valid from whether an access token was stored.
 */
package com.obdaren.mopar.ownersapp.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Represents oAuth session.
 */
public class OAuthSession
{

	/**
	 * True after the success constructor and false after the error one; load recomputes it from
	 * the stored access token.
	 */
	public boolean valid;
	/**
	 * Milliseconds since the epoch when the token was obtained; getAccessToken measures expiry
	 * from this value.
	 */
	public long timeStamp;
	public String accessToken;
	public String tokenType;
	public String refreshToken;
	public String errorMessage;
	/**
	 * Token lifetime in seconds, as sent by the server.
	 */
	public int expiresIn;

	/**
	 * Constructor builds an object for the access credentials
	 *
	 * @param accessToken the current access token
	 * @param expiresIn time in seconds the token is valid for
	 * @param tokenType the type of token
	 * @param refreshToken the token used to get new an access token
	 */
	public OAuthSession(String accessToken, int expiresIn, String tokenType, String refreshToken) // success
	{
		valid = true;
		timeStamp = System.currentTimeMillis();

		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.tokenType = tokenType;
		this.refreshToken = refreshToken;
	}

	/**
	 * Constructor builds an object for when the access was not granted
	 *
	 * @param errorMessage the error message the request returned
	 */
	public OAuthSession(String errorMessage) // failure
	{
		valid = false;
		timeStamp = System.currentTimeMillis();
		this.errorMessage = errorMessage;
	}

	/**
	 * Saves access info to objects in storage for preference locations
	 *
	 * @param app the application object
	 */
	public static void save(Context app, OAuthSession session)
	{
		// valid and errorMessage are not persisted. For an error session the token strings are
		// null, and putString with null removes those keys.
		if(app!=null && session!=null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putLong("oauth_session_timeStamp",session.timeStamp);
			editor.putString("oauth_session_access_token",session.accessToken);
			editor.putString("oauth_session_token_type",session.tokenType);
			editor.putString("oauth_session_refresh_token",session.refreshToken);
			editor.putInt("oauth_session_expires_in",session.expiresIn);

			// commit writes synchronously; its success flag is ignored.
			editor.commit();
		}
	}

	/**
	 * Loads the session info from objects in storage for preference locations
	 *
	 * @param app the application object
	 */
	public static OAuthSession load(Context app)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		OAuthSession clientSession = new OAuthSession(
				prefs.getString("oauth_session_access_token",""),
				prefs.getInt("oauth_session_expires_in",0),
				prefs.getString("oauth_session_token_type",""),
				prefs.getString("oauth_session_refresh_token",""));
		// If no timestamp was saved, the current time set by the constructor stays.
		clientSession.timeStamp = prefs.getLong("oauth_session_timeStamp",clientSession.timeStamp);
		// Example: after an error session has been saved, the token keys are absent, so
		// accessToken loads as an empty string and valid becomes false.
		clientSession.valid = !clientSession.accessToken.isEmpty();

		return clientSession;
	}
}
