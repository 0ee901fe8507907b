/*
 * Dashboard card linking to the parts, accessories and gear screen, with a hero image and a
 * brand-dependent title. onCreateView captures the active vehicle and derives a brand flag from
 * it. initViews wires the highlight and click listeners, starts the image load and picks the title
 * from that flag. loadPartsImage maps the flag to a brands-provider key, takes that brand's
 * hero-shot path and loads it with Glide while a progress bar shows.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.ImageUrl;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.fragments.PartsFragment;
import com.obdaren.vehicleinfo.ram.R;

public class PartsWidget extends Fragment implements View.OnClickListener {
  private VehicleInfo vehicleData;
  /**
   * Set in onCreateView before initViews runs; it drives both the title and the provider key for
   * the image.
   */
  private boolean isAlfaRomeo;

  private RelativeLayout titleLayout;
  private RelativeLayout imgLayout;
  private ImageView arrow;
  private ImageView partsImage;
  private ExtendedProgressBar progressBar;
  private String imageUrl;
  private VehicleInfo marketData;
  private View rootView;
  private MainAct mainAct;
  private MoparApp app;

  private TextView titleText;

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.dashboard_widget_parts, container, false);

    mainAct = (MainAct) this.getActivity();
    app = ((MoparApp) mainAct.getApplication());
    marketData = app.getActiveVehicle();

    // String.matches tests the whole brand string as a regular expression, so a brand string with
    // any extra characters does not match.
    isAlfaRomeo = marketData.brand.matches("Alfa_Romeo");

    initViews();

    return rootView;
  }

  private void initViews() {
    titleLayout = (RelativeLayout) rootView.findViewById(R.id.partsTitleLayout);
    titleLayout.setOnTouchListener(new HighlightTouchListener(titleLayout, mainAct));

    imgLayout = (RelativeLayout) rootView.findViewById(R.id.partsImgLayout);
    imgLayout.setOnTouchListener(new HighlightTouchListener(imgLayout, mainAct));

    titleLayout.setOnClickListener(this);
    imgLayout.setOnClickListener(this);

    arrow = (ImageView) rootView.findViewById(R.id.partsArrow);

    partsImage = (ImageView) rootView.findViewById(R.id.partsArticleImg);
    progressBar = (ExtendedProgressBar) rootView.findViewById(R.id.partsArticleImg_progress);

    loadPartsImage();

    arrow.setColorFilter(MoparApp.brandMainColor);

    titleText = (TextView) rootView.findViewById(R.id.partsTitle);

    // The flagged brand gets a title built from two localized strings joined by " & " via
    // getStringSafe; other brands use a single string resource.
    if (isAlfaRomeo) {
      String restitotvTitle =
          mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Accessories)
              + " & "
              + mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Gear);

      titleText.setText(restitotvTitle);
    } else {

      titleText.setText(R.string.Main_Menu_Menu_Items_Parts__Accessories___Gear);
    }
  }

  @Override
  public void onClick(View v) {

    // The title row and the image row both lead to a new PartsFragment; other ids are ignored.
    switch (v.getId()) {
      case R.id.partsTitleLayout:
      case R.id.partsImgLayout:
        app.subscribePushChannel("User_Navigated_PartsAccessoriesGear");
        PartsFragment partsFragment = new PartsFragment();
        mainAct.showFragment(partsFragment, getId());
        break;
      default:
        break;
    }
  }

  protected void loadPartsImage() {
    String theMarket;

    if (isAlfaRomeo) theMarket = "alfa_romeo";
    else theMarket = "mopar";

    // The provider key is one of two fixed strings chosen by the flag; a null result leaves
    // imageUrl unchanged.
    vehicleData = app.brandsProvider.getBrand(theMarket);

    if (vehicleData != null) {

      if (isAlfaRomeo) {
        imageUrl = vehicleData.heroShot;
      } else {
        imageUrl = vehicleData.heroShot;
      }
    }

    // imageUrl is a field, so with no brand record no load starts unless an earlier call on this
    // instance already set it.
    if (imageUrl != null) {
      progressBar.setColor(MoparApp.brandMainColor);
      progressBar.setVisibility(View.VISIBLE);

      // The hero-shot path is appended to the app's image base URL; RESULT disk caching stores the
      // decoded, transformed bitmap rather than the source data.
      Glide.with(mainAct)
          .load(new ImageUrl(MoparApp.idnUrl + imageUrl))
          .asBitmap()
          .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
          .into(
              new com.bumptech.glide.request.target.BitmapImageViewTarget(partsImage) {

                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                  // The superclass call puts the bitmap into partsImage; the progress bar is
                  // hidden on success and on failure alike.
                  super.onResourceReady(resource, transition);
                  progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                  super.onLoadFailed(e, errorDrawable);
                  e.printStackTrace();
                  progressBar.setVisibility(View.GONE);
                }
              });
    }
  }
}
