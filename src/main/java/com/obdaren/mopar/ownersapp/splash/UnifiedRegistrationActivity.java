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

/**
 * Account registration: the web registration form in the same web screen as PrivacyActivity.
 * Back closes it, sliding out to the right.
 */
public class UnifiedRegistrationActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        findViewById(R.id.webview_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        TextView title = (TextView) findViewById(R.id.webview_title);
        title.setText(getString(R.string.Log_In_Log_In_Register));

        final ExtendedProgressBar progress = (ExtendedProgressBar) findViewById(R.id.webview_progress);
        progress.setColor(MoparApp.brandMainColor);

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100)
                    progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl("http://www.automaker.example/universal/registration.html");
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
