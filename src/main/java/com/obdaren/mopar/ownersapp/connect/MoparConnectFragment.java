/*
 * Shows a promotional screen with a title banner and two buttons. onCreateView inflates the
 * layout, builds the banner through setupToolbar, and attaches the click listeners. Each listener
 * first subscribes the app to a push channel named after the action. The download button opens the
 * external companion app when the package manager can launch it, and its store listing otherwise.
 * The learn-more button opens a web page inside WebViewActivity.
 */
package com.obdaren.mopar.ownersapp.connect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentBannerController;
import com.obdaren.vehicleinfo.ram.R;

public class MoparConnectFragment extends Fragment {
    /**
     * Banner controller, rebuilt by setupToolbar on every onCreateView and bound to the host
     * activity cast to MainAct.
     */
    private AccidentBannerController toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mopar_connect, container, false);

        setupToolbar();

        View downloadButton = view.findViewById(R.id.downloadButton);
        View learnMoreButton = view.findViewById(R.id.learnMoreButton);
        MoparApp app = MoparApp.getInstance();

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The channel is subscribed on every tap, before the choice between app and store,
                // so it is recorded whichever path follows.
                app.subscribePushChannel("User_Navigated_Download");
                if (isCarKeyInstalled()) {
                    launchCarKeyApp();
                } else {
                    openCarKeyStore();
                }
            }
        });

        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.subscribePushChannel("User_Navigated_LearnMore");
                openMoparConnectSite();
            }
        });

        return view;
    }

    private void setupToolbar() {
        // The cast means only MainAct can host this fragment; any other host activity throws
        // ClassCastException here.
        toolbar = new AccidentBannerController((MainAct) getActivity());
        // showLoading runs before showStatus, which sets the banner text from the same string
        // resource that openMoparConnectSite uses as the page title.
        toolbar.showLoading();
        toolbar.showStatus(R.string.MoparConnect_Content_Title);
    }

    private boolean isCarKeyInstalled() {
        boolean isInstalled;
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, so a null intent counts as not installed.
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.autonet.carkey");
        if (intent == null) {
            isInstalled = false;
        } else {
            isInstalled = true;
        }
        return isInstalled;
    }

    private void launchCarKeyApp() {
        try {
            // Tries a custom-scheme deep link first, passing this app's package name as a query
            // parameter; if no activity handles that scheme, the catch falls back to the package's
            // plain launch intent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("com.autonet.carkey://?moparapp=com.obdaren.mopar.ownersapp"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached only after isCarKeyInstalled found a launch intent for this same package, so
            // this lookup is expected to return one as well.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.autonet.carkey");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void openCarKeyStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A market: URI opens the package's listing in whichever store app handles that scheme.
        intent.setData(Uri.parse("market://details?id=com.autonet.carkey"));
        startActivity(intent);
    }

    private void openMoparConnectSite() {
        String title = getString(R.string.MoparConnect_Content_Title);

        // Use WebView to show html from the website
        Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
        // The page title and address reach WebViewActivity only as the "title" and "url" extras.
        intent.putExtra("title", title);
        intent.putExtra("url", "http://www.vehicle-services.example");
        startActivity(intent);
        // overridePendingTransition must come directly after startActivity to replace the default
        // animation for this launch with a slide in from the right.
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }
}
