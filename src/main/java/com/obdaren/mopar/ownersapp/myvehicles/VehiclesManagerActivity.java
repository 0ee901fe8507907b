/*
 * Shows the stored vehicles as a list of rows, each with a hero image, title, VIN and a state
 * drawn from the vehicle's download status. The user can select a vehicle, open an editor fragment
 * for it, or animate into an edit mode that reveals delete buttons. When started with a
 * vehicle_year extra, the screen instead shows only the first matching vehicle with a form for
 * lease or purchase dates and mileage, and its Done button returns to the full list. The shared
 * state is the vehicles list fetched from app.vehiclesProvider and the rows built from it:
 * buildRows creates rows, rebuildList attaches them and updateRowStates styles them, in that
 * order. While resumed, a broadcast receiver feeds download and status changes into the vehicles
 * and restyles the rows, and deleting a vehicle clears its files, provider records, brand data
 * when it is the brand's last vehicle, and its recall tracker registration.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.api.ImageUrl;
import com.obdaren.mopar.ownersapp.api.RecallInfo;
import com.obdaren.mopar.ownersapp.common.BaseActivity;
import com.obdaren.mopar.ownersapp.common.BrandedEditText;
import com.obdaren.mopar.ownersapp.common.BrandedNoTextButton;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.common.CustomFontTitleBarButton;
import com.obdaren.mopar.ownersapp.common.DatePickerFragment;
import com.obdaren.mopar.ownersapp.common.DropdownList;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.common.MenuAction;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.menu.MenuItemView;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.MaintenanceInfo;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.MaintenanceManager;
import com.obdaren.vehicleinfo.ram.R;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.FunctionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.joda.time.YearMonth;

/**
 * Keeps two parallel collections: vehicles, fetched from app.vehiclesProvider, and rows, the views
 * built from it. Rows are matched back to vehicles by reference identity, so every refetch of
 * vehicles must be followed by buildRows for later updates to reach a row.
 */
public class VehiclesManagerActivity extends BaseActivity
{
   /**
    * Returns the vehicle last chosen in openEditor or restored from saved state in onCreate; it
    * stays null until one of these runs.
    */
   public VehicleInfo getSelectedVehicle()
   {
      return selectedVehicle;
   }

   /**
    * Pairs one VehicleInfo with the LinearLayout that shows it. editable is set only in buildRows,
    * for a status 3 vehicle in all-vehicles mode, and it later decides the tap label colour in
    * updateRowStates.
    */
   private class VehicleRow
   {
      boolean editable;
      LinearLayout rowLayout;
      VehicleInfo vehicle;

      private VehicleRow(VehicleInfo paramVehicleInfo)
      {
         vehicle = paramVehicleInfo;
      }
   }

   /**
    * Registered in onResume for the "download_service_intent" action and unregistered in onPause,
    * so progress updates reach the list only while the screen is in front.
    */
   public class VehicleStatusReceiver extends BroadcastReceiver
   {
      public VehicleStatusReceiver()
      {
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Bundle.getInt and getLong return 0 for an absent key, so a missing extra is read as 0
         // and overwrites the vehicle's field whenever that field differs.
         Bundle bundle = intent.getExtras();
         int id = bundle.getInt("id");
         int downloadProgress = bundle.getInt("download_progress");
         int unzippingProgress = bundle.getInt("unzipping_progress");
         int statusChange = bundle.getInt("status_change");
         int packageSize = bundle.getInt("package_size");
         long timestamp = bundle.getLong("timestamp");
         // Scans every vehicle rather than stopping at the first match. Each field that changed
         // triggers its own full updateRowStates, so a broadcast that changes three fields
         // restyles all rows three times.
         for (int i = 0; i < VehiclesManagerActivity.this.vehicles.size(); i++)
         {
            VehicleInfo vehicle = VehiclesManagerActivity.this.vehicles.get(i);
            if (vehicle.id == id)
            {
               if (vehicle.downloadProgress != downloadProgress)
               {
                  vehicle.downloadProgress = downloadProgress;
                  VehiclesManagerActivity.this.updateRowStates();
               }
               if (vehicle.unzipProgress != unzippingProgress)
               {
                  vehicle.unzipProgress = unzippingProgress;
                  VehiclesManagerActivity.this.updateRowStates();
               }
               if (vehicle.packageSize != packageSize)
               {
                  vehicle.packageSize = packageSize;
                  VehiclesManagerActivity.this.updateRowStates();
               }
               if (vehicle.timestamp != timestamp)
               {
                  vehicle.timestamp = timestamp;
                  VehiclesManagerActivity.this.updateRowStates();
               }
               // A status change is what moves a row between the unpacking, selectable and
               // download-percentage layouts in updateRowStates.
               if (vehicle.status != statusChange)
               {
                  vehicle.status = statusChange;
                  VehiclesManagerActivity.this.updateRowStates();
               }
            }
         }
      }
   }

   /**
    * Length in milliseconds of the enter and exit edit animations; the constructor sets it to 200.
    */
   private final int animDuration;
   /**
    * True while an edit animation runs. enterEditMode and exitEditMode do nothing while it is set,
    * so a second tap on the edit button cannot start an overlapping animation.
    */
   private boolean animating;
   private MoparApp app;
   private ValueAnimator editAnimator;
   /**
    * Becomes true once the enter animation finishes. The edit button reads it to choose between
    * entering and leaving edit mode, and updateRowStates reads it to keep edit shading on redrawn
    * rows. updateEditButton resets it to false.
    */
   private boolean editModeDone;
   /**
    * Animated value from 0 (normal) to 100 (full edit mode), read by applyEditModeState; onResume
    * resets it to 0.
    */
   private int editProgress;
   private CustomFontTitleBarButton editButton;
   private CustomFontTitleBarButton closeButton;
   private TextView titleView;
   private int dividerHeight;
   /**
    * Computed once in onCreate from the provider's selected vehicle; it controls close-button
    * visibility in updateCloseButton.
    */
   private boolean hasActiveVehicle;
   /**
    * Pixel height given to each row's hero area. onCreate sets it to listHeight / 2.25, and
    * buildRows enlarges it when there are only one or two vehicles.
    */
   private int heroHeight;
   private int heroWidth;
   private int listHeight;
   private LinearLayout listContainer;
   /**
    * False until the first onResume. That first call skips refetching because onCreate has just
    * built the rows.
    */
   private boolean resumed;
   /**
    * Runs for the life of the activity, feeding grey shades between 199 and 0 to applyTapShade.
    */
   private ValueAnimator pulseAnimator;
   /**
    * True for the full list. It is false when the activity was started with a vehicle_year extra;
    * then only the first matching vehicle is shown, with the details form.
    */
   private boolean showAllVehicles;
   private VehicleInfo selectedVehicle;
   private VehicleStatusReceiver downloadReceiver;
   private ArrayList<VehicleInfo> vehicles;
   private VehiclesManagerActivity activity;
   /**
    * Filter values from the starting intent. filterYear is -1 when the extra is absent, and a null
    * brand or model matches any value.
    */
   private int filterYear;
   private String filterBrand;
   private String filterModel;
   private Handler handler;
   /**
    * Set by selectVehicle and not cleared here, so after the first row tap any further taps do
    * nothing while the activity closes.
    */
   private boolean selectionInProgress;
   private int highlightColor;
   /**
    * Position in rows of the vehicle opened in the editor; it is saved in onSaveInstanceState and
    * restored in onCreate.
    */
   private int editIndex;

