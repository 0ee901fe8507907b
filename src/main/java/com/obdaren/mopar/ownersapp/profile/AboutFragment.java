/*
 * Shows an About page in a WebView. buildPage reads the template_about.html asset and fills its
 * format placeholders with localized strings, an optional brand introduction article, the content
 * version and three bundle timestamps. onCreate captures the host activity, the application and
 * the active vehicle, and onCreateView and the page builders rely on those fields, so onCreate
 * must run first. The title bar belongs to the activity and is set up again each time the view is
 * created.
 */
package com.obdaren.mopar.ownersapp.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class AboutFragment extends Fragment 
{
	/**
	 * Set in onCreate and read by every later method.
	 */
	protected MoparApp app;
	protected MainAct activity;
	private View view;
	private VehicleInfo settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	   super.onCreate(savedInstanceState);
	   activity = (MainAct)getActivity();
	   app = (MoparApp)activity.getApplication();
	   settings = app.getActiveVehicle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	   
	    super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.webview_fragment, container, false);

		WebView webView = (WebView)view.findViewById(R.id.webview_fragment);
		
		View progress = view.findViewById(R.id.webview_fragment_progress);
		progress.setVisibility(View.GONE);
				
		// The asset base URL lets relative references in the template, such as stylesheets or
		// images, resolve against the bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/", buildPage(), "text/html", "UTF-8", null);
		
		configureTitleBar();
		
		return view;
	}
	
	private void configureTitleBar()
	{
		activity.titleBarTitle.setVisibility(View.VISIBLE);
		activity.titleBarTitle.setText(activity.getStringSafe(R.string.AboutApp_About_Title));

		activity.titleBarRightButton.setVisibility(View.GONE);
		activity.titleBarRightTextButton.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the brand introduction's HTML without its H1 header. Any failure, such as no
	 * matching article or a missing file, gives an empty string instead.
	 */
	private String loadBrandIntro()
	{
		String html = "";
		
		try
		{
			Article brandIntroDocument = app.documentsProvider.findByResourceKey("screen_topic_welc_introduction", 0, settings.brand, "BRAND", settings.language, settings.market);
			// The lowercased brand plus "_/" plus the article guid, inside the private "brand"
			// directory; e.g. brand "RAM" and guid "abc" give ram_/abc.html.
			String brandIntroBundleFilePath = settings.brand.toLowerCase(Locale.ENGLISH) + "_/" + brandIntroDocument.guid + ".html";
			File brandIntroBundleFIle = new File(app.getDir("brand", Context.MODE_PRIVATE), brandIntroBundleFilePath);
			html = activity.stripH1Header(activity.readFileAsString(brandIntroBundleFIle));
		}
		catch (Exception e)
		{
		}
		
		return html;
	}
	
	/**
	 * Returns an empty string if the asset can't be read, and the template text unfilled if
	 * formatting throws.
	 */
	private String buildPage()
	{
		String html = "";
		
		try
		{
			String vehicleIdentifier = settings.brand.toLowerCase(Locale.ENGLISH);
			
		    InputStream assetStream = activity.getAssets().open("template_about.html");
		    int size = assetStream.available();
		    byte[] buffer = new byte[size];
		    assetStream.read(buffer);
		    assetStream.close();
		
		    html = new String(buffer);
		    
		    // An empty brand intro drops both the heading and the body, so no heading appears
		    // without text under it.
		    String vehicleIntroHeader = (loadBrandIntro().isEmpty() ? "" : "<h1 class=\"topictitle1\">" + activity.getStringSafe(R.string.AboutApp_About_Vehicle_Introduction) + "</h1>" + loadBrandIntro());
		    String mainHeader = "<h1 class=\"topictitle1\">" + activity.getStringSafe(R.string.AboutApp_About_Main_Header) + "</h1>";
		    String intro = activity.getStringSafe(R.string.AboutApp_About_Intro);
		    // Each newline becomes a double line break so the features show as separate paragraphs
		    // in HTML.
		    String features = activity.getStringSafe(R.string.AboutApp_About_Features).replaceAll("\n", "<br/><br/>");
		    String outro = activity.getStringSafe(R.string.AboutApp_About_Outro);
		    String attributionHeader = activity.getStringSafe(R.string.AboutApp_About_Attribution_Header).toUpperCase(Locale.ENGLISH);
		    String contentCredits = activity.getStringSafe(R.string.AboutApp_About_Tweddle_Credits);
		    String developerCredit = activity.getStringSafe(R.string.AboutApp_About_Vectorform_Credit);
		    String contentVersion = activity.getStringSafe(R.string.AboutApp_About_Content_Version) + " " + settings.version;
		    String appTimestamp = "Acme Timestamp: " + app.bundleTimestampsProvider.getAppTimestamp();
		    String modelTimestamp = "Model Timestamp: " + app.bundleTimestampsProvider.getModelTimestamp(vehicleIdentifier, settings.year, settings.model);
		    String brandTimestamp = "Brand  Timestamp: " + app.bundleTimestampsProvider.getBrandTimestamp(vehicleIdentifier);
		    
		    // Arguments fill %s placeholders in order, with the intro and main header sharing the
		    // first. If the template asks for more than eleven arguments or has a bare percent
		    // sign, format throws.
		    html = String.format(
		    	html,
		    	vehicleIntroHeader + mainHeader,
		    	intro,
		    	features,
		    	outro,
		    	attributionHeader,
		    	contentCredits,
		    	developerCredit,
		    	contentVersion,
			    appTimestamp,
			    modelTimestamp,
			    brandTimestamp
		    );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return html;
	}
}
