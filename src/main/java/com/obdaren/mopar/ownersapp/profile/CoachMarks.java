/*
 * Shows four one-time coach-mark overlays as popups dropped just below the activity's title bar.
 * Each overlay is tied to a boolean preference that reads true when unset. One shared instance
 * caches each popup until it is dismissed. A tap anywhere on the overlay dismisses it, writes
 * false to its preference and recomputes hasPendingMarks. The should... methods read each
 * preference, and getInstance must be given the current activity so popups are built against its
 * views. resetMarks turns all four marks back on.
 */
package com.obdaren.mopar.ownersapp.profile;

import android.support.v4.widget.PopupWindowCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.IconButton;
import com.obdaren.mopar.ownersapp.accidentassistant.ListItemModel;
import com.obdaren.mopar.ownersapp.accidentassistant.MainOptionView;
import com.obdaren.vehicleinfo.ram.R;

public class CoachMarks
{
	/**
	 * Static, so the popups and flags outlive any one caller. It keeps a reference to the activity
	 * until getInstance replaces it.
	 */
	public static CoachMarks instance;
	
	MoparApp app;
	
	MainAct activity;
	
	/**
	 * Holds the result of allMarksSeen. It is recomputed on creation, on activity change and after
	 * each dismissal.
	 */
	private boolean hasPendingMarks;
	
	/**
	 * Each popup field stays null until its show method builds it and is reset to null on
	 * dismissal. The next show then rebuilds it from the current layout.
	 */
	private PopupWindow mainMenuPopup;
	
	private PopupWindow accidentPopup;
	
	private PopupWindow documentPopup;
	
	private PopupWindow bookmarkPopup;
	
	/**
	 * One shared instance. app is set only on first creation. activity is replaced when the held
	 * one is null or finishing, or when a different activity is passed in; popups built for the
	 * previous activity are then dropped.
	 */
	public static CoachMarks getInstance(MoparApp app, MainAct activity)
	{
		if (null == CoachMarks.instance)
		{
			CoachMarks.instance = new CoachMarks();
			CoachMarks.instance.app = app;
			CoachMarks.instance.activity = activity;
			// Computed after app is set, because allMarksSeen reads preferences through it.
			CoachMarks.instance.hasPendingMarks = CoachMarks.instance.allMarksSeen();
		}
		else if (CoachMarks.instance.activity == null || CoachMarks.instance.activity.isFinishing() || (activity != null && CoachMarks.instance.activity != activity))
		{
			CoachMarks.instance.activity = activity;
			CoachMarks.instance.mainMenuPopup = null;
			CoachMarks.instance.accidentPopup = null;
			CoachMarks.instance.documentPopup = null;
			CoachMarks.instance.bookmarkPopup = null;
			CoachMarks.instance.hasPendingMarks = CoachMarks.instance.allMarksSeen();
		}

		return CoachMarks.instance;
	}
	
	/**
	 * True only when all four preferences have been written false. Unset preferences count as
	 * true, so a fresh install gives false.
	 */
	private boolean allMarksSeen()
	{
		return
			false == app.getBooleanPreference("show_coachs_marks_main_menu", true) &&
			false == app.getBooleanPreference("show_coachs_marks_accident_assistant", true) &&
			false == app.getBooleanPreference("show_coachs_marks_document_accident", true) &&
			false == app.getBooleanPreference("show_coachs_marks_reference_bookmark", true);
	}
	
	/**
	 * Returns the cached flag rather than rereading preferences.
	 */
	public boolean isPending() { return hasPendingMarks; }
	
	public void resetMarks()
	{
		app.setBooleanPreference("show_coachs_marks_main_menu", true);
		app.setBooleanPreference("show_coachs_marks_accident_assistant", true);
		app.setBooleanPreference("show_coachs_marks_document_accident", true);
		app.setBooleanPreference("show_coachs_marks_reference_bookmark", true);
		// Matches what allMarksSeen would return now that all four flags are true again.
		hasPendingMarks = false;
	}
	
	/**
	 * Not a pure query. The dismiss calls short-circuit, so the first showing popup (main menu,
	 * accident, document, bookmark) is dismissed and marked seen, true is returned, and the rest
	 * are left alone.
	 */
	public boolean isAnyShowing() { return dismissMainMenu() || dismissAccidentAssistant() || dismissDocumentAccident() || dismissReferenceBookmark(); }
	
