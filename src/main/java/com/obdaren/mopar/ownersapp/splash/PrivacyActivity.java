/*
 * Shows the privacy page in a WebView under a titled bar with a back button. The branded progress
 * bar is hidden as soon as the page reports any loading progress. Both the back button and system
 * back finish with a slide-right animation.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.vehicleinfo.ram.R;

public class PrivacyActivity extends BaseActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        findViewById(R.id.webview_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        TextView title = (TextView)findViewById(R.id.webview_title);
        title.setText(getString(R.string.Main_Menu_Menu_Items_Privacy));

        final ExtendedProgressBar progress = (ExtendedProgressBar)findViewById(R.id.webview_progress);
        progress.setColor(MoparApp.brandMainColor);

        WebView webView = (WebView)findViewById(R.id.webview);
        // Setting a WebViewClient keeps page navigation inside this WebView instead of handing
        // links to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress bar is hidden at the first non-zero progress report, which happens
                // as loading starts, not when the page has finished.
                if (newProgress != 0)
                    progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl("https://www.automaker.example/universal/privacy.html");
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

}
