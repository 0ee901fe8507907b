/*
 * Shows the roadside assistance article for the active vehicle in a WebView. onCreateView inflates
 * the layout, then loadContent finds the article and loads its stored HTML file. configureWebView
 * needs the article that loadContent found; it builds a content URL from it, installs link
 * handling and loads that URL. Taps on links inside the page are routed by kind: file links open
 * another article in the app, phone links dial, video links play, and HTTP links open only after a
 * confirmation dialog.
 */
package com.obdaren.mopar.ownersapp.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.reference.ReferenceDocumentFragment;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.util.Locale;

public class RoadsideFragment extends Fragment {
    // app object
    protected MoparApp app;
    // main activity
    protected MainAct mainAct;

    // resources
    private VehicleInfo vehicle;
    /**
     * Set by loadContent. It stays null if the lookup throws before it is assigned, and
     * configureWebView then returns without doing anything.
     */
    private Article screen;

    // web view
    private WebView webView;

    // vars
    private float touchY;

    /**
     * Create Roadside fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainAct = (MainAct) getActivity();
        app = (MoparApp) mainAct.getApplication();
        // The active vehicle is read once; its brand, language and market choose the article in
        // loadContent.
        vehicle = app.getActiveVehicle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the UI for this fragment
        View view = inflater.inflate(R.layout.webview_fragment, container, false);

        // get pointer to webview object
        webView = (WebView) view.findViewById(R.id.webview_fragment); // web view
        // hide progress bar, contents are loaded synchronously in loadContent
        view.findViewById(R.id.webview_fragment_progress).setVisibility(View.GONE);

        // load html file data
        loadContent();
        // This must follow loadContent, which sets screen. The URL it loads replaces the page
        // built from the HTML file.
        configureWebView();

        // set fragment title
        showTitle();

        return view;
    }

    /**
     * Load web content for Roadside content
     */
    protected void loadContent() {
        // The string starts empty, so a failed lookup or read still loads a blank page instead of
        // skipping the load.
        String contentString = "";

        try {

            // Get article for screen
            screen = app.documentsProvider.findByResourceKey("screen_topic_emrg_twenty_four_hour_roadside_assistance", 0, vehicle.brand, "BRAND", vehicle.language, vehicle.market);

            // Get article path for screen.html present
            String articlePath = vehicle.brand.toLowerCase(Locale.ENGLISH) + "_/" + screen.guid + ".html";
            // The article is looked up by a fixed resource key with year 0 and model BRAND. Its
            // file sits under the app's private "brand" directory: brand "ABC" with guid "g1"
            // gives "abc_/g1.html".
            File articleFile = new File(app.getDir("brand", Context.MODE_PRIVATE), articlePath);

            // Read the file
            contentString = mainAct.readFileAsString(articleFile);
        } catch (Exception e) {

        }

        // load html string in web view
        webView.loadDataWithBaseURL("file:///android_asset/", contentString, "text/html", "UTF-8", null);
    }

