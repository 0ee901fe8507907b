/*
 * Builds the accident assistant's main screen as two option lists, a preparation list and an
 * accident list. Each list is a ListItemModel list rendered through a ListItemAdapter inside an
 * AdapterContainer. Option clicks log a push channel and open a dialog through
 * showDialogViaParent. On tablets, stored insurance is shown by a child InsuranceTabletFragment
 * instead of a list row, and that child reports edit mode back through onEditModeChanged, which
 * disables every option and fades both headers. A one-time alert runs after the view is created,
 * and coach marks are shown only once that alert has been confirmed.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.PermissionHelper;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.ConProvInsurance;
import com.obdaren.mopar.ownersapp.profile.CoachMarks;
import com.obdaren.vehicleinfo.ram.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class AccidentAssistantFragment extends ParentForwardingFragment implements InsuranceTabletFragment.EditModeListener
{
	/**
	 * Static, so it holds the last active vehicle's brand test for every instance; onCreate sets
	 * it before buildAccidentOptions reads it.
	 */
	private static boolean isAlfaRomeo = false;
	View rootView;
	AdapterContainer prepareOptionsContainer;
	AdapterContainer accidentOptionsContainer;
	List<ListItemModel> prepareOptions;
	List<ListItemModel> accidentOptions;
	boolean isTablet = false;
	AccidentBannerController bannerController;
	InsuranceTabletFragment insuranceFragment;
	Fragment resultFragment;
	/**
	 * Static, so once the alert is confirmed it stays suppressed for the life of the process,
	 * across new instances of this fragment.
	 */
	private static boolean knowWhatToDoShown = false;
	/**
	 * Set by onEditModeChanged and read when option models are built, so rows created while
	 * editing start disabled.
	 */
	boolean editing = false;
	private MoparApp app;
	CoachMarks coachMarks;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// String.matches requires the whole brand string to match the pattern, so a brand with any
		// extra text around it yields false.
		isAlfaRomeo = MoparApp.getInstance().getActiveVehicle().brand.matches("Alfa_Romeo");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    rootView = inflater.inflate(R.layout.aa_main_fragment, container, false);
	    app = (MoparApp) getActivity().getApplication();
	    // Kept in fields because click listeners and the runnable posted in onResume use them, so
	    // onCreateView must run before either fires.
	    coachMarks = CoachMarks.getInstance(app, (MainAct) getActivity());
	    isTablet = getResources().getBoolean(R.bool.isTablet);
	    
	    setupBanner();
	    
	    View button = rootView.findViewById(R.id.callAssistanceButton);
	    ViewGroup prepareOptionsLayout = (ViewGroup)rootView.findViewById(R.id.prepareOptionsLayout);
	    ViewGroup accidentOptionsLayout = (ViewGroup)rootView.findViewById(R.id.accidentOptionsLayout);
	    View prepareHeader = rootView.findViewById(R.id.prepareOptionsHeader);
	    View accidentHeader = rootView.findViewById(R.id.accidentOptionsHeader);
	    
	    // On tablets the standalone button is hidden and roadside assistance appears instead as
	    // the last row of the accident list.
	    if (isTablet) {
	    	button.setVisibility(View.GONE);
	    } else {
		    button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openRoadsideAssistance();
				}
			});
	    }
	    
	    // set initial alpha for the headers
	    prepareHeader.setAlpha(editing ? 0.5f : 1f);
	    accidentHeader.setAlpha(editing ? 0.5f : 1f);
	    
	    // Both builders create new lists, adapters and containers on each view creation, so the
	    // current editing value is reapplied to the new models.
	    buildPrepareOptions(prepareOptionsLayout);
	    buildAccidentOptions(accidentOptionsLayout);

	    return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		showKnowWhatToDoAlert();
	}

	/**
	 * Shows a back arrow only when the arguments carry showBackArrow as true; missing arguments or
	 * a false flag show the loading indicator instead. The title is set in both cases.
	 */
	private void setupBanner() {
		Bundle args = getArguments();
		bannerController = new AccidentBannerController((MainAct) getActivity());
		if (args != null && args.getBoolean("showBackArrow", false)) {
			bannerController.showBackButton();
		} else {
			bannerController.showLoading();
		}

		bannerController.showStatus(R.string.Accident_Assistant_General_Title);
	}
	
	private void buildPrepareOptions(ViewGroup parent) {
		// first section
		List<InsuranceRecord> insurance = ConProvInsurance.getInstance(getActivity()).getAllInsurance();
		prepareOptions = new ArrayList<ListItemModel>();
		Resources res = getResources();
		
		ListItemModel moreInfo = new ListItemModel();
		moreInfo.setTitle(res.getString(R.string.Accident_Assistant_General_Know_What_to_Do_Title));
		moreInfo.setSubtitle(res.getString(R.string.Accident_Assistant_General_Know_What_to_Do_Subtitle));
		moreInfo.setImageResId(R.drawable.icon_30_information);
		moreInfo.setEnabled(!editing);
		moreInfo.setPrimaryClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				app.subscribePushChannel("User_Selected_KnowWhatToDo");
				showDialogViaParent(new WhatToDoFragment(), "WhatToDo", 0);
			}
		});
		
		prepareOptions.add(moreInfo);
		
		// With no stored insurance this list has two rows, know-what-to-do and add insurance; with
		// one or more records it has only the first.
		if (insurance == null || insurance.size() == 0) {
			ListItemModel addInsurance = new ListItemModel();
			addInsurance.setTitle(res.getString(R.string.Accident_Assistant_General_Add_Your_Insurance_Information_Title));
			addInsurance.setSubtitle(res.getString(R.string.Accident_Assistant_General_Add_Your_Insurance_Information_Subtitle));
			addInsurance.setImageResId(R.drawable.icon_30_insurance);
			addInsurance.setEnabled(!editing);
			addInsurance.setPrimaryClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					app.subscribePushChannel("User_Selected_AddInsurance");
					// Tablets and phones open different fragments, under different tags, to enter
					// insurance.
					if (isTablet) {
						showDialogViaParent(new AccidentInsuranceFragment(), "AddInsurance", 1);
					} else {
						showDialogViaParent(new InsuranceFragment(), "InsuranceInformation", 0);
					}
				}
			});
			
			prepareOptions.add(addInsurance);
		}
		
		prepareOptionsContainer = new AdapterContainer(parent);
		ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.aa_main_option, prepareOptions);
		prepareOptionsContainer.setAdapter(adapter);
	}
	
	private void buildAccidentOptions(ViewGroup parent) {
		List<InsuranceRecord> insurance = ConProvInsurance.getInstance(getActivity()).getAllInsurance();
		accidentOptions = new ArrayList<ListItemModel>();
		
		ListItemModel myInsurance = null;
		
		// Three outcomes: a tablet with insurance embeds the child fragment and adds no row, a
		// phone with insurance adds a summary row, and no insurance removes any embedded child.
		if (insurance != null && insurance.size() > 0) {
			if (isTablet) {
				// add to view hiearchy
				if (insuranceFragment == null) {
					FragmentManager fm = getChildFragmentManager();
					// Looks up an existing child first, so a fragment restored by the child
					// FragmentManager is reused instead of a second one being added to the same
					// container.
					insuranceFragment = (InsuranceTabletFragment) fm.findFragmentById(R.id.insuranceFragmentContainer);
					if (insuranceFragment == null) {
						insuranceFragment = new InsuranceTabletFragment();
						fm.beginTransaction().add(R.id.insuranceFragmentContainer, insuranceFragment).commit(); 
					}
				}
			} else {
				// Only the first record is summarised, as three lines: the name, then the policy
				// number and the expiration date, each after its localised label and a colon.
				InsuranceRecord ins = insurance.get(0);
				String detail = ins.name + "\n";
				detail += getString(R.string.Accident_Assistant_General_Policy_Number);
				detail +=  ": " + ins.policyNumber + "\n";
				detail += getString(R.string.Accident_Assistant_General_Expiration_Date);
				detail += ": " + ins.endDate;

				myInsurance = new ListItemModel();
				myInsurance.setTitle(getString(R.string.Accident_Assistant_General_My_Insurance_Information_Title));
				myInsurance.setSubtitle(detail);
				myInsurance.setImageResId(R.drawable.icon_30_insurance);
				myInsurance.setEnabled(!editing);
				myInsurance.setPrimaryClickListener(new OnClickListener() {
					@Override
					public void onClick(View v)
					{
						showDialogViaParent(new InsuranceFragment(), "InsuranceInformation", 0);
					}
				});
				
				accidentOptions.add(myInsurance);
			}
		} else {
			// remove from view hierarchy
			if (insuranceFragment != null) {
				FragmentManager manager = getChildFragmentManager();
				
				manager.beginTransaction().remove(insuranceFragment).commit();
				// Cleared so that a later build with insurance adds a fresh child fragment.
				insuranceFragment = null;
			}
		}
		
		ListItemModel docAccident = new ListItemModel();
		docAccident.setTitle(getString(R.string.Accident_Assistant_General_Document_An_Accident_Title));
		docAccident.setSubtitle(getString(R.string.Accident_Assistant_General_Document_An_Accident_Subtitle));
		docAccident.setImageResId(R.drawable.icon_30_document);
		docAccident.setEnabled(!editing);
		docAccident.setPrimaryClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				app.subscribePushChannel("User_Selected_DocumentAccident");
				showDialogViaParent(new AccidentDocumentFragment(), "DocumentAccident", 0);
			}
		});
		
		accidentOptions.add(docAccident);
		
		// The repair-shop row is left out when the brand test in onCreate matched. For example, a
		// phone with insurance and no match gets three rows: my insurance, document, repair shop.
		if (!isAlfaRomeo)
		{
			ListItemModel repairShop = new ListItemModel();
			repairShop.setTitle(getString(R.string.Accident_Assistant_General_Repair_Shop_Title));
			repairShop.setSubtitle(getString(R.string.Accident_Assistant_General_Repair_Shop_Subtitle));
			repairShop.setDetail(getString(R.string.Accident_Assistant_General_Repair_Shop_Link_Text));
			repairShop.setImageResId(R.drawable.icon_30_tools);
			repairShop.setEnabled(!editing);
			repairShop.setPrimaryClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The primary action only requests the two location permissions with request
					// code 5; the finder itself opens from onRequestPermissionsResult.
					PermissionHelper.requestPermissionsForFragment((MainAct) getActivity(), AccidentAssistantFragment.this, 5,
							new String[]{"android.permission.ACCESS_COARSE_LOCATION",
							"android.permission.ACCESS_FINE_LOCATION"});
				}
			});
			
			// The secondary action opens a link from string resources in whichever app handles
			// ACTION_VIEW.
			repairShop.setSecondaryClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String uri = getString(R.string.AccidentAssistant_FindRepairShop_LearnMore_Link);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				}
			});
			
			accidentOptions.add(repairShop);
		}
		
		// Stands in for the call button that onCreateView hides on tablets, so a tablet list ends
		// document, repair shop (if shown), roadside assistance.
		if (isTablet) {
			ListItemModel roadsideAssistance = new ListItemModel();
			roadsideAssistance.setTitle(getString(R.string.Dashboard_Widgets_Roadside_Assistance_Title));
			roadsideAssistance.setImageResId(R.drawable.icon_30_call);
			roadsideAssistance.setEnabled(!editing);
			roadsideAssistance.setPrimaryClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openRoadsideAssistance();
				}
			});
			
			accidentOptions.add(roadsideAssistance);
		}
		
		accidentOptionsContainer = new AdapterContainer(parent);
		ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.aa_main_option, accidentOptions);
		accidentOptionsContainer.setAdapter(adapter);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The finder opens only when Google Play services reports SUCCESS; any other status code
		// is handed to CommonUtils, which shows the matching error.
		int playServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);
		if(playServicesAvailable == ConnectionResult.SUCCESS )
		{
			app.subscribePushChannel("User_Selected_FindRepairShop");
			showDialogViaParent(new FindRepairShopFragment(), "FindRepairShop", 0);
		}
		else
		{
			CommonUtils.showPlayServicesError(getActivity(), playServicesAvailable);
		}
	}
	
	private void showKnowWhatToDoAlert() {
		// Runs on each view creation until the alert is confirmed; retry and cancel leave the flag
		// false, so dismissing without confirming shows it again next time.
		if (!knowWhatToDoShown) {
			String text = getResources().getString(R.string.Accident_Assistant_Know_What_to_Do_Alert_Text);
			String button = getResources().getString(R.string.Accident_Assistant_Know_What_to_Do_Alert_Continue);

			CommonUtils.showMoparDialog(text, null, null, button, getActivity(), new CommonUtils.DialogCallback() {
				
				@Override
				public void onRetry() {
				}
				
				@Override
				public void onConfirm() {
					knowWhatToDoShown = true;
					
					// Posted to the root view so the coach marks appear after the current UI pass
					// rather than from inside the dialog callback.
					rootView.post(new Runnable() {
						
						@Override
						public void run() {
							if(coachMarks.shouldShowAccidentAssistant()){
								coachMarks.showAccidentAssistant();
							}
						}
					});
				}
				
				@Override
				public void onCancel() {
				}
			});
		}
	}
	
	private void openRoadsideAssistance() {
		app.subscribePushChannel("User_Selected_RoadsideAssistance");
		showDialogViaParent(new RoadsideAssistFragment(), "RoadsideAssistance", 0);
	}
	
	@Override
	public void launchIntentForResult(Intent intent, int requestCode, Fragment toReturnTo) {
		// remember the fragment so the result can be forwarded to it in onActivityResult()
		resultFragment = toReturnTo ;
		// Launched from the parent fragment; resultFragment is overwritten on each call, so only
		// the latest caller receives forwarded results.
		getParentFragment().startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// photo request codes go to the fragment that launched the intent
		if(1888 == requestCode || 1889 == requestCode){
			if(resultFragment != null) {
				// If no fragment was recorded, the result is dropped.
				resultFragment.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			
			// Other request codes get the superclass handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onEditModeChanged(boolean editing) {
		// Stored so that option rows rebuilt later start in the same enabled state.
		this.editing = editing;
		
		View root = getView();
		int color = this.editing ? R.color.k216 : android.R.color.transparent;
		// Tints the root with color k216 while editing and clears it otherwise.
		root.setBackgroundResource(color);
		
		// Models are changed in place, so the lists built in onCreateView must already exist when
		// this is called.
		for (ListItemModel model : prepareOptions) {
			model.setEnabled(!this.editing);
		}
		
		for (ListItemModel model : accidentOptions) {
			model.setEnabled(!this.editing);
		}
		
		// get the headers and fade them when in EditMode
		View prepareHeader = root.findViewById(R.id.prepareOptionsHeader);
		View accidentHeader = root.findViewById(R.id.accidentOptionsHeader);
		prepareHeader.setAlpha(this.editing ? 0.5f : 1f);
		accidentHeader.setAlpha(this.editing ? 0.5f : 1f);
	}	


	@Override
	public void onResume()
	{
		super.onResume();
		
		// On return, coach marks show only if the alert was already confirmed; posting defers the
		// check until the view has been laid out.
		rootView.post(new Runnable() {
			
			@Override
			public void run() {
				if(knowWhatToDoShown && coachMarks.shouldShowAccidentAssistant()){
					coachMarks.showAccidentAssistant();
				}				
			}
		});
	}
}
