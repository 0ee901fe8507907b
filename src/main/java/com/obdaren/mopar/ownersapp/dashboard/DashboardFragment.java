/*
 * Builds the dashboard for the active vehicle: a header with description, mileage and hero image,
 * plus child widget fragments placed into fixed containers. onCreateView reads the vehicle, the
 * parking flags and the insurance state, then places the widgets once. onResume refreshes the
 * header, the recalls widget and the coach-mark menu on every resume. The fragment listens to the
 * insurance provider from onCreate to onDestroy, and onDone only clears widgetsLoaded, so the
 * widgets are placed again the next time onCreateView runs. The hero is either the user's own
 * photo or a server image cropped to a marked band.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.DoneCallback;
import com.obdaren.mopar.ownersapp.accidentassistant.InsuranceRecord;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.DynamicWidget;
import com.obdaren.mopar.ownersapp.api.DynamicWidgetCache;
import com.obdaren.mopar.ownersapp.api.ImageUrl;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.common.SiteUrls;
import com.obdaren.mopar.ownersapp.data.ConProvInsurance;
import com.obdaren.mopar.ownersapp.data.ConProvVehicles;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.myvehicles.MyVehiclesUtils;
import com.obdaren.mopar.ownersapp.profile.CoachMarks;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DashboardFragment extends Fragment implements DoneCallback {
	protected MoparApp app;

	private View dashboardView;
	private ParkingReminderWidget parkingWidget;
	private EmergencyWidget secondWidget;
	private ReferenceWidgetFragment thirdWidget;
	private PartsWidget partsWidget;
	private SocialWidgetFragment communityWidget;
	private AccidentAssistantWidget adWidget;
	private LoyaltyToolsWidget loyaltyWidget;
	private MaintenanceWidgetFragment maintenanceWidget;
	private VehicleInfo vehicle;

	protected MainAct activity;

	DynamicWidgetCache apiClient;
	private CoachMarks promptHelper;

	private ImageView brandIcon;
	private ImageView heroShot;
	private ExtendedProgressBar heroProgress;
	

	/**
	 * Guards setupWidgets so the child fragments are created and committed once per loaded state.
	 * onDone clears it to force a rebuild.
	 */
	private boolean widgetsLoaded = false;
	/**
	 * Parking flags as read from preferences at view creation. onDone compares fresh preference
	 * values against these to detect a change.
	 */
	boolean parked = false;
	boolean timed = false;
	
	/**
	 * True when the insurance provider holds at least one record. It picks the accident card's
	 * text and, on phones, its slot.
	 */
	private boolean hasInsurance = false;

	private View parkingLayout;

	@Override
	public void onCreate(Bundle instate) {
		super.onCreate(instate);
		// Registration here and removal in onDestroy tie the provider listener to the fragment's
		// lifetime.
		ConProvInsurance.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onDestroy() {
		ConProvInsurance.getInstance(getActivity()).removeListener(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		dashboardView = inflater.inflate(R.layout.dashboard, container, false);

		this.activity = (MainAct) getActivity();
		this.app = (MoparApp) activity.getApplication();

		this.vehicle = this.app.getActiveVehicle();
		this.promptHelper = CoachMarks.getInstance(app, activity);

		apiClient = DynamicWidgetCache.getInstance();

		// With no active vehicle the bare layout is returned and no header or widget setup runs.
		// onResume makes the same check.
		if (this.vehicle == null) {
			return dashboardView;
		}

		parked = app.getBooleanPreference("is_parked", false);
		timed = app.getBooleanPreference("is_timed", false);

		showHeaderTitle();
		bindHeroViews();
		// Insurance state must be read before setupWidgets, which passes it to the accident card
		// and uses it to order the phone slots.
		updateHasInsurance();
		setupWidgets();

		return dashboardView;
	}
	
	private void updateHasInsurance() {

		List<InsuranceRecord> insuranceList;

		ConProvInsurance provider = ConProvInsurance.getInstance(getActivity());
		insuranceList = provider.getAllInsurance();
		if (insuranceList.size() > 0) {
			hasInsurance = true;
		} else {
			hasInsurance = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on every resume so the header describes whichever vehicle is active in the app
		// now.
		this.vehicle = this.app.getActiveVehicle();
		
		if (vehicle == null) {
			return;
		}
		
		setupHeader();
		setupRecallsWidget();
		
		// Posting runs the coach-mark check on a later pass of the UI thread, after the rest of
		// the resume work has finished.
		dashboardView.post(new Runnable() {
			@Override
			public void run() {
				if (promptHelper.shouldShowMainMenu()) promptHelper.showMainMenu();
			}
		});
	}
	
	private void setupRecallsWidget() {

		View recallsLayout = dashboardView.findViewById(R.id.widgetsLayoutRecalls);
		
		// The recalls widget is shown only when the vehicles provider reports any VIN. A new
		// fragment replaces the previous one on each resume.
		if (app.vehiclesProvider.hasAnyVin()) {
			recallsLayout.setVisibility(View.VISIBLE);
			getChildFragmentManager().beginTransaction().replace(R.id.widgetsLayoutRecalls, new RecallsWidgetFragment()).commit();
		} else {
			recallsLayout.setVisibility(View.GONE);
		}
		
	}

	private void setupWidgets() {

		// widgetsLoaded is set at the end of this block and cleared only by onDone, so repeated
		// view creation does not stack duplicate transactions.
		if (!widgetsLoaded) {

			parkingWidget = new ParkingReminderWidget();

			adWidget = new AccidentAssistantWidget();
			Bundle bundle = new Bundle();
			bundle.putBoolean("enteredInsurance", hasInsurance);
			adWidget.setArguments(bundle);

			secondWidget = new EmergencyWidget();
			thirdWidget = new ReferenceWidgetFragment();
			partsWidget = new PartsWidget();
			
			communityWidget = new SocialWidgetFragment();

			maintenanceWidget = new MaintenanceWidgetFragment();
			// A refresh inside the maintenance widget redraws the mileage line in this fragment's
			// header.
			maintenanceWidget.setOnRefreshListener(new MaintenanceWidgetFragment.OnRefreshListener() {
				@Override
				public void onRefresh() {
					updateMileage();
				}
			});

			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			
			String brandId = MoparApp.getInstance().getActiveVehicle().brand.toLowerCase();
			// The loyalty widget is added only when the lowercased brand appears in
			// SiteUrls.BRANDS.
			if (SiteUrls.BRANDS.contains(brandId)) {
				loyaltyWidget = new LoyaltyToolsWidget();
				ft.replace(R.id.widgetsLayoutLoyaltyTools, loyaltyWidget);
			}
			View maintenanceLayout = dashboardView
					.findViewById(R.id.widgetsLayoutMaintenance);
			String maintenanceCode = MoparApp.getInstance()
					.getActiveVehicle().vin;

			// Maintenance is shown only if a user has ever logged in and the active vehicle has a
			// non-empty VIN. Otherwise its container is hidden and no fragment is placed.
			if (MoparApp.userEverLoggedIn && maintenanceCode != null
					&& !maintenanceCode.isEmpty()) {
				maintenanceLayout.setVisibility(View.VISIBLE);
				ft.replace(R.id.widgetsLayoutMaintenance, maintenanceWidget);
			} else {
				maintenanceLayout.setVisibility(View.GONE);
			}

			// Show the dynamic widget once its data has been loaded
			apiClient.loadWidget(app.getActiveVehicle().brand, new DynamicWidgetCache.WidgetCallback() {
				@Override
				public void onWidgetLoaded(DynamicWidget w) {
					// The answer may arrive after the fragment has left its activity, so it is
					// applied only while attached and the activity is not finishing.
					// commitAllowingStateLoss lets the transaction go through even if state was
					// already saved. An errorCode of -1 shows the dynamic container, and any other
					// value hides it.
					if (isAdded() && !getActivity().isFinishing()) {
						if (w.errorCode == -1) {
							dashboardView.findViewById(R.id.widgetsDynamic).setVisibility(View.VISIBLE);
							getChildFragmentManager().beginTransaction().replace(R.id.widgetsDynamic, new DynamicWidgetFragment()).commitAllowingStateLoss();
						} else {
							dashboardView.findViewById(R.id.widgetsDynamic).setVisibility(View.GONE);
						}
					}
				}
			});
			
			// Tablets use a fixed order with the accident card always in the fourth slot.
			if (MoparApp.isTabletDevice()) {
				ft.replace(R.id.widgetsLayoutParking, parkingWidget);
				ft.replace(R.id.widgetsLayoutSecond, secondWidget);
				ft.replace(R.id.widgetsLayoutThird, thirdWidget);
				ft.replace(R.id.widgetsLayoutFourth, adWidget);
				
				
			} else {
				ft.replace(R.id.widgetsLayoutParking, parkingWidget);
				// The two phone conditions are exact opposites, so exactly one ordering applies.
				// With no insurance and a brand other than the matched one, the accident card
				// takes the second slot; otherwise it moves to the fourth. String.matches requires
				// the whole brand string to match the pattern.
				if (!hasInsurance && !app.getActiveVehicle().brand.matches("Alfa_Romeo")) {
					ft.replace(R.id.widgetsLayoutSecond, adWidget);
					ft.replace(R.id.widgetsLayoutThird, secondWidget);
					ft.replace(R.id.widgetsLayoutFourth, thirdWidget);
				}
				if (hasInsurance || app.getActiveVehicle().brand.matches("Alfa_Romeo")) {
					ft.replace(R.id.widgetsLayoutSecond, secondWidget);
					ft.replace(R.id.widgetsLayoutThird, thirdWidget);
					ft.replace(R.id.widgetsLayoutFourth, adWidget);
				}
			}
			ft.replace(R.id.widgetsLayoutParts, partsWidget);
			ft.replace(R.id.widgetsLayoutCommunity, communityWidget);

			// All static widgets go in this single commit. The dynamic widget is committed
			// separately when its data arrives, and recalls are handled in onResume.
			ft.commit();

			widgetsLoaded = true;
		}
	}

	private void bindHeroViews() {
		brandIcon = (ImageView) dashboardView.findViewById(R.id.brandIcon);
		heroShot = (ImageView) dashboardView.findViewById(R.id.heroShot);
		heroProgress = (ExtendedProgressBar) dashboardView
				.findViewById(R.id.heroShot_progress);
		parkingLayout = dashboardView
				.findViewById(R.id.widgetsLayoutParking);

		// The parking container is visible when either flag is set, and hidden only when both are
		// false.
		if (!parked && !timed) {
			parkingLayout.setVisibility(View.GONE);
		} else {
			parkingLayout.setVisibility(View.VISIBLE);
		}

		loadBrandIcon();
	}

	private void setupHeader() {
		View editButton = dashboardView
				.findViewById(R.id.vehicle_widget_edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				activity.showMyVehiclesOverlay();
			}
		});

		// Title
		TextView titleView = (TextView) dashboardView
				.findViewById(R.id.vehicle_widget_title);
		titleView.setText(MyVehiclesUtils.describeVehicle(app
				.getActiveVehicle()));

		// Mileage
		updateMileage();
	}

	private void updateMileage() {
		if (!isAdded() || dashboardView == null)
			return;

		TextView subtitleView = (TextView) dashboardView
				.findViewById(R.id.vehicle_widget_mileage_details);
		TextView mileageView = (TextView) dashboardView
				.findViewById(R.id.vehicle_widget_mileage);
		// Update Mileage Data
		String milesLabel = getString(R.string.Dashboard_Widgets_Vehicle_Overview_Miles);

		// Zero miles is treated as unknown. The label shows the unknown text, and the subtitle
		// shows the no-mileage description instead of an update time.
		if (vehicle.currentMiles == 0) {
			String unknownMiles = getString(R.string.Dashboard_Widgets_Vehicle_Overview_Unknown_Miles);
			mileageView.setText(unknownMiles + " " + milesLabel);
			subtitleView.setText(getString(R.string.Edit_Vehicle_Edit_Vehicle_No_Mileage_Description));
		} else {
			mileageView.setText(MyVehiclesUtils.formatNumber(vehicle.currentMiles) + " " + milesLabel);

			// The update time is formatted as short weekday, short month, day, and 12-hour time
			// with an AM/PM marker, in the default locale.
			org.joda.time.DateTime updatedAt = new org.joda.time.DateTime(vehicle.lastMileageUpdate);
			subtitleView.setText(getString(R.string.Edit_Vehicle_Edit_Vehicle_Updated_Prefix) + " "
					+ updatedAt.toString("EEE, MMM d, h:mmaa"));
		}
	}

	private void loadBrandIcon() {
		// The brand is mapped to an id and back to a name, then lowercased with Locale.US so the
		// lookup key does not vary with the device locale.
		String brandName = MoparApp.getBrandName(
				MoparApp.getBrandId(vehicle.brand)).toLowerCase(Locale.US);

		loadBrandImage(brandName, brandIcon);

		refreshHero();
	}

	private void showHeaderTitle() {
		activity.titleBarLogo.setVisibility(View.GONE);
		activity.titleBarTitle.setVisibility(View.VISIBLE);
		activity.titleBarTitle.setText(getResources().getString(
				R.string.Dashboard_Dashboard_Title));
		activity.titleBarRightButton.setVisibility(View.GONE);
		activity.titleBarRightTextButton.setVisibility(View.GONE);
	}

	private void loadBrandImage(String brandId, ImageView icon) {
		VehicleInfo v = app.brandsProvider.getBrand(brandId);
		// DiskCacheStrategy.RESULT caches the decoded and transformed bitmap rather than the
		// source data.
		Glide.with(activity).load(new ImageUrl(MoparApp.idnUrl + v.heroShotThumb)).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
				.into(icon);
	}

	public void refreshHero() {
		if (!isAdded())
			return;

		heroProgress.setColor(MoparApp.brandMainColor);

		// A user photo takes precedence over the server hero shot.
		if (vehicle.userPhoto != null)
			loadUserPhoto();
		else
			loadHeroFromUrl();
	}

	private void loadHeroFromUrl() {
		if (!isAdded() || vehicle == null || vehicle.heroShot == null) {
			return;
		}

		// The hero is requested only when the images provider has a non-empty etag for this URL.
		// Otherwise nothing loads and the progress bar is left unchanged.
		String url = app.imagesProvider.getEtagByUrl(vehicle.heroShot);

		if (url != null && !url.isEmpty()) {

			heroProgress.setVisibility(View.VISIBLE);

			Glide.with(activity).load(new ImageUrl(MoparApp.idnUrl + vehicle.heroShot)).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
					.centerCrop().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(heroShot) {
						@Override
						public void onResourceReady(Bitmap bmp, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> gla) {
							super.onResourceReady(bmp, gla);
							// The base target first puts the bitmap into heroShot, then
							// showHeroImage crops it to the marked band.
							showHeroImage(bmp);
						}

						@Override
						public void onLoadFailed(Exception e, Drawable errorDrawable) {
							super.onLoadFailed(e, errorDrawable);
							e.printStackTrace();
							heroProgress.setVisibility(View.GONE);
						}
					});
		}
	}

	private void showHeroImage(Bitmap bmp) {
		if (!isAdded())
			return;

		// With no usable markup the full image is used: minY is 0 and maxY is the bitmap height.
		int dHeight = bmp.getHeight();
		int hShift = 0;
		int minY = 0;
		int maxY = dHeight;

		// found some markups for this image?
		int avail[] = app.imagesProvider.getOffsets(
				vehicle.heroShot);

		// avail[0] is the top and avail[1] the bottom of the band, in image pixels. At least two
		// entries are needed. A row whose bounds are not stored yet reads a bottom of 0 and is
		// treated as no markup.
		if (avail != null && avail[1] > 0) {
			minY = avail[0];
			maxY = avail[1];
		}

		LayoutParams params = (LayoutParams) heroShot.getLayoutParams();

		// On tablets the hero sits in half the screen width minus paddings and strokes, so the
		// band offsets are scaled by that width over half the screen. Example: 1200 pixels wide
		// gives 600; with 30 of padding and a 2-pixel stroke, the width is 566 and r is about
		// 0.943, so a top of 100 gives a margin of -94.
		if (MoparApp.isTabletDevice()) {

			DisplayMetrics metrics = app.getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels / 2;
			float sidePaddings = getResources().getDimension(
					R.dimen.dash_side_padding) * 1.5f;
			float strokeWidth = getResources().getDimension(R.dimen.vehicle_widget_stroke);
			float overflowingWidth = screenWidth - sidePaddings - strokeWidth*2.0f;

			float r = overflowingWidth / screenWidth;

			hShift = Math.round(minY * r);
			params.topMargin = -hShift;
			hShift = Math.round((dHeight - maxY) * r);
			params.bottomMargin = -hShift;

		} else {
			// Mask Actual Height
			params.topMargin = -minY;
			params.bottomMargin = -(dHeight - maxY);
		}
	
		heroShot.setLayoutParams(params);

		// Mask Box Height
		RelativeLayout heroBox = (RelativeLayout) dashboardView
				.findViewById(R.id.vehicle_widget_hero_shot_box);
		LayoutParams boxParams = (LayoutParams) heroBox.getLayoutParams();

		// view height (the selected image part) assigned to that box
		int viewHeight = dHeight - minY - (dHeight - maxY);
		// This equals maxY minus minY. For the band 100 to 500 the box is 400 pixels tall on both
		// phone and tablet.
		boxParams.height = viewHeight;

		heroBox.setLayoutParams(boxParams);

		// Shades are hidden for server hero shots and shown for user photos.
		heroProgress.setVisibility(View.GONE);
		dashboardView.findViewById(R.id.vehicle_widget_top_shade).setVisibility(
				View.GONE);
		dashboardView.findViewById(R.id.vehicle_widget_bot_shade).setVisibility(
				View.GONE);
	}

	private void loadUserPhoto() {
		if (!isAdded() || vehicle == null || vehicle.userPhoto == null) {
			return;
		}

		heroProgress.setVisibility(View.VISIBLE);

		// User photos are read from the app's private "user_photos" directory by the stored file
		// name.
		File dir = activity.getDir("user_photos", Context.MODE_PRIVATE);
		File photo = new File(dir, vehicle.userPhoto);

		Glide.with(activity).load(photo).asBitmap()
				.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(heroShot) {
					@SuppressWarnings("deprecation")
					@Override
					public void onResourceReady(Bitmap bmp, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> gla) {
						super.onResourceReady(bmp, gla);
						if (!DashboardFragment.this.isAdded())
							return;

						// The frame width is half the screen minus paddings and strokes on
						// tablets, and the full screen width on phones.
						int maxWidth = 0;

						if (MoparApp.isTabletDevice()) {
							float sidePaddings = DashboardFragment.this.getResources().getDimension(
									R.dimen.dash_side_padding) * 1.5f;
							float strokeWidth = DashboardFragment.this.getResources().getDimension(R.dimen.vehicle_widget_stroke);
							float overflowingWidth = (activity
									.getScreenWidth() / 2.0f)
									- sidePaddings - strokeWidth*2.0f;

							maxWidth = Math.round(overflowingWidth);
						} else {
							maxWidth = activity.getScreenWidth();
						}

						LayoutParams params = (LayoutParams) heroShot
								.getLayoutParams();

						// Margins are reset so that a crop left over from a server hero shot does
						// not clip the user photo.
						params.topMargin = -0;
						params.bottomMargin = -0;
						
						// Both the image and its box get a fixed height of three quarters of the
						// frame width. Example: a 1080-pixel width gives 810.
						float deviceRatio = 0.75f;
						
						params.height = Math
								.round(maxWidth * deviceRatio);

						// Mask Box Height
						RelativeLayout heroBox = (RelativeLayout) dashboardView
								.findViewById(R.id.vehicle_widget_hero_shot_box);
						LayoutParams boxParams = (LayoutParams) heroBox
								.getLayoutParams();

						boxParams.height = Math
								.round(maxWidth * deviceRatio);

						heroBox.setLayoutParams(boxParams);

						heroProgress.setVisibility(View.GONE);
						dashboardView.findViewById(R.id.vehicle_widget_top_shade)
								.setVisibility(View.VISIBLE);
						dashboardView.findViewById(R.id.vehicle_widget_bot_shade)
								.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						super.onLoadFailed(e, errorDrawable);
						e.printStackTrace();
						heroProgress.setVisibility(View.GONE);
					}
				});
	}

	// Marks the widgets for reload when insurance or parking state changed
	@Override
	public void onDone() {
		// The provider count is compared with the cached hasInsurance, and only a change in either
		// direction clears widgetsLoaded.
		List<InsuranceRecord> insuranceList;

		ConProvInsurance provider = ConProvInsurance.getInstance(getActivity());
		insuranceList = provider.getAllInsurance();
		if (insuranceList.size() > 0 && hasInsurance == false) {
			hasInsurance = true;
			widgetsLoaded = false;
		} else if (insuranceList.size() == 0 && hasInsurance == true) {
			hasInsurance = false;
			widgetsLoaded = false;
		}
		
		// A change in either parking flag clears widgetsLoaded. The parked and timed fields are
		// not updated here; onCreateView reads them again.
		boolean isParked = app.getBooleanPreference("is_parked", false);
		boolean isTimed = app.getBooleanPreference("is_timed", false);
		if (isTimed && !timed) {
			widgetsLoaded = false;
		} else if (!isTimed && timed) {
			widgetsLoaded = false;
		} else if (isParked && !parked) {
			widgetsLoaded = false;
		} else if (!isParked && parked) {
			widgetsLoaded = false;
		}
		
	}
}
