/*
 * Shows one reference article in a WebView below the shared title bar, with a footer that closes
 * when the user drags the page up and opens again when they drag it down. setDocument must be
 * called before onCreate, which checks the saved bookmarks for the active vehicle to learn whether
 * the article is bookmarked. onCreateView then wires the footer buttons, loads the article URL and
 * sets up MainAct's title bar. Links inside the page are routed by scheme: file links open other
 * articles by GUID, tel links dial, video links play, and web links open after the user confirms.
 * Moving between articles reads and trims MainAct's detailStack around backStackDepth.
 */
package com.obdaren.mopar.ownersapp.reference;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontImageButton;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.menu.MenuEntry;
import com.obdaren.mopar.ownersapp.profile.CoachMarks;
import com.obdaren.vehicleinfo.ram.R;

import java.util.List;

public class ReferenceDocumentFragment extends Fragment
{
	/**
	 * Compared exactly and case-sensitively with the text after the last dot of a link, so
	 * "clip.MP4" is not treated as a video.
	 */
	private static final String VIDEO_EXTENSIONS[] =
	{
		"mp4", "3gp", "mov"
	};
	
	protected MoparApp app;
	protected MainAct activity;

	private View rootView;
	
	private RelativeLayout footerLayout;
	/**
	 * Footer height in pixels as last set by an animator; onCreateView resets it to the full
	 * height, and each new animation starts from it so a reversed drag continues from where the
	 * footer stopped.
	 */
	private int footerCurrentHeight = 0;
	private int footerFullHeight;
	private ValueAnimator footerAnimator;
	/**
	 * These guards let repeated move events in one direction keep a single running animation
	 * instead of restarting it; each is cleared when its animation ends or when a drag in the
	 * other direction cancels it.
	 */
	private boolean footerExpanding, footerCollapsing;
	/**
	 * Y of the previous touch event, compared with the next move event to tell whether the finger
	 * went down or up.
	 */
	private float lastTouchY;
	
	private WebView webView;
	
	private CustomFontImageButton backButton, forwardButton;
	
	private Article document;
	
	private CustomFontImageButton feedbackButton;
	
	/**
	 * Set in onCreate when any saved bookmark title equals the document's resource key, and
	 * flipped by toggleBookmark.
	 */
	private boolean bookmarked;
	private ValueAnimator bookmarkAnimator;
	
	/**
	 * Provides the one-time bookmarking hint shown from onResume; a click on the bookmark button
	 * dismisses it unless isPending reports true.
	 */
	CoachMarks bookmarkManager;
	
	private VehicleInfo userInfo;
	
	public void setDocument(Article doc)
	{
		document = doc;
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setHasOptionsMenu(true);
		
		// The host must be MainAct, because the title bar views, the detail stack and video
		// playback are all reached through it.
		activity = (MainAct) getActivity();
		app = (MoparApp)activity.getApplication();
		bookmarkManager = CoachMarks.getInstance(app, activity);
		
		// The active vehicle must not be null here; its id keys the bookmark lookup below and
		// every later bookmark change.
		userInfo = app.getActiveVehicle();
		
		List<MenuEntry> bookmarks = app.bookmarkProvider.getBookmarks(userInfo.id);
		if (document != null && bookmarks != null)
		{
			for (MenuEntry bm : bookmarks)
			{
				if (bm.title.equals(document.resourceKey))
				{
					bookmarked = true;
					break;
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.reference_document, container, false);
		
		footerLayout = (RelativeLayout)rootView.findViewById(R.id.reference_category_footer);
		// The footer starts fully open, so the first upward drag collapses it from this height.
		footerFullHeight = getResources().getDimensionPixelSize(R.dimen.reference_document_footer_height);
		footerCurrentHeight = footerFullHeight;
		TextView titleText = (TextView)rootView.findViewById(R.id.reference_category_title);
		
		if (document != null && document.title != null)
			titleText.setText(document.title);
		
		feedbackButton = (CustomFontImageButton)rootView.findViewById(R.id.reference_document_feedback_button);
		feedbackButton.setPressedColor(Color.LTGRAY);
		feedbackButton.setActiveColor(Color.WHITE);
		feedbackButton.setActiveTextColor(Color.WHITE);
		feedbackButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openFeedback(document);
			}
		});
		
