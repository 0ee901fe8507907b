/*
 * Shows a three-page slideshow of membership benefits with back, register and skip actions.
 * onCreate fills the static slides list before setting the pager adapter, because each
 * SlideFragment looks up its icon and texts in that list by position. The page indicator follows
 * the pager as a page-change listener. Back, whether on screen or from the system, finishes with
 * result code 9 and skip finishes with 8. Register opens UnifiedRegistrationActivity and finishes
 * without setting a result.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.PageIndicatorView;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;

public class BenefitsActivity extends BaseActivity {

    private MoparApp app;

    private ViewPager slidePager;
    private SlidePagerAdapter pagerAdapter;

    private TextView registerButton;
    private TextView skipButton;

    private boolean isGuest = true;

    /**
     * Static so that the static SlideFragment can reach it. Each onCreate replaces it, and it must
     * be filled before any slide view is created.
     */
    private static ArrayList<SlideItem> slides;

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.benefits_activity );

        // blurry bg image
        if (MoparApp.isBrandedApp && MoparApp.brandBitmap != null)
            ((ImageView)findViewById(R.id.splash_blurry_image_view)).setImageBitmap(MoparApp.brandBitmap);

        // setup slide items
        slides = new ArrayList<SlideItem>();
        // The order of these adds fixes the page positions: 0 vehicle history, 1 maintenance, 2
        // upcoming service.
        slides.add(new SlideItem(R.drawable.icon_120_vehicle, getString(R.string.Log_In_Benefits_of_Membership_Vehicle_History_Title), getString(R.string.Log_In_Benefits_of_Membership_Vehicle_History_Body)));
        slides.add(new SlideItem(R.drawable.icon_120_tools, getString(R.string.Log_In_Benefits_of_Membership_Track_Maintenance_Title), getString(R.string.Log_In_Benefits_of_Membership_Track_Maintenance_Body)));
        slides.add(new SlideItem(R.drawable.icon_120_alarm, getString(R.string.Log_In_Benefits_of_Membership_Upcoming_Service_Title), getString(R.string.Log_In_Benefits_of_Membership_Upcoming_Service_Body)));

        // slideshow
        slidePager = (ViewPager)findViewById(R.id.benefits_slideshow);

        // page indicator
        PageIndicatorView indicator = (PageIndicatorView)findViewById(R.id.benefits_page_indicator);
        // The indicator count and the adapter's getCount both come from slides.size(), so they
        // stay equal (three here).
        indicator.setPagesCount(slides.size());

        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        slidePager.setAdapter(pagerAdapter);
        slidePager.addOnPageChangeListener(indicator);

        app = (MoparApp)getApplication();

        if (app.getLoginSession() != null)
            isGuest = false;
        else
            isGuest = true;

        // back button
        View backButton = findViewById(R.id.benefits_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        registerButton = (TextView)findViewById(R.id.benefits_register_button);
        skipButton = (TextView)findViewById(R.id.benefits_skip_button);
        skipButton.setTextColor(Color.WHITE);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No setResult comes before finish, so the caller receives Android's default
                // RESULT_CANCELED. The slide-left animation is the reverse of the one used by skip
                // and back.
                Intent intent = new Intent(getApplicationContext(), UnifiedRegistrationActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 8 lets the caller tell skip apart from back, which uses 9.
                setResult(8);
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });
    }

    /**
     * System back and the on-screen back button both go through finishWithResult, so both return
     * code 9.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        setResult(9);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /* slides */

    class SlideItem {
        int iconResId;
        String title;
        String body;

        /**
         * The requestCode parameter is stored as the slide's icon resource id.
         */
        private SlideItem(int requestCode, String title, String body) {
            this.iconResId = requestCode;
            this.title = title;
            this.body = body;
        }
    }

    public static class SlideFragment extends Fragment {
        private int position;

        /**
         * The position travels in the arguments bundle under "num", which the framework keeps when
         * it recreates the fragment.
         */
        static SlideFragment newInstance(int position) {
            SlideFragment f = new SlideFragment();
            Bundle args = new Bundle();
            args.putInt("num", position);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no arguments, the fragment falls back to position 1, the second slide.
            position = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Indexes the static slides list. A position outside 0 to size-1 throws
            // IndexOutOfBoundsException.
            View v = inflater.inflate(R.layout.benefits_slideshow_item, container, false);
            ((ImageView)v.findViewById(R.id.benefits_slideshow_item)).setImageResource(BenefitsActivity.slides.get(position).iconResId);
            ((TextView)v.findViewById(R.id.benefits_slideshow_title)).setText(BenefitsActivity.slides.get(position).title);
            ((TextView)v.findViewById(R.id.benefits_slideshow_body)).setText(BenefitsActivity.slides.get(position).body);
            return v;
        }
    }

    /**
     * FragmentStatePagerAdapter asks getItem for a new fragment whenever a page is needed and may
     * destroy off-screen pages, saving their state.
     */
    private class SlidePagerAdapter extends FragmentStatePagerAdapter {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public Fragment getItem(int position) {
            return BenefitsActivity.SlideFragment.newInstance(position);
        }
    }

}
