/*
 * Dashboard card with two tappable areas: one opens the reference list and the other opens a
 * recommended article that MainAct picks. onCreateView stores the activity, the app and the active
 * vehicle before calling initViews, because initViews uses all three to set the brand image, the
 * article title and the listeners. Both areas share this fragment as their click handler, which
 * tells them apart by view id and subscribes a push channel before navigating.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CustomFontTextView;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.reference.ReferenceDocumentFragment;
import com.obdaren.vehicleinfo.ram.R;

public class ReferenceWidgetFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private RelativeLayout essentialsLayout;
    private RelativeLayout articleLayout;
    private Article article;
    private View rootView;
    private MainAct activity;
    private VehicleInfo vehicle;
    private MoparApp app;
    private ImageView arrowImage;
    private ImageView recommendedImage;
    private CustomFontTextView titleView;

    /**
     * Public no-argument constructor, which the fragment framework needs in order to recreate the
     * fragment.
     */
    public ReferenceWidgetFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dashboard_widget_reference_essentials, container, false);
        activity = (MainAct) getActivity();
        app = MoparApp.getInstance();
        // Read once here, so a later change of active vehicle only shows after the view is
        // recreated.
        vehicle = app.getActiveVehicle();
        initViews();
        return rootView;
    }

    private void initViews () {
        essentialsLayout = (RelativeLayout) rootView.findViewById(R.id.referenceEssentialsLayout);
        // Each area gets a HighlightTouchListener for touches and this fragment as its
        // OnClickListener, both on the same view.
        essentialsLayout.setOnTouchListener(new HighlightTouchListener(essentialsLayout, activity));

        articleLayout = (RelativeLayout) rootView.findViewById(R.id.referenceArticleLayout);
        articleLayout.setOnTouchListener(new HighlightTouchListener(articleLayout, activity));

        essentialsLayout.setOnClickListener(this);
        articleLayout.setOnClickListener(this);

        arrowImage = (ImageView) rootView.findViewById(R.id.referenceEssentialsArrow);
        recommendedImage = (ImageView) rootView.findViewById(R.id.referenceArticleImg);
        titleView = (CustomFontTextView) rootView.findViewById(R.id.referenceTitle);
        // Depends on vehicle and recommendedImage, which are both set before this call.
        updateRecommendedImage();
        // pickRecommendedDocument may return null. In that case the title keeps its layout text
        // and article stays null.
        article = activity.pickRecommendedDocument();
        if (article != null) {
            titleView.setText(article.title);
        }
        arrowImage.setColorFilter(MoparApp.brandMainColor);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.referenceEssentialsLayout) {
            app.subscribePushChannel("User_Navigated_ReferenceEssentials");
            activity.showReferenceList(true, false);
        } else if(id == R.id.referenceArticleLayout) {
            openArticle();
        }
    }

    private void openArticle() {
        app.subscribePushChannel("User_Navigated_ReferenceEssentials_Article");
        ReferenceDocumentFragment document = new ReferenceDocumentFragment();
        document.setDocument(article);
        // Shows the document through MainAct and passes along this widget's own fragment id.
        activity.showFragment(document, getId());
    }

    /**
     * Chooses the image from the brand id that MoparApp derives from the vehicle's brand. Ids 6
     * and 8 share one drawable, and any id without a case, such as 5, leaves the image as the
     * layout set it.
     */
    protected void updateRecommendedImage () {
        switch (MoparApp.getBrandId(vehicle.brand)) {
            case 1: recommendedImage.setImageDrawable(activity.getDrawableSafe(R.drawable.ram_recommended)); break;
            case 2: recommendedImage.setImageDrawable(activity.getDrawableSafe(R.drawable.dod_recommended)); break;
            case 3: recommendedImage.setImageDrawable(activity.getDrawableSafe(R.drawable.chry_recommended)); break;
            case 4: recommendedImage.setImageDrawable(activity.getDrawableSafe(R.drawable.jee_recommended)); break;
            case 6: recommendedImage.setImageDrawable(activity.getDrawableSafe(R.drawable.fia_recommended)); break;
            case 7: recommendedImage.setImageDrawable(activity.getDrawableSafe(R.drawable.srt_recommended)); break;
            case 8: recommendedImage.setImageDrawable(activity.getDrawableSafe(R.drawable.fia_recommended)); break;
            case 9:recommendedImage.setImageDrawable(activity.getDrawableSafe(R.drawable.alfa_hero_reference_essentials)); break;
        }
    }
}