	public PopupWindow showMainMenu()
	{
		if (mainMenuPopup == null)
		{
			// The overlay spans the screen width and the screen height minus the title bar, since
			// it hangs just under the title bar.
			DisplayMetrics displayMetrics = app.getResources().getDisplayMetrics();
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;
			int titlebarHeight = app.getResources().getDimensionPixelSize(R.dimen.homeTitleBarHeight);
			
			View popupView = activity.getLayoutInflater().inflate(R.layout.coachs_mark_main_menu, null);
			
			View arrow = popupView.findViewById(R.id.coachs_mark_main_menu_tooltip_arrow);
			arrow.setBackgroundColor(MoparApp.brandMainColor);
			
			TextView text = (TextView)popupView.findViewById(R.id.coachs_mark_main_menu_tooltip_text);
			text.setBackgroundColor(MoparApp.brandMainColor);
			text.setTextColor(MoparApp.brandSecondaryColor);
			
			mainMenuPopup = new PopupWindow(popupView, width, height - titlebarHeight, false);
			mainMenuPopup.setAnimationStyle(R.style.no_animation_style);
			
			// Closing the coach mark will be done by clicking anywhere on the screen
			popupView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissMainMenu();
				}
			});
		}
		
		// A popup that is already showing is returned without being shown again.
		if (mainMenuPopup.isShowing() == false && !activity.isFinishing())
		{
			PopupWindowCompat.showAsDropDown(mainMenuPopup, activity.titleBar, 0, 0, 0);
		}
		
		return mainMenuPopup;
	}
	
	public boolean shouldShowMainMenu() { return app.getBooleanPreference("show_coachs_marks_main_menu", true); }
	
	public boolean dismissMainMenu()
	{
		boolean result = false;
		
		// Only a popup that is actually showing counts. A built but hidden one is kept and its
		// preference left unchanged.
		if (null != mainMenuPopup && mainMenuPopup.isShowing())
		{
			mainMenuPopup.dismiss();
			mainMenuPopup = null;
			result = true;
			
			// Once false, shouldShowMainMenu stops returning true, so the mark appears once until
			// resetMarks.
			app.setBooleanPreference("show_coachs_marks_main_menu", false);
			
			hasPendingMarks = allMarksSeen();
		}
		
		return result;
	}
	
	public PopupWindow showAccidentAssistant()
	{
		if (accidentPopup == null)
		{
			DisplayMetrics displayMetrics = app.getResources().getDisplayMetrics();
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;
			int titlebarHeight = app.getResources().getDimensionPixelSize(R.dimen.homeTitleBarHeight);
			
			View contentView = activity.findViewById(android.R.id.content);
			
			LinearLayout optionsLayout = (LinearLayout)contentView.findViewById(R.id.accidentOptionsLayout);
			
			int documentAccidentHeight = -1;
			int insuranceInfoHeight = -1;
			
			int documentAccidentOptionIndex = -1;
			
			// Scans the option rows by child index, matching titles against localized strings. A
			// height or index of -1 means that option was not found.
			int childCount = optionsLayout.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				View child = optionsLayout.getChildAt(i);
				if (child instanceof MainOptionView)
				{
					MainOptionView option = (MainOptionView)child;
					ListItemModel model = option.option;
					if (model.getTitle().equals(app.getResources().getString(R.string.Accident_Assistant_General_Document_An_Accident_Title)))
					{
						documentAccidentHeight = child.getHeight();
						documentAccidentOptionIndex = i;
					}
					else if (model.getTitle().equals(app.getResources().getString(R.string.Accident_Assistant_General_My_Insurance_Information_Title)))
					{
						insuranceInfoHeight = child.getHeight();
					}
				}
			}
			
			// No popup until the needed option heights are known
			if (documentAccidentHeight == -1 || documentAccidentOptionIndex == -1) return null;
			// The top shading for the second position is sized from the insurance row, so that row
			// must be present as well. At any other index both shaded views keep the layout's own
			// sizes.
			if (documentAccidentOptionIndex == 1 && insuranceInfoHeight == -1) return null;
			
			View popupView = activity.getLayoutInflater().inflate(R.layout.coachs_mark_accident_assistant, null);
			
			View arrow = popupView.findViewById(R.id.coachs_mark_accident_assistant_tooltip_arrow);
			arrow.setBackgroundColor(MoparApp.brandMainColor);
			
			TextView text = (TextView)popupView.findViewById(R.id.coachs_mark_accident_assistant_tooltip_text);
			text.setBackgroundColor(MoparApp.brandMainColor);
			text.setTextColor(MoparApp.brandSecondaryColor);
			
			RelativeLayout topShadedArea = (RelativeLayout)popupView.findViewById(R.id.coachs_mark_accident_assistant_top_shaded_area);
			FrameLayout documentAccidentHighlight = (FrameLayout)popupView.findViewById(R.id.coachs_mark_accident_assistant_document_accident_highlight);
			
			if (documentAccidentOptionIndex == 0)
			{
				View documentAccidentHeader = contentView.findViewById(R.id.accidentOptionsHeader);
				
				// First position: the shading stops fifteen_dp above the options header, and the
				// highlight runs from there to the bottom of the option row. E.g. header y 200,
				// fifteen_dp 45 px, header height 60, row 120: shading 155, highlight 380 - 155 =
				// 225.
				float height1 = documentAccidentHeader.getY() - app.getResources().getDimensionPixelSize(R.dimen.fifteen_dp);
				topShadedArea.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height1));
				
				float headerLocation = documentAccidentHeader.getY();
				float documentAccidentHeaderHeight = documentAccidentHeader.getHeight();
				
				float height2 = headerLocation + documentAccidentHeaderHeight + (float)documentAccidentHeight;
				 
				documentAccidentHighlight.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(height2 - height1)));
			}
			else if (documentAccidentOptionIndex == 1)
			{
				// Second position: the shading covers the options layout top plus the insurance
				// row, and the highlight is exactly the document row's height.
				float initialHeight = optionsLayout.getY() + (float)insuranceInfoHeight;
				
				topShadedArea.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)initialHeight));
				
				float height2 = initialHeight + (float)documentAccidentHeight;
				
				documentAccidentHighlight.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(height2 - initialHeight)));
			}

			accidentPopup = new PopupWindow(popupView, width, height - titlebarHeight, false);
			accidentPopup.setAnimationStyle(R.style.no_animation_style);
			
			// Closing the coach mark will be done by clicking anywhere on the screen
			popupView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissAccidentAssistant();
				}
			});
		}
		
		if (accidentPopup.isShowing() == false && !activity.isFinishing())
		{
			PopupWindowCompat.showAsDropDown(accidentPopup, activity.titleBar, 0, 0, 0);;
		}
		
		return accidentPopup;
	}
	
	public boolean shouldShowAccidentAssistant() { return app.getBooleanPreference("show_coachs_marks_accident_assistant", true); }
	
	public boolean dismissAccidentAssistant()
	{
		boolean result = false;

		if (null != accidentPopup && accidentPopup.isShowing())
		{
			accidentPopup.dismiss();
			accidentPopup = null;
			result = true;
			
			app.setBooleanPreference("show_coachs_marks_accident_assistant", false);
			
			hasPendingMarks = allMarksSeen();
		}
		
		return result;
	}
	
	public PopupWindow showDocumentAccident()
	{
		PopupWindow result = null;
		
		// A finishing activity yields null, and nothing is built or shown.
		if (!activity.isFinishing())
		{
			if (documentPopup == null)
			{
				DisplayMetrics displayMetrics = app.getResources().getDisplayMetrics();
				int width = displayMetrics.widthPixels;
				int height = displayMetrics.heightPixels;
				int titlebarHeight = app.getResources().getDimensionPixelSize(R.dimen.homeTitleBarHeight);
				
				View popupView = activity.getLayoutInflater().inflate(R.layout.coachs_mark_document_accident, null);
				
				View contentView = activity.findViewById(android.R.id.content);
				
				IconButton addButton = (IconButton)contentView.findViewById(R.id.vehicles_involved_addButton);
				// These are the button's offsets within its parent, read from the live layout, so
				// they are only meaningful once the layout has been measured.
				float top = addButton.getY();
				float left = addButton.getX();
				float buttonSize = addButton.getWidth();
				View buttonHighlight = popupView.findViewById(R.id.coachs_mark_document_accident_button_highlight);
				
				float highlightSize = app.getResources().getDimensionPixelSize(R.dimen.coachs_mark_icon_button_highlight_diameter);
				// Centers the larger highlight on the button. E.g. highlight 150, button 100 gives
				// offset 25. With top 400 the top margin is 375, and with width 1080 and left 900
				// the right margin is 1080 - (100 + 900 + 25) = 55.
				float offset = (highlightSize - buttonSize) / 2.0f;
				
				float topMargin = top - offset;
				
				RelativeLayout.LayoutParams highlightLayoutParams = (RelativeLayout.LayoutParams)buttonHighlight.getLayoutParams();
				highlightLayoutParams.topMargin = (int)topMargin;
				int highlightRightMargin = (int)((float)width - (buttonSize + left + offset));
				highlightLayoutParams.rightMargin = highlightRightMargin;
				buttonHighlight.setLayoutParams(highlightLayoutParams);
				
				IconButton coachMarkAddButton = (IconButton)popupView.findViewById(R.id.coachs_mark_document_accident_addButton);
				// The overlay's copy of the add button is disabled but given normal colors, so it
				// looks like the real button without acting on taps.
				coachMarkAddButton.setEnabled(false);
				coachMarkAddButton.applyNormalColors();
				
				View tooltip = popupView.findViewById(R.id.coachs_mark_document_accident_tooltip);
				RelativeLayout.LayoutParams tooltipLayoutParams = (RelativeLayout.LayoutParams)tooltip.getLayoutParams();
				// The tooltip top lines up with the highlight's top.
				float tooltipTopMargin = topMargin;
				tooltipLayoutParams.topMargin = (int)tooltipTopMargin;
				tooltip.setLayoutParams(tooltipLayoutParams);
				
				View arrow = popupView.findViewById(R.id.coachs_mark_document_accident_tooltip_arrow);
				arrow.setBackgroundColor(MoparApp.brandMainColor);
				// Centers the arrow on the highlight, then lifts it a fixed 15 px more. E.g.
				// highlight 150, top margin 375, arrow approximation 40: 75 + 375 - 20 - 15 = 415.
				float arrowTopMargin = (highlightSize / 2.0f) + topMargin - (app.getResources().getDimensionPixelSize(R.dimen.tooltip_rotated_arrow_height_approximation) / 2);
				
				FrameLayout.LayoutParams arrowLayoutParams = (FrameLayout.LayoutParams)arrow.getLayoutParams();
				float arrowiPhoneOffset = 15.0f;
				arrowLayoutParams.topMargin = (int)(arrowTopMargin - arrowiPhoneOffset);
				arrow.setLayoutParams(arrowLayoutParams);
				
				TextView text = (TextView)popupView.findViewById(R.id.coachs_mark_document_accident_tooltip_text);
				text.setBackgroundColor(MoparApp.brandMainColor);
				text.setTextColor(MoparApp.brandSecondaryColor);
				
				documentPopup = new PopupWindow(popupView, width, height - titlebarHeight, false);
				documentPopup.setAnimationStyle(R.style.no_animation_style);
				
				// Closing the coach mark will be done by clicking anywhere on the screen
				popupView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissDocumentAccident();
						
					}
				});

			}
			
			if (documentPopup.isShowing() == false && !activity.isFinishing())
			{
				PopupWindowCompat.showAsDropDown(documentPopup, activity.titleBar, 0, 0, 0);
			}
			
			result = documentPopup;
		}
		else {
			result = null;
		}
		
		return result;
	}
	
	public boolean shouldShowDocumentAccident() { return app.getBooleanPreference("show_coachs_marks_document_accident", true); }
	
	public boolean dismissDocumentAccident()
	{
		boolean result = false;
		
		if (null != documentPopup && documentPopup.isShowing())
		{
			documentPopup.dismiss();
			documentPopup = null;
			result = true;
			
			app.setBooleanPreference("show_coachs_marks_document_accident", false);
			
			hasPendingMarks = allMarksSeen();
		}
		
		return result;
	}
	
	public PopupWindow showReferenceBookmark()
	{
		PopupWindow result = null;
		
		// As with the document mark, a finishing activity returns null before anything is built.
		if (!activity.isFinishing())
		{
			if (bookmarkPopup == null)
			{
				DisplayMetrics displayMetrics = app.getResources().getDisplayMetrics();
				int width = displayMetrics.widthPixels;
				int height = displayMetrics.heightPixels;
				int titlebarHeight = app.getResources().getDimensionPixelSize(R.dimen.homeTitleBarHeight);
				
				View popupView = activity.getLayoutInflater().inflate(R.layout.coachs_mark_reference_bookmark, null);
				
				View arrow = popupView.findViewById(R.id.coachs_mark_reference_bookmark_tooltip_arrow);
				arrow.setBackgroundColor(MoparApp.brandMainColor);
				
				TextView text = (TextView)popupView.findViewById(R.id.coachs_mark_reference_bookmark_tooltip_text);
				text.setBackgroundColor(MoparApp.brandMainColor);
				text.setTextColor(MoparApp.brandSecondaryColor);
				
				bookmarkPopup = new PopupWindow(popupView, width, height - titlebarHeight, false);
				bookmarkPopup.setAnimationStyle(R.style.no_animation_style);
				
				// Closing the coach mark will be done by clicking anywhere on the screen
				popupView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissReferenceBookmark();
					}
				});
			}
			
			if (bookmarkPopup.isShowing() == false && !activity.isFinishing())
			{
				PopupWindowCompat.showAsDropDown(bookmarkPopup, activity.titleBar, 0, 0, 0);
			}

			result = bookmarkPopup;
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	
	public boolean shouldShowReferenceBookmark() { return app.getBooleanPreference("show_coachs_marks_reference_bookmark", true); }
	
	public boolean dismissReferenceBookmark()
	{
		boolean result = false;
		
		if (null != bookmarkPopup && bookmarkPopup.isShowing())
		{
			bookmarkPopup.dismiss();
			bookmarkPopup = null;
			result = true;
			
			app.setBooleanPreference("show_coachs_marks_reference_bookmark", false);
			
			hasPendingMarks = allMarksSeen();
		}
		
		return result;
	}
}