   private ArrayList<VehiclesManagerActivity.VehicleRow> rows;

   /**
    * Defaults apply until onCreate reads the intent; showAllVehicles starts true and is switched
    * off only by a vehicle_year extra.
    */
   public VehiclesManagerActivity()
   {
      animating = false;
      animDuration = 200;
      editProgress = 0;
      showAllVehicles = true;
      selectionInProgress = false;
      highlightColor = -3618616;
   }

   /**
    * Sets every tap label to the grey rgb(shade, shade, shade), except labels whose colour already
    * equals highlightColor. updateRowStates gives that colour to editable rows, so only
    * non-editable tap labels pulse. A shade of 120 gives rgb(120, 120, 120).
    */
   private void applyTapShade(int shade)
   {
      for(int n=0;n<rows.size();n++)
      {
         TextView tapView = (TextView)rows.get(n).rowLayout.findViewById(R.id.my_vehicles_tap);
         if(tapView.getTextColors().getDefaultColor()!=highlightColor)
         {
            tapView.setTextColor(Color.rgb(shade, shade, shade));
         }
      }
   }

   /**
    * A stored user photo takes precedence over the remote hero shot; each loader hides the other
    * image's container, so only one stays visible.
    */
   private void bindHeroImage(VehicleRow row)
   {
      if (row.vehicle.userPhoto != null)
         loadLocalHero(row);
      else
         loadRemoteHero(row);
   }

