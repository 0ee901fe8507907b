/*
 * Shows a web page in a WebView after the login handshake has been done by native code instead of
 * by the page. loadOauthPage collects the active vehicle and login data into a string array and
 * starts a background task. That task posts the data as JSON, and when the reply is a 301/302 with
 * a Location and three auth cookies, it fetches the redirected page with those cookies attached.
 * onPageLoaded then puts the cookies into the WebView's cookie store and loads the HTML, or it
 * retries or shows an error dialog. The WebViewClient handles phone and decline links in the page.
 */
package com.obdaren.mopar.ownersapp.everydaycare;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.crashlytics.android.answers.CustomEvent;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie and redirect fields are written by the background fetch and read in onPostExecute on the
 * UI thread. They are never cleared, so a value captured on an earlier attempt stays set for later
 * ones.
 */
public class JeepWaveWebViewActivity extends BaseActivity {
    protected MoparApp moparApp;

    protected WebView webView;
    protected ExtendedProgressBar progressBar;
    /**
     * Each cookie field holds the whole Set-Cookie header string as received, not just its name
     * and value.
     */
    protected String sessionCookie;
    protected String fedAuthCookie;
    protected String fedAuth1Cookie;
    /**
     * Absolute URL made of the host prefix plus the Location path; it is passed as the history URL
     * when the page is loaded.
     */
    protected String redirectUrl;
    
    // Number of automatic reloads after the FedAuth1 cookie was missing
    int retryCount = 0;

    private void log(String message) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moparApp = MoparApp.getInstance();
        setContentView(R.layout.webview_activity);



