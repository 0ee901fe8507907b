/*
 * Reuses CategoryReferenceFragment for the recommended essentials screen and replaces only its
 * header. setTitleImage picks a brand-specific hero image. setupTitle sets the essentials title,
 * hides the title bar's right-hand buttons and text title, and shows the logo instead.
 */
package com.obdaren.mopar.ownersapp.reference;

import android.view.View;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

public class ReferenceRecommendedFragment extends CategoryReferenceFragment
{	
	@Override
	protected void setTitleImage()
	{		
		// Brand ids 6 and 8 share the same image; any id not listed, such as 5, leaves whatever
		// image titleImage already holds.
		switch (MoparApp.getBrandId(settings.brand))
		{
		case 1:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.ram_recommended));
			break;
		case 2:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.dod_recommended));
			break;
		case 3:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.chry_recommended));
			break;
		case 4:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.jee_recommended));
			break;
		case 6:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.fia_recommended));
			break;
		case 7:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.srt_recommended));
			break;
		case 8:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.fia_recommended));
			break;
		case 9:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.alfa_hero_reference_essentials));
			break;
		}
	}
	
	@Override
	public void setupTitle()
	{
		titleView.setText(mainActivity.getStringSafe(R.string.Reference_Reference_Essentials_Title));
		
		mainActivity.titleBarRightButton.setVisibility(View.GONE);
		mainActivity.titleBarRightTextButton.setVisibility(View.GONE);
		mainActivity.titleBarTitle.setVisibility(View.GONE);
		mainActivity.titleBarLogo.setVisibility(View.VISIBLE);
	}
}
