/*
 * Shows the Terms of Service in a WebView. buildPage joins localized header and body strings with
 * a vehicle-specific disclaimer article into one HTML topic, then formats it into the activity's
 * HTML template. onCreate captures the activity, the application and the active vehicle that later
 * methods read. onCreateView loads the page and resets the shared title bar.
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

public class TermsFragment extends Fragment 
{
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
		// The page is built synchronously below, so the progress indicator is hidden straight
		// away.
		progress.setVisibility(View.GONE);
		
		// The asset base URL lets relative references in the template resolve against the bundled
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/", buildPage(), "text/html", "UTF-8", null);
		
		configureTitleBar();
		
		return view;
	}
	
	private void configureTitleBar()
	{
		activity.titleBarTitle.setVisibility(View.VISIBLE);
		activity.titleBarTitle.setText(activity.getStringSafe(R.string.Legal_Terms_Of_Service_Title));

		activity.titleBarRightButton.setVisibility(View.GONE);
		activity.titleBarRightTextButton.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the disclaimer article for the active vehicle's year, brand and model. Any failure,
	 * such as no matching article or a missing file, gives an empty string.
	 */
	private String loadAboutNotes()
	{
		String html = "";
		
		try
		{
			Article note = app.documentsProvider.findByResourceKey("screen_topic_about_notes_disclaim", settings.year, settings.brand, settings.model, settings.language, settings.market);
			// Brand, year and model are used as given, joined by underscores. E.g. RAM, 2015, 1500
			// and guid abc give RAM_2015_1500_/abc.html in the private content directory.
			String notePath = settings.brand + "_" + settings.year + "_" + settings.model + "_/" + note.guid + ".html";
			File noteFile = new File(app.getDir("content", Context.MODE_PRIVATE), notePath);
			// The file's HTML is used whole, with its own header kept.
			html = activity.readFileAsString(noteFile);
		}
		catch (Exception e)
		{
		}
		
		return html;
	}
	
	private String buildPage()
	{
		String html = "";
		
		try
		{
			String header = "<h1 class=\"topictitle1\">" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Terms_Of_Service_Header) + "</h1>";
			
			String termsOfUseHeader = "<p><h2>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Terms_Of_Use_Header) + "</p></h2>";
			String termsOfUse = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Terms_Of_Use_Copy) + "</p>";
			
			String eulaHeader = "<p><h2>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_EULA_Header) + "</p></h2>";
			
			String eulaIntro = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_EULA_Intro_Copy) + "</p>";
			String privacy = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Privacy_Copy) + "</p>";
			String eula = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_EULA_Copy) + "</p>";
			String intellectualProperty = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Intellectual_Property) + "</p>";
			String termination = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Termination) + "</p>";
			String services = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Services_Third_Party) + "</p>";
			String warranty = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Warranty) + "</p>";
			String limitation = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Limitation_Liability) + "</p>";
			String export = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Export) + "</p>";
			String commercialItems = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Commercial_Items) + "</p>";
			String stateOfMichigan = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_State_Of_Michigan) + "</p>";
			// An empty disclaimer still leaves an empty paragraph in the page.
			String notes = "<p>" + loadAboutNotes() + "</p>";
			
			String copyrightHeader = "<h1 class=\"topictitle1\">" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Copyright_Header) + "</h1>";
			String copyright = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Copyright_Copy) + "</p>";
			
			String trademarkHeader = "<h1 class=\"topictitle1\">" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Trademark_Header) + "</h1>";
			String trademark = "<p>" + activity.getStringSafe(R.string.Legal_Terms_Of_Service_Trademark_Copy) + "</p>";			
			
			String topic =
				header +
				termsOfUseHeader +
				termsOfUse +
				eulaHeader +
				eulaIntro +
				privacy +
				eula +
				intellectualProperty +
				termination +
				services +
				warranty +
				limitation +
				export +
				commercialItems +
				stateOfMichigan +
				notes +
				copyrightHeader +
				copyright +
				trademarkHeader +
				trademark; 
			
			// The template gets the whole topic as its single format argument. If any lookup or
			// the formatting throws, the page is an empty string.
			html = String.format(activity.readTemplateHtml(), topic);
		}
		catch (Exception e)
		{
		}
		
		return html;
	}
}
