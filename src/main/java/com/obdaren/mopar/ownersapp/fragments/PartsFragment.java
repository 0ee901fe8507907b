/*
 * Shows the parts and gear screen for the active vehicle as up to three tappable sections: brand
 * gear, vehicle accessories and parts-brand gear. onCreate reads the active vehicle once and
 * decides whether only the brand section applies. onCreateView inflates the layout, runs bindAll,
 * tints the chevrons and sets the title bar, and onResume runs bindAll again. Each bind method
 * takes image and link URLs from the app's brand provider or the vehicle, starts a Glide image
 * load behind a progress bar, and wires clicks on the image and on the section layout to openLink.
 * openLink resolves one redirect on a worker thread, then either starts a browser on the main
 * thread or shows a failure dialog.
 */
package com.obdaren.mopar.ownersapp.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.ImageUrl;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontTextView;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.dashboard.HighlightTouchListener;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fragment to display Parts and Gear screen
 */
public class PartsFragment extends Fragment {

    // app object
    protected MoparApp app;

    // main activity
    protected MainAct mainAct;

    // fragment view
    private View rootView;

    // link urls
    private String brandLink;
    /**
     * The click listeners read these link fields when the tap happens, not when they are created.
     * A later bindAll that changes a field therefore also changes where an existing listener goes.
     */
    private String vehicleLink;
    private String oemLink;

    // image urls
    private String brandImageUrl;
    /**
     * These are fields rather than locals, so a rebind in which the provider returns no entry
     * keeps and reloads the URL from the previous bind.
     */
    private String oemImageUrl;

    // active vehicle
    private VehicleInfo vehicleInfo;
    /**
     * True when the active vehicle's brand matches one fixed brand string. Such brands show only
     * the brand section and a combined accessories and gear title. matches needs the whole string
     * to fit the pattern, so a brand with extra characters gives false.
     */
    private boolean isSingleSectionBrand;

    // section layouts
    private RelativeLayout brandLayout;
    private RelativeLayout vehicleLayout;
    private RelativeLayout oemLayout;

    /**
     * These chevrons are looked up in onCreateView after bindAll and tinted with the shared brand
     * color.
     */
    private ImageView brandArrow;
    private ImageView vehicleArrow;
    private ImageView oemArrow;

    // self
    private PartsFragment self;

    /**
     * Create Access Gear detail fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cast to MainAct, so the fragment only works inside that activity.
        // The active vehicle is read once here; onResume rebinds with this same object and does
        // not fetch it again.
        mainAct = (MainAct) getActivity();
        app = (MoparApp) mainAct.getApplication();
        vehicleInfo = app.getActiveVehicle();
        // brand must be non-null here, or matches throws. The flag set here decides both the title
        // bar text and which sections bindAll shows or hides.
        isSingleSectionBrand = vehicleInfo.brand.matches("Alfa_Romeo");
        self = this;
    }

    /**
     * Inflate fragment xml layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.parts_access_gear, container, false);

        // bind all display fields
        bindAll();

        // set chevron tints
        brandArrow = (ImageView) rootView.findViewById(R.id.brandArrow);
        vehicleArrow = (ImageView) rootView.findViewById(R.id.vehicleArrow);
        oemArrow = (ImageView) rootView.findViewById(R.id.moparArrow);
        // applyArrowTint does no null checks, so all three arrow ids must exist in the inflated
        // layout.
        applyArrowTint();
        showTitle();

        return rootView;
    }

    /**
     * Apply primary color tint to arrows
     */
    private void applyArrowTint() {
        // The same static brand color is later given to the progress bars in loadImage and
        // loadHeroShot, so arrows and loaders match.
        brandArrow.setColorFilter(MoparApp.brandMainColor);
        vehicleArrow.setColorFilter(MoparApp.brandMainColor);
        oemArrow.setColorFilter(MoparApp.brandMainColor);
    }

