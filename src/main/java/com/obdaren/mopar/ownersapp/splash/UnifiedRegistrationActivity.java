/*
 * Opens the account registration web page titled with the Log_In_Log_In_Register string, by
 * reusing WebViewActivity with a fixed URL and title.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.os.Bundle;

import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.vehicleinfo.ram.R;

/**
 * Account registration: the web registration form, shown the way WebViewActivity shows a page.
 */
public class UnifiedRegistrationActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The URL and title extras are put on the launching intent before super.onCreate runs, so
        // they are already present while the superclass creates itself. Any "url" or "title" the
        // caller passed is overwritten.
        getIntent().putExtra("url", "https://www.automaker.example/universal/registration.html")
                .putExtra("title", getString(R.string.Log_In_Log_In_Register));
        super.onCreate(savedInstanceState);
    }
}
