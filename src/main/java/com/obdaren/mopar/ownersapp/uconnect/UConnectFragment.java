/*
 * Shows a screen with two buttons that each open an external web address after a confirm dialog,
 * and a disclosure header that expands or collapses its text. onCreateView inflates the layout,
 * caches the views, paints them in the MoparApp brand colors and sets the host activity's title
 * bar. Each choice on the screen, and each answer in the dialog, is reported through
 * MoparApp.subscribePushChannel under its own channel name.
 */
package com.obdaren.mopar.ownersapp.uconnect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.common.CustomFontTextView;
import com.obdaren.vehicleinfo.ram.R;

public class UConnectFragment extends Fragment implements
										View.OnClickListener {
	
	private CustomFontBrandedButton learnMoreButton;
	private CustomFontBrandedButton downloadAppButton;

	private RelativeLayout disclosureDropDown;
	private LinearLayout disclosureFullLayout;
	private CustomFontTextView disclosureTitle;
	private CustomFontTextView uconnDropDownContent;
	private ImageView disclosureArrow;
	private ScrollView uconnScroll;
	/**
	 * Cast from getActivity in onCreateView; showTitle uses its title bar views, so the fragment
	 * must be attached to a MainAct.
	 */
	private MainAct mainActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.uconnect_main, container, false);
        
        // This must be set before showTitle, and bindViews must run before applyColors, which uses
        // the bound views.
        this.mainActivity = (MainAct) getActivity();
        
        bindViews(rootView);
        applyColors();
        showTitle();
        return rootView;
	}

	private void showTitle() {
		mainActivity.titleBarTitle.setVisibility(View.VISIBLE);
		mainActivity.titleBarTitle.setText( getResources().getString(R.string.Main_Menu_Menu_Items_UConnect));

		// Both right-hand title bar controls are hidden so no right-hand action shows on this
		// screen.
		mainActivity.titleBarRightButton.setVisibility(View.GONE);
		mainActivity.titleBarRightTextButton.setVisibility(View.GONE);
	}

	
	private void applyColors() {
		// Apply our color scheme
		learnMoreButton.setBackgroundColor(MoparApp.brandMainColor);
		downloadAppButton.setBackgroundColor(MoparApp.brandMainColor);
		disclosureDropDown.setBackgroundColor(MoparApp.brandMainColor);
		
		learnMoreButton.setTextColor(MoparApp.brandSecondaryColor);
		downloadAppButton.setTextColor(MoparApp.brandSecondaryColor);
		disclosureTitle.setTextColor(MoparApp.brandSecondaryColor);

		learnMoreButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
		learnMoreButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);

		downloadAppButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
		downloadAppButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
		
		// The arrow drawable is tinted with SRC_ATOP and the expanded panel background is
		// multiplied by the main color; toggleDropDown swaps the arrow tint each time the header
		// opens or closes.
		disclosureArrow.getDrawable().setColorFilter(MoparApp.brandSecondaryColor, PorterDuff.Mode.SRC_ATOP);
		disclosureFullLayout.getBackground().setColorFilter(MoparApp.brandMainColor, PorterDuff.Mode.MULTIPLY);
	}

	private void bindViews(View rootView) {
        learnMoreButton = (CustomFontBrandedButton) rootView.findViewById(R.id.learnMoreButton);
        learnMoreButton.setOnClickListener(this);

        downloadAppButton = (CustomFontBrandedButton) rootView.findViewById(R.id.downloadTheAppButton);
        downloadAppButton.setOnClickListener(this);
        
        disclosureDropDown = (RelativeLayout) rootView.findViewById(R.id.disclosureDropDown);
        disclosureDropDown.setOnClickListener(this);
        disclosureFullLayout = (LinearLayout) rootView.findViewById(R.id.disclosureFullLayout);
        disclosureTitle = (CustomFontTextView) rootView.findViewById(R.id.disclosureTitle);
        uconnDropDownContent = (CustomFontTextView) rootView.findViewById(R.id.uconnDropDownContent);
        // The content also gets this fragment as its click listener, but onClick has no case for
        // its id, so tapping it falls to default.
        uconnDropDownContent.setOnClickListener(this);
        disclosureArrow = (ImageView) rootView.findViewById( R.id.disclosureArrow );
        uconnScroll = (ScrollView) rootView.findViewById(R.id.uconnScroll);
	}
	
	/**
	 * Both callbacks cast getApplicationContext() to MoparApp, so the context must belong to that
	 * application. Confirm starts an ACTION_VIEW intent for url, cancel only reports the
	 * rejection, and onRetry does nothing.
	 */
	private static void showLeaveAppDialog(final Context context, final String url) {
		// Showing Dialog Message
		CommonUtils.showMoparDialog(context.getString(R.string.AppAlert_Alert_Content_Title_Content), null,
				context.getString(R.string.AppAlert_Alert_Content_Cancel_Button),
				context.getString(R.string.AppAlert_Alert_Content_Accept_Button),
				context, new CommonUtils.DialogCallback() {
					@Override
					public void onRetry() {
					}

					@Override
					public void onConfirm() {
						((MoparApp) context.getApplicationContext()).subscribePushChannel("User_Left_Application_Confirm");
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri
								.parse(url));
						context.startActivity(intent);
					}

					@Override
					public void onCancel() {
						// Cancel Button Clicked
						((MoparApp) context.getApplicationContext()).subscribePushChannel("User_Left_Application_Reject");
					}
				});
	}
	
	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			
			case R.id.learnMoreButton:
				((MoparApp) getActivity().getApplicationContext()).subscribePushChannel("User_Selected_LearnMore");
				
				showLeaveAppDialog(getActivity(), "http://www.infotainment.example" );
				
				break;
			case R.id.downloadTheAppButton:
				((MoparApp) getActivity().getApplicationContext()).subscribePushChannel("User_Selected_DownloadApp");

				// This store address is read from resources, unlike the learn-more address above.
				showLeaveAppDialog(getActivity(), getResources().getString(R.string.Uconnect_MainPage_GoogleStoreLink));
				
				break;
			case R.id.disclosureDropDown:
				
				toggleDropDown();
					
				
				break;
			default:
				break;
		}
	}

	private void toggleDropDown() {
		// 0 is View.VISIBLE, so an open panel collapses back to the colors set by applyColors;
		// otherwise it opens with a white header, a black title and a main-color arrow.
		if (uconnDropDownContent.getVisibility()==0)
		{
			disclosureDropDown.setBackgroundColor(MoparApp.brandMainColor);
			disclosureTitle.setTextColor(MoparApp.brandSecondaryColor);
			disclosureArrow.getDrawable().setColorFilter(MoparApp.brandSecondaryColor, PorterDuff.Mode.SRC_ATOP);
			uconnDropDownContent.setVisibility(View.GONE); 
		}
		else
		{
			disclosureDropDown.setBackgroundColor( getResources().getColor(R.color.white));
			disclosureArrow.getDrawable().setColorFilter(MoparApp.brandMainColor, PorterDuff.Mode.SRC_ATOP);
			disclosureTitle.setTextColor(Color.BLACK);
			uconnDropDownContent.setVisibility(View.VISIBLE);

            // Scroll to the bottom after a short delay
			final Handler handler = new Handler();
		    new Thread(new Runnable() {
		        public void run() {
		            try {
		                Thread.sleep(400);
		            } catch (InterruptedException ignored) {}
		            handler.post(new Runnable() {
		                public void run() {
    						uconnScroll.fullScroll(View.FOCUS_DOWN);
		                }
		            });
		        }
		    }).start();
		}
	}
}
