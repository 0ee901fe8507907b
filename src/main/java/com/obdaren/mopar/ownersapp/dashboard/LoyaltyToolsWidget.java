/*
 * Dashboard card offering two web forms, one for a test drive and one for a quote. onCreateView
 * inflates the layout, tints both arrows with the brand colour and attaches a click listener to
 * each row. Each listener pairs a localized title with a form URL from SiteUrls and opens it in
 * WebViewActivity.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.mopar.ownersapp.common.SiteUrls;
import com.obdaren.vehicleinfo.ram.R;

public class LoyaltyToolsWidget extends Fragment {

  View rootView;

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.dashboard_widget_loyalty_tools, container, false);

    setArrowColors();
    setupClickListeners();

    return rootView;
  }

  private void setArrowColors() {
    ImageView arrowOne = (ImageView) rootView.findViewById(R.id.arrow1);
    ImageView arrowTwo = (ImageView) rootView.findViewById(R.id.arrow2);

    arrowOne.setColorFilter(MoparApp.brandMainColor);
    arrowTwo.setColorFilter(MoparApp.brandMainColor);
  }

  private void setupClickListeners() {
    View testDriveLayout = rootView.findViewById(R.id.testDriveLayout);
    View quoteLayout = rootView.findViewById(R.id.quoteLayout);

    testDriveLayout.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Title and URL are resolved at click time, not when the view is built.
            String title = getResources().getString(R.string.Loyalty_Tools_Widget_Test_Drive);
            String url = SiteUrls.getSatdFormUrl();

            openWebView(title, url);
          }
        });

    quoteLayout.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String title = getResources().getString(R.string.Loyalty_Tools_Widget_Quote);
            String url = SiteUrls.getGaqFormUrl();

            openWebView(title, url);
          }
        });
  }

  private void openWebView(String title, String url) {
    Activity mainAct = getActivity();
    Intent webApiIntent = new Intent(mainAct.getApplicationContext(), WebViewActivity.class);
    // The title and URL travel as string extras under the keys title and url.
    webApiIntent.putExtra("title", title);
    webApiIntent.putExtra("url", url);
    mainAct.startActivity(webApiIntent);
    // Called right after startActivity so the slide-in-from-right animation replaces the default
    // transition for this launch.
    mainAct.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
  }
}