		backButton = (CustomFontImageButton)rootView.findViewById(R.id.reference_document_back_button);
		forwardButton = (CustomFontImageButton)rootView.findViewById(R.id.reference_document_forward_button);
		// Back and forward buttons are used only on tablets; elsewhere they are hidden, though
		// onResume still enables or disables forwardButton.
		if (MoparApp.isTabletDevice())
		{
			backButton.setActiveTextColor(Color.WHITE);
			backButton.setInactiveColor(getResources().getColor(R.color.k70));
			backButton.setPressedColor(Color.LTGRAY);
			backButton.setActiveColor(Color.WHITE);
			backButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.onBackPressed();
				}
			});
			forwardButton.setActiveTextColor(Color.WHITE);
			forwardButton.setInactiveColor(getResources().getColor(R.color.k70));
			forwardButton.setPressedColor(Color.LTGRAY);
			forwardButton.setActiveColor(Color.WHITE);
			forwardButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The forward button reopens the article stored at index backStackDepth of
					// MainAct's detail stack, if that entry exists.
					openPreviousDocument();
				}
			});
		}
		else
		{
			backButton.setVisibility(View.GONE);
			forwardButton.setVisibility(View.GONE);
		}
				
		webView = (WebView)rootView.findViewById(R.id.reference_webview);
		setupWebView();
		
		// Without a document the title bar is left as the previous screen set it.
		if (document != null)
			showDocumentControls();
		
		return rootView;
	}
	
	/**
	 * When the detail stack has no entry at backStackDepth, the exception thrown by get is
	 * swallowed and nothing changes; onResume disables the forward button in that case.
	 */
	protected void openPreviousDocument()
	{
		try
		{
			Article detailDocument = activity.detailStack.get(activity.backStackDepth);
			activity.showDocument(detailDocument, false, true, false);
		}
		catch (Exception x) {}
	}
	
	/**
	 * Starts the feedback screen with the article title as the DocumentName extra, sliding it up
	 * from the bottom while the current screen stays still.
	 */
	protected void openFeedback(Article doc)
	{
		Intent intent = new Intent(activity, FeedbackActivity.class);
		intent.putExtra("DocumentName", doc.title);
		startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.still);
	}
	
	private void showDocumentControls()
	{
		activity.titleBarTitle.setVisibility(View.GONE);
		activity.titleBarLogo.setVisibility(View.VISIBLE);
		
		// The warranty article is never offered for bookmarking, and a document without a resource
		// key is not either, because the key is what a bookmark stores.
		if (document != null && document.resourceKey != null && !document.resourceKey.equals(getResources().getString(R.string.omKeyVehicleWarranty)))
		{
			activity.titleBarRightButton.setVisibility(View.VISIBLE);
			updateBookmarkButton(false);
		}
		else
		{
			activity.titleBarRightButton.setVisibility(View.GONE);
		}
		
		activity.titleBarRightTextButton.setVisibility(View.GONE);
	}
	
	/**
	 * Sets the bookmark icon and hint text to match bookmarked and attaches the click handler
	 * again; with animate the hint appears and fades from full to zero opacity over 450 ms,
	 * otherwise it is hidden at once.
	 */
	protected void updateBookmarkButton(boolean animate)
	{		
		if (bookmarked)
		{
			activity.titleBarRightButton.setImageResource(R.drawable.icon_bookmark_on);
			activity.titleBarRightButton.setColorFilter(Color.WHITE);
			activity.titleBarRightHint.setText(activity.getStringSafe(R.string.Reference_Bookmarks_Saved));
		}
		else
		{
			activity.titleBarRightButton.setImageResource(R.drawable.icon_bookmark_off);
			activity.titleBarRightButton.setColorFilter(Color.WHITE);
			activity.titleBarRightHint.setText(activity.getStringSafe(R.string.Reference_Bookmarks_Removed));
		}
		
		if (animate)
		{
			// A fade that is still running is cancelled so that two animators do not both set the
			// hint's alpha.
			if (bookmarkAnimator != null && bookmarkAnimator.isRunning())
				bookmarkAnimator.cancel();
			
			activity.titleBarRightHint.clearAnimation();
			activity.titleBarRightHint.setVisibility(View.VISIBLE);
			
			bookmarkAnimator = ValueAnimator.ofFloat(1f, 0f);
			bookmarkAnimator.setDuration(450);
			bookmarkAnimator.setInterpolator(new AccelerateInterpolator());
			bookmarkAnimator.addUpdateListener(new AnimatorUpdateListener()
			{
				public void onAnimationUpdate(ValueAnimator animation)
				{					
					float currentValue = (Float)animation.getAnimatedValue();
					activity.titleBarRightHint.setAlpha(currentValue);
				}
			});
			bookmarkAnimator.start();
		}
		else
		{
			activity.titleBarRightHint.setVisibility(View.GONE);
		}
		
		activity.titleBarRightButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The bookmark coach mark is dismissed on first use unless it is pending, then the
				// bookmark state flips.
				if (!bookmarkManager.isPending())
				{
					bookmarkManager.dismissReferenceBookmark();
				}
				toggleBookmark();
			}
		});
	}
	
	/**
	 * Flips the flag first, then stores the change for the active vehicle under the document's
	 * resource key and reports it on a push channel; the button is redrawn afterwards with the
	 * fading hint.
	 */
	protected void toggleBookmark()
	{
		if (bookmarked)
		{
			app.subscribePushChannel("User_Bookmark_Deleted");
			bookmarked = false;
			app.bookmarkProvider.removeBookmarkByKey(document.resourceKey, userInfo.id);
		}
		else
		{
			app.subscribePushChannel("User_Bookmark_Added");
			bookmarked = true;
			app.bookmarkProvider.addBookmark(document.resourceKey, userInfo.id);
		}
		
		updateBookmarkButton(true);
	}
	
	/**
	 * Does nothing unless both the WebView and a document exist; otherwise it builds the article
	 * URL, enables JavaScript and pinch zoom without on-screen zoom controls, installs link
	 * routing and footer touch handling, and starts loading.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebView()
	{
		if (webView != null && document != null)
		{
			String contentUrl = null;
			
			// Source 1 uses the document's brand, model and year. Source 2 keeps only the brand.
			// Source 3 uses fixed values. Any other value leaves contentUrl null.
			switch (document.contentSource)
			{
			case 1:
				contentUrl = MoparApp.buildContentUrl(activity, document.vehicleYear, document.vehicleBrand, document.vehicleModel, document.guid);
				break;
			case 2:
				contentUrl = MoparApp.buildContentUrl(activity, 0, document.vehicleBrand, "BRAND", document.guid);
				break;
			case 3:
				contentUrl = MoparApp.buildContentUrl(activity, 0, "MOPAR", "BRAND", document.guid);
				break;
			}
			
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			settings.setDisplayZoomControls(false);
			
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setUseWideViewPort(false);
			
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String url)
				{
					try
					{
						if (isFileUrl(url))
						{
							int guidIndex = url.indexOf("GUID");
							int htmlIndex = url.indexOf(".html");
							if (guidIndex == -1 || htmlIndex == -1) return true;
							
							String guid = url.substring(guidIndex, htmlIndex);
							Article nextDoc = app.documentsProvider.findByGuid(guid, document.vehicleYear, document.vehicleBrand, document.vehicleModel, document.language, document.market);
							if (nextDoc == null) return true;
							
							// Entries at or above backStackDepth are removed before the new
							// article opens, so following a link discards the articles the forward
							// button could have reopened.
							if (activity.detailStack.size() > activity.backStackDepth)
							{
								for (int i = activity.detailStack.size() - 1; i >= activity.backStackDepth; i--)
								{
									activity.detailStack.remove(i);
								}
							}
							activity.showDocument(nextDoc, false, false, false);
						}
						else if (isTelUrl(url))
						{
							CommonUtils.dialPhoneNumber(getActivity(), url);
						}
						else if (isVideoUrl(url))
						{
							// play in video player
							app.subscribePushChannel("User_Played_Manual_Video");
							activity.playVideo(url, document.title);
						}
						else if (CommonUtils.isHttpUrl(url))
						{
							String confirmTitle = getString(R.string.AppAlert_Alert_Content_Title_Content);
							String confirmCancel = getString(android.R.string.cancel);
							String confirmAccept = getString(R.string.AppAlert_Alert_Content_Accept_Button);
							CommonUtils.showMoparDialog(confirmTitle, null, confirmCancel, confirmAccept, getActivity(), new CommonUtils.DialogCallback()
							{
								@Override
								public void onCancel() {}
								
								@Override
								public void onConfirm()
								{
									app.subscribePushChannel("User_Navigated_Hyperlink");
									CommonUtils.openRedirectUrl(activity, url);
								}
								
								@Override
								public void onRetry() {}
							});
						}
						else
						{
							// Links of any other scheme get the default WebViewClient decision.
							return super.shouldOverrideUrlLoading(view, url);
						}
						
						return true;
					}
					catch (Exception x)
					{
						// If routing throws, the link falls back to the default WebViewClient
						// decision.
						return super.shouldOverrideUrlLoading(view, url);
					}
				}
			});
			webView.loadUrl(contentUrl);
			
			webView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Masking removes the pointer index bits, so the comparisons also match during
					// multi-touch.
					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
					case MotionEvent.ACTION_DOWN:
						lastTouchY = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						float currentY = event.getY();
						// Screen Y grows downward, so a finger moving down opens the footer, while
						// any other move, including no change, closes it.
						if (currentY > lastTouchY)
						{
							expandFooter();
						}
						else
						{
							collapseFooter();
						}
						lastTouchY = event.getY();
						break;
					}
					
					// Returning false leaves the event to the WebView, so scrolling and zoom still
					// work.
					return false;
				}
			});
		}
	}
	
	/**
	 * Requires the footer's parent to be a RelativeLayout, because its layout params are cast to
	 * that type before the height is written.
	 */
	private void applyFooterHeight()
	{
		LayoutParams layoutParams = (LayoutParams)footerLayout.getLayoutParams();
		layoutParams.height = footerCurrentHeight;
        footerLayout.setLayoutParams(layoutParams);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Forward is possible only when the detail stack holds an entry beyond backStackDepth.
		if (activity.detailStack.size() == activity.backStackDepth)
		{
			forwardButton.setEnabled(false);
		}
		else
		{
			forwardButton.setEnabled(true);
		}
		
		if (document != null && document.resourceKey != null && !document.resourceKey.equals(getResources().getString(R.string.omKeyVehicleWarranty)))
		{
			// Posting to the root view runs the coach-mark check after the pending layout pass,
			// and only for documents that can be bookmarked.
			rootView.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (bookmarkManager.shouldShowReferenceBookmark())
						bookmarkManager.showReferenceBookmark();
				}
			});
		}
	}
	
	/**
	 * Animates the footer at a linear rate from its current height to full height; a running
	 * animation in either direction is cancelled first, and the new one starts from the height it
	 * reached.
	 */
	private void expandFooter()
	{
		if (!footerExpanding)
		{
			if (footerAnimator != null && footerAnimator.isRunning())
			{
				footerAnimator.cancel();
				footerExpanding = false;
				footerCollapsing = false;
			}
			footerExpanding = true;
			
			// duration scales with the remaining distance to full height (150 ms for the whole way)
			float heightPercent = footerCurrentHeight / (footerFullHeight / 100f);
            // With a 200 px footer that is 50 px tall, heightPercent is 25 and the duration is 150
            // - 37.5, truncated to 112 ms; a footer that is already fully open gets 0 ms.
            long duration = (long)(150 - heightPercent * 150f / 100f);
            footerAnimator = ValueAnimator.ofInt(footerCurrentHeight, footerFullHeight);
            footerAnimator.setDuration(duration);
            footerAnimator.setInterpolator(new LinearInterpolator());
            footerAnimator.addUpdateListener(new AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator animation)
                {
                	footerCurrentHeight = (Integer)animation.getAnimatedValue();
                	applyFooterHeight();
                }
            });
            footerAnimator.start();
            footerAnimator.addListener(new AnimatorListener()
            {
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Only the end callback clears this flag; a cancel from the other direction
					// has already cleared both flags.
					footerExpanding = false;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
            });
		}
	}
	
	/**
	 * Mirrors expandFooter, animating the footer down to zero height.
	 */
	private void collapseFooter()
	{
		if (!footerCollapsing)
		{
			if (footerAnimator != null && footerAnimator.isRunning())
			{
				footerAnimator.cancel();
				footerExpanding = false;
				footerCollapsing = false;
			}
			footerCollapsing = true;
			
			float heightPercent = footerCurrentHeight / (footerFullHeight / 100f);
            // Here the time is proportional to the height left to close: the same 200 px footer at
            // 50 px collapses in 37 ms (37.5 truncated), and at full height it takes 150 ms.
            long duration = (long)(heightPercent * 150f / 100f);
            footerAnimator = ValueAnimator.ofInt(footerCurrentHeight, 0);
            footerAnimator.setDuration(duration);
            footerAnimator.setInterpolator(new LinearInterpolator());
            footerAnimator.addUpdateListener(new AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator animation)
                {
                	footerCurrentHeight = (Integer)animation.getAnimatedValue();
                	applyFooterHeight();
                }
            });
            footerAnimator.start();
            footerAnimator.addListener(new AnimatorListener()
            {
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					footerCollapsing = false;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
            });
		}
	}
	
	public static boolean isVideoUrl(String url)
	{
		if (url == null || url.isEmpty() || url.length() < "http://video".length()) return false;
		
		// video host links are always videos; other links are judged by their extension
		String prefix = url.substring(0, "http://video".length());
		if (prefix != null && prefix.equals("http://video")) return true;
		
		String extension = url.substring(url.lastIndexOf('.') + 1);
		
		if (extension == null) return false;
		
		boolean found = false;
		
		for (String movExt : VIDEO_EXTENSIONS)
		{
			if (movExt.equals(extension))
			{
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	public static boolean isFileUrl(String url)
	{
		if (url == null || url.isEmpty() || url.length() < "file:///".length()) return false;
		
		String prefix = url.substring(0, "file:///".length());
		return prefix.equalsIgnoreCase("file:///");
	}
	
	/**
	 * True when the first three characters are "tel" in any case; nothing after them is checked.
	 */
	public static boolean isTelUrl(String url)
	{
		if (url == null || url.isEmpty() || url.length() < "tel".length()) return false;
		
		String prefix = url.substring(0, "tel".length());
		return prefix.equalsIgnoreCase("tel");
	}
}
