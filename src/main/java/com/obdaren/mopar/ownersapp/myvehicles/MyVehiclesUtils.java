/*
 * Helpers for adding a vehicle and managing its content. They record the vehicle in the local
 * store, start an image cache task and hand the content bundle download to DownloadService through
 * an Intent. They also show the VIN-scan error overlay, format and parse thousands-separated
 * mileage input, delete a stored user photo, and fetch an equipment code by VIN over HTTP. Most
 * state is shared through the MoparApp instance: its vehiclesProvider, brandsProvider and
 * in-memory vehicles list.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.RecallInfo;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontBrandedButton;
import com.obdaren.mopar.ownersapp.common.ImageCacheTask;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.data.WeightedAttributes;
import com.obdaren.mopar.ownersapp.social.SocialLinkResolver;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVehiclesUtils {

	/**
	 * Returns the timestamp of the brand entry for this vehicle's brand, or "" when brandsProvider
	 * already knows the brand or no entry matches. A brand entry is a US vehicle whose model is
	 * "BRAND" and whose year is 0. If several entries match, the last one in app.vehicles wins.
	 */
	private static String findBrandTimestamp(MoparApp app, VehicleInfo vehicle) {
		
		String brandTimestamp = "";
		
		if (app.brandsProvider.getBrand(vehicle.brand.toLowerCase(Locale.ENGLISH)) == null && app.vehicles.size() != 0) {
			for (int i=0; i<app.vehicles.size(); i++) {
				VehicleInfo v = app.vehicles.get(i);
	    		if (v.model.equalsIgnoreCase("BRAND") && v.year == 0 && v.brand.equalsIgnoreCase(vehicle.brand) && v.market.equalsIgnoreCase("US")) {
	    			brandTimestamp = String.valueOf(v.timestamp);
	    		}
			}
		}
		
		return brandTimestamp;
	}
	
	/**
	 * Unlike loadModelContent, this does no network check, sends no analytics and does no
	 * navigation. It only stores the vehicle, resets its download progress to 0, caches images and
	 * starts the download service.
	 */
	public static void downloadVehicleContent(VehicleInfo vehicle, MoparApp app) {
    	
		app.vehiclesProvider.insertVehicle(vehicle, app.vehiclesProvider.getVehicles().size() == 0, 1);
		app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, MoparApp.locale, "US", "download_progress", 0);

		ImageCacheTask imageCacheTask = new ImageCacheTask(vehicle, app, false);
	    imageCacheTask.execute((Void)null);
		
		// The language comes from the app-wide locale, not vehicle.language, and the market is
		// fixed to US.
		String url = MoparApp.idnUrl + "/bundle/retrieveItem?itemtype=UG&brand=" + vehicle.brand + "&model=" + vehicle.model + "&year=" + vehicle.year + "&language=" + MoparApp.locale + "&market=US";
    	// The bundle is saved in the app-private "content" directory as brand_year_model, for
    	// example "X_2015_Y". Two vehicles that differ only in language or market map to the same
    	// file.
    	String packageFilename = vehicle.brand + "_" + vehicle.year + "_" + vehicle.model;
	    File localFile = new File(app.getDir("content", Context.MODE_PRIVATE), packageFilename);

	    Intent intent = new Intent(app, DownloadService.class);
    	intent.putExtra("id", vehicle.id);
    	intent.putExtra("brand", vehicle.brand);
    	intent.putExtra("url", url);
    	intent.putExtra("local_path", localFile.toString());
    	// A packageSize of -1 is sent as 0, so the service never receives the -1 value.
    	intent.putExtra("package_size", vehicle.packageSize != -1 ? vehicle.packageSize : 0);
    	intent.putExtra("brand_timestamp", findBrandTimestamp(app, vehicle));
    	intent.putExtra("vehicle_year", vehicle.year);
    	intent.putExtra("vehicle_model", vehicle.model);
    	intent.putExtra("vehicle_language", vehicle.language);
    	intent.putExtra("vehicle_market", vehicle.market);
    	intent.putExtra("vehicle_timestamp", vehicle.timestamp);
    	// The registered_vin extra is added only for a non-empty VIN, so the service sees it as
    	// absent rather than empty.
    	if (vehicle.vin != null && !vehicle.vin.matches("")) {
        	intent.putExtra("registered_vin", vehicle.vin);
    	}
    	
	    app.startService(intent);
	}

	/**
	 * Registers or refreshes a vehicle and starts its content download, then syncs social feeds
	 * and reports an analytics event. When openManager is true, it opens VehiclesManagerActivity
	 * and finishes the calling activity. The steps run in a fixed order, and the recall fetch runs
	 * last on both the offline and the online path.
	 */
	public static void loadModelContent(final Activity activity, final MoparApp app, final VehicleInfo vehicle, final boolean openManager) {
		
		app.subscribePushChannel("Loading_Model_Content_Began");
		
	    // When offline, nothing is stored or downloaded. The dialog's retry button calls this
	    // whole method again with the same arguments, and recalls are still fetched before
	    // returning.
	    if (!CommonUtils.isNetworkAvailable(app)) {
	    	CommonUtils.showNoInternetDialog(activity, new CommonUtils.DialogCallback() {
				@Override
				public void onConfirm() { }
				@Override
				public void onCancel() { }
				@Override
				public void onRetry() {
					loadModelContent(activity, app, vehicle, openManager);
				}
	    	});	        			
	    	RecallInfo.fetchRecallsForVehicles();
	    	return;
	    }
		
		// A vehicle matched on brand, model, year, language and market only has its status set to
		// 1. An unknown vehicle is inserted.
		boolean update = app.vehiclesProvider.findVehicle(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market) != null;

		if (update) {
			app.vehiclesProvider.updateVehicleInt(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "status", 1);
		} else {
			app.vehiclesProvider.insertVehicle(vehicle, false, 1);
		}
		// This row is looked up by the app locale and "US", not by vehicle.language and
		// vehicle.market as in the lines above.
		app.vehiclesProvider.updateVehicleLong(vehicle.brand, vehicle.model, vehicle.year, MoparApp.locale, "US", "timestamp", System.currentTimeMillis());

		ImageCacheTask imageCacheTask = new ImageCacheTask(vehicle, app, false);
	    imageCacheTask.execute((Void)null);
		
		String brandTimestamp = "";
		
		// This is the same lookup as findBrandTimestamp, but it also registers each matching brand
		// entry with brandsProvider. On later calls for that brand the lookup is skipped and the
		// timestamp stays "".
		if (app.brandsProvider.getBrand(vehicle.brand.toLowerCase(Locale.ENGLISH)) == null && app.vehicles.size() != 0) {
			for (int i=0; i<app.vehicles.size(); i++) {
				VehicleInfo v = app.vehicles.get(i);
	    		if (v.model.equalsIgnoreCase("BRAND") && v.year == 0 && v.brand.equalsIgnoreCase(vehicle.brand) && v.market.equalsIgnoreCase("US")) {
	    			app.brandsProvider.add(v);
	    			brandTimestamp = String.valueOf(v.timestamp);
	    		}
			}
		}
		
		String url = MoparApp.idnUrl + "/bundle/retrieveItem?itemtype=UG&brand=" + vehicle.brand + "&model=" + vehicle.model + "&year=" + vehicle.year + "&language=" + MoparApp.locale + "&market=US";
    	String packageFilename = vehicle.brand + "_" + vehicle.year + "_" + vehicle.model;
	    File localFile = new File(activity.getDir("content", Context.MODE_PRIVATE), packageFilename);

	    Intent intent = new Intent(activity, DownloadService.class);
    	intent.putExtra("id", vehicle.id);
    	intent.putExtra("brand", vehicle.brand);
    	intent.putExtra("url", url);
    	intent.putExtra("local_path", localFile.toString());
    	intent.putExtra("brand_timestamp", brandTimestamp);
    	intent.putExtra("vehicle_year", vehicle.year);
    	intent.putExtra("vehicle_model", vehicle.model);
    	intent.putExtra("vehicle_language", vehicle.language);
    	intent.putExtra("vehicle_market", vehicle.market);
    	intent.putExtra("vehicle_timestamp", vehicle.timestamp);

    	if (vehicle.vin != null && !vehicle.vin.matches("")) {
        	intent.putExtra("registered_vin", vehicle.vin);
    	}
    	
	    app.startService(intent);
	    	
		SocialLinkResolver.syncFeeds(app);
		
	    // If the package info lookup fails, the event reports "Not Found" as the application
	    // version.
	    String version = "Not Found";
	    try {
			version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// This avoids repeating the manufacturer. If the manufacturer is "Acme" and the model is
		// "Acme X1", the result is "Acme X1". If the model is "X1", the result is "Acme X1" built
		// from capitalize("acme") plus the model.
		String phoneName = model.startsWith(manufacturer)
				? capitalize(model)
				: capitalize(manufacturer) + " " + model;
		
		WeightedAttributes event = new WeightedAttributes();
		event.label = "Loading_Model_Content_Finished";
		event.weight = CommonUtils.currentTimestamp();
		event.attributes = new HashMap<String,String>();
		
		// The model name attribute joins brand, model, year, language and market with underscores,
		// for example "B_M_2015_en_US".
		event.attributes.put("Model Name", vehicle.brand + "_" + vehicle.model
				+ "_" + vehicle.year + "_" + vehicle.language + "_" + vehicle.market);
		event.attributes.put("Phone Name", phoneName);
		event.attributes.put("Android Version", android.os.Build.VERSION.RELEASE);
		event.attributes.put("Application Version", version);
		
		app.trackEvent(event);
		
		// SINGLE_TOP reuses the manager if it is already on top. The caller is finished, so Back
		// does not return to it.
		if(openManager) {
			Intent i = new Intent(app.getApplicationContext(), VehiclesManagerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("vehicle_year", vehicle.year);
			i.putExtra("vehicle_model", vehicle.model);
			i.putExtra("brand", vehicle.brand);
			activity.startActivity(i);
			activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
			activity.finish();
		}
		
		RecallInfo.fetchRecallsForVehicles();
	}
	
	/**
	 * Upper-cases only the first character and leaves the rest unchanged. "samsung" becomes
	 * "Samsung", "Motorola" is returned as is, and null or "" gives "".
	 */
	public static String capitalize(String str) {
	    if(str == null || str.length() == 0) {
	        return "";
	    }
	    char first = str.charAt(0);
	    if(Character.isUpperCase(first)) {
	        return str;
	    } else {
	        return Character.toUpperCase(first) + str.substring(1);
	    }
	}
	
	/**
	 * Shows the overlay in maView with its header and the given error text. The button is labelled
	 * for editing the VIN, and a tap on it calls listener.onConfirm. The overlay's views must
	 * exist in maView, or the casts and calls fail.
	 */
	public static void showVinNotRecognized(Context context, View maView, String detailedErrorMessage, final CommonUtils.DialogCallback listener) {

		LinearLayout overlay = (LinearLayout)maView.findViewById(R.id.vin_not_recognized_overlay);
		overlay.setVisibility(View.VISIBLE);
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no op: swallow touches and don't let them go to underlying views
			}
		});
		
		maView.findViewById(R.id.vin_not_recognized_text_header).setVisibility(View.VISIBLE);
		TextView text = (TextView)maView.findViewById(R.id.vin_not_recognized_text);
		text.setText(detailedErrorMessage);
	
		CustomFontBrandedButton editButton = (CustomFontBrandedButton)maView.findViewById(R.id.vin_not_recognized_text_edit_button);
		editButton.setText(context.getString(R.string.Add_Vehicle_VIN_Scan_Unrecognized_VIN_Edit));
		editButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
		editButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onConfirm();
			}
		});
	}
	
	/**
	 * Reuses the same overlay as showVinNotRecognized but hides the header. It wraps the vehicle
	 * description between two string resources on separate lines and relabels the button. A tap on
	 * the button still calls only listener.onConfirm.
	 */
	public static void showVinScanUnavailable(Context context, View maView, String vehicleDescription, final CommonUtils.DialogCallback listener) {
		
		LinearLayout overlay = (LinearLayout)maView.findViewById(R.id.vin_not_recognized_overlay);
		overlay.setVisibility(View.VISIBLE);
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no op: swallow touches and don't let them go to underlying views
			}
		});
		
		maView.findViewById(R.id.vin_not_recognized_text_header).setVisibility(View.GONE);
		TextView text = (TextView)maView.findViewById(R.id.vin_not_recognized_text);
		text.setText(
			context.getString(R.string.Add_Vehicle_VIN_Scan_Not_Available_1)
			+ "\n" + vehicleDescription + "\n" +
			context.getString(R.string.Add_Vehicle_VIN_Scan_Not_Available_2));
	
		CustomFontBrandedButton editButton = (CustomFontBrandedButton)maView.findViewById(R.id.vin_not_recognized_text_edit_button);
		editButton.setText(context.getString(R.string.Add_Vehicle_VIN_Scan_With_Model_Button));
		editButton.setPressedColors(MoparApp.brandPressedColor, MoparApp.brandSecondaryPressedColor);
		editButton.setNormalColors(MoparApp.brandMainColor, MoparApp.brandSecondaryColor);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onConfirm();
			}
		});
	}

	/**
	 * The nickname, if present, comes first. For year 2015 and no nickname, the result is "2015
	 * <brandDisplay> <modelDisplay>". A null vehicle gives "".
	 */
	public static String describeVehicle(VehicleInfo vehicle) {
		return (vehicle == null) ? ""
			: ((vehicle.nickname == null)
				? vehicle.year + " " + vehicle.brandDisplay + " " + vehicle.modelDisplay
				: vehicle.nickname + " " + vehicle.year + " " + vehicle.brandDisplay + " " + vehicle.modelDisplay);
	}
	
	/**
	 * Uses English grouping whatever the device locale, so 1234567 becomes "1,234,567".
	 * parseFormattedInt relies on the comma being the separator.
	 */
	public static String formatNumber(int number) {
		
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
		formatter.applyPattern("###,###.###");
		
		return formatter.format(number);
	}
	
	/**
	 * Strips commas and parses the rest, so "12,500" gives 12500. An empty field, non-digits or a
	 * value beyond int range gives null instead of throwing.
	 */
	public static Integer parseFormattedInt(EditText input) {
		
		Integer number = null;
		
		try {
			number = Integer.parseInt(input.getText().toString().replace(",", ""));
		} catch (Exception e) { }	
		
		return number;
	}

	/**
	 * Rewrites the field in grouped form and moves the cursor to the end. The watcher is detached
	 * first because setText would otherwise fire it again and recurse. It is reattached at the end
	 * even when the text did not parse.
	 */
	public static void watchNumberInput(EditText mileageUpdate, TextWatcher watcher) {
		mileageUpdate.removeTextChangedListener(watcher);
		
		Integer n = parseFormattedInt(mileageUpdate);
		if(n != null)
		{
			mileageUpdate.setText(formatNumber(n));
			mileageUpdate.setSelection(mileageUpdate.getText().length());
		}
		
		mileageUpdate.addTextChangedListener(watcher);
	}
	
	/**
	 * Does nothing when the vehicle has no userPhoto name. The result of delete is ignored.
	 */
	public static void deleteUserPhoto(Context context, VehicleInfo vehicle) {

		if (vehicle.userPhoto != null) {
			File localFile = new File(context.getDir("user_photos", Context.MODE_PRIVATE), vehicle.userPhoto);
			localFile.delete();
		}
	}
	
	/**
	 * Makes a blocking HTTP request on the calling thread, so it must not run on the main thread.
	 * Any failure, such as a network error, a non-200 response or a missing JSON key, is logged
	 * and swallowed, leaving the vehicle unchanged.
	 */
	public static void retrieveR1EquipmentCode(MoparApp app, VehicleInfo vehicle) {
		if(vehicle != null
		&& vehicle.vin != null) {
			Log.d("MyVehiclesUtils", "retrieveVehicleR1EquipmentCode vin: " + vehicle.vin);
			try {
				URL url = new URL(String.format("https://equipment-service.example/veqpws/VehicleClassEquipmentsServlet.do?vin=%s&responsemode=s&responsetype=json", vehicle.vin));
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestProperty("User-Agent", "");
				urlConnection.connect();
		
				if(urlConnection.getResponseCode() == 200) {
					String response = CommonUtils.readStream(urlConnection.getInputStream());
					JSONObject vehicleEquipments = new JSONObject(response).getJSONObject("vi_Service").getJSONObject("vehicle_details");
					
					// Standard equipment is searched first. Optional equipment is only checked
					// when no R1 class was found there.
					if (!applyR1EquipmentCode(vehicle, app, vehicleEquipments.getJSONObject("standard_equipment"))) {
						applyR1EquipmentCode(vehicle, app, vehicleEquipments.getJSONObject("optional_equipment"));
					}
				
				}
	        } catch(Exception e) {
	    		Log.d("MyVehiclesUtils", "retrieveVehicleR1EquipmentCode exception: " + e.getMessage());
	        }
		}
	}
	
	/**
	 * Takes the first class whose id is "R1" and sets its equipment_code on the vehicle in memory
	 * and in the pers_hero_shot_file column. A class without an id is treated as "". A missing
	 * equipment object throws JSONException to the caller.
	 */
	private static boolean applyR1EquipmentCode(VehicleInfo vehicle, MoparApp app, JSONObject equipmentList) throws JSONException {
		boolean isR1Equipment = false;
		JSONArray equipmentClasses = equipmentList.getJSONArray("class");
		for(int i=0; i<equipmentClasses.length(); i++) {
			JSONObject equipmentClass = equipmentClasses.getJSONObject(i);
			
			String equipmentId = "";
			try {
				equipmentId = equipmentClass.getString("id");
			} catch(Exception e) {}
			
			if(equipmentId.equals("R1")) {
				String equipmentCode = equipmentClass.getJSONObject("equipment").getString("equipment_code");
				Log.d("MyVehiclesUtils", "retrieveVehicleR1EquipmentCode equipment_code: " + equipmentCode);
				
				vehicle.equipmentCode = equipmentCode;
				app.vehiclesProvider.updateVehicleString(vehicle.brand, vehicle.model, vehicle.year, vehicle.language, vehicle.market, "pers_hero_shot_file", equipmentCode);
				
				isR1Equipment = true;
				break;
			}
		}
		
		return isR1Equipment;
	}
}
