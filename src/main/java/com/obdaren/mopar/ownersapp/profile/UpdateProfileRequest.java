/*
 * An ApiRequestTask that sends a profile update as query parameters of one URL. getUrl appends the
 * UserProfile fields, URL-encoded, followed by the whitespace-stripped access token.
 * onBeforeRequest subscribes a push channel, and parseResult returns the same UserProfile on
 * success. The result field links parseProfileResponse to parseMetadata: a false status stores the
 * whole JSON, a parse error stores the exception, and parseMetadata returns whatever is stored.
 * parseMetadata therefore depends on parseResult having run first on the same instance.
 */
package com.obdaren.mopar.ownersapp.profile;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.ApiRequestTask;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.UserProfile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class UpdateProfileRequest extends ApiRequestTask {

    private static final String BASE_URL = MoparApp.b2cServicesUrl;
    private static final String UPDATE_PROFILE_URL = BASE_URL + "/OAuthlnrws/UpdateProfileServlet" + "?appID=YOUR_APP_ID";

    private UserProfile profile;
    private String password;
    private String confirmPassword;

    public UpdateProfileRequest(UserProfile profile,
                                String password, String confirmPassword,
                                ResultCallback<UserProfile> callback) {
        // String.matches treats its argument as a regular expression that must match all of
        // BASE_URL; the resulting flag is passed to ApiRequestTask.
        super(callback, BASE_URL.matches("https://uat.b2csvcs.carmaker.example"));
        this.profile = profile;
        this.password = password;
        this.confirmPassword = confirmPassword;
    }

    @Override
    protected String getUrl() {

        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(UPDATE_PROFILE_URL);

        try {

            urlBuilder.append("&USERNAME=");
            // userId, the three name fields and the five address fields are always encoded, so
            // they must be non-null, because URLEncoder.encode throws NullPointerException on
            // null.
            urlBuilder.append(URLEncoder.encode(profile.userId, "UTF-8"));

            if (isNotEmpty(profile.email)) {
                urlBuilder.append("&PRF_EMAIL=");
                urlBuilder.append(URLEncoder.encode(profile.email, "UTF-8"));
            }

            // The password pair is sent only when both values are non-empty and equal. A mismatch
            // such as abc and abd omits both parameters without any error.
            if (isNotEmpty(password)
                    && isNotEmpty(confirmPassword)
                    && password.equals(confirmPassword)) {
                urlBuilder.append("&userPassword=");
                urlBuilder.append(URLEncoder.encode(password, "UTF-8"));
                urlBuilder.append("&confirmUserPassword=");
                urlBuilder.append(URLEncoder.encode(confirmPassword, "UTF-8"));
            }

            urlBuilder.append("&PRF_GIVENNAME=");
            urlBuilder.append(URLEncoder.encode(profile.firstName, "UTF-8"));
            urlBuilder.append("&PRF_MIDDLENAME=");
            urlBuilder.append(URLEncoder.encode(profile.middleName, "UTF-8"));
            urlBuilder.append("&PRF_FAMILYNAME=");
            urlBuilder.append(URLEncoder.encode(profile.lastName, "UTF-8"));

            if (isNotEmpty(profile.phoneNumber)) {
                urlBuilder.append("&PRF_HOMEAREACODE=");
                // The area code and the seven-digit part are appended without URL encoding.
                urlBuilder.append(getAreaCode(profile));
                urlBuilder.append("&PRF_HOMEPHONENUMBER=");
                urlBuilder.append(getPhoneNumber(profile));
            } else {
                // With no phone number, both phone keys are still sent with empty values rather
                // than omitted.
                urlBuilder.append("&PRF_HOMEAREACODE=");
                urlBuilder.append("&PRF_HOMEPHONENUMBER=");
            }

            urlBuilder.append("&PRF_HOMEADDRESSLINE1=");
            urlBuilder.append(URLEncoder.encode(profile.addressLine1, "UTF-8"));
            urlBuilder.append("&PRF_HOMEADDRESSLINE2=");
            urlBuilder.append(URLEncoder.encode(profile.addressLine2, "UTF-8"));
            urlBuilder.append("&PRF_HOMEADDRESSSTATE=");
            urlBuilder.append(URLEncoder.encode(profile.state, "UTF-8"));
            urlBuilder.append("&PRF_HOMEADDRESSCITY=");
            urlBuilder.append(URLEncoder.encode(profile.city, "UTF-8"));
            urlBuilder.append("&PRF_HOMEADDRESSZIPCODE=");
            urlBuilder.append(URLEncoder.encode(profile.zip, "UTF-8"));
            urlBuilder.append("&privacyConsent=on&OAuth_appid=YOUR_OAUTH_APP_ID");

            urlBuilder.append("&OAuth_token=");
            // deleteWhitespace strips every whitespace character from the token, which is then
            // appended without encoding.
            urlBuilder.append(org.apache.commons.lang3.StringUtils.deleteWhitespace(AuthService.getAccessToken()));

        } catch (UnsupportedEncodingException e) {
        }

        return urlBuilder.toString();
    }

    private static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    // Area code: the three digits before the last seven of the phone number
    private static String getAreaCode(UserProfile data) {
        // Needs at least ten characters, or substring throws. For 15551234567 (length 11), this
        // takes indexes 1 to 4 and returns 555.
        int len = data.phoneNumber.length();
        return data.phoneNumber.substring(len - 10, len - 7);
    }

    private static String getPhoneNumber(UserProfile data) {
        // Returns the last seven characters, so 15551234567 gives 1234567.
        int len = data.phoneNumber.length();
        return data.phoneNumber.substring(len - 7, len);
    }

    @Override
    protected void onBeforeRequest() {
        MoparApp.getInstance().subscribePushChannel("Application_Timeout");
    }

    private Object result;

    @Override
    protected Object parseResult(JSONObject json) {
        return parseProfileResponse(json);
    }

    /**
     * Returns this request's own profile when lnr_service.status is true, and null otherwise. No
     * field of the reply is read back, so the callback receives the values that were sent.
     */
    protected UserProfile parseProfileResponse(JSONObject json) {

        UserProfile profile = null;

        try {

            // getJSONObject and getBoolean throw when the key is missing or has the wrong type,
            // and the catch below stores that exception in result.
            JSONObject response = json.getJSONObject("lnr_service");
            boolean status = response.getBoolean("status");

            if (!status) {
                result = json;
            } else {
                profile = this.profile;
            }

        } catch (Exception ex) {
            result = ex;
        }

        return profile;
    }

    @Override
    protected Object parseMetadata(JSONObject json) {
        // On a successful first parse this is null, since result is set only on failure.
        return result;
    }
}
