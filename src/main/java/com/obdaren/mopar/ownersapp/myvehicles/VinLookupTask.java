/*
 * Resolves a typed or scanned VIN to one of the vehicles already loaded in MoparApp. A Parse cloud
 * function, resolveVIN, returns a vehicle id, which is matched against the in-memory list. Run as
 * an AsyncTask, the blocking lookup happens in doInBackground and the listener gets the
 * ItemRequest in onPostExecute. lookupVin can also be called directly from a background thread.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.os.AsyncTask;
import android.util.Log;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.data.WeightedAttributes;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VinLookupTask extends AsyncTask<String, Void, ItemRequest> {

	public interface VinLookupListener {
		public void onVinLookupResult(ItemRequest result);
	}

	private VinLookupListener listener;

	public VinLookupTask(VinLookupListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the first VIN is used. Executing the task with no arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected ItemRequest lookupVinInBackground(String... vins) {
		return lookupVin(vins[0]);
	}

	public static ItemRequest lookupVin(String vin) {
		Log.d(MoparApp.TAG, "cloud code parse vin lookup start vin: " + org.apache.commons.lang3.StringUtils.deleteWhitespace(vin.toUpperCase(Locale.ENGLISH)));
		Map<String, String> params = new HashMap<String,String>();
		// The VIN is sent upper-cased with all whitespace removed, but the original string is what
		// goes into the event and the ItemRequest.
		params.put("vin", org.apache.commons.lang3.StringUtils.deleteWhitespace(vin.toUpperCase(Locale.ENGLISH)));
		params.put("language", MoparApp.locale);
		params.put("market", "US");

		try {
			String vehicleIDString = ParseCloud.callFunction("resolveVIN", params);
			// An empty or null id counts as a user error. It is tracked as an event and returned
			// with code 1, the same code used when the id matches no known vehicle.
			if (vehicleIDString == null || vehicleIDString.matches("")) {
				WeightedAttributes event = new WeightedAttributes();
				event.label = "User_Error_VINLookup";
				event.attributes = new HashMap<String,String>();
				event.attributes.put("vin", vin);				
				MoparApp.getInstance().trackEvent(event);
				return new ItemRequest(null, vin, 1);
			}
			
			int vehicleID = Integer.parseInt(vehicleIDString);

			Log.d(MoparApp.TAG, "parse vin lookup vehicle id: " + vehicleID);

			ArrayList<VehicleInfo> vehicles = getModelVehicles();

			for (int i=0; i<vehicles.size(); i++) {
				VehicleInfo tempVehicle = vehicles.get(i);

				if (tempVehicle.id == vehicleID) {

					// Returns the first vehicle whose id matches, with code 3 and the VIN stored
					// on it.
					ItemRequest item = new ItemRequest(tempVehicle, vin, 3);
					assignVin(item, vin);
					Log.d(MoparApp.TAG, "parse vin lookup vehicle found: " + tempVehicle.year + " " + tempVehicle.brand + " " + tempVehicle.model);

					return item;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			Log.d(MoparApp.TAG, "parse vin lookup error: " + Log.getStackTraceString(e));
			// A Parse failure returns code 0, so callers can tell a lookup error apart from an
			// unknown VIN, which returns code 1.
			return new ItemRequest(null, vin, 0);
		}

		return new ItemRequest(null, vin, 1);
	}

	/**
	 * Writes the VIN onto the shared VehicleInfo object itself. A null request or item is ignored.
	 */
	public static void assignVin(ItemRequest item, String vin) {
		if (item == null || item.item == null) {
			return;
		}

		item.item.vin = vin;
	}

	protected void notifyListener(ItemRequest itemRequest) {
		listener.onVinLookupResult(itemRequest);
	}

	// vehicles with a model year, excluding brand entries
	private static ArrayList<VehicleInfo> getModelVehicles() {
		ArrayList<VehicleInfo> vehicles = new ArrayList<VehicleInfo>();

		MoparApp app = MoparApp.getInstance();

		if (app.vehicles != null) {
		    for (int i=0; i<app.vehicles.size(); i++) {
		    	VehicleInfo vehicle = app.vehicles.get(i);
		    	// Drops entries with year 0 and entries whose brand field is "BRAND".
		    	if (vehicle.year != 0 && !vehicle.brand.equalsIgnoreCase("BRAND")) {
		    		vehicles.add(vehicle); 
		    	}
		    }
		}

		return vehicles;
	}

	@Override
	protected ItemRequest doInBackground(String... params) {
		return lookupVinInBackground(params);
	}

	/**
	 * Runs on the main thread, so the listener can update views directly.
	 */
	@Override
	protected void onPostExecute(ItemRequest best) {
		notifyListener(best);
	}
}