        // Back button
        findViewById(R.id.webview_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        //header title
        ((TextView)findViewById(R.id.webview_title)).setText(R.string.jeep_wave_title);

        //progress bar
        progressBar = (ExtendedProgressBar)findViewById(R.id.webview_progress);
        progressBar.setColor(MoparApp.brandMainColor);

        //Webview
        webView = (WebView) findViewById(R.id.webview);
        // Returning true stops the WebView from loading the link; false lets it load the link
        // normally.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean retVal = false;

                // The test ignores case, but the number is cut from the original URL by the prefix
                // length, so the phone prefix followed by "5550100" dials "5550100".
                if (url.toLowerCase().contains("http://jeepwavephone/")) {
                 
                    String phoneNumber = url.substring("http://jeepwavephone/".length());
                    CommonUtils.dialPhoneNumber(JeepWaveWebViewActivity.this, phoneNumber);
                    retVal = true;
                }
                else if (url.toLowerCase().startsWith("tel:")) {
                    String phoneNumber = url.substring("tel:".length());
                    CommonUtils.dialPhoneNumber(JeepWaveWebViewActivity.this, phoneNumber);
                    retVal = true;
                }

                else if (url.toLowerCase().contains("http://jeepwavedecline")) {
                    closeActivity();
                    retVal = true;
                }

                return retVal;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden on the first non-zero progress report, not when loading
                // finishes. Only a dialog's Try again shows it again.
                if (newProgress != 0)
                {
                	progressBar.setVisibility(View.GONE);
                }
            }
        });

        // The whole flow starts here. The WebView shows nothing until onPageLoaded hands it the
        // fetched HTML.
        loadOauthPage(MoparApp.jeepUrl + "/owner/oauth");
    }

    /**
     * Runs on the UI thread: reads the active vehicle and login session, then starts one
     * background fetch for each call. Automatic retries and dialog retries all come back through
     * here.
     */
    private void loadOauthPage(String urlString){
        VehicleInfo vehicleInfo = moparApp.getActiveVehicle();
        moparApp.getLoginSession();
        String language = vehicleInfo.language;
        // Expects a language code with two letters, a separator at index 2 and a region after it,
        // e.g. "en_us" becomes "en-US". A value shorter than three characters throws
        // StringIndexOutOfBoundsException.
        String jwlanguage = language.substring(0, 2).toLowerCase() + "-" + language.substring(3).toUpperCase();

        // fetchPage reads these by position, so this order (URL, token, customer id, VIN, user id,
        // first name, last name, language) must match the indexes it uses.
        String[] params = {
                urlString,
                AuthService.getAccessToken(),
                vehicleInfo.customerId,
                vehicleInfo.vin,
                vehicleInfo.userId,
                moparApp.getLoginSession().firstname,
                moparApp.getLoginSession().lastname,
                jwlanguage};

        // doInBackground runs the network exchange off the UI thread; onPostExecute passes its
        // String, or null, back on the UI thread.
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params)
            {
                return fetchPage((String[])params);
            }

            @Override
            protected void onPostExecute(Object result)
            {
                onPageLoaded((String) result);
            }

            // Returns the redirected page's HTML, or null when the first reply is not 301/302, has
            // no Location, lacks any of the three auth cookies, the second reply is not 200, or an
            // IOException occurs.
            protected String fetchPage(String... params) {
                HttpsURLConnection connection = null;
                HttpsURLConnection redirConnection = null;
                URL redirUrl = null;
                String pageContent = null;

                try {
                    URL url = new URL(MoparApp.jeepUrl + "/owner/oauth");

                    log("website url: " + url.toString());

                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "text/html;charset=utf-8");
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    connection.setRequestProperty("JeepWaveSourceApp", "Android");

                    // The request body is one JSON object whose keys are filled from params[1]
                    // through params[7].
                    JSONObject authObject = new JSONObject();

                    try {
                        authObject.put("AccessToken", params[1]);
                        authObject.put("CustID", params[2]);
                        authObject.put("VIN", params[3]);
                        authObject.put("UserID", params[4]);
                        authObject.put("FirstName", params[5]);
                        authObject.put("LastName", params[6]);
                        authObject.put("LangPref", params[7]);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        log(e.toString());
                    }

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(authObject.toString().getBytes("UTF-8"));
                    wr.flush();
                    wr.close();

                    // Automatic redirects are turned off so the 301/302 reply itself can be read
                    // here, together with the Set-Cookie headers it carries.
                    connection.setInstanceFollowRedirects(false);
                    connection.connect();
                    connection.getInputStream();

                    log("initial connection response code: " + connection.getResponseCode());

                    // if response code is a redirect, follow the redirected url
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                        Map headers = connection.getHeaderFields();
                        List redirUrls = (List) headers.get("Location");

                        if (redirUrls != null && redirUrls.size() > 0) {
                            // The Location value is treated as a path and appended to the host
                            // prefix, e.g. "/owner/home" becomes jeepUrl + "/owner/home".
                            redirectUrl = MoparApp.jeepUrl + (String) redirUrls.get(0);
                            redirUrl = new URL(redirectUrl);
                        }
                        else {
                            connection.disconnect();
                            connection = null;
                            log("no redirect URL found");
                            return pageContent;
                        }

                        // Each matching header overwrites its field, so the last cookie of a kind
                        // wins. FedAuth1 is tested before FedAuth because a FedAuth1 cookie also
                        // contains the text FedAuth.
                        List cookieList = (List) headers.get("Set-Cookie");

                        if (cookieList != null && cookieList.size() > 0) {
                            for (Object aCookieList : cookieList) {
                                String cookie = (String) aCookieList;

                                if (cookie.contains("ASP.NET_SessionId")) {
                                    sessionCookie = cookie;
                                }
                                else if (cookie.contains("FedAuth1")) {
                                    fedAuth1Cookie = cookie;
                                }
                                else if (cookie.contains("FedAuth") && !cookie.contains("FedAuth1")) {
                                    fedAuthCookie = cookie;
                                }
                            }
                        }

                        // The second request needs all three cookies. Because the fields persist,
                        // a cookie set on an earlier attempt also passes this check.
                        if (sessionCookie == null || sessionCookie.isEmpty() ||
                            fedAuthCookie == null || fedAuthCookie.isEmpty() ||
                            fedAuth1Cookie == null || fedAuth1Cookie.isEmpty()
                        ) {
                            connection.disconnect();
                            connection = null;

                            log("missing auth cookies");

                            return pageContent;
                        }

                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }

                        redirConnection = (HttpsURLConnection) redirUrl.openConnection();

                        redirConnection.setRequestMethod("GET");
                        redirConnection.setRequestProperty("Accept", "text/html;charset=utf-8");
                        redirConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                        // The three stored header values are joined with "; " into one Cookie
                        // header for the redirected GET.
                        redirConnection.setRequestProperty("Cookie", sessionCookie + "; " + fedAuthCookie + "; " + fedAuth1Cookie);
                        redirConnection.setRequestProperty("JeepWaveSourceApp", "Android");

                        redirConnection.connect();

                        log("redirect connection response code: " + redirConnection.getResponseCode());

                        // Any reply other than 200 on the second request returns null without
                        // reading the body.
                        if (redirConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            redirConnection.disconnect();
                            redirConnection = null;
                            return pageContent;
                        }

                        pageContent = CommonUtils.readStream(redirConnection.getInputStream()); // page content

                        if (redirConnection != null) {
                            redirConnection.disconnect();
                            redirConnection = null;
                        }
                    }
                    else {
                        connection.disconnect();
                        connection = null;
                    }
                }
                catch (IOException e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    com.crashlytics.android.answers.Answers.getInstance().logCustom(new CustomEvent("Jeep Wave error loading page").putCustomAttribute("Error message", e.getMessage()));
                    e.printStackTrace();
                    log("Open Jeep Wave website failed with exception " + e.toString());
                }

                return pageContent;
            }

            // Runs on the UI thread after every fetch. The isFinishing checks keep a closed screen
            // from loading content, showing dialogs or starting retries.
            protected void onPageLoaded(String content) {
                if (content != null && !isFinishing()) {
                    log("response content retrieved");

                    // The cookies go into the WebView's own CookieManager before the load, so
                    // requests the page makes to the same host carry the session.
                    CookieManager c = CookieManager.getInstance();
                    c.setCookie(MoparApp.jeepUrl, sessionCookie);
                    c.setCookie(MoparApp.jeepUrl, fedAuthCookie);
                    c.setCookie(MoparApp.jeepUrl, fedAuth1Cookie);

                    // Relative links in the HTML resolve against the host prefix, and redirectUrl
                    // becomes the history entry for the page.
                    webView.loadDataWithBaseURL(MoparApp.jeepUrl, content, "text/html", "UTF-8", redirectUrl);
                } else {
                    // Reached when content is null or the activity is finishing; a finishing
                    // activity gets no dialog and no reload. With FedAuth1 present the failure is
                    // shown at once. Without it, up to five silent reloads run (retryCount 0 to
                    // 4) before the dialog, and Try again resets the count for another five.
                    if ((content == null || content.isEmpty()) && !isFinishing()) {
                        log("no response content returned");
                        if (fedAuth1Cookie != null && !fedAuth1Cookie.isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            Resources r = getResources();
                            CommonUtils.showMoparDialog(
                                r.getString(R.string.AppAlert_Alert_Content_General_ServerError),
                                r.getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain),
                                r.getString(R.string.AppAlert_Alert_Content_Cancel_Button),
                                r.getString(R.string.AppAlert_Alert_Content_General_TryAgain),
                                JeepWaveWebViewActivity.this, new CommonUtils.DialogCallback(){

                                @Override
                                public void onRetry() {
                                }
                                
                                @Override
                                public void onCancel() {
                                    closeActivity();
                                    }
                                
                                @Override
                                public void onConfirm() {
                                    progressBar.setVisibility(View.VISIBLE);
                                    // Try again in this dialog reloads without changing
                                    // retryCount.
                                    loadOauthPage(MoparApp.jeepUrl + "/owner/oauth");
                                }
                            });
                        } else {
                            if (retryCount < 5) {
                                log("FedAuth1 Cookie Missing, retry");
                                retryCount++;
                                // Each automatic retry builds new params and runs a new background
                                // task. For example, retryCount goes from 4 to 5 on the fifth
                                // retry, and the next failure shows the dialog.
                                loadOauthPage(MoparApp.jeepUrl + "/owner/oauth");
                            } else {
                                progressBar.setVisibility(View.GONE);
                                log("FedAuth1 Cookie Missing, retry limit met");
                                Resources r = getResources();
                                CommonUtils.showMoparDialog(
                                    r.getString(R.string.AppAlert_Alert_Content_General_ServerError),
                                    r.getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain),
                                    r.getString(R.string.AppAlert_Alert_Content_Cancel_Button),
                                    r.getString(R.string.AppAlert_Alert_Content_General_TryAgain),
                                    JeepWaveWebViewActivity.this, new CommonUtils.DialogCallback(){

                                    @Override
                                    public void onRetry() {
                                    }
                                    
                                    @Override
                                    public void onCancel() {
                                        closeActivity();
                                        }
                                    
                                    @Override
                                    public void onConfirm() {
                                        progressBar.setVisibility(View.VISIBLE);
                                        retryCount = 0;
                                        loadOauthPage(MoparApp.jeepUrl + "/owner/oauth");
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }.execute(params);
    }

    /**
     * Back steps through the WebView's history first and leaves the screen only when there is
     * nothing left to go back to.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            closeActivity();
        }
    }

    /**
     * overridePendingTransition right after finish gives this closing the slide animation. The
     * back button, the decline link, dialog Cancel and Back all close through here.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

}
