/*
 * Obtains and renews OAuth tokens against the token endpoint at MoparApp.oauthUrl, and keeps the
 * live session in the shared static field MoparApp.serviceClient. authenticate performs a password
 * grant and replaces that field with a valid session, an error session or null, saving any
 * non-null result to preferences. refreshToken performs a refresh grant and updates the current
 * session's fields in place; when the server refuses, it falls back to authenticate with the
 * stored login credentials. getAccessToken is the read path: it returns whatever token is current
 * and starts refreshToken on a background thread once the elapsed time reaches the session
 * lifetime. Both network calls choose their SSL context through sslContextFor.
 */
package com.obdaren.mopar.ownersapp.api;

import android.util.Log;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.SslContexts;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Has only static members and keeps no state of its own; the session lives in
 * MoparApp.serviceClient.
 */
public class AuthService {
    
    /**
     * Discards every message, so the log(...) calls below produce no output; only Log.d in
     * authenticate and printStackTrace in refreshToken write anything.
     */
    private static void log(String message) {
        // debug logging is disabled
    }
    
    /**
     * Returns the current access token, or null when no session exists, and never waits for a
     * refresh. Elapsed seconds are compared with the session lifetime: a session stamped 3,600,000
     * ms ago gives 3600, and with expiresIn 3600 the refresh starts; at 3599 it does not.
     */
    public static String getAccessToken() {
        String accessToken = null;
        if (MoparApp.serviceClient != null) {
            // Despite its name, this local holds the seconds elapsed since the token was issued or
            // last refreshed, rounded to the nearest second.
            long expiresIn = Math.round((System.currentTimeMillis() - MoparApp.serviceClient.timeStamp) / 1000.0f);
            if (expiresIn >= MoparApp.serviceClient.expiresIn)// token expired: refresh it in the background
            {
                // The refresh runs on its own thread so this method never blocks on the network;
                // the caller gets the old token now, and later calls see whatever the refresh
                // stores.
                Thread refreshThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked because the field may have been cleared between starting the
                        // thread and running it.
                        if (MoparApp.serviceClient != null) {
                            refreshToken(MoparApp.serviceClient.refreshToken);
                        }
                    }
                });
                refreshThread.start();
            }
            // Rechecked because another thread may have set the field to null after the first
            // check.
            if (MoparApp.serviceClient != null) {
                accessToken = MoparApp.serviceClient.accessToken;
            }
        }
        return accessToken;
    }
    
    /**
     * Log in the user with given username and password.
     *
     * @param username - input username
     * @param password - input password
     */
    public static void authenticate(String username, String password) {
        // A null username or password clears the session without sending any request.
        if(username!=null && password!=null) {
            
            OAuthSession clientSession = null;
            HttpsURLConnection urlConnection = null;
            try {
                // Credentials go in the query string, URL-encoded as UTF-8 so that characters such
                // as & or + cannot split or alter the parameters.
                String authUrl = String.format("%s/as/token.oauth2?grant_type=password&client_id=YOUR_CLIENT_ID&username=%s&password=%s&validator_id=B2CDir",
                        MoparApp.oauthUrl, URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
                URL url = new URL(authUrl);
                log("authenticate url: " + authUrl);
                
                urlConnection = (HttpsURLConnection) url.openConnection();
                // Chooses the SSL context by an exact match on the configured OAuth base URL.
                SSLContext oauthContext = sslContextFor(MoparApp.oauthUrl);
                urlConnection.setSSLSocketFactory(oauthContext.getSocketFactory());
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.connect();
                
                int responseCode = urlConnection.getResponseCode();
                log("authenticate response code: " + responseCode);
                
                // Only a 200 response yields a valid session. getString and getInt throw
                // JSONException when a field is missing, and the generic catch below turns that
                // into a null session.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    String inputString = CommonUtils.readStream(inputStream);
                    JSONObject response = new JSONObject(inputString);
                    log("authenticate response: " + response.toString(6));
                    String accessToken = response.getString("access_token");
                    int expiresIn = response.getInt("expires_in");
                    String tokenType = response.getString("token_type");
                    String refreshToken = response.getString("refresh_token");
                    clientSession = new OAuthSession(accessToken, expiresIn, tokenType, refreshToken);
                } else {
                    // getResponseCode returns the code already read. Only 4xx and 5xx codes build
                    // an error session from the error body; other non-200 codes, such as 3xx,
                    // leave clientSession null.
                    if (urlConnection.getResponseCode() >= 400) {
                        String inputString = CommonUtils.readStreamToString(urlConnection.getErrorStream());
                        if (inputString != null && !inputString.isEmpty())
                            Log.d("OAuth", "authenticate error stream: " + inputString);
                        clientSession = new OAuthSession(inputString);
                    }
                }
            } catch (SocketTimeoutException e) {
                // A timeout or any other failure is reported to Crashlytics. The field is nulled
                // here and again by the assignment after finally, because clientSession stays null
                // unless the response was fully parsed.
                MoparApp.serviceClient = null;
                com.crashlytics.android.Crashlytics.logException(e);
                log("Authenticate timeout: " + e.toString());
            } catch (Exception e) {
                MoparApp.serviceClient = null;
                com.crashlytics.android.Crashlytics.logException(e);
                log("Authenticate exception: " + e.toString());
            } finally {
                // Runs on every path, including exceptions, so the connection is released before
                // the session is stored.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            // Always replaces the previous session, so a rejected login leaves an invalid error
            // session in place of the old tokens; only a non-null result is written to
            // preferences.
            MoparApp.serviceClient = clientSession;
            if(MoparApp.serviceClient != null)
                OAuthSession.save(MoparApp.getInstance(), MoparApp.serviceClient);
        }else MoparApp.serviceClient = null;
    }
    
    /**
     * Method for refreshing the oAuth access token.
     *
     * @param refreshToken - the refresh token to get a new access token with
     */
    public static void refreshToken(String refreshToken) {
        // A null refresh token does nothing and leaves the current session untouched.
        if(refreshToken!=null) {
    
            HttpsURLConnection urlConnection = null;
            try {
                String refreshUrl = String.format("%s/as/token.oauth2?grant_type=refresh_token&refresh_token=%s",
                        MoparApp.oauthUrl, refreshToken);
                URL url = new URL(refreshUrl);
    
                log("refresh url: "+refreshUrl);
    
                urlConnection = (HttpsURLConnection) url.openConnection();
                SSLContext oauthContext = sslContextFor(MoparApp.oauthUrl);
                urlConnection.setSSLSocketFactory(oauthContext.getSocketFactory());
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.connect();
    
                log("refresh code: "+Integer.toString(urlConnection.getResponseCode()));
    
                // On 200 the existing session object is updated in place and keeps its refresh
                // token. timeStamp resets so that getAccessToken measures the new lifetime from
                // now. These changes are not written to preferences here.
                if(urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK){
                    InputStream inputStream = urlConnection.getInputStream();
                    String inputString = CommonUtils.readStream(inputStream);
                    JSONObject response = new JSONObject(inputString);
                    log("refresh response: "+response.toString(6));
                    String accessToken = response.getString("access_token");
                    int expiresIn = response.getInt("expires_in");
                    String tokenType = response.getString("token_type");
                    MoparApp.serviceClient.accessToken = accessToken;
                    MoparApp.serviceClient.expiresIn = expiresIn;
                    MoparApp.serviceClient.tokenType = tokenType;
                    MoparApp.serviceClient.timeStamp = System.currentTimeMillis();
                }else{
                    // refresh failed: log in again with the saved credentials
                    if(MoparApp.getInstance().isLoggedIn()) {
                        // The error body is read only for logging, and log discards it.
                        if (urlConnection.getErrorStream() != null) {
                            String inputString = CommonUtils.readStream(urlConnection.getErrorStream());
                            if (inputString != null && !inputString.isEmpty())
                                log("refresh error response: " + inputString);
                        }
                        // Re-login uses the email when signedInWithEmail is set and the uid
                        // otherwise; if the needed fields are null, nothing happens and the
                        // current session stays as it is.
                        UserSession savedSession = MoparApp.getInstance().getLoginSession();
                        if(savedSession.signedInWithEmail && savedSession.email!= null && savedSession.password != null) {
                            // authenticate runs synchronously on this thread and replaces
                            // serviceClient with its result, so the session this method was
                            // refreshing may be swapped out or cleared.
                            authenticate(savedSession.email,savedSession.password);
                        }else if(savedSession.uid != null && savedSession.password != null){
                            authenticate(savedSession.uid,savedSession.password);
                        }
                    }
                }
            } catch(SocketTimeoutException ste) {
                // A timeout subscribes the app to the Application_Timeout push channel instead of
                // retrying; the session is left unchanged.
                MoparApp.getInstance().subscribePushChannel("Application_Timeout");
            } catch (Exception e) {
                // Other failures, including JSON errors, are only printed, and the session keeps
                // its previous values.
                e.printStackTrace();
            } finally{
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
    }
    
    /**
     * Maps the exact OAuth base URL to a context from SslContexts: the test and stage hosts use
     * one factory and the production host uses another. Any other string, including the same host
     * with a trailing slash, yields null.
     */
    private static SSLContext sslContextFor(String oauthUrl) {
        SSLContext oauthContext = null;
        
        switch (oauthUrl) {
            case "https://oauth-test.automaker.example":
                oauthContext = SslContexts.trustAllSslContext();
                break;

            case "https://oauth-stage.automaker.example":
                oauthContext = SslContexts.trustAllSslContext();
                break;

            case "https://oauth.automaker.example":
                oauthContext = SslContexts.bksSslContext();
                break;

            default:
                break;
        }
        
        return oauthContext;
    }
}