    /**
     * Configure web view
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView() {
        // Returns early when no article was found, leaving the WebView with default settings and
        // no link handling.
        if (webView == null || screen == null) {
            return;
        }


        String redirectUrl = null;

        // contentSource picks the URL scope. 1 uses the article's year, brand and model; 2 uses
        // its brand with year 0 and model BRAND; 3 uses a fixed brand key. Any other value leaves
        // redirectUrl null.
        switch (screen.contentSource) {
            case 1:
                redirectUrl = MoparApp.buildContentUrl(mainAct, screen.vehicleYear, screen.vehicleBrand, screen.vehicleModel, screen.guid);
                break;

            case 2:
                redirectUrl = MoparApp.buildContentUrl(mainAct, 0, screen.vehicleBrand, "BRAND", screen.guid);
                break;

            case 3:
                redirectUrl = MoparApp.buildContentUrl(mainAct, 0, "MOPAR", "BRAND", screen.guid);
                break;
        }

        WebSettings settings = webView.getSettings();
        // JavaScript is on for the loaded page. Pinch zoom is allowed while the on-screen zoom
        // buttons stay hidden.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);

        // set web view client
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Returning true tells the WebView the app has handled the URL and it must not
                // load it. Each handled branch ends by setting consumed to true.
                boolean consumed = false;
                try {
                    Article linkedDocument;
                    if (ReferenceDocumentFragment.isFileUrl(url)) {
                        // extract the linked article's GUID
                        String sub1 = "GUID";
                        String sub2 = ".html";
                        int start = url.indexOf(sub1);
                        int stop = url.indexOf(sub2);

                        if (start != -1 && stop != -1) {
                            String title = url.substring(start, stop);

                            // Get Article
                            linkedDocument = app.documentsProvider.findByGuid(title, screen.vehicleYear, screen.vehicleBrand, screen.vehicleModel, screen.language, screen.market);
                        } else {
                            // badly formatted url
                            return true;
                        }

                        // An unknown article is swallowed; returning true still stops the WebView
                        // from loading the file URL.
                        if (linkedDocument == null) {
                            return true;
                        }

                        // Forward history is dropped before showDocument. Example: with 5 entries
                        // and backStackDepth 3, the loop removes indices 4 and 3, leaving 3
                        // entries.
                        if (mainAct.detailStack.size() > mainAct.backStackDepth) {
                            // clear history for forward links
                            for (int i = mainAct.detailStack.size() - 1; i >= mainAct.backStackDepth; i--) {
                                mainAct.detailStack.remove(i);
                            }
                        }

                        // show the linked article
                        mainAct.showDocument(linkedDocument, false, false, false);
                    } else if (ReferenceDocumentFragment.isTelUrl(url)) {
                        // make phone call with telUrl
                        CommonUtils.dialPhoneNumber(getActivity(), url);
                    } else if (ReferenceDocumentFragment.isVideoUrl(url)) {

                        app.subscribePushChannel("User_Played_Manual_Video");
                        // start video player with provided url
                        mainAct.playVideo(url, screen.title);
                    } else if (CommonUtils.isHttpUrl(url)) {
                        // ask before opening an external link
                        String alertTitle = getString(R.string.AppAlert_Alert_Content_Title_Content);
                        String advertisingAction = getString(R.string.AppAlert_Alert_Content_Accept_Button);
                        // The link opens only after the user confirms. Cancel does nothing, and
                        // the page stays where it is because true is returned straight away.
                        CommonUtils.showMoparDialog(alertTitle, null, getString(android.R.string.cancel), advertisingAction, getActivity(), new CommonUtils.DialogCallback() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                app.subscribePushChannel("User_Navigated_Hyperlink");
                                CommonUtils.openRedirectUrl(mainAct, url);
                            }

                            @Override
                            public void onRetry() {
                            }
                        });
                    } else {
                        // Other URLs fall back to the default decision, which lets the WebView
                        // load them itself.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    consumed = true;
                } catch (Exception e) {
                    // Any exception in the handling above also falls back to the default decision.
                    consumed = super.shouldOverrideUrlLoading(view, url);
                }
                return consumed;
            }
        });

        webView.loadUrl(redirectUrl);

        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index, so multi-touch events still match.
                // Returning false leaves every event to the WebView's own scrolling and zooming.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchY = event.getY();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Sets the title of this fragment to Roadside
     */
    protected void showTitle() {
        mainAct.titleBarTitle.setVisibility(View.VISIBLE);
        // The title is set from a string resource once, from onCreateView, and is not set again on
        // resume.
        mainAct.titleBarTitle.setText(getResources().getString(R.string.Main_Menu_Menu_Items_Roadside_Assistance));
        mainAct.titleBarRightButton.setVisibility(View.GONE);
        mainAct.titleBarRightTextButton.setVisibility(View.GONE);
    }
}
