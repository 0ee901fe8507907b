/*
 * Shows the first social feed post for the active vehicle's brand as a dashboard card, using
 * either the post's image or a text-only layout, and opens the social feed or that post when
 * tapped. A CursorLoader on the social feed content provider serves as the refresh trigger. It
 * starts in onActivityCreated, after onCreateView has built the views. Each finished load calls
 * loadPosts, which reads items from the app's socialFeedItemsProvider rather than from the cursor.
 * loadPosts hides the whole card when there is no active vehicle. Otherwise it takes the first
 * combined item as post, and bindPost lays out the card for it.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CustomFontTextView;
import com.obdaren.mopar.ownersapp.data.ConProvSocialFeedItems;
import com.obdaren.mopar.ownersapp.data.FeedItem;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.social.ScrollableRow;
import com.obdaren.mopar.ownersapp.social.SocialFragment;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;

public class SocialWidgetFragment extends android.support.v4.app.Fragment
    implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private View rootView, shadowView, playVideoIcon;
    private MainAct activity;
    private RelativeLayout imageLayout, titleLayout;
    private ImageView arrowImage, articleImage, sourceImage;
    private CustomFontTextView titleView;
    private MoparApp app;
    private VehicleInfo vehicle;
    /**
     * Rebuilt on every load: it is cleared when the loader is created and replaced in loadPosts.
     */
    private ArrayList<FeedItem> posts = new ArrayList<>();
    /**
     * The post currently shown and opened by openPost. It stays null until a load finds at least
     * one item.
     */
    private FeedItem post;

    public SocialWidgetFragment(){}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with this fragment as callbacks. It starts after onCreateView, so rootView
        // and the child views exist by the time onLoadFinished runs.
        getLoaderManager().initLoader(0,null,this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dashboard_widget_social, container, false);
        activity = ((MainAct) getActivity());
        app = (MoparApp) activity.getApplication();
        vehicle = app.getActiveVehicle();
        initViews();
        return  rootView;
    }

    private void initViews() {
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.socialTitleLayout);
        titleLayout.setOnTouchListener(new HighlightTouchListener(titleLayout, activity));
        imageLayout = (RelativeLayout) rootView.findViewById(R.id.socialImgLayout);
        imageLayout.setOnTouchListener(new HighlightTouchListener(imageLayout, activity));
        shadowView = rootView.findViewById(R.id.shadow_view);
        arrowImage = (ImageView) rootView.findViewById(R.id.socialArrow);
        articleImage = (ImageView) rootView.findViewById(R.id.socialArticleImg);
        titleView = (CustomFontTextView) rootView.findViewById(R.id.socialImageTitle);
        sourceImage = (ImageView) rootView.findViewById(R.id.socialSourceImage);
        arrowImage.setColorFilter(MoparApp.brandMainColor);
        playVideoIcon = rootView.findViewById(R.id.iconPlayVideo);
    }

    private void loadPosts() {
        if (vehicle == null) {
            // With no active vehicle the whole card is hidden instead of shown empty.
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            // Items fetched with second argument 2 come ahead of those fetched with 1, so
            // posts.get(0) comes from the first query whenever that query returns anything.
            posts = activity.app.socialFeedItemsProvider.getItemsByBrand(MoparApp.getBrandId(vehicle.brand), 2);
            posts.addAll(activity.app.socialFeedItemsProvider.getItemsByBrand(MoparApp.getBrandId(vehicle.brand), 1));
            // The listeners are set again on each load, and setting the same handler again only
            // replaces it.
            setClickListeners();
            if(posts.size() < 1) {
                // With no posts, the source badge, the title text and the video icon are cleared,
                // and articleImage is left as it was.
                sourceImage.setVisibility(View.GONE);
                titleView.setText("");
                playVideoIcon.setVisibility(View.GONE);
            } else {
                sourceImage.setVisibility(View.VISIBLE);
                post = posts.get(0);
                bindPost();
                // Source 2 shows the icon_facebook_xl badge, and every other value shows
                // icon_twitter_xl.
                if(post.source.intValue() == 2) {
                    sourceImage.setImageResource(R.drawable.icon_facebook_xl);
                } else {
                    sourceImage.setImageResource(R.drawable.icon_twitter_xl);
                }
            }
        }
    }

    private void setClickListeners() {
        titleLayout.setOnClickListener(this);
        imageLayout.setOnClickListener(this);
        playVideoIcon.setOnClickListener(this);
    }

    private void bindPost() {
        // A post counts as having an image or a video only when that string is non-null and
        // non-empty.
        boolean hasImage = post.image != null && !post.image.isEmpty();
        boolean hasVideo = post.video != null && !post.video.isEmpty();
        // The text is bound first, so each layout branch below only restyles the title view.
        ScrollableRow.bindText(activity, post, titleView, false);
        if(hasImage) {
            shadowView.setVisibility(View.VISIBLE);
            // Image layout: the title sits at the bottom over the image in white at 14dip, up to
            // three lines with an ending ellipsis, and the shadow view is shown.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            titleView.setLayoutParams(params);
            titleView.setTextColor(Color.WHITE);
            titleView.setMaxLines(3);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.BOTTOM);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ImageView image = new ImageView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            image.setLayoutParams(layoutParams);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Glide loads the image URL into articleImage asynchronously, tied to the activity's
            // lifecycle.
            Glide.with(activity).load(post.image).into(articleImage);
            // The play icon appears only for posts that have both an image and a video.
            if(hasVideo) {
                playVideoIcon.setVisibility(View.VISIBLE);
            } else {
                playVideoIcon.setVisibility(View.GONE);
            }
        } else {
            playVideoIcon.setVisibility(View.GONE);
            // Text-only layout: the title moves to the top in the k70 colour at 17dip, up to five
            // lines, with 40 pixels added to each padding except the bottom as its margin, over a
            // plain k216 background.
            titleView.setTextColor(activity.getColorCompat(R.color.k70));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(40 + titleView.getPaddingLeft(), 40 + titleView.getPaddingTop(), 40 + titleView.getPaddingRight(), titleView.getPaddingBottom());
            titleView.setLayoutParams(params);
            titleView.setMaxLines(5);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            shadowView.setVisibility(View.GONE);
            articleImage.setBackgroundResource(R.color.k216);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch by id: the title area opens the whole feed and the image area the current post,
        // each after subscribing its own push channel.
        int id = v.getId();
        if(id == R.id.socialTitleLayout) {
            app.subscribePushChannel("User_Navigated_Social");
            openSocialFeed();
        } else if(id == R.id.socialImgLayout) {
            app.subscribePushChannel("User_Navigated_Social_Post");
            openPost();
        }
    }

    private void openSocialFeed() {
        SocialFragment socialFragment = new SocialFragment();
        // The feed fragment is shown through MainAct along with this widget's own fragment id.
        activity.showFragment(socialFragment, getId());
    }

    private void openPost() {
        // Opens the post stored by the most recent load.
        activity.showSocialPost(post, false);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.d("CURSOR","CREATED");
        // posts is emptied when the loader is created, before any result arrives.
        posts.clear();
        String[] projection = {"_id",};
        // Only _id is projected, and the cursor's rows are never read; what matters here is that a
        // load finishes.
        return new android.support.v4.content.CursorLoader(getActivity(), ConProvSocialFeedItems.contentUri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> kLoader, Cursor cursor) {
        Log.d("CURSOR","FINISHED");
        // Each finished load rebuilds the card from socialFeedItemsProvider.
        loadPosts();
    }

    /**
     * Nothing to release, because the cursor is never held.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> kLoader) {

    }
}