   /**
    * Replaces rows with a fresh list built from vehicles but attaches nothing to the screen;
    * callers follow it with rebuildList and updateRowStates.
    */
   private void buildRows()
   {
      rows = new ArrayList<VehicleRow>();

      // skip vehicles that don't match the filter or have status 7
      for (int n = 0; n < vehicles.size(); n++)
      {
         final VehicleInfo vehicle = vehicles.get(n);

         // Filtering applies only in wizard mode. The year must equal filterYear, and brand and
         // model are compared only when their filter value is non-null.
         if (!showAllVehicles && (vehicle.year != filterYear ||
          filterBrand != null && !filterBrand.equals(vehicle.brand) ||
          filterModel != null && !filterModel.equals(vehicle.model)))
         {
            continue;
         }

         if (vehicle.status == 7)
         {
            continue;
         }

         // heroHeight is sized from the total vehicle count, not from the count left after
         // skipping. With two vehicles each gets half of listHeight minus the divider: 1000 px
         // with a 4 px divider gives round(500) - 4 = 496 px. A single vehicle fills the whole
         // height, and other counts keep the height set in onCreate.
         if (showAllVehicles)
         {
            if (vehicles.size() == 2)
            {
               heroHeight = Math.round(listHeight / 2.0f) - dividerHeight;
            }
            else
            {
               if (vehicles.size() == 1)
               {
                  heroHeight = listHeight;
               }
            }
         }

         final VehicleRow row = new VehicleRow(vehicle);

         // Each row is a vertical LinearLayout so that, in wizard mode, the extra options view can
         // be stacked under the inflated row.
         row.rowLayout = new LinearLayout(this);
         LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                       FrameLayout.LayoutParams.WRAP_CONTENT);
         row.rowLayout.setLayoutParams(llp);
         row.rowLayout.setOrientation(LinearLayout.VERTICAL);

         // basic stuff
         final RelativeLayout rowView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.my_vehicles_list_row, null);
         rowView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                 heroHeight));
         row.rowLayout.addView(rowView);

         BrandedNoTextButton editorButton =
            (BrandedNoTextButton)rowView.findViewById(R.id.my_vehicles_launch_editor_button);

         // Only status 3 vehicles in the full list become tappable here and get an editor button.
         // Every other row hides the editor button, and updateRowStates can show it later once the
         // status becomes 3.
         if (showAllVehicles)
         {
            if (vehicle.status == 3)
            {
               // A tap selects the vehicle and returns to the main screen, tinting the row with
               // highlightColor. selectionInProgress stops a second tap from selecting again.
               rowView.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View view)
                  {
                     if (!selectionInProgress)
                     {
                        selectVehicle(vehicle);
                        rowView.setBackgroundColor(highlightColor);
                     }
                  }
               });

               rowView.findViewById(R.id.my_vehicles_in_progress_shade_container).setVisibility(View.GONE);
               row.editable = true;

               if (showAllVehicles)
               {
                  editorButton.setVisibility(View.VISIBLE);
                  editorButton.setOnClickListener(new View.OnClickListener()
                  {
                     @Override
                     public void onClick(View view)
                     {
                        openEditor(row);
                     }
                  });
               }
            }
            else
            {
               editorButton.setVisibility(View.GONE);
            }
         }
         else
            editorButton.setVisibility(View.GONE);

         // The image loaders return early when their view is already visible, so later calls
         // through refreshVehicleRow do not reload the image.
         bindHeroImage(row);

         // The delete button sits in a container that stays hidden until applyEditModeState
         // reveals it in edit mode.
         rowView.findViewById(R.id.my_vehicles_delete_vehicle_button).setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               confirmDelete(row);
            }
         });

         TextView vTitleView =
          (TextView)rowView.findViewById(R.id.my_vehicles_vehicle_title);

         // refreshTitles uses the same describeVehicle call to refresh this text after the editor
         // closes.
         vTitleView.setText(MyVehiclesUtils.describeVehicle(vehicle));
         TextView vinView = (TextView)rowView.findViewById(R.id.my_vehicles_vin);

         // The VIN line is filled only for a non-empty VIN; otherwise the view keeps whatever text
         // its layout gives it.
         if(vehicle.vin!=null && !vehicle.vin.isEmpty())
         {
            vinView.setText(getString(R.string.Edit_Vehicle_Edit_Vehicle_VIN_Prefix)+vehicle.vin);
         }

         // extra stuff for add vehicle wizard
         if (!showAllVehicles)
         {
            row.rowLayout.addView(buildExtraOptionsView(vehicle));
         }

         rows.add(row);
         // In wizard mode the loop stops after the first row it keeps, so at most one vehicle is
         // shown with its details form.
         if (!showAllVehicles && rows.size() > 0)
         {
            break;
         }
      }
   }

   /**
    * Records the row's vehicle as selectedVehicle and its index in rows before showing
    * EditVehicleFragment. getSelectedVehicle then returns the target, and the index can be saved
    * across recreation. The transaction goes on the back stack, which onBackPressed pops.
    */
   private void openEditor(VehicleRow row)
   {
      selectedVehicle = row.vehicle;
      editIndex = rows.indexOf(row);

      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.addToBackStack((String) null);

      // Slide animations are applied only on non-tablet devices; on tablets the fragment replaces
      // the container without custom animation.
      if (!MoparApp.isTabletDevice())
      {
         ft.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
         R.anim.slide_from_left, R.anim.slide_to_right);
      }

      ft.replace(R.id.vehicle_editor_container, new EditVehicleFragment());
      ft.commit();
   }

   // show widgets for important miles and lease/buy date
   private View buildExtraOptionsView(final VehicleInfo vehicle)
   {
      // ownStatus 0 hides the whole optional part. Type 1 shows the lease begin date, the term
      // dropdown and allowed miles. Type 2 shows the buy date and purchase miles. Any non-zero
      // type shows current miles.
      final FrameLayout rowExtra =
       (FrameLayout)LayoutInflater.from(this).inflate(R.layout.my_vehicles_list_row_extra_options, null);
      // All three mileage fields and the duration dropdown are looked up up front, because each
      // field's touch listener deactivates the others whether or not they are visible for this
      // ownStatus.
      final BrandedEditText currentMiles = (BrandedEditText)rowExtra.findViewById(R.id.my_vehicles_row_extra_current_miles);
      final BrandedEditText leasedMaxMiles = (BrandedEditText)rowExtra.findViewById(R.id.my_vehicles_row_leased_max_miles);
      final BrandedEditText purchaseMiles = (BrandedEditText)rowExtra.findViewById(R.id.my_vehicles_row_purchase_miles);
      final DropdownList leaseDuration = (DropdownList)rowExtra.findViewById(R.id.my_vehicles_row_extra_duration);

      ((TextView)rowExtra.findViewById(R.id.my_vehicles_row_extra_title)).setText(
       getString(R.string.Add_Vehicle_Vehicle_Details_Subtitle)+" "+vehicle.year+" "+vehicle.brandDisplay+" "+vehicle.modelDisplay);
      if (vehicle.ownStatus == 0)
         rowExtra.findViewById(R.id.my_vehicles_row_extra_optional).setVisibility(View.GONE);

      if (vehicle.ownStatus != 0)
      {
         TextView startDateLabel = (TextView)rowExtra.findViewById(R.id.my_vehicles_row_extra_startdate_label);
         startDateLabel.setVisibility(View.VISIBLE);

         if (vehicle.ownStatus == 1)
         {
            startDateLabel.setText(getString(R.string.Add_Vehicle_Vehicle_Details_Lease_Begin));
         }
         else
         {
            if (vehicle.ownStatus == 2)
            {
               startDateLabel.setText(getString(R.string.Add_Vehicle_Vehicle_Details_Buy_Date));
            }
         }

         // The start-date field opens a date picker, and the chosen date is saved to the provider
         // under "start_date" at once rather than waiting for Done.
         final TextView startDate = (TextView)rowExtra.findViewById(R.id.my_vehicles_row_extra_startdate);
         ((FrameLayout)startDate.getParent()).setVisibility(View.VISIBLE);
         startDate.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               DatePickerFragment datePicker = new DatePickerFragment();
               datePicker.setListener(new DatePickerFragment.DateSelectedListener()
               {
                  @Override
                  public void onDateSelected(long timestamp)
                  {
                     vehicle.startDate = timestamp;
                     app.vehiclesProvider.updateVehicleLong(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "start_date", timestamp);
                     // Formats the date as short month, day and four-digit year; 5 March 2016
                     // appears as "Mar 5, 2016" in an English locale.
                     org.joda.time.DateTime dateTime = new org.joda.time.DateTime(timestamp);
                     YearMonth formatter = new YearMonth(dateTime.getYear(), dateTime.getMonthOfYear());
                     startDate.setText(formatter.toString("MMM")+" "+dateTime.getDayOfMonth()+", "+formatter.toString("yyyy"));
                  }
               });
               // Shown through the platform fragment manager, whereas openEditor uses the support
               // fragment manager.
               datePicker.show(getFragmentManager(), "datePicker");

               // collapse the duration dropdown, deactivate the input fields
               if(leaseDuration.isExpanded())
               {
                  leaseDuration.collapse();
               }

               // Opening the picker leaves all three mileage fields deactivated, so none of them
               // appears active behind the dialog.
               currentMiles.setActivated(false);
               leasedMaxMiles.setActivated(false);
               purchaseMiles.setActivated(false);
            }
         });
      }

      // The lease-term dropdown appears only for ownStatus 1.
      if (vehicle.ownStatus == 1)
      {
         leaseDuration.setVisibility(View.VISIBLE);
         leaseDuration.setBrandColor(MoparApp.brandMainColor);
         leaseDuration.setMaxNoScrollItems(10);
         leaseDuration.setOnSelectorClickListener(new MenuItemView.OnChangedListener()
         {
            @Override
            public void onChanged()
            {
               // Opening the dropdown hides the keyboard and deactivates every mileage field.
               CommonUtils.hideKeyboard(activity);

               currentMiles.setActivated(false);
               purchaseMiles.setActivated(false);
               leasedMaxMiles.setActivated(false);
            }
         });

         ArrayList<MenuAction> list = new ArrayList<MenuAction>();
         String months = getString(R.string.Add_Vehicle_Vehicle_Details_Lease_Months);

         // Each term choice writes leaseMonths to the vehicle and to the provider immediately,
         // without waiting for Done. The last MenuAction argument runs 0 to 4 in list order.
         list.add(new MenuAction("24 "+months, new MenuAction.ActionListener()
         {
            @Override
            public void onSelected()
            {
               vehicle.leaseMonths = 24;
               app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "lease_months", vehicle.leaseMonths);
            }
         }, 0));

         list.add(new MenuAction("36 "+months, new MenuAction.ActionListener()
         {
            @Override
            public void onSelected()
            {
               vehicle.leaseMonths = 36;
               app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "lease_months", vehicle.leaseMonths);
            }
         }, 1));

         list.add(new MenuAction("48 "+months, new MenuAction.ActionListener()
         {
            @Override
            public void onSelected()
            {
               vehicle.leaseMonths = 48;
               app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "lease_months", vehicle.leaseMonths);
            }
         }, 2));

         list.add(new MenuAction("60 "+months, new MenuAction.ActionListener()
         {
            @Override
            public void onSelected()
            {
               vehicle.leaseMonths = 60;
               app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "lease_months", vehicle.leaseMonths);
            }
         }, 3));

         list.add(new MenuAction(getString(R.string.Add_Vehicle_Vehicle_Details_Lease_Other), new MenuAction.ActionListener()
         {
            @Override
            public void onSelected()
            {
               // The Other choice stores -1 instead of a month count.
               vehicle.leaseMonths = -1;
               app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "lease_months", vehicle.leaseMonths);
            }
         }, 4));

         leaseDuration.setTitle(getString(R.string.Add_Vehicle_Vehicle_Details_Lease_Term_Placeholder), false);
         leaseDuration.setTitleColor(getResources().getColor(R.color.k40));
         leaseDuration.setItemsList(list);
      }

      if (vehicle.ownStatus == 1)
      {
         rowExtra.findViewById(R.id.my_vehicles_row_leased_max_miles_label).setVisibility(View.VISIBLE);
         ((FrameLayout)leasedMaxMiles.getParent()).setVisibility(View.VISIBLE);
         leasedMaxMiles.setFadeOnDeactivate(false);
         // On ACTION_DOWN this field becomes the active one, after the dropdown is collapsed and
         // current miles is deactivated. Returning false lets the EditText handle the touch itself
         // as well.
         leasedMaxMiles.setOnTouchListener(new View.OnTouchListener()
         {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
               switch(event.getAction() & MotionEvent.ACTION_MASK)
               {
                  case MotionEvent.ACTION_DOWN:
                  {
                     // collapse the duration dropdown and switch the active field
                     if(leaseDuration.isExpanded())
                     {
                        leaseDuration.collapse();
                     }
                     currentMiles.setActivated(false);

                     // The field is marked active only when the configuration does not report the
                     // keyboard as hidden.
                     if(getResources().getConfiguration().keyboardHidden!= Configuration.KEYBOARDHIDDEN_YES)
                     {
                        leasedMaxMiles.setActivated(true);
                     }
                  }
               }
               return false;
            }
         });
         leasedMaxMiles.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
               MyVehiclesUtils.watchNumberInput(leasedMaxMiles, this);
            }
         });
      }

      if (vehicle.ownStatus == 2)
      {
         rowExtra.findViewById(R.id.my_vehicles_row_purchase_miles_label).setVisibility(View.VISIBLE);
         ((FrameLayout)purchaseMiles.getParent()).setVisibility(View.VISIBLE);
         purchaseMiles.setFadeOnDeactivate(false);
         // Follows the same touch pattern as the lease miles field. Purchase miles and lease miles
         // never appear together, since one needs ownStatus 2 and the other ownStatus 1.
         purchaseMiles.setOnTouchListener(new View.OnTouchListener()
         {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
               switch(event.getAction() & MotionEvent.ACTION_MASK)
               {
                  case MotionEvent.ACTION_DOWN:
                  {
                     // collapse the duration dropdown and switch the active field
                     currentMiles.setActivated(false);

                     if (leaseDuration.isExpanded())
                     {
                        leaseDuration.collapse();
                     }

                     if (getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES)
                     {
                        purchaseMiles.setActivated(true);
                     }
                  }
               }
               return false;
            }
         });
         purchaseMiles.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
               MyVehiclesUtils.watchNumberInput(purchaseMiles, this);
            }
         });
      }

      if (vehicle.ownStatus != 0)
      {
         rowExtra.findViewById(R.id.my_vehicles_row_extra_current_miles_label).setVisibility(View.VISIBLE);
         ((FrameLayout)currentMiles.getParent()).setVisibility(View.VISIBLE);
         currentMiles.setFadeOnDeactivate(false);
         // Current miles deactivates both other mileage fields before activating itself, because
         // it is shown alongside whichever of them applies.
         currentMiles.setOnTouchListener(new View.OnTouchListener()
         {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
               switch(event.getAction() & MotionEvent.ACTION_MASK)
               {
                  case MotionEvent.ACTION_DOWN:
                  {
                     // collapse the duration dropdown and switch the active field
                     if(leaseDuration.isExpanded())
                     {
                        leaseDuration.collapse();
                     }
                     leasedMaxMiles.setActivated(false);
                     purchaseMiles.setActivated(false);

                     if(getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES)
                     {
                        currentMiles.setActivated(true);
                     }
                  }
               }
               return false;
            }
         });
         currentMiles.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
               MyVehiclesUtils.watchNumberInput(currentMiles, this);
            }
         });
      }

      CustomFontBrandedButton done = (CustomFontBrandedButton)rowExtra.findViewById(R.id.my_vehicles_row_extra_done);
      // Done takes its normal and pressed colours from the brand colours held in MoparApp.
      done.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
      done.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
      done.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // Each mileage field is saved only when parseFormattedInt returns a value, and a null
            // result leaves the stored value untouched. Fields hidden for this ownStatus are read
            // as well.
            Integer miles = MyVehiclesUtils.parseFormattedInt(purchaseMiles);

            if (miles != null)
            {
               vehicle.purchaseMiles = miles;
               app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "purchase_miles", vehicle.purchaseMiles);
            }

            miles = MyVehiclesUtils.parseFormattedInt(leasedMaxMiles);
            if (miles != null)
            {
               vehicle.leaseAllowedMiles = miles;
               app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "lease_allowed_miles", vehicle.leaseAllowedMiles);
            }

            miles = MyVehiclesUtils.parseFormattedInt(currentMiles);

            if (miles != null)
            {
               vehicle.currentMiles = miles;
               // A current-mileage entry also stamps lastMileageUpdate with the current time, and
               // both values are saved.
               vehicle.lastMileageUpdate = System.currentTimeMillis();
               app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "current_miles", vehicle.currentMiles);
               app.vehiclesProvider.updateVehicleLong(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "last_mileage_update", vehicle.lastMileageUpdate);

               // fetch maintenance schedule changes
               if (app.isLoggedIn() && AuthService.getAccessToken() != null &&
                      vehicle.vin != null)
               {
                  // Requests the maintenance schedule for the new mileage only when the user is
                  // logged in with an access token and the vehicle has a VIN; the callback ignores
                  // the result.
                  MaintenanceManager.fetchScheduleAtMileage(app.getLoginSession().uid,
                     vehicle.vin, miles, new ResultCallback<MaintenanceInfo>()
                     {
                        @Override
                        public void onResult(MaintenanceInfo schedule, Object status)
                        {
                        }
                     });
               }
            }

            // Whether or not any value parsed, Done leaves wizard mode and shows the full list.
            reloadAfterEdit();
         }
      });

      return rowExtra;
   }

   /**
    * Switches to the full list and rebuilds it from a fresh fetch. buildRows must run before
    * rebuildList, which attaches rows, and updateRowStates runs last because it styles views
    * already in rows. The title and both title-bar buttons are then updated for all-vehicles mode.
    */
   private void reloadAfterEdit()
   {
      CommonUtils.hideKeyboard(this);
      showAllVehicles = true;
      vehicles = app.vehiclesProvider.getVehicles(true);
      buildRows();
      rebuildList();
      updateTitle();
      updateCloseButton();
      updateEditButton();
      updateRowStates();
   }

   /**
    * Shows a dialog titled with the vehicle's year, brand and model. deleteVehicle is called from
    * the dialog's onCancel callback, while onConfirm and onRetry do nothing.
    */
   protected void confirmDelete(final VehicleRow row)
   {
      CommonUtils.showMoparDialog(getString(R.string.Vehicle_List_Vehicle_List_vehicle_dialog_areyousure),
       row.vehicle.year + " " + row.vehicle.brandDisplay +" "+ row.vehicle.modelDisplay,
       getString(R.string.Vehicle_List_Vehicle_List_vehicle_dialog_yessure),
       getString(R.string.Vehicle_List_Vehicle_List_vehicle_dialog_nosure),
       VehiclesManagerActivity.this, new CommonUtils.DialogCallback()
      {
          @Override
          public void onCancel()
          {
              deleteVehicle(row);
          }
          @Override
          public void onRetry()
          {

          }
          @Override
          public void onConfirm()
          {

          }
      });
   }

   /**
    * Removes what is stored for one vehicle: brand-level data if it is the brand's last vehicle,
    * the bundle file and extracted folder, images, the provider record, related documents,
    * categories, checklists and timestamp, and the recall tracker registration. It then rebuilds
    * the list, and moves to the add-vehicle flow when no vehicles remain.
    */
   public void deleteVehicle(final VehicleRow row)
   {
      // Read before the record is deleted below; it decides whether the app selection is cleared
      // and the close button hidden.
      boolean wasActive = row.vehicle.selected;

      // see if any other vehicles remain for the brand
      cleanupBrandCache(row.vehicle);
      // Bundle names join brand, year and model with underscores. For brand X, year 2016 and model
      // Y, the file is X_2016_Y and the extracted folder X_2016_Y_, both in the app's "content"
      // directory.
      String fileBase = row.vehicle.brand + "_" + row.vehicle.year + "_" + row.vehicle.model;
      String bundleExtractPath = fileBase + "_";

      // remove local bundle file and extracted data
      File bundleFile = new File(app.getDir("content", 0), fileBase);
      File extractedContent = new File(app.getDir("content", 0), bundleExtractPath);

      // Each path is deleted only when it exists and is of the expected kind, file or directory.
      if(bundleFile.exists() && bundleFile.isFile())
      {
         bundleFile.delete();
      }

      if(extractedContent.exists() && extractedContent.isDirectory())
      {
         CommonUtils.deleteRecursively(extractedContent);
      }

      // remove hero shot
      if (row.vehicle.heroShot != null && !row.vehicle.heroShot.isEmpty())
      {
         app.imagesProvider.deleteByUrl(row.vehicle.heroShot);
      }

      // remove user hero shot
      MyVehiclesUtils.deleteUserPhoto(this, row.vehicle);

      // remove vehicle data
      app.vehiclesProvider.deleteVehicle(row.vehicle.brand, row.vehicle.model, row.vehicle.year, row.vehicle.language, row.vehicle.market);
      // The selection is cleared only when the deleted vehicle was the active one.
      if (wasActive)
      {
         app.selectVehicle((VehicleInfo) null);
      }

      // remove related info
      app.documentsProvider.deleteVehicleDocuments(row.vehicle.year, row.vehicle.brand, row.vehicle.model, row.vehicle.language, row.vehicle.market);
      app.categoriesProvider.deleteCategories(row.vehicle.year, row.vehicle.brand, row.vehicle.model, row.vehicle.language, row.vehicle.market);
      app.checklistsProvider.deleteChecklists(row.vehicle.year, row.vehicle.brand, row.vehicle.model, row.vehicle.language, row.vehicle.market);
      // The bundle timestamp is keyed by brand, year and model only, unlike the other providers,
      // which also take language and market.
      app.bundleTimestampsProvider.deleteVehicleTimestamp(row.vehicle.brand, row.vehicle.year, row.vehicle.model);

      // remove vehicle from recall tracker
      if(row.vehicle.vin!=null && !row.vehicle.vin.matches(""))
      {
         // With no network the vehicle is appended to app.vehiclesCopyB instead of calling the
         // cloud function; a failed cloud call appends it there too.
         if (!CommonUtils.isNetworkAvailable(app))
         {
            if (app.vehiclesCopyB == null)
            {
               app.vehiclesCopyB = new Vector<VehicleInfo>();
            }

            app.vehiclesCopyB.add(row.vehicle);
         }
         else
         {
            Map<String, Object> params = new HashMap<String, Object>();
            // The cloud function receives this device's Parse installation id and the VIN.
            params.put("installationObjectId", ParseInstallation.getCurrentInstallation().getObjectId());
            params.put("vin", row.vehicle.vin);
            ParseCloud.callFunctionInBackground("removeRecallTracker", params,
               new FunctionCallback<Object>()
               {
                  @Override
                  public void done(Object object, ParseException e)
                  {
                     if (e != null)
                     {
                        Log.d("mopar.log", "ParseCloud removeRecallTracker failed with " +
                           "exception " + e.getMessage());

                        if (app.vehiclesCopyB == null)
                           app.vehiclesCopyB = new Vector<VehicleInfo>();

                        app.vehiclesCopyB.add(row.vehicle);
                     }
                  }
               });
         }
      }

      // Refetches and rebuilds so the deleted row disappears; rows is rebuilt before rebuildList
      // attaches it.
      vehicles = app.vehiclesProvider.getVehicles(true);
      buildRows();
      rebuildList();
      updateRowStates();

      // With no vehicles left, the add-vehicle activity is started and this one finished. The push
      // subscription and recall refresh below still run in that case.
      if (vehicles.size() == 0)
      {
         // start add vehicle wizard
         Intent intent = new Intent(getApplicationContext(), AddVehicleActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         startActivity(intent);
         overridePendingTransition(
            R.anim.slide_from_right,
            R.anim.slide_to_left);

         finish();
      }
      else
      {
         // When the deleted vehicle was the active one, the selection was cleared above, so the
         // close button is hidden.
         if (wasActive)
         {
            closeButton.setVisibility(View.GONE);
         }
      }

      app.subscribePushChannel("User_Vehicle_Removed");
      RecallInfo.fetchRecallsForVehicles();
   }

   /**
    * Counts stored vehicles of the same brand, ignoring case. It runs before the vehicle's own
    * record is deleted, so the count includes that vehicle: a count of 1 means it is the brand's
    * last one, and the brand bundle folder, brand record, brand documents, categories, checklists,
    * timestamp and logo image are removed. It also replaces the vehicles field with a fresh fetch.
    */
   private void cleanupBrandCache(VehicleInfo vehicle)
   {
      if (vehicle.brand == null)
         return;

      vehicles = app.vehiclesProvider.getVehicles(true);
      int count = 0;

      for (int i = 0; i < vehicles.size(); i++)
      {
         if (vehicles.get(i).brand.equalsIgnoreCase(vehicle.brand))
            count++;
      }

      if (count <= 1)
      {
         /************* cleanup brand things *************************/

         // remove brand bundle
         File bundleFile = new File(app.getDir("brand", 0), vehicle.brand.toLowerCase(Locale.ENGLISH) + "_");
         if (bundleFile.exists() && bundleFile.isDirectory())
         {
            CommonUtils.deleteRecursively(bundleFile);
         }

         // remove brand info
         VehicleInfo brand = app.brandsProvider.getBrand(vehicle.brand.toLowerCase(Locale.ENGLISH));

         // The logo URL is read from the brand record before removeBrand, so the image can still
         // be deleted afterwards.
         String logoUrl = brand != null ? brand.heroShot : null;

         app.brandsProvider.removeBrand(vehicle.brand.toLowerCase(Locale.ENGLISH));
         // Brand-level content is stored under year 0 and model "BRAND".
         app.documentsProvider.deleteVehicleDocuments(0, vehicle.brand, "BRAND", vehicle.language, vehicle.market);
         app.categoriesProvider.deleteCategories(0, vehicle.brand, "BRAND", vehicle.language, vehicle.market);
         app.checklistsProvider.deleteChecklists(0, vehicle.brand, "BRAND", vehicle.language, vehicle.market);
         app.bundleTimestampsProvider.deleteBrandTimestamp(vehicle.brand);
         if(logoUrl != null){
            app.imagesProvider.deleteByUrl(logoUrl);
         }
      }
   }

   /**
    * Animates editProgress from 0 to 100 over animDuration, redrawing every row's edit shades on
    * each frame. animating blocks re-entry until the animation ends; then editModeDone becomes
    * true and the edit button's next tap exits.
    */
   private void enterEditMode()
   {
      if (!animating)
      {
         editButton.setText(getString(R.string.Vehicle_List_Vehicle_List_Done_Editing));

         editAnimator = ValueAnimator.ofInt(0, 100);
         editAnimator.setDuration(animDuration);
         editAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
         {
         @Override
         public void onAnimationUpdate(ValueAnimator valueAnimator)
         {
          editProgress = (Integer)valueAnimator.getAnimatedValue();
          updateEditShades();
         }
         });
         editAnimator.start();

         animating = true;
         editAnimator.addListener(new Animator.AnimatorListener()
         {
         @Override
         public void onAnimationStart(Animator animation)
         {
            ;
         }

         @Override
         public void onAnimationEnd(Animator animation)
         {
            animating = false;
            editModeDone = true;
         }

         @Override
         public void onAnimationCancel(Animator animation)
         {
            ;
         }

         @Override
         public void onAnimationRepeat(Animator animation)
         {
            ;
         }
         });
      }
   }

   /**
    * Runs the enter animation in reverse, from 100 back to 0. applyEditModeState hides shades and
    * delete buttons once editProgress reaches 0, and the end callback clears editModeDone.
    */
   protected void exitEditMode()
   {
      if (!animating)
      {
         editButton.setText(getString(R.string.Vehicle_List_Vehicle_List_Edit));

         editAnimator = ValueAnimator.ofInt(100, 0);
         editAnimator.setDuration(animDuration);
         editAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
         {
         @Override
         public void onAnimationUpdate(ValueAnimator valueAnimator)
         {
          editProgress = (Integer)valueAnimator.getAnimatedValue();
          updateEditShades();
         }
         });
         editAnimator.start();

         animating = true;
         editAnimator.addListener(new Animator.AnimatorListener()
         {
         @Override
         public void onAnimationStart(Animator animation)
         {
            ;
         }

         @Override
         public void onAnimationEnd(Animator animation)
         {
            animating = false;
            editModeDone = false;
         }

         @Override
         public void onAnimationCancel(Animator animation)
         {
            ;
         }

         @Override
         public void onAnimationRepeat(Animator animation)
         {
            ;
         }
         });
      }
   }

   private void updateEditShades()
   {
      for (int n = 0; n < rows.size(); n++)
      {
         applyEditModeState(rows.get(n));
      }
   }

   /**
    * Draws one row for the current editProgress. Above 0, the delete button slides in as its left
    * padding shrinks, the shades fade in and the editor button fades out. At 0, everything shown
    * for edit mode is hidden and the editor button is restored.
    */
   private void applyEditModeState(final VehicleRow row)
   {
      View editShade = row.rowLayout.findViewById(R.id.my_vehicles_edit_mode_shade);
      View deleteButtonContainer = row.rowLayout.findViewById(R.id.my_vehicles_delete_vehicle_button_container);
      View extraEditShade = row.rowLayout.findViewById(R.id.my_vehicles_extra_edit_mode_shade);

      // swallows clicks on the shades
      final View.OnClickListener noOpClickListener = new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {

         }
      };
      View editorButton = row.rowLayout.findViewById(R.id.my_vehicles_launch_editor_button);

      if (editProgress > 0)
      {
         deleteButtonContainer.setVisibility(View.VISIBLE);
         // Left padding is (100 - editProgress) × density / 1.8. At progress 40 and density 2 that
         // is round(60 × 2 / 1.8) = 67 px, and it reaches 0 at progress 100.
         deleteButtonContainer.setPadding(Math.round((float)(100 - editProgress) * MoparApp.displayDensity / 1.8f), 0, 0, 0);

         TextView vehicleTitleView = (TextView)row.rowLayout.findViewById(R.id.my_vehicles_vehicle_title);
         TextView vinView = (TextView)row.rowLayout.findViewById(R.id.my_vehicles_vin);

         // Only status 3 rows get the main shade and text blended from black toward white; at
         // progress 50 the shade alpha is 0.425 and the blend factor 0.5.
         if (row.vehicle.status == 3)
         {
            editShade.setOnClickListener(noOpClickListener);
            editShade.setVisibility(View.VISIBLE);
            editShade.setAlpha(((float)editProgress / 100.0f) * 0.85f);
            vehicleTitleView.setTextColor(CommonUtils.blendColors(Color.BLACK, Color.WHITE, (float)editProgress / 100.0f));
            vinView.setTextColor(CommonUtils.blendColors(Color.BLACK, Color.WHITE, (float)editProgress / 100.0f));
         }

         // extraEditShade may be absent from a row's layout, so it is null-checked before use.
         if (extraEditShade != null)
         {
            extraEditShade.setOnClickListener(noOpClickListener);
            extraEditShade.setVisibility(View.VISIBLE);
            extraEditShade.setAlpha(((float)editProgress / 100.0f) * 0.85f);
         }
         // The editor button's alpha is (100 - 2 × editProgress) / 100, so it reaches 0 at
         // progress 50, halfway through the animation.
         editorButton.setAlpha((100.0f - (float)editProgress * 2.0f) / 100.0f);
      }
      else
      {
         editShade.setVisibility(View.GONE);
         deleteButtonContainer.setVisibility(View.GONE);
         if (extraEditShade != null)
         {
            extraEditShade.setVisibility(View.GONE);
         }

         // Leaving edit mode shows the editor button again for status 3 rows in the full list and
         // rebinds its click.
         if (showAllVehicles && row.vehicle.status == 3)
         {
            editorButton.setVisibility(View.VISIBLE);
            editorButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  openEditor(row);
               }
            });
         }
      }
   }

   /**
    * Shows the user's own photo from the "user_photos" directory. It returns early when the image
    * view is already visible, so repeated binds do not reload. If the file is missing, the
    * container is shown but the image view is left as it was.
    */
   private void loadLocalHero(final VehicleRow row)
   {
      row.rowLayout.findViewById(R.id.my_vehicles_hero_shot).setVisibility(View.GONE);
      ImageView heroView = (ImageView)row.rowLayout.findViewById(R.id.my_vehicles_user_hero_shot);

      if (heroView.getVisibility() == View.VISIBLE)
         return;

      final ExtendedProgressBar progressBar =
       (ExtendedProgressBar)row.rowLayout.findViewById(R.id.my_vehicles_hero_shot_progress);

      progressBar.setColor(MoparApp.brandMainColor);

      View inProgressContainer = row.rowLayout.findViewById(R.id.my_vehicles_in_progress_shade_container);
      row.rowLayout.findViewById(R.id.my_vehicles_user_hero_shot_container).setVisibility(View.VISIBLE);
      File file = new File(getDir("user_photos", 0), row.vehicle.userPhoto);

      if (file.exists())
      {
         heroView.setVisibility(View.VISIBLE);
         RelativeLayout.LayoutParams layoutParams =
            (RelativeLayout.LayoutParams)heroView.getLayoutParams();
         layoutParams.width = heroWidth;
         layoutParams.height = heroHeight;
         heroView.setLayoutParams(layoutParams);

         // The spinner appears only when the in-progress shade is not covering the row; it is
         // hidden again whether Glide succeeds or fails.
         if (inProgressContainer.getVisibility() != View.VISIBLE)
         {
            progressBar.setVisibility(View.VISIBLE);
         }

         Glide.with(this).load(file).asBitmap().centerCrop()
            .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(heroView)
         {
            @Override
            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> anim)
            {
               super.onResourceReady(bitmap, anim);
               progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadFailed(Exception ex, Drawable placeholder)
            {
               super.onLoadFailed(ex, placeholder);
               progressBar.setVisibility(View.GONE);
            }
         });

         heroView.setBackgroundColor(getResources().getColor(R.color.transparent));
      }
   }

   /**
    * Skips when the image is already visible or the vehicle has no heroShot. The URL is
    * MoparApp.idnUrl followed by heroShot.
    */
   private void loadRemoteHero(final VehicleRow row)
   {
      row.rowLayout.findViewById(R.id.my_vehicles_user_hero_shot_container).setVisibility(View.GONE);
      final ImageView heroView = (ImageView)row.rowLayout.findViewById(R.id.my_vehicles_hero_shot);
      final ExtendedProgressBar progressBar =
       (ExtendedProgressBar)row.rowLayout.findViewById(R.id.my_vehicles_hero_shot_progress);

      progressBar.setColor(MoparApp.brandMainColor);

      View inProgressContainer = row.rowLayout.findViewById(R.id.my_vehicles_in_progress_shade_container);

      if (heroView.getVisibility() == View.VISIBLE || row.vehicle.heroShot == null)
         return;

      heroView.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams layoutParams =
            (RelativeLayout.LayoutParams)heroView.getLayoutParams();
      // The view is forced to heroWidth × heroHeight so centerCrop fills the row's hero area at
      // its computed height.
      layoutParams.width = heroWidth;
      layoutParams.height = heroHeight;
      heroView.setLayoutParams(layoutParams);

      if (inProgressContainer.getVisibility() != View.VISIBLE)
      {
         progressBar.setVisibility(View.VISIBLE);
      }

      // Glide's RESULT disk cache strategy caches the transformed, cropped bitmap rather than the
      // source image.
      Glide.with(this).load(new ImageUrl(MoparApp.idnUrl + row.vehicle.heroShot)).asBitmap()
       .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT).centerCrop().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(heroView)
      {
         @Override
         public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> anim)
         {
            super.onResourceReady(bitmap, anim);
            progressBar.setVisibility(View.GONE);
         }

         @Override
         public void onLoadFailed(Exception ex, Drawable placeholder)
         {
            super.onLoadFailed(ex, placeholder);
            progressBar.setVisibility(View.GONE);
         }
      });

      heroView.setBackgroundColor(getResources().getColor(R.color.transparent));
   }

   @Override
   public void onBackPressed()
   {
      // When getBackStackEntryCount() is positive, row titles are reread from their vehicles before popBackStack().
      // Otherwise back leaves the screen.
      if (getSupportFragmentManager().getBackStackEntryCount() > 0)
      {
         refreshTitles();
         getSupportFragmentManager().popBackStack();
      }
      else
      {
         // With no fragment open, back returns to the main screen only in the full list with an
         // active vehicle. In wizard mode, or with no active vehicle, it shows CommonUtils' exit
         // dialog.
         if (showAllVehicles && app.getActiveVehicle() != null)
         {
            returnToMainScreen();
         }
         else
         {
            CommonUtils.showExitDialog(this);
         }
      }
   }

   /**
    * Starts MainAct only when MainAct.isActive is false, so a new instance is created only when
    * none is flagged active. It then finishes with the still and slide-to-bottom transition.
    */
   private void returnToMainScreen()
   {
      if (!MainAct.isActive)
      {
         startActivity(new Intent(this, MainAct.class));
      }

      finish();
      this.overridePendingTransition(R.anim.still, R.anim.slide_to_bottom);
   }

   /**
    * Only editIndex is saved; onCreate rebuilds selectedVehicle from it.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      //for savedInstanceState
      outState.putInt("INDEX_VEHICLE_IN_EDIT",editIndex);
      super.onSaveInstanceState(outState);
   }

   /**
    * Sizes and filters are set before the first buildRows, because buildRows reads heroHeight,
    * listHeight, dividerHeight and the filter fields. Rows are built, attached and styled before
    * the title-bar views are looked up. Saved state is restored last, once rows exists for the
    * index lookup.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      app = (MoparApp)getApplication();
      activity = this;
      handler = new Handler();
      heroWidth = MoparApp.appBrandIdA;
      listHeight = MoparApp.appBrandIdB - getResources().getDimensionPixelSize(R.dimen.homeTitleBarHeight);
      // Default hero height is listHeight / 2.25; a listHeight of 900 px gives 400 px.
      heroHeight = Math.round((float)listHeight / 2.25f);
      rows = new ArrayList<VehicleRow>();

      setContentView(R.layout.vehicles_manager_activity);

      dividerHeight = getResources().getDimensionPixelSize(R.dimen.my_vehicles_list_divider);
      listContainer = (LinearLayout)findViewById(R.id.my_vehicles_vehicles_list_container);

      // deal with possible intent retrieve filtering options
      Intent startedWith = getIntent();

      filterYear = startedWith.getIntExtra("vehicle_year", -1);
      filterBrand = startedWith.getStringExtra("brand");
      filterModel = startedWith.getStringExtra("vehicle_model");

      // Any vehicle_year extra switches to wizard mode; without it getIntExtra returns -1 and the
      // full list is shown.
      if (filterYear != -1)
      {
         showAllVehicles = false;
      }

      vehicles = app.vehiclesProvider.getVehicles(true);
      hasActiveVehicle = app.vehiclesProvider.getSelectedVehicle() != null;

      // Applies the active vehicle's brand colours before any row or button reads the brand
      // colours held in MoparApp.
      if (hasActiveVehicle)
      {
         String brand = app.vehiclesProvider.getSelectedVehicle().brand;

         MoparApp.applyBrandColors(this, MoparApp.getBrandId(brand));
      }

      // create vehicle info rows
      buildRows();
      rebuildList();
      updateRowStates();

      // Binds hero images again for each vehicle; rows whose image is already visible return early
      // inside the loaders.
      for (VehicleInfo vehicle : vehicles)
      {
         refreshVehicleRow(vehicle);
      }

      editButton = (CustomFontTitleBarButton)findViewById(R.id.edit_button);
      editButton.setText(getString(R.string.Vehicle_List_Vehicle_List_Edit));
      closeButton = (CustomFontTitleBarButton)findViewById(R.id.close_button);
      updateCloseButton();
      titleView = (TextView)findViewById(R.id.vehicle_manager_title);
      updateTitle();

      // The pulse animates from 199 to 0 and back indefinitely, 750 ms each way, greying the tap
      // labels that are not highlighted.
      pulseAnimator = ValueAnimator.ofInt(199, 0);
      pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
      pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
      pulseAnimator.setDuration(750);
      pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator)
      {
         int shade = (Integer)valueAnimator.getAnimatedValue();
         applyTapShade(shade);
      }
      });
      pulseAnimator.start();

      //restore savedInstanceState
      if(savedInstanceState!=null)
      {
         Log.d("VehiclesManagerActivity","savedInstanceState found");
         int savedIndex = savedInstanceState.getInt("INDEX_VEHICLE_IN_EDIT");
         // The saved index is bounds-checked against the rebuilt rows before it is used. getInt
         // returns 0 when the key is absent, and editIndex takes the saved value even when it is
         // out of range.
         if (savedIndex >= 0 && savedIndex < rows.size())
         {
            selectedVehicle=rows.get(savedIndex).vehicle;
         }
         editIndex=savedInstanceState.getInt("INDEX_VEHICLE_IN_EDIT");
      }
   }

   /**
    * The close button is shown only in the full list with an active vehicle, and a tap on it
    * behaves like back.
    */
   private void updateCloseButton()
   {
      if (hasActiveVehicle && showAllVehicles)
      {
         closeButton.setVisibility(View.VISIBLE);
         closeButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               onBackPressed();
            }
         });
      }
      else
      {
         closeButton.setVisibility(View.GONE);
      }
   }

   /**
    * The title follows the mode: the vehicle list string in the full list, and the vehicle details
    * string in wizard mode.
    */
   private void updateTitle()
   {
      if (showAllVehicles)
         titleView.setText(getString(R.string.Vehicle_List_Vehicle_List_Title));
      else
         titleView.setText(getString(R.string.Add_Vehicle_Vehicle_Details_Title));
   }

   /**
    * Matches by reference, so it finds only rows built from the current vehicles list.
    */
   private void refreshVehicleRow(VehicleInfo vehicle)
   {
      for (int i = 0; i < rows.size(); i++)
      {
         if (rows.get(i).vehicle == vehicle)
         {
            bindHeroImage(rows.get(i));
         }
      }
   }

   /**
    * Clears the container and adds every row, with a divider between consecutive rows and none
    * after the last; three rows give row, divider, row, divider, row.
    */
   private void rebuildList()
   {
      listContainer.removeAllViews();

      for (int r = 0; r < rows.size(); r++)
      {
         listContainer.addView(rows.get(r).rowLayout);
         if (r != rows.size() - 1)
         {
            listContainer.addView(createDivider());
         }
      }
   }

   /**
    * Rewrites each row's title from its vehicle object. It is called before the editor is popped,
    * so changes made to that object show in the list.
    */
   private void refreshTitles()
   {
      for (int n = 0; n < vehicles.size(); n++)
      {
         VehicleInfo vehicle = vehicles.get(n);

         for (int i = 0; i < rows.size(); i++)
         {
            if (rows.get(i).vehicle == vehicle)
            {
               ((TextView)rows.get(i).rowLayout.findViewById(R.id.my_vehicles_vehicle_title))
                  .setText(MyVehiclesUtils.describeVehicle(rows.get(i).vehicle));
            }
         }
      }
   }

   /**
    * If applyLanguageChange reports a change, the activity is finished, and the rest of onResume
    * still runs. Later resumes refetch vehicles and rebuild rows; the first resume skips this
    * because onCreate already did it.
    */
   @Override
   public void onResume()
   {
      super.onResume();

      if (CommonUtils.applyLanguageChange(this))
         activity.finish();

      if (resumed)
      {
         vehicles = app.vehiclesProvider.getVehicles(true);
         buildRows();
         rebuildList();
      }

      // A new receiver is registered on every resume and unregistered in onPause, keeping the pair
      // balanced.
      downloadReceiver = new VehicleStatusReceiver();
      registerReceiver(downloadReceiver, new IntentFilter("download_service_intent"));

      // Edit mode is reset on every resume: updateEditButton clears editModeDone and editProgress
      // is set to 0 before rows are restyled.
      updateEditButton();
      editProgress = 0;
      updateRowStates();

      resumed = true;
      ContentSyncTask.resumeDownloads(app);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      unregisterReceiver(downloadReceiver);
   }

   /**
    * Restyles every row from its vehicle's status. Rows are found by reference match against
    * vehicles, so vehicles skipped in buildRows have no row and are ignored. Status 2 shows the
    * unpacking label, status 3 the selectable layout, and any other status the download percentage
    * over the shade.
    */
   private void updateRowStates()
   {
      for (int n = 0; n < vehicles.size(); n++)
      {
         final VehicleInfo vehicle = vehicles.get(n);

         for (int i = 0; i < rows.size(); i++)
         {
            final VehicleRow row = rows.get(i);
            if (row.vehicle == vehicle)
            {
               LinearLayout rowLayout = rows.get(i).rowLayout;

               TextView vehicleTitle =
                  (TextView)rowLayout.findViewById(R.id.my_vehicles_vehicle_title);
               TextView vehicleVin =
                  (TextView)rowLayout.findViewById(R.id.my_vehicles_vin);
               FrameLayout inhibitContainer =
                  (FrameLayout)rowLayout.findViewById(R.id.my_vehicles_in_progress_shade_container);
               TextView progressLabel =
                  (TextView)rowLayout.findViewById(R.id.my_vehicles_progress_label);
               TextView tapView = (TextView)rowLayout.findViewById(R.id.my_vehicles_tap);
               View editorButton = rowLayout.findViewById(R.id.my_vehicles_launch_editor_button);

               switch (vehicle.status)
               {
               case 2:
                  tapView.setVisibility(View.INVISIBLE);
                  vehicleTitle.setTextColor(Color.WHITE);
                  vehicleVin.setTextColor(Color.WHITE);
                  inhibitContainer.setVisibility(View.VISIBLE);
                  progressLabel.setVisibility(View.VISIBLE);
                  progressLabel.setText(getString(R.string.Vehicle_List_Vehicle_Cell_Unpacking_Title));
                  editorButton.setVisibility(View.GONE);
                  break;

               case 3:
                  // Once edit mode has finished entering, the row is redrawn with edit shading, so
                  // a status update does not clear it.
                  if(editModeDone)
                  {
                     applyEditModeState(rows.get(i));
                  }
                  else
                  {
                     vehicleTitle.setTextColor(Color.BLACK);
                     vehicleVin.setTextColor(Color.BLACK);
                  }
                  if (showAllVehicles)
                  {
                     tapView.setVisibility(View.VISIBLE);
                     final RelativeLayout rowView = (RelativeLayout)rowLayout.getChildAt(0);
                     // Editable rows get a tap label in highlightColor, which applyTapShade leaves
                     // alone. The others start light grey and then follow the pulse.
                     if(rows.get(i).editable)
                     {
                        tapView.setTextColor(highlightColor);
                     }
                     else
                     {
                        tapView.setTextColor(Color.parseColor("#c7c7c7"));
                     }
                     // The row click is bound again here, so a vehicle that reaches status 3 after
                     // buildRows also becomes selectable.
                     rowView.setOnClickListener(new View.OnClickListener()
                     {
                        @Override
                        public void onClick(View view)
                        {
                           if (!selectionInProgress)
                           {
                              selectVehicle(vehicle);
                              rowView.setBackgroundColor(highlightColor);
                           }
                        }
                     });
                  }
                  else
                  {
                     tapView.setVisibility(View.INVISIBLE);
                  }
                  inhibitContainer.setVisibility(View.GONE);
                  editorButton.setVisibility(View.VISIBLE);
                  editorButton.setOnClickListener(new View.OnClickListener()
                  {
                  @Override
                  public void onClick(View view)
                  {
                   openEditor(row);
                  }
                  });

                  break;

               // Any other status shows downloadProgress as a percentage; a value of 42 shows
               // "42%".
               default:
                  tapView.setVisibility(View.INVISIBLE);
                  vehicleTitle.setTextColor(Color.WHITE);
                  vehicleVin.setTextColor(Color.WHITE);
                  inhibitContainer.setVisibility(View.VISIBLE);
                  progressLabel.setVisibility(View.VISIBLE);
                  progressLabel.setText(vehicle.downloadProgress + "%");
                  editorButton.setVisibility(View.GONE);
               }
            }
         }
      }
   }

   /**
    * Resets editModeDone and wires the edit button as a toggle between entering and leaving edit
    * mode; in wizard mode the button is hidden.
    */
   private void updateEditButton()
   {
      editModeDone = false;

      if (showAllVehicles)
      {
         editButton.setVisibility(View.VISIBLE);
         editButton.setText(getString(R.string.Vehicle_List_Vehicle_List_Edit));
         editButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               if (!editModeDone)
               {
                  app.subscribePushChannel("User_Vehicle_Edited");
                  enterEditMode();
               }
               else
               {
                  exitEditMode();
               }
            }
         });
      }
      else
      {
         editButton.setVisibility(View.GONE);
      }
   }

   /**
    * Sets selectionInProgress first so further row taps are ignored. It then records the choice in
    * the app and leaves for the main screen.
    */
   protected void selectVehicle(VehicleInfo vehicle)
   {
      selectionInProgress = true;

      app.subscribePushChannel("User_Vehicle_Selected");

      app.selectVehicle(vehicle);

      returnToMainScreen();
   }

   /**
    * Dividers are empty views dividerHeight pixels tall, the same amount subtracted from each hero
    * in the two-vehicle layout.
    */
   private View createDivider()
   {
      View divider = new View(this);
      FrameLayout.LayoutParams lp =
         new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dividerHeight);
      divider.setLayoutParams(lp);

      return divider;
   }
}
