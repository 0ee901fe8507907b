/*
 * Shows a remote privacy page in a WebView inside the main activity. onCreate caches the hosting
 * MainAct and the app. onCreateView then inflates the web view layout, sets the activity's title
 * bar, and loads the page with JavaScript on and a brand-coloured progress bar. The host must be a
 * MainAct, and onCreate must run before onCreateView because configureMainMenu uses mainActivity.
 */
package com.obdaren.mopar.ownersapp.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.vehicleinfo.ram.R;

public class PrivacyFragment extends Fragment {

    protected MainAct mainActivity;
    protected MoparApp app;

    private View fragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainAct) getActivity();
        app = MoparApp.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        fragmentView = inflater.inflate(R.layout.webview_fragment, container, false);

        configureMainMenu();

        WebView webView = (WebView) fragmentView.findViewById(R.id.webview_fragment);
        final ExtendedProgressBar progressBar = (ExtendedProgressBar) fragmentView.findViewById(R.id.webview_fragment_progress);

        progressBar.setColor(MoparApp.brandMainColor);

        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar hides at the first progress report above zero, for example 10, rather
                // than when loading completes.
                if (progress != 0) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.loadUrl("https://www.carmaker.example/universal/privacy.html");

        return fragmentView;
    }

    /**
     * Puts the privacy label in the shared title bar and hides both right-hand title bar buttons.
     */
    private void configureMainMenu() {

        mainActivity.titleBarTitle.setVisibility(View.VISIBLE);
        mainActivity.titleBarTitle.setText(mainActivity.getStringSafe(R.string.Main_Menu_Menu_Items_Privacy));

        mainActivity.titleBarRightButton.setVisibility(View.GONE);
        mainActivity.titleBarRightTextButton.setVisibility(View.GONE);
    }

}
