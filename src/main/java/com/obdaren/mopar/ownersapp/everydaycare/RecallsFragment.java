/*
 * Shows the vehicle's recalls on a two-page sliding screen: a scrollable list of recall cards and
 * a Learn More page reached through the RecallsViewSwitcher. onCreate loads the stored vehicles
 * and, only when a VIN exists and the list is not empty, starts a background fetch; otherwise
 * onCreateView builds a no-VIN header with a tappable link. The fetch result is posted back to the
 * UI thread, where showRecallResult rebuilds the content from content and switcher, so it needs
 * onCreateView to have run first. A VIN passed to setVin picks the card to flag and scroll to,
 * through pendingScroll.
 */
package com.obdaren.mopar.ownersapp.everydaycare;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.mopar.ownersapp.api.RecallInfo;
import com.obdaren.mopar.ownersapp.api.RecallResult;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.data.ConProvVehicles;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;

public class RecallsFragment extends Fragment
{

    protected MainAct mainAct;
    protected MoparApp app;

    private RecallsViewSwitcher switcher;

    private LinearLayout content;
    /**
     * Lets the global layout listener in showRecalls re-request card layouts only on its first
     * pass; that listener is never removed.
     */
    private boolean layoutDone = false;
    private ScrollView scrollView;
    private ExtendedProgressBar progressBar;
    private CustomFontBrandedButton lookupOtherRecallsButton;

    private String title;
    private String vin;
    /**
     * Set by showRecalls when a card matches vin and cleared by the layout-change listener once it
     * has scrolled, so the scroll happens at most once.
     */
    private boolean pendingScroll;

    private ArrayList<VehicleInfo> vehicles;
    /**
     * Kept so handleBackPressed can put the count back into the title after the Learn More page
     * closes.
     */
    private int recallCount;

    /**
     * Decided in onCreate and read in onCreateView, which picks between the no-VIN header and the
     * loading state from it.
     */
    boolean noVehicles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainAct = (MainAct) getActivity();
        app = (MoparApp) mainAct.getApplication();
        title = mainAct.getStringSafe(R.string.Everyday_Care_Recalls_Window_Title);

        vehicles = app.vehiclesProvider.getAllVehicles();

