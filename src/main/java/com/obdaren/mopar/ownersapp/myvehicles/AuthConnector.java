/*
 * Opens HTTPS connections for bundle requests and attaches a session cookie obtained from an
 * identity service. openSslConnection is the usual entry point; on a TLS handshake failure it
 * hands the request to openConnection2, which repeats the same retry loop with longer timeouts.
 * Before each attempt the loop checks the cookie string stored on the app instance and calls
 * authenticateSecure when it is null. authenticateSecure answers a salt/nonce challenge and stores
 * the returned idn_session piece through setCurrentScreen; addAuthCookie reads it back into the
 * request. Failed or cookie-deleting responses clear that shared value, so the next attempt
 * authenticates again.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.util.Log;

import com.analytics.client.events.AnalyticsEvent;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;


import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AuthConnector {

    // Debug messages are discarded.
    private static void log(String message) {
    }

    /**
     * Runs at most five attempts. An attempt stops the loop when it gets a 200 response with
     * either no Set-Cookie header or no idn_user=deleted cookie. The method returns that
     * connection, or whatever result holds once the tries run out. Being static synchronized, it
     * shares the class lock with the other synchronized methods, so other threads wait through the
     * whole sequence, including its 100 ms sleeps.
     */
    public static synchronized HttpsURLConnection openConnection2(String requestUrl, final Integer padding) throws IOException, InterruptedException {
        // The request type only labels log lines and the analytics event. For example,
        // ".../bundle/retrieveItem?model=brand" gives BRAND PACK, ".../bundle/retrieveItem?vin=x"
        // gives VEHICLE PACK, and ".../bundle/items?x=1" gives ALL CONTENTS.
        final boolean isContent = requestUrl.contains("bundle/items?") && !requestUrl.contains("brand");
        final boolean isBrand = requestUrl.contains("bundle/retrieveItem") && requestUrl.contains("model=brand");
        final boolean isVehicle = requestUrl.contains("bundle/retrieveItem") && !requestUrl.contains("model=brand");
        String requestType = null;
        if (isContent) {
            requestType = "ALL CONTENTS";
        } else if (isBrand) {
            requestType = "BRAND PACK";
        } else if (isVehicle) {
            requestType = "VEHICLE PACK";
        }
        HttpsURLConnection result = null;

        log("Request url: " + requestUrl);

        int tries = 0;
        long authTimeStart = 0;
        boolean wasValidCookie = false;
        boolean cookieDeleted = false;
        // These flags are reset at the start of each attempt, so the report after the loop
        // describes only the last attempt.
        while (true) {
            authTimeStart = 0;
            cookieDeleted = false;
            log("Begin attempt " + Integer.toString(tries + 1) + " to get connection for request " + requestType);
            result = (HttpsURLConnection) new URL(requestUrl).openConnection();
            // A null stored cookie means none was ever obtained or a failure cleared it, so a
            // fresh one is fetched before the header is added on the next line.
            if (MoparApp.getInstance().getCurrentScreen() == null) {
                authTimeStart = System.currentTimeMillis();
                AuthConnector.authenticateSecure(requestType);
            }
            // Records whether a non-empty cookie was actually put on this request, for the
            // analytics event.
            wasValidCookie = AuthConnector.addAuthCookie(result);
            result.setConnectTimeout(20000);
            result.setReadTimeout(20000);
            result.setChunkedStreamingMode(0);
            result.setUseCaches(false);
            long requestListTime = System.currentTimeMillis();
            // The code stays 0 if connect or getResponseCode throws, so an I/O failure falls into
            // the not-OK branch and counts as a failed try.
            int code = 0;
            try {
                result.connect();
                code = result.getResponseCode();
            } catch (IOException e) {
                log("getConnection exception: " + Log.getStackTraceString(e));
            }
            if (code == 200) {
                log(requestType + " connection OK");
                Map<String, List<String>> headers = result.getHeaderFields();
                List<String> cookies = headers.get("Set-Cookie");
                // A 200 response counts as success unless the server also sends back a cookie
                // marking idn_user as deleted.
                if (cookies != null && cookies.size() > 0) {
                    boolean cookieCheck = true;
                    for (String cookie : cookies) {
                        // When the server deletes the user cookie, the session is treated as
                        // invalid. The connection is dropped and the stored cookie is cleared,
                        // which forces re-authentication on the next attempt.
                        if (cookie.contains("idn_user=deleted")) {
                            log(requestType + " COOKIE DELETE");
                            cookieCheck = false;
                            if (result != null) {
                                result.disconnect();
                            }
                            result = null;
                            MoparApp.getInstance().setCurrentScreen(null);
                            cookieDeleted = true;
                        }
                    }
                    if (cookieCheck) {
                        break;
                    }
                } else {
                    log(requestType + " NO COOKIES FOUND");
                    break;
                }
            } else {
                // A non-200 response, or a code left at 0, clears the stored cookie too, so every
                // retry starts with a fresh authentication.
                log(requestType + " connection NOT OK");
                if (result != null) {
                    result.disconnect();
                }
                MoparApp.getInstance().setCurrentScreen(null);
                tries++;
                Thread.sleep(100);
                if (tries >= 5) {
                    break;
                }
                continue;
            }
            // Reached only when a cookie deletion was seen; the try is counted and the loop goes
            // round again unless this was the fifth.
            tries++;
            Thread.sleep(100);
            if (tries >= 5) {
                break;
            }
        }
        // Reported only when the final attempt still had its auth cookie deleted
        if (cookieDeleted) {
            boolean authBlocked = false;
            boolean authCookieRequested = false;
            boolean authCookieSuccessfullyAdded = true;
            boolean maxRetriesReached = false;
            // authTimeStart is non-zero only when this attempt called authenticateSecure, so this
            // attribute reports whether a fresh cookie was requested.
            if (authTimeStart != 0) {
                authCookieRequested = true;
            }
            if (!wasValidCookie) {
                authCookieSuccessfullyAdded = false;
            }
            if ("ALL CONTENTS".equals(requestType)) {
                // An ALL CONTENTS failure while the provider holds no vehicles is reported as
                // blocking the app.
                if (MoparApp.getInstance().vehiclesProvider.getVehicles().size() == 0) {
                    authBlocked = true;
                }
            }
            // For example, if the fifth attempt again saw the cookie deleted, tries is 5 here and
            // the event reports max retries reached.
            if (tries >= 5) {
                maxRetriesReached = true;
            }
            boolean authCookieSuccessfullyAddedParam = false;
            if (authCookieSuccessfullyAdded) {
                authCookieSuccessfullyAddedParam = true;
            }
            String authCookieRequestedString = Boolean.toString(authCookieRequested);
            String authCookieSuccessfullyAddedString = Boolean.toString(authCookieSuccessfullyAddedParam);
            String authBlockedString = Boolean.toString(authBlocked);
            String maxRetriesReachedString = Boolean.toString(maxRetriesReached);
            com.analytics.client.events.AnalyticsTracker.getInstance().logEvent(new AnalyticsEvent("Contoso Auth Cookie Delete v2").putAttribute("Request type", requestType).putAttribute("ALL CONTENTS request fail blocking app use", authBlockedString).putAttribute("Fresh auth cookie requested", authCookieRequestedString).putAttribute("Auth cookie successfully added to request", authCookieSuccessfullyAddedString).putAttribute("Reached max retries", maxRetriesReachedString));
        }
        // After a cookie deletion on the last attempt, result was set to null above; after a
        // failed status it is the disconnected connection.
        return result;
    }
    /**
     * Same retry and reporting logic as openConnection2, but with 10-second timeouts and a
     * handshake fallback.
     */
    public static synchronized HttpsURLConnection openSslConnection(String requestUrl, final Integer padding) throws IOException, InterruptedException {
        final boolean isContent = requestUrl.contains("bundle/items?") && !requestUrl.contains("brand");
        final boolean isBrand = requestUrl.contains("bundle/retrieveItem") && requestUrl.contains("model=brand");
        final boolean isVehicle = requestUrl.contains("bundle/retrieveItem") && !requestUrl.contains("model=brand");
        String requestType = null;
        if (isContent) {
            requestType = "ALL CONTENTS";
        } else if (isBrand) {
            requestType = "BRAND PACK";
        } else if (isVehicle) {
            requestType = "VEHICLE PACK";
        }
        HttpsURLConnection result = null;

        log("Request url: " + requestUrl);

        int tries = 0;
        long authTimeStart = 0;
        boolean wasValidCookie = false;
        boolean cookieDeleted = false;
        while (true) {
            authTimeStart = 0;
            cookieDeleted = false;
            log("Begin attempt " + Integer.toString(tries + 1) + " to get connection for request " + requestType);
            result = (HttpsURLConnection) new URL(requestUrl).openConnection();
            if (MoparApp.getInstance().getCurrentScreen() == null) {
                authTimeStart = System.currentTimeMillis();
                AuthConnector.authenticateSecure(requestType);
            }
            wasValidCookie = AuthConnector.addAuthCookie(result);
            result.setConnectTimeout(10000);
            result.setReadTimeout(10000);
            result.setChunkedStreamingMode(0);
            result.setUseCaches(false);
            long requestListTime = System.currentTimeMillis();
            int code = 0;
            try {
                result.connect();
                code = result.getResponseCode();
            }
            catch (javax.net.ssl.SSLHandshakeException ssl) {
                // Retry with the default socket factory
                if (result != null)
                    result.disconnect();
                // The fallback returns directly from inside the loop. The class lock is reentrant,
                // so openConnection2 runs within the same synchronized call and starts its own
                // count of five tries.
                return openConnection2(requestUrl, padding);
            }
            catch (IOException e) {
                log("getConnection exception: " + Log.getStackTraceString(e));
            }
            if (code == 200) {
                log(requestType + " connection OK");
                Map<String, List<String>> headers = result.getHeaderFields();
                List<String> cookies = headers.get("Set-Cookie");
                if (cookies != null && cookies.size() > 0) {
                    boolean cookieCheck = true;
                    for (String cookie : cookies) {
                        if (cookie.contains("idn_user=deleted")) {
                            log(requestType + " COOKIE DELETE");
                            cookieCheck = false;
                            if (result != null) {
                                result.disconnect();
                            }
                            result = null;
                            MoparApp.getInstance().setCurrentScreen(null);
                            cookieDeleted = true;
                        }
                    }
                    if (cookieCheck) {
                        break;
                    }
                } else {
                    log(requestType + " NO COOKIES FOUND");
                    break;
                }
            } else {
                log(requestType + " connection NOT OK");
                if (result != null) {
                    result.disconnect();
                }
                MoparApp.getInstance().setCurrentScreen(null);
                tries++;
                Thread.sleep(100);
                if (tries >= 5) {
                    break;
                }
                continue;
            }
            tries++;
            Thread.sleep(100);
            if (tries >= 5) {
                break;
            }
        }
        // Reported only when the final attempt still had its auth cookie deleted
        if (cookieDeleted) {
            boolean authBlocked = false;
            boolean authCookieRequested = false;
            boolean authCookieSuccessfullyAdded = true;
            boolean maxRetriesReached = false;
            if (authTimeStart != 0) {
                authCookieRequested = true;
            }
            if (!wasValidCookie) {
                authCookieSuccessfullyAdded = false;
            }
            if ("ALL CONTENTS".equals(requestType)) {
                if (MoparApp.getInstance().vehiclesProvider.getVehicles().size() == 0) {
                    authBlocked = true;
                }
            }
            if (tries >= 5) {
                maxRetriesReached = true;
            }
            boolean authCookieSuccessfullyAddedParam = false;
            if (authCookieSuccessfullyAdded) {
                authCookieSuccessfullyAddedParam = true;
            }
            String authCookieRequestedString = Boolean.toString(authCookieRequested);
            String authCookieSuccessfullyAddedString = Boolean.toString(authCookieSuccessfullyAddedParam);
            String authBlockedString = Boolean.toString(authBlocked);
            String maxRetriesReachedString = Boolean.toString(maxRetriesReached);
            com.analytics.client.events.AnalyticsTracker.getInstance().logEvent(new AnalyticsEvent("Contoso Auth Cookie Delete v2").putAttribute("Request type", requestType).putAttribute("ALL CONTENTS request fail blocking app use", authBlockedString).putAttribute("Fresh auth cookie requested", authCookieRequestedString).putAttribute("Auth cookie successfully added to request", authCookieSuccessfullyAddedString).putAttribute("Reached max retries", maxRetriesReachedString));
        }
        return result;
    }
    /**
     * Returns true only when a connection was given and a non-empty cookie string is stored. In
     * that case the stored value, such as "idn_session=abc", is sent as the Cookie header.
     */
    public static boolean addAuthCookie(URLConnection urlConnection) {
        boolean result = false;
        if (urlConnection != null && hasText(MoparApp.getInstance().getCurrentScreen())) {
            urlConnection.addRequestProperty("Cookie", MoparApp.getInstance().getCurrentScreen());
            result = true;
        }
        return result;
    }

    private static boolean hasText(String input) {
        return (input != null && !input.isEmpty());
    }

    /**
     * Runs the two-step challenge without any handshake fallback; authenticateSecure calls it as
     * its fallback. It returns true when an idn_session cookie was found and stored, and false on
     * any non-200 step or exception.
     */
    public static synchronized boolean authenticate(String pUser) {
        // obtains an idn_session cookie through the salt/nonce challenge
        log("AUTH begin cookie request for " + pUser);
        boolean result = false;

        HttpsURLConnection idConnection = null, passConnection = null;
        try {
            String salt = "";
            String nonce = "";
            int idCode = 0, passCode = 0;
            // Step one: the POST has no body and expects a JSON reply holding "salt" and "nonce".
            String authId_Url = MoparApp.idnUrl + "/auth/id?user=appclient";
            URL idUrl = new URL(authId_Url);
            log("AUTH salt/nonce request Url: " + authId_Url);
            idConnection = (HttpsURLConnection) idUrl.openConnection();
            idConnection.setRequestMethod("POST");
            idConnection.setConnectTimeout(2000);
            idConnection.setChunkedStreamingMode(0);
            idConnection.setReadTimeout(2000);
            idConnection.connect();
            idCode = idConnection.getResponseCode();

            log("AUTH id code: " + idCode);

            // A non-200 reply leaves salt and nonce empty, which the check below turns into a
            // failure.
            if (idCode == 200) {
                String idResponseString = CommonUtils.readStream(idConnection.getInputStream());
                JSONObject idJson = new JSONObject(idResponseString);
                log("AUTH id response: " + idJson.toString(6));
                salt = idJson.getString("salt");
                nonce = idJson.getString("nonce");
            }

            idConnection.disconnect();

            // Throwing here jumps to the catch block, which returns result while it is still
            // false, and the finally block closes both connections.
            if (salt.isEmpty() || nonce.isEmpty()) {
                throw new Exception();
            }
            String password = "IDN_PASSWORD_PLACEHOLDER";
            // The proof sent is sha256Hex(nonce + sha256Hex(sha256Hex(salt +
            // sha256Hex(password)))), so the password itself never appears in the URL.
            String sh = saltedHash(saltedHash(password, salt), nonce);
            String authPass_Url = MoparApp.idnUrl + "/auth/pass?user=appclient&nonce=" + nonce + "&pass=" + sh + "&user_cookie=true";


            URL passUrl = new URL(authPass_Url);
            log("AUTH cookie request Url: " + authPass_Url);
            passConnection = (HttpsURLConnection) passUrl.openConnection();
            passConnection.setRequestMethod("POST");
            passConnection.setConnectTimeout(2000);
            passConnection.setChunkedStreamingMode(0);
            passConnection.setReadTimeout(2000);
            passConnection.connect();

            passCode = passConnection.getResponseCode();
            log("AUTH pass code: " + passCode);

            // Only a 200 response with Set-Cookie headers can set result to true.
            if (passCode == 200) {

                Map<String, List<String>> headers = passConnection.getHeaderFields();
                List<String> cookies = passConnection.getHeaderFields().get("Set-Cookie");
                if (cookies != null && cookies.size() > 0) {
                    result = false;
                    for (String cookie : cookies) {
                        if (cookie.contains("idn_session")) {
                            // Splitting on ";" keeps the "idn_session=value" segment and drops
                            // attributes such as Path or Expires. If several segments match, the
                            // last one stored wins.
                            String[] parts = cookie.split(";");
                            for (int i = 0; i < parts.length; i++) {
                                if (parts[i].contains("idn_session")) {
                                    // This stores the value that addAuthCookie later sends and
                                    // that the connection loops test for null.
                                    MoparApp.getInstance().setCurrentScreen(parts[i]);
                                    log("AUTH pass cookie: " + parts[i]);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The finally block still runs after this return, so both connections are disconnected
            // on every path.
            log("AUTH request failed with exception " + e.toString());
            return result;
        } finally {
            if (idConnection != null) {
                idConnection.disconnect();
            }
            if (passConnection != null) {
                passConnection.disconnect();
            }
        }

        return result;
    }
    /**
     * Same challenge as authenticate, except that a TLS handshake failure on either connect falls
     * back to authenticate. The class lock is reentrant, so that nested synchronized call does not
     * block.
     */
    public static synchronized boolean authenticateSecure(String pUser) {
        // obtains an idn_session cookie through the salt/nonce challenge
        log("AUTH begin cookie request for " + pUser);
        boolean result = false;

        HttpsURLConnection idConnection = null, passConnection = null;
        try {
            String salt = "";
            String nonce = "";
            int idCode = 0, passCode = 0;
            String authId_Url = MoparApp.idnUrl + "/auth/id?user=appclient";
            URL idUrl = new URL(authId_Url);
            log("AUTH salt/nonce request Url: " + authId_Url);
            idConnection = (HttpsURLConnection) idUrl.openConnection();
            idConnection.setRequestMethod("POST");
            idConnection.setConnectTimeout(2000);
            idConnection.setChunkedStreamingMode(0);
            idConnection.setReadTimeout(2000);

            try {
                idConnection.connect();
            }
            catch (javax.net.ssl.SSLHandshakeException ssl) {
                // Retry with the default socket factory
                idConnection.disconnect();
                // The finally block still runs after this return and disconnects idConnection
                // again.
                return authenticate(pUser);
            }
            idCode = idConnection.getResponseCode();

            log("AUTH id code: " + idCode);

            if (idCode == 200) {
                String idResponseString = CommonUtils.readStream(idConnection.getInputStream());
                JSONObject idJson = new JSONObject(idResponseString);
                log("AUTH id response: " + idJson.toString(6));
                salt = idJson.getString("salt");
                nonce = idJson.getString("nonce");
            }

            idConnection.disconnect();

            if (salt.isEmpty() || nonce.isEmpty()) {
                throw new Exception();
            }
            String password = "IDN_PASSWORD_PLACEHOLDER";
            String sh = saltedHash(saltedHash(password, salt), nonce);
            String authPass_Url = MoparApp.idnUrl + "/auth/pass?user=appclient&nonce=" + nonce + "&pass=" + sh + "&user_cookie=true";


            URL passUrl = new URL(authPass_Url);
            log("AUTH cookie request Url: " + authPass_Url);
            passConnection = (HttpsURLConnection) passUrl.openConnection();
            passConnection.setRequestMethod("POST");
            passConnection.setConnectTimeout(2000);
            passConnection.setChunkedStreamingMode(0);
            passConnection.setReadTimeout(2000);

            try {
                passConnection.connect();
            }
            catch (javax.net.ssl.SSLHandshakeException ssl) {
                passConnection.disconnect();
                // A handshake failure here restarts the whole challenge in authenticate, which
                // fetches a new salt and nonce.
                return authenticate(pUser);
            }

            passCode = passConnection.getResponseCode();
            log("AUTH pass code: " + passCode);

            if (passCode == 200) {

                Map<String, List<String>> headers = passConnection.getHeaderFields();
                List<String> cookies = passConnection.getHeaderFields().get("Set-Cookie");
                if (cookies != null && cookies.size() > 0) {
                    result = false;
                    for (String cookie : cookies) {
                        if (cookie.contains("idn_session")) {
                            String[] parts = cookie.split(";");
                            for (int i = 0; i < parts.length; i++) {
                                if (parts[i].contains("idn_session")) {
                                    MoparApp.getInstance().setCurrentScreen(parts[i]);
                                    log("AUTH pass cookie: " + parts[i]);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            log("AUTH request failed with exception " + e.toString());
            return result;
        } finally {
            if (idConnection != null) {
                idConnection.disconnect();
            }
            if (passConnection != null) {
                passConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Computes sha256Hex(key2 + sha256Hex(key1)); with key1 "a" and key2 "b", the input to the
     * outer hash is "b" followed by the 64-char hex digest of "a".
     */
    private static String saltedHash(String key1, String key2) throws NoSuchAlgorithmException {
        return sha256Hex(key2 + sha256Hex(key1));
    }

    private static String sha256Hex(String key) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        // getBytes() uses the platform default charset, which affects the digest for non-ASCII
        // input.
        byte[] resultBytes = md.digest(key.getBytes());
        // BigInteger drops leading zero bytes, so the width is fixed at 64 digits for a 32-byte
        // digest. A digest starting with 0x00 would otherwise give only 62 characters.
        String result = String.format("%0" + (resultBytes.length * 2) + "X", new BigInteger(1, resultBytes));
        // Locale.ENGLISH keeps lowercase mapping of A–F independent of the device locale.
        return result.toLowerCase(Locale.ENGLISH);
    }
}
