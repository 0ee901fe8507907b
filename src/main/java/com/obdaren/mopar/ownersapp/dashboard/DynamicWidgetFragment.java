/*
 * Fills a dashboard card from the dynamic widget data for the active vehicle's brand: title, text
 * and image. Both the header and the content open the widget's URL in a web view. The brand is
 * captured in onCreate and the views are bound in onCreateView. The load is requested in
 * onViewCreated, so the views already exist when the callback fills them. Push channel
 * subscriptions mark when the card is shown and when it is clicked.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.mopar.ownersapp.api.DynamicWidgetCache;
import com.obdaren.vehicleinfo.ram.R;

public class DynamicWidgetFragment extends Fragment implements DynamicWidgetCache.WidgetCallback {
	
	MoparApp app;
	DynamicWidgetCache apiClient;
	String vehicleName;
	
	View root;
	View contentContainer;
	ImageView contentImage;
	TextView contentText;
	View header;
	TextView headerText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = MoparApp.getInstance();
		apiClient = DynamicWidgetCache.getInstance();
		// The brand is captured once, so a later change of active vehicle does not reach this
		// fragment instance.
		vehicleName = app.getActiveVehicle().brand;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.dashboard_widget_dynamic, container, false);
		
		header = root.findViewById(R.id.dashboard_widget_dynamic_header_container);
		headerText = (TextView) root.findViewById(R.id.dashboard_widget_dynamic_header_text);
		
		ImageView headerArrow = (ImageView) root.findViewById(R.id.dashboard_widget_dynamic_header_arrow);
		headerArrow.setColorFilter(MoparApp.brandMainColor);
		
		contentContainer = root.findViewById(R.id.dashboard_widget_dynamic_content_container);
		contentImage = (ImageView) root.findViewById(R.id.dashboard_widget_dynamic_content_image);
		contentText = (TextView) root.findViewById(R.id.dashboard_widget_dynamic_content_text);
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		apiClient.loadWidget(vehicleName, this);
		app.subscribePushChannel("Dynamic_Dashboard_Shown");
	}

	@Override
	public void onWidgetLoaded(final com.obdaren.mopar.ownersapp.api.DynamicWidget widget) {
		// DashboardFragment adds this fragment only after its own load returned errorCode -1.
		headerText.setText(widget.title);
		contentText.setText(widget.text);
		
		Glide.with(getActivity())
		.load(widget.image.getUrl())
		.centerCrop().into(contentImage);
		
		// The touch listener tints the background on press and returns false, so the click
		// listener set next still fires.
		header.setOnTouchListener(new HighlightTouchListener(header, app));
		header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openWebView(widget);
			}
		});
		
		contentContainer.setOnTouchListener(new HighlightTouchListener(contentContainer, app));
		contentContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openWebView(widget);
			}
		});
	}
	
	private void openWebView(com.obdaren.mopar.ownersapp.api.DynamicWidget widget) {
	   	// The widget's url and title go in as the "url" and "title" extras. The click channel is
	   	// subscribed after the activity is started.
	   	final Intent openWeb = new Intent(getActivity(), WebViewActivity.class);
		openWeb.putExtra("url", widget.url);
		openWeb.putExtra("title", widget.title);
		getActivity().startActivity(openWeb);
		
		app.subscribePushChannel("Dynamic_Dashboard_Clicked");
	}

}
