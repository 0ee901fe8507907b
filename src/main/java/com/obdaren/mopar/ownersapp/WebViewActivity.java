/*
 * Full-screen in-app browser. It loads the URL passed in the launching intent with JavaScript
 * enabled, shows an optional title, and hides a brand-colored progress bar once the page finishes
 * loading. The back button and system back both close it with the same slide animation.
 */
package com.obdaren.mopar.ownersapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.vehicleinfo.ram.R;

public class WebViewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.webview_activity);

        // The on-screen back button and the system back button share closeWebView, so both exits
        // use the same animation.
        findViewById(R.id.webview_back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeWebView();
            }

        });

        Intent caller = getIntent();

        final TextView title = (TextView) findViewById(R.id.webview_title);

        final ExtendedProgressBar progressBar = (ExtendedProgressBar) findViewById(R.id.webview_progress);
        // The color comes from the static brand colors, so it is 0 until applyBrandColors has run.
        progressBar.setColor(MoparApp.brandMainColor);

        WebView web = (WebView) findViewById(R.id.webview);
        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only hides the bar; nothing in this class shows it again for later pages.
                progressBar.setVisibility(View.GONE);
            }
        });
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebChromeClient(new WebChromeClient());

        // Without a url extra nothing is loaded, and the title extra is ignored as well.
        if (caller.hasExtra("url")) {
            web.loadUrl(caller.getStringExtra("url"));
            if (caller.hasExtra("title")) {
                title.setText(caller.getStringExtra("title"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        closeWebView();
    }

    private void closeWebView() {
        finish();
        // The transition override comes right after finish, so it applies to this exit.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

}