    /**
     * Sets the title of this fragment
     */
    private void showTitle() {
        mainAct.titleBarTitle.setVisibility(View.VISIBLE);
        // Single-section brands get a title made of the accessories and gear strings joined by " &
        // ". bindAll builds the same string for the page heading.
        if (isSingleSectionBrand) {
            String titleString = mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Accessories) +
                " & " + mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Gear);
            mainAct.titleBarTitle.setText(titleString);
        } else {
            mainAct.titleBarTitle.setText(mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Title));
        }
        // Both right-hand title bar buttons are hidden. showTitle runs only from onCreateView, so
        // coming back through onResume does not reapply the title or the button state.
        mainAct.titleBarRightButton.setVisibility(View.GONE);
        mainAct.titleBarRightTextButton.setVisibility(View.GONE);
    }

    /**
     * Rebinds data when the fragment resumes
     */
    @Override
    public void onResume() {
        super.onResume();
        // Rebinding repeats every lookup, re-attaches all listeners and starts the image loads
        // again. It relies on rootView already being set by onCreateView.
        bindAll();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Bind all items for this fragment
     */
    private void bindAll() {
        // With no active vehicle nothing is bound, and the layout keeps its XML defaults.
        if (vehicleInfo != null) {
            // The brand key is lower-cased with the English locale, so the lookup does not change
            // with the device locale (for example, the Turkish dotless i).
            VehicleInfo brandInfo = app.brandsProvider.getBrand(vehicleInfo.brand.toLowerCase(Locale.ENGLISH));

            TextView pageTitle = (TextView) rootView.findViewById(R.id.partsAccTitle);
            pageTitle.setTypeface(MoparApp.robotoBold);

            TextView pageSubTitle = (TextView) rootView.findViewById(R.id.partsAccSchpeel);
            pageSubTitle.setTypeface(MoparApp.robotoRegular);

            // The brand section is always bound when a vehicle exists. The other two sections are
            // either bound with data or hidden.
            bindBrand(brandInfo, vehicleInfo);
            if (!isSingleSectionBrand) {
                bindVehicle(true, vehicleInfo);
                bindOem(true);
                pageTitle.setText(R.string.Parts_And_Accessories_Parts_Acc_Content_Title);
            } else {
                // hide vehicle accessories and parts brand gear
                bindVehicle(false, null);
                // With show false, bindVehicle only hides its views, so the null vehicle passed to
                // it above is never read.
                bindOem(false);
                String titleString = mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Accessories) +
                    " & " + mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Gear);
                pageTitle.setText(titleString);
            }
        }
    }

    /**
     * Binds all items for the Brand gear section
     *
     * @param brandInfo brand data
     * @param vehicle   active vehicle
     */
    private void bindBrand(VehicleInfo brandInfo, VehicleInfo vehicle) {
        // If the provider has no entry for this brand, the URL fields keep any values from an
        // earlier bind instead of being cleared.
        if (brandInfo != null) {
            brandImageUrl = brandInfo.gear;
            brandLink = brandInfo.accessories;
        }

        // Without an image URL, the image view gets neither a load nor a click listener. The
        // section layout below is still wired to brandLink.
        if (brandImageUrl != null) {
            ImageView brandImageView = (ImageView) rootView.findViewById(R.id.partsAccBrandImg);
            ExtendedProgressBar imageHorizontalProgress = (ExtendedProgressBar) rootView.findViewById(R.id.partsAccBrandImg_progress);
            loadImage(brandImageUrl, brandImageView, imageHorizontalProgress);
            brandImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLink(brandLink);
                }
            });
        }

        CustomFontTextView brandTitle = (CustomFontTextView) rootView.findViewById(R.id.partsAccBrandTitle);
        if (brandTitle != null) {
            // The title is the vehicle's brandDisplay, a space, then the localized gear string. It
            // uses vehicle rather than brandInfo, so it is set even when the provider lookup
            // returned null.
            String brandTitleString = vehicle.brandDisplay + " " + mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Gear);
            brandTitle.setText(brandTitleString);
            brandTitle.setTypeface(MoparApp.robotoCondensedBold);
            brandTitle.invalidate();
        }

        // The layout is looked up and wired with no null check, so this id must be present for
        // every brand.
        brandLayout = (RelativeLayout) rootView.findViewById(R.id.partsAccBrandLayout);
        brandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(brandLink);
            }
        });
        brandLayout.setOnTouchListener(new HighlightTouchListener(brandLayout, mainAct));
    }

    /**
     * Binds all items for the Accessories gear section
     *
     * @param show          Used to conditionally hide gear accessories section
     * @param vehicleInfo   VehicleInfo
     */
    private void bindVehicle(boolean show, VehicleInfo vehicleInfo) {
        // Both layouts are looked up before the show check because the hide branch needs them too.
        vehicleLayout = (RelativeLayout) rootView.findViewById(R.id.partsAccVehLayout);
        RelativeLayout heroRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.partsAccVehImgContainer);

        if (show) {
            // vehicleInfo here is the parameter, which shadows the field. It is only dereferenced
            // when show is true.
            vehicleLink = vehicleInfo.accessories;

            // The hero shot goes through loadHeroShot, which crops it by stored offsets. A null
            // heroShot leaves the image empty, with no click handler on it.
            if (vehicleInfo.heroShot != null) {
                ImageView vehicleImageView = (ImageView) rootView.findViewById(R.id.partsAccVehImg);
                ExtendedProgressBar imageHorizontalProgress = (ExtendedProgressBar) rootView.findViewById(R.id.partsAccVehImg_progress);
                loadHeroShot(vehicleInfo.heroShot, vehicleImageView, imageHorizontalProgress);
                vehicleImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLink(vehicleLink);
                    }
                });
            }

            CustomFontTextView vehicleTitle = (CustomFontTextView) rootView.findViewById(R.id.partsAccVehTitle);
            if (vehicleTitle != null) {
                // The title is set only when modelDisplay is present; otherwise the layout's
                // default text stays.
                if (vehicleInfo.modelDisplay != null) {
                    String vehTitle = vehicleInfo.modelDisplay + " " + mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Accessories);
                    vehicleTitle.setText(vehTitle);
                    vehicleTitle.setTypeface(MoparApp.robotoCondensedBold);
                    vehicleTitle.invalidate();
                }
            }

            vehicleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLink(vehicleLink);
                }
            });
            vehicleLayout.setOnTouchListener(new HighlightTouchListener(vehicleLayout, mainAct));
        } else {
            // disappear field
            vehicleLayout.setVisibility(View.GONE);
            heroRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds all items for the parts brand gear section
     *
     * @param show      Used to conditionally hide the parts brand section
     */
    private void bindOem(boolean show) {
        oemLayout = (RelativeLayout) rootView.findViewById(R.id.partsAccMoparLayout);
        RelativeLayout oemRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.partsAccMoparImgContainer);

        if (show) {
            // The parts-brand data comes from one fixed provider key, whatever the vehicle's own
            // brand is.
            VehicleInfo oemInfo = app.brandsProvider.getBrand("mopar");
            if (oemInfo != null) {
                oemImageUrl = oemInfo.heroShot;
                oemLink = oemInfo.accessories;
            }

            if (oemImageUrl != null) {
                ImageView oemImageView = (ImageView) rootView.findViewById(R.id.partsAccMoparImg);
                ExtendedProgressBar imageHorizontalProgress = (ExtendedProgressBar) rootView.findViewById(R.id.partsAccMoparImg_progress);
                loadImage(oemImageUrl, oemImageView, imageHorizontalProgress);
                oemImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLink(oemLink);
                    }
                });
            }

            CustomFontTextView oemTitle = (CustomFontTextView) rootView.findViewById(R.id.partsAccMoparTitle);
            if (oemTitle != null) {
                // The title uses a fixed literal prefix joined to the localized gear string, not a
                // value taken from oemInfo.
                String oemTitleString = "Acme" + " " + mainAct.getStringSafe(R.string.Parts_And_Accessories_Parts_Acc_Content_Gear);
                oemTitle.setText(oemTitleString);
                oemTitle.setTypeface(MoparApp.robotoCondensedBold);
                oemTitle.invalidate();
            }

            oemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLink(oemLink);
                }
            });
            oemLayout.setOnTouchListener(new HighlightTouchListener(oemLayout, mainAct));
        } else {
            // disappear field
            oemLayout.setVisibility(View.GONE);
            oemRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the redirect target of a link, then opens it in the default browser
     *
     * @param url link to open
     */
    protected void openLink(final String url) {
        // Every failure path ends in the same failure dialog: no network, a link that is not HTTP,
        // or a redirect that cannot be resolved.
        if (CommonUtils.isNetworkAvailable(app)) {
            if (CommonUtils.isHttpUrl(url)) {
                // get redirected url before starting user's default browser
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The string starts empty, so any exception below leaves a non-HTTP value
                        // and the failure dialog is shown.
                        String redirectUrlString = "";

                        try {
                            URL embedUrl = new URL(url);
                            final HttpURLConnection uc = (HttpURLConnection) embedUrl.openConnection();
                            // Redirects are not followed, so the first response's Location header
                            // is read as the target. If the response has no Location header, the
                            // URL constructor throws and the catch leaves the string empty.
                            uc.setInstanceFollowRedirects(false);
                            URL redirUrl = new URL(uc.getHeaderField("Location"));
                            // check we got an URL
                            if (redirUrl != null) {
                                // get the redirect URL as string
                                redirectUrlString = redirUrl.toString();
                            }
                        } catch (Exception e) {
                        }

                        // A relative Location value also lands here, because new URL rejects a
                        // spec without a protocol and the string stays empty.
                        if (!CommonUtils.isHttpUrl(redirectUrlString)) { // redirect error
                            // Views may only be touched on the main thread, so the dialog is
                            // posted with runOnUiThread from this worker thread.
                            mainAct.runOnUiThread(new Runnable() {
                                public void run() {
                                    showLoadFailureDialog();
                                }
                            });
                        } else {
                            final String finalRedirectUrlString = redirectUrlString; // need to be final
                            mainAct.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                    browserIntent.setData(Uri.parse(finalRedirectUrlString));
                                    // The fragment may be detached by the time this runs, so
                                    // isAdded guards the getActivity call. resolveActivity skips
                                    // the launch when no app can handle the intent, and then
                                    // nothing is shown.
                                    if (isAdded() && browserIntent.resolveActivity(getActivity().getPackageManager()) != null) { // browser is available
                                        startActivity(browserIntent);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            } else {
                showLoadFailureDialog();
            }
        } else {
            showLoadFailureDialog();
        }
    }

    /**
     * Opens dialog for failure loading content
     */
    private void showLoadFailureDialog() {
        // A dialog needs a live activity window. When the activity is null or finishing, no dialog
        // is shown at all.
        if (mainAct != null && !mainAct.isFinishing()) {
            final Dialog loadFailureDialog = new Dialog(mainAct, R.style.mopar_dialog_theme);
            loadFailureDialog.setContentView(R.layout.dialog_load_failure_warning);
            loadFailureDialog.setCanceledOnTouchOutside(false);
            // The dialog cannot be cancelled by the back key or an outside touch, so the OK button
            // is the only way to dismiss it.
            loadFailureDialog.setCancelable(false);
            loadFailureDialog.show();

            // The OK button is found in the dialog's inflated layout and dismisses that same
            // dialog instance.
            Button confirmButton = (Button) loadFailureDialog.findViewById(R.id.no_internet_ok_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadFailureDialog.dismiss();
                }
            });
        }
    }

    /**
     * @param url           Image path appended to the image base URL
     * @param view          Target view
     * @param progressBar   Target view's progress bar to use
     */
    private void loadImage(String url, final ImageView view, final ExtendedProgressBar progressBar) {
        // The progress bar stays visible until Glide reports success or failure on the target
        // below.
        progressBar.setColor(MoparApp.brandMainColor);
        progressBar.setVisibility(View.VISIBLE);

        // url is treated as a path and appended to the shared image base URL with no separator
        // added, so any slash must already be in one of the two parts.
        final ImageUrl imageUrl = new ImageUrl(MoparApp.idnUrl + url);
        final com.bumptech.glide.request.target.BitmapImageViewTarget targetView = new com.bumptech.glide.request.target.BitmapImageViewTarget(view) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // set target view image to the resource
                super.onResourceReady(resource, glideAnimation);
                // hide progress bar when resource is set
                if (PartsFragment.this.isAdded()) {
                    // This callback can arrive after the fragment has left its activity; the
                    // isAdded check then leaves the progress bar untouched.
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // set image to error drawable, if there is one
                super.onLoadFailed(e, errorDrawable);
                // print error to console
                e.printStackTrace();
                // hide progress bar when loading failed
                if (PartsFragment.this.isAdded()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        // RESULT caches the decoded, transformed bitmap on disk, so repeat binds such as onResume
        // can load it without downloading again.
        Glide.with(mainAct).load(imageUrl).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT).into(targetView);
    }

    /**
     * Loads a hero shot and crops it by its stored top and bottom cuts so that
     * it is not stretched.
     *
     * @param url           Image path appended to the image base URL
     * @param view          Target view
     * @param progressBar   Target view's progress bar to use
     */
    private void loadHeroShot(final String url, final ImageView view, final ExtendedProgressBar progressBar) {
        // The stored etag for this URL acts as a gate. If none is recorded, no load starts and the
        // image view and progress bar are left as they are.
        String processedHeroShot = app.imagesProvider.getEtagByUrl(url);
        if (processedHeroShot != null && !processedHeroShot.isEmpty()) {
            progressBar.setColor(MoparApp.brandMainColor);
            progressBar.setVisibility(View.VISIBLE);

            final ImageUrl imageUrl = new ImageUrl(MoparApp.idnUrl + url);
            final com.bumptech.glide.request.target.BitmapImageViewTarget targetView = new com.bumptech.glide.request.target.BitmapImageViewTarget(view) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    super.onResourceReady(resource, glideAnimation);

                    if (PartsFragment.this.isAdded()) {
                        // On tablets the image spans half the screen width, so half is used: a
                        // 1600 px screen gives 800.
                        int screenWidth = MoparApp.isTabletDevice() ? Math.round(mainAct.getScreenWidth() / 2.0f) : mainAct.getScreenWidth();
                        int height = resource.getHeight();
                        int width = resource.getWidth();

                        // dynamic hero shot cuts to avoid a stretching issue
                        view.setBackgroundColor(PartsFragment.this.getResources().getColor(R.color.transparent));

                        // Without stored offsets, both cuts stay 0.
                        int topCut = 0, bottomCut = 0;
                        int[] hotSpot = app.imagesProvider.getOffsets(url);
                        if (hotSpot != null) {
                            topCut = hotSpot[0];
                            bottomCut = hotSpot[1];
                        }

                        RelativeLayout.LayoutParams imageRelativeLayout = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        // This is the ratio of on-screen width to bitmap width, and dividing the
                        // cuts by it maps them to bitmap rows. Example: screenWidth 1080 and width
                        // 540 give 2.0. topCut 100 then gives marginTop 50, and with height 400
                        // and bottomCut 600 marginBottom is 400 - 300 = 100.
                        float resourceAverage = (float) screenWidth / width;
                        int marginTop = Math.round(topCut / resourceAverage);
                        int marginBottom = height - Math.round(bottomCut / resourceAverage);
                        // Negative margins let the image extend past its container's top and
                        // bottom by those amounts.
                        imageRelativeLayout.topMargin = -marginTop;
                        imageRelativeLayout.bottomMargin = -marginBottom;
                        view.setLayoutParams(imageRelativeLayout);

                        // hide progress bar when resource is set
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // set image to error drawable, if there is one
                    super.onLoadFailed(e, errorDrawable);
                    // print error to console
                    e.printStackTrace();
                    // hide progress bar when loading failed
                    if (PartsFragment.this.isAdded()) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };

            // centerCrop is applied here but not in loadImage, so the bitmap dimensions used in
            // onResourceReady come from the cropped result.
            Glide.with(mainAct).load(imageUrl).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT).centerCrop().into(targetView);
        } else {
            // Cannot find processed hero shot, cuts not calculated or does not exist.
            Log.d("PartsFragment", "No processed hero shot found");
        }
    }
}