        // Without a VIN or any vehicles, show the no-VIN message instead of fetching recalls
        if (ConProvVehicles.hasAnyVin() && vehicles.size() > 0) {
            noVehicles = false;
            fetchRecalls(vehicles);
        }
        else {
            noVehicles = true;
        }
    }

    /**
     * Must be called before the recall result arrives, because showRecalls reads vin to choose
     * which card to flag and scroll to.
     */
    public void setVin(String vin) {
        this.vin = vin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root view is the switcher itself: its first child holds the scroll view with the
        // cards and its second is the page slideOpen reveals.
        switcher = (RecallsViewSwitcher) inflater.inflate(R.layout.recalls, container, false);
        scrollView = (ScrollView) switcher.findViewById(R.id.recalls_scroll_view);
        // Scroll to the specific card after the scrollview has been laid out
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Check if a scroll to a card is pending
                if (pendingScroll) {
                    // Finds the first RecallCardView flagged editable and scrolls so its top sits
                    // one margin below the top of the scroll view. The listener fires on every
                    // layout, so pendingScroll keeps it from scrolling again.
                    for (int j = 0; j < content.getChildCount(); j++) {
                        if (!(content.getChildAt(j) instanceof RecallCardView)) {
                            continue;
                        }

                        RecallCardView cardView = (RecallCardView) content.getChildAt(j);
                        if (cardView.editable) {
                            scrollView.scrollTo(0, cardView.getTop() - getResources().getDimensionPixelSize(R.dimen.recalls_margin));
                            pendingScroll = false;
                            break;
                        }
                    }
                }
            }
        });

        content = (LinearLayout) switcher.findViewById(R.id.recalls_content);
        progressBar = (ExtendedProgressBar) switcher.findViewById(R.id.recalls_progress_bar);

        if (noVehicles) {
            // Clears whatever the layout put in content before the header is inflated straight
            // into it.
            content.removeAllViews();
            mainAct.getLayoutInflater().inflate(R.layout.recalls_header, content, true);
            lookupOtherRecallsButton = (CustomFontBrandedButton) switcher.findViewById(R.id.recalls_lookup_other_recalls_button);
            lookupOtherRecallsButton.setText(R.string.Everyday_Care_Recalls_Lookup_Button_No_VIN);
            TextView noVehiclesText = (TextView) switcher.findViewById(R.id.noVehiclesWithVinText);
            noVehiclesText.setVisibility(View.VISIBLE);

            SpannableString spannableString = new SpannableString(getString(R.string.Everyday_Care_Recalls_No_VIN_Message));
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    mainAct.openVehicleManager();
                }
            };

            // The offsets are fixed character positions in the localized message, so changing
            // either string's text means changing them too; ES_MX uses its own pair and every
            // other locale uses the other pair.
            if (MoparApp.locale.equals("ES_MX")) {
                spannableString.setSpan(clickableSpan, 153, 170, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else {
                spannableString.setSpan(clickableSpan, 132, 145, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            noVehiclesText.setText(spannableString);
            // Without LinkMovementMethod the ClickableSpan would get no taps and the vehicle
            // manager would never open.
            noVehiclesText.setMovementMethod(LinkMovementMethod.getInstance());

            setupLookupButton();
        }
        else {
            // Only the loading path needs the progress bar, so it is coloured only when a fetch is
            // running.
            progressBar.setColor(MoparApp.brandMainColor);
        }

        // Sets the plain title; showRecalls later adds the recall count once results arrive.
        restoreHeader();

        return switcher;
    }

    /**
     * Fetches recalls on a background thread
     * @param vehicles vehicles to fetch recalls for
     */
    private void fetchRecalls(final ArrayList<VehicleInfo> vehicles) {
        // The network call runs off the UI thread; only the posted Runnable touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final RecallResult result = MoparApp.apiConfig = RecallInfo.fetchRecalls(vehicles);

                // Return to the UI thread and show recalls
                mainAct.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showRecallResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Calls showRecalls() and adds a "no recalls" view as necessary
     * @param result a RecallResult from the API or an error code
     */
    private void showRecallResult(RecallResult result) {
        // Status 0 leaves the current views alone and offers a retry that calls fetchRecalls again
        // with the same vehicle list. Any status other than 0 rebuilds the header and both
        // buttons; 1 then adds cards, 2 shows the no-recalls container, and any other value shows
        // the header alone.
        if (result.status == 0) {
            CommonUtils.showNoInternetDialog(mainAct, new CommonUtils.DialogCallback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {

                }

                @Override
                public void onRetry() {
                    fetchRecalls(vehicles);
                }
            });
        }
        else {
            content.removeAllViews();

            mainAct.getLayoutInflater().inflate(R.layout.recalls_header, content, true);
            lookupOtherRecallsButton = (CustomFontBrandedButton) switcher.findViewById(R.id.recalls_lookup_other_recalls_button);
            lookupOtherRecallsButton.setText(R.string.Everyday_Care_Recalls_Lookup_Button_VIN);
            setupLookupButton();

            switcher.findViewById(R.id.lineAboveLearnMoreButton).setVisibility(View.VISIBLE);
            switcher.findViewById(R.id.learnMoreButton).setVisibility(View.VISIBLE);
            setupLearnMoreButton();

            if (result.status == 1) {
                showRecalls(result);

            } else if (result.status == 2) {
                View noRecallsView = switcher.findViewById(R.id.no_recalls_container);
                noRecallsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Populates UI for a successful recalls query
     * @param result a RecallResult from the API
     */
    private void showRecalls(RecallResult result) {
        // The result can arrive after the fragment is detached, so views and resources are touched
        // only while it is still added.
        if (isAdded()) {

            // For example, three recalls set the title to the window title followed by " (3)".
            recallCount = result.recalls.size();
            mainAct.titleBarTitle.setText(title + " (" + recallCount + ")");

            // A single card is always flagged; otherwise only the card matching the VIN
            boolean singleCard = result.recalls.size() == 1;

            for (int i = 0; i < result.recalls.size(); i++) {
                RecallInfo recallInfo = result.recalls.get(i);
                boolean editable = singleCard;
                boolean animateIn = false;

                // Among several cards only the first whose VIN equals vin is flagged, animated and
                // marked for scrolling, since pendingScroll is already true for later matches.
                // With vin "V2" and recalls for V1, V2, V2, only the second card is flagged.
                if (!singleCard && !pendingScroll) {
                    if (vin != null && !vin.isEmpty() && vin.equals(recallInfo.vin)) {
                        editable = true;
                        pendingScroll = true;
                        animateIn = true;
                    }
                }

                RecallCardView card = new RecallCardView(mainAct, recallInfo, editable, animateIn);
                content.addView(card);
            }

            // After the first layout pass, each card is asked to lay out again; a single card gets
            // no such pass.
            if (!singleCard) {
                content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Re-layout each card once after the first layout pass
                        if (!layoutDone) {
                            for (int j = 0; j < content.getChildCount(); j++) {
                                if (!(content.getChildAt(j) instanceof RecallCardView)) {
                                    continue;
                                }

                                RecallCardView view = (RecallCardView) content.getChildAt(j);
                                view.requestLayout();
                            }

                            layoutDone = true;
                        }
                    }
                });
            }

            // Re-applies the brand colours of the active vehicle once the cards are on screen.
            String _modelID = app.getActiveVehicle().brand;
            int brand = MoparApp.getBrandId(_modelID);
            MoparApp.applyBrandColors(mainAct, brand);
        }
    }

    private void setupLearnMoreButton() {
        View button = switcher.findViewById(R.id.learnMoreButton);
        ImageView arrow = (ImageView) switcher.findViewById(R.id.learnMoreArrow);
        arrow.setColorFilter(MoparApp.brandMainColor, PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the title and shows the back button before sliding, so handleBackPressed
                // can undo both.
                mainAct.titleBarTitle.setText(getString(R.string.Everyday_Care_Recalls_Learn_More));
                mainAct.showBackButton();
                switcher.slideOpen();
            }
        });
    }

    private void setupLookupButton() {
        // Relies on lookupOtherRecallsButton having just been looked up; both callers assign it
        // right before calling this.
        CustomFontBrandedButton lookupButton = lookupOtherRecallsButton;
        lookupButton.setNormalColors(MoparApp.brandMainColor, Color.WHITE);
        lookupButton.setPressedColors(MoparApp.brandPressedColor, Color.WHITE);
        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchWebView = new Intent(mainAct, WebViewActivity.class);
                launchWebView.putExtra("url", "http://recalls.example");
                launchWebView.putExtra("title", getString(R.string.Everyday_Care_Recalls_Lookup_Webview_Title));
                mainAct.startActivity(launchWebView);
            }
        });
    }

    private void restoreHeader() {
        mainAct.titleBarTitle.setText(title);
        mainAct.titleBarRightButton.setVisibility(View.GONE);
        mainAct.titleBarRightTextButton.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the Learn More page was open and the slide back has started, so the
     * caller knows the back press was handled. The menu button comes back only when no VIN was
     * given.
     */
    public boolean handleBackPressed() {
        boolean updateTitle;
        if ((updateTitle = switcher.isOpen())) {
            mainAct.titleBarTitle.setText(title + " (" + recallCount + ")");
            switcher.slideClosed();

            if (vin == null) {
                mainAct.showMenuButton();
            }
        }

        return updateTitle;
    }
}
