/*
 * Builds its whole layout in code: a ScrollView around a vertical LinearLayout that holds an
 * optional image and a text block. Without a post, no view is made. The host activity must be
 * MainAct, which supplies the text colour and the text binding.
 */
package com.obdaren.mopar.ownersapp.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.FeedItem;
import com.obdaren.vehicleinfo.ram.R;

/**
 * One social post on its own screen: its picture (a tap plays the post's video, or else opens the
 * post's link) above its full text, with tags, mentions and links marked as in the feed rows.
 * setPost must be called before the fragment is shown.
 */
public class SocialFeedFragment extends Fragment {

    private FeedItem post;

    public void setPost(FeedItem post) {
        this.post = post;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (post == null) {
            // Returning a null view leaves the fragment with no UI, so the screen stays empty.
            return null;
        }
        // The host must be MainAct, which supplies getColorCompat and is passed on to
        // ScrollableRow.
        MainAct activity = (MainAct) getActivity();
        int spacing = getResources().getDimensionPixelSize(R.dimen.social_small_spacer);

        ScrollView rootView = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView takes a single child, so everything goes into this LinearLayout.
        rootView.addView(content);

        // A post without an image gets no picture and so nothing to tap, even when it has a video
        // or a link.
        if (post.image != null && !post.image.isEmpty()) {
            ImageView imageView = new ImageView(activity);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(activity).load(post.image).into(imageView);
            content.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The video wins over the link. A post with both opens the video, one with only a link
            // opens the link, and with neither the image is not tappable.
            final String target = (post.video != null && !post.video.isEmpty()) ? post.video : post.link;
            if (target != null && !target.isEmpty()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL goes to whichever app handles ACTION_VIEW for it, such as a
                        // browser or a video player.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                    }
                });
            }
        }

        TextView textView = new TextView(activity);
        textView.setTypeface(MoparApp.robotoRegular);
        textView.setTextColor(activity.getColorCompat(R.color.k70));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textView.setPadding(spacing, spacing, spacing, spacing);
        ScrollableRow.bindText(activity, post, textView, true);
        content.addView(textView);

        return rootView;
    }
}
