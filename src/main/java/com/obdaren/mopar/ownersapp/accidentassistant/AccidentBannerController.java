/*
 * Controls the title bar views that MainAct owns, so every change made here stays on the activity
 * after this controller is gone. The constructor clears the bar to a blank state, and callers then
 * switch single slots on. The left text button carries the title text, the right text button
 * carries the subtitle, and titleBarTitle carries the status text, each with its own click
 * listener and enabled flag. Several methods only forward to others: setTitle goes to showStatus,
 * and both right-button setters go to setSubtitleEnabled.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.view.View;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.vehicleinfo.ram.R;

public class AccidentBannerController
{
	private MainAct activity;
	
	public AccidentBannerController(MainAct activity)
	{
		this.activity = activity;

		reset();
	}
	
	/**
	 * Hides every title bar view, drops the click listeners on the left text, right and right text
	 * buttons, and enables all four buttons again, so settings left by an earlier screen do not
	 * carry into this one.
	 */
	public void reset()
	{
		activity.titleBarLeftButton.setVisibility(View.GONE);
		activity.titleBarRightButton.setVisibility(View.GONE);
		activity.titleBarLogo.setVisibility(View.GONE);
		activity.titleBarMenuButton.setVisibility(View.GONE);
		activity.titleBarLeftTextButton.setVisibility(View.GONE);
		activity.titleBarRightTextButton.setVisibility(View.GONE);
		activity.titleBarTitle.setVisibility(View.GONE);
		
		activity.titleBarLeftTextButton.setOnClickListener(null);
		activity.titleBarRightButton.setOnClickListener(null);
		activity.titleBarRightTextButton.setOnClickListener(null);
		
		activity.titleBarLeftButton.setEnabled(true);
		activity.titleBarLeftTextButton.setEnabled(true);
		activity.titleBarRightButton.setEnabled(true);
		activity.titleBarRightTextButton.setEnabled(true);
	}
	
	public void showTitle(int titleRes)
	{
		showTitle(activity.getString(titleRes));
	}
	
	/**
	 * The left text button shares the left slot with the back and menu buttons, so those two are
	 * hidden before the text appears.
	 */
	public void showTitle(String titleText)
	{
		activity.titleBarLeftButton.setVisibility(View.GONE);
		activity.titleBarMenuButton.setVisibility(View.GONE);
		activity.titleBarLeftTextButton.setVisibility(View.VISIBLE);
		activity.titleBarLeftTextButton.setText(titleText);
	}
	
	public void showSubtitle(int subtitleRes)
	{
		showSubtitle(activity.getString(subtitleRes));
	}
	
	public void showSubtitle(String subtitleText)
	{
		activity.titleBarRightTextButton.setVisibility(View.VISIBLE);
		activity.titleBarRightTextButton.setText(subtitleText);
	}
	
	public void hideSubtitle()
	{
		activity.titleBarRightTextButton.setVisibility(View.GONE);
	}
	
	public void hideLeftButton()
	{
		activity.titleBarLeftTextButton.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the menu button and the title text so the back icon alone fills the left slot.
	 */
	public void showBackButton()
	{
		activity.titleBarMenuButton.setVisibility(View.GONE);
		activity.titleBarLeftTextButton.setVisibility(View.GONE);
		activity.titleBarLeftButton.setVisibility(View.VISIBLE);
		activity.titleBarLeftButton.setImageResource(R.drawable.icon_sub_back);
	}
	
	/**
	 * Puts titleBarMenuButton in the left slot in place of the back button and title text.
	 */
	public void showLoading()
	{
		activity.titleBarLeftButton.setVisibility(View.GONE);
		activity.titleBarLeftTextButton.setVisibility(View.GONE);
		activity.titleBarMenuButton.setVisibility(View.VISIBLE);
	}
	
	public void showStatus(int statusRes)
	{
		showStatus(activity.getString(statusRes));
	}
	
	public void setTitle(int titleRes)
	{
		showStatus(titleRes);
	}
	
	/**
	 * Brings back the back or menu button that the constructor hid, as MainAct's back stack
	 * calls for.
	 */
	public void update()
	{
		activity.updateBackButton();
	}
	
	/**
	 * Hides the logo because it and titleBarTitle share the middle of the bar.
	 */
	public void showStatus(String status)
	{
		activity.titleBarLogo.setVisibility(View.GONE);
		activity.titleBarTitle.setVisibility(View.VISIBLE);
		activity.titleBarTitle.setText(status);
	}
	
	public void setTitleClickListener(View.OnClickListener listener)
	{
		activity.titleBarLeftTextButton.setOnClickListener(listener);
	}
		
	public void setSubtitleClickListener(View.OnClickListener listener)
	{
		activity.titleBarRightTextButton.setOnClickListener(listener);
	}
	
	public void setSubtitleEnabled(boolean enabled)
	{
		activity.titleBarRightTextButton.setEnabled(enabled);
	}
	
	public void setRightButtonEnabled(boolean enabled)
	{
		setSubtitleEnabled(enabled);
	}
	
	public void setRightEnabled(boolean enabled)
	{
		setSubtitleEnabled(enabled);
	}
	
	public void setTitleEnabled(boolean enabled)
	{
		activity.titleBarLeftTextButton.setEnabled(enabled);
	}
}
