/*
 * Stores vehicle maintenance records in a local SQLite table behind a content provider and
 * refreshes them from two service-history requests for the active vehicle. requestRecords starts
 * both requests with one shared PendingLoad callback. Once both answers arrive, a successful pair
 * replaces the vehicle's rows through syncRecords and waiting MaintenanceListeners get
 * onProviderReady; any failure gives them onFailed instead. insertRecord flattens a record's lists
 * into delimited strings, and readRecord splits them back. Each save also runs
 * updateMileageFromRecords, which may copy a newer mileage into the vehicles provider.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.UserSession;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.FilterCategory;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.ServiceHistoryLegacyRequest;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.ServiceHistoryRequest;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConProvMaintenance extends StringKeyContentProvider {
	
	/**
	 * Projection in table order; "_id" holds the record's composite key, and "isEditable" stores
	 * the record's synced flag as 1 or 0.
	 */
	public static final String[] columns = new String[] {"_id", "vin",
		"serviceId", "date", "mileage",
		"shop", "location", "servicesPerformed",
		"serviceDescriptions", "photos", "notes",
		"isEditable"};

	/**
	 * Set only in initialize, so contentUri and getInstance are usable only after the provider has
	 * been created.
	 */
	private static String authority;
	public static Uri contentUri;
	/**
	 * Stamped with the wall-clock time by touchLastUpdate on every insert and delete made through
	 * this class.
	 */
	private long lastUpdateTime;
	/**
	 * Vin and owner id of the last completed sync; requestRecords clears both to null when a new
	 * load starts, and updateMileageFromRecords acts only while vin matches the active vehicle.
	 */
	private String vin;
	private String serviceKey;
	/**
	 * Callers waiting for the current load; the list is emptied right after they are notified.
	 */
	private List<MaintenanceListener> listeners = new ArrayList<MaintenanceListener>();
	private boolean loadInProgress;
	/**
	 * Shared callback of the running load; a replacing request cancels it so its late answers are
	 * ignored.
	 */
	private PendingLoad pendingLoad;
	/**
	 * Set after the first of the two answers has succeeded; loadFailed is set by either answer
	 * failing.
	 */
	private boolean firstLoadDone;
	private boolean loadFailed;

	@Override
	protected void initialize() {
		authority = getContext().getPackageName() + ".data.moparmaintenancecontentprovider";
    	contentUri = Uri.parse("content://" + authority + "/statuses"); 
    	// Code 10 matches the whole table and code 20 a single row; "#" matches only numeric path
    	// segments.
    	uriMatcher.addURI(authority, "statuses", 10);
    	uriMatcher.addURI(authority, "statuses/#", 20);
    	idColumn = "_id";
    	table = "mopar_maintenance_table";
    	projection = columns;
	}
	
	/**
	 * Returns the first row whose _id equals recordId, or null when none matches.
	 */
	public MaintenanceRecord getRecordById(String recordId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM " + table + " WHERE _id=?", new String[] {String.valueOf(recordId)});
        MaintenanceRecord result = null;
        if (cur.getCount() > 0 && cur.moveToFirst()) {
        	result = readRecord(cur);
        }
        cur.close();
		return result;
	}
	
	/**
	 * Maps one cursor row back into a MaintenanceRecord. The list columns must be non-null
	 * strings, which insertRecord always writes, and empty pieces are dropped. For example, "3,7"
	 * becomes FilterCategory.findById(3) and findById(7), while "" gives an empty list.
	 */
	private MaintenanceRecord readRecord(Cursor cursor) {
		MaintenanceRecord record = new MaintenanceRecord();
    	record.prefix = cursor.getString(cursor.getColumnIndex("vin"));
    	record.title = cursor.getString(cursor.getColumnIndex("serviceId"));
    	record.date = GregorianCalendar.getInstance();
    	record.date.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("date")));
    	record.mileage = cursor.getInt(cursor.getColumnIndex("mileage"));
    	record.serviceProvider = cursor.getString(cursor.getColumnIndex("shop"));
    	record.location = cursor.getString(cursor.getColumnIndex("location"));
    	String serviceKeys = cursor.getString(cursor.getColumnIndex("servicesPerformed"));
    	String serviceIds[] = serviceKeys.split(",");
    	List<FilterCategory> serviceTypes = new ArrayList<FilterCategory>();
    	for (int i = 0; i < serviceIds.length; i++) {
    		if (!serviceIds[i].isEmpty()) {
    			serviceTypes.add(FilterCategory.findById(Integer.parseInt(serviceIds[i])));
    		}
    	}
    	record.maintenanceItems = serviceTypes;
    	String serviceDescs = cursor.getString(cursor.getColumnIndex("serviceDescriptions"));
    	// The pipes are escaped because an unescaped "||" would be a regex alternation of empty
    	// patterns. As written, "Oil change||Tire rotation" yields two descriptions.
    	String descriptions[] = serviceDescs.split("\\|\\|");
    	List<String> serviceDescriptions = new ArrayList<String>();
    	for (int i = 0; i < descriptions.length; i++) {
    		if (!descriptions[i].isEmpty()) {
    			serviceDescriptions.add(descriptions[i]);
    		}
    	}
    	record.servicesPerformed = serviceDescriptions;
    	String serialPhotos = cursor.getString(cursor.getColumnIndex("photos"));
    	String photoUris[] = serialPhotos.split("\\|");
    	ArrayList<String> photos = new ArrayList<String>();
    	for (int i = 0; i < photoUris.length; i++) {
    		if (!photoUris[i].isEmpty()) {
    			photos.add(photoUris[i]);
    		}
    	}
    	record.attachmentUris = photos;
    	record.notes = cursor.getString(cursor.getColumnIndex("notes"));
    	// Only the stored value 1 means synced; any other number reads as false.
    	record.synced = (1 == cursor.getInt(cursor.getColumnIndex("isEditable")));
    	return record;
	}
	
	/**
	 * Writes the record, then lets updateMileageFromRecords pick up its mileage if it is newer.
	 */
	public Uri saveRecord(MaintenanceRecord record) {
		Uri result = insertRecord(record);
		updateMileageFromRecords();
		return result;
	}
	
	/**
	 * Returns null without writing when the record or its composite key is null.
	 */
	private Uri insertRecord(MaintenanceRecord record) {
		if (null == record || null == record.compositeKey()) {
			return null;
		}
		ContentValues values = new ContentValues();
		// Deleting any row with the same key first makes the insert act as a replace.
		deleteRecordById(record.compositeKey());
		values.put("_id", record.compositeKey());
		values.put("vin", record.prefix);
		values.put("serviceId", record.title);
    	values.put("date", record.date.getTimeInMillis());
    	values.put("mileage", record.mileage);
    	values.put("shop", record.serviceProvider);
    	values.put("location", record.location);
		// Joins category ids with commas, e.g. ids 3 and 7 give "3,7", matching the split in
		// readRecord.
		StringBuilder serviceKeys = new StringBuilder();
		if (null != record.maintenanceItems) {
			int index = 0;
			for (FilterCategory serviceType : record.maintenanceItems) {
				if (index++ > 0) {
					serviceKeys.append(',');
				}
				serviceKeys.append(serviceType.getId());
			}
		}
    	values.put("servicesPerformed", serviceKeys.toString());
		StringBuilder serviceDescriptions = new StringBuilder();
		if (null != record.servicesPerformed) {
			int index = 0;
			for (String description : record.servicesPerformed) {
				if (index++ > 0) {
					serviceDescriptions.append("||");
				}
				serviceDescriptions.append(description);
			}
		}
    	values.put("serviceDescriptions", serviceDescriptions.toString());
    	// Photo URIs are joined with a single "|", which readRecord splits on; a null list stores
    	// "".
    	String serialPhotos = "";
		if (null != record.attachmentUris) {
			int index = 0;
			for (String photoUri : record.attachmentUris) {
				if (index++ > 0) {
					serialPhotos += "|";
				}
				serialPhotos += photoUri;
			}
		}
    	values.put("photos", serialPhotos);
    	values.put("notes", record.notes);
    	values.put("isEditable", record.synced ? 1 : 0);
		touchLastUpdate();
		return insert(ConProvMaintenance.contentUri, values);
	}
	
	/**
	 * Returns every stored record for the vin in query order, or an empty list when none match.
	 */
	public List<MaintenanceRecord> getRecordsByVin(String vin) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM " + table + " WHERE vin=?", new String[] {String.valueOf(vin)});
		ArrayList<MaintenanceRecord> records = new ArrayList<MaintenanceRecord>();
		if (cur.moveToFirst()) {
			do {
		    	MaintenanceRecord record = readRecord(cur);
		    	records.add(record);
			} while (cur.moveToNext());
		}
		cur.close();
		return records;
	}
	
	/**
	 * Replaces all stored records of vin with the downloaded ones. The old rows must be read
	 * before deleteRecordsByVin runs so that their attachment URIs can be copied onto incoming
	 * records that have the same composite key.
	 */
	private void syncRecords(List<MaintenanceRecord> records, String vin, String serviceKey) {
		List<MaintenanceRecord> oldRecords = getRecordsByVin(vin);
		Map<String, MaintenanceRecord> oldRecordMap = new HashMap<String, MaintenanceRecord>();
		for (MaintenanceRecord record : oldRecords) {
			oldRecordMap.put(record.compositeKey(), record);
		}
		deleteRecordsByVin(vin);
		// Set before saving, so the updateMileageFromRecords call inside each saveRecord already
		// sees the synced vin.
		this.vin = vin;
		this.serviceKey = serviceKey;
		for (MaintenanceRecord record : records) {
			MaintenanceRecord oldRecord = oldRecordMap.get(record.compositeKey());
			if (null != oldRecord) {
				record.attachmentUris = oldRecord.attachmentUris;
			}
			saveRecord(record);
		}
		updateMileageFromRecords();
	}
	
	/**
	 * Unlike saveRecord, this does not recompute the vehicle mileage.
	 */
	public void removeRecord(String id) {
		deleteRecordById(id);
	}
	
	/**
     * Deletes the record with the given id.
     *
     * @param rowId id of the record to delete
     * @return number of rows deleted
     */
    private int deleteRecordById(String rowId) {
        String[] selectionArgs = {rowId};
        touchLastUpdate();
        return delete(contentUri, "_id=?", selectionArgs);
    }
    
    /**
     * Deletes all records of the given vehicle.
     *
     * @param vin vehicle identification number
     * @return number of rows deleted
     */
    public int deleteRecordsByVin(String vin) {
        String[] selectionArgs = {vin};
        touchLastUpdate();
        return delete(contentUri, "vin=?", selectionArgs);
    }
	
	private void touchLastUpdate() {
		lastUpdateTime = System.currentTimeMillis();
	}
	
	public String getVin() {
		return vin;
	}
	
	public String getServiceKey() {
		return serviceKey;
	}
	
	/**
	 * Loads records for the active vehicle and notifies the listener when done. A call for the
	 * same vin and owner while a load runs only joins the waiting listeners. A different one
	 * cancels the pending load and replaces all listeners. The owner id is the session email, or
	 * "" without a session, in which case the listener is queued but no request is sent.
	 */
	public void requestRecords(MaintenanceListener listener) {
		MoparApp app = MoparApp.getInstance();
		VehicleInfo vehicle = app.getActiveVehicle();
		String requestVin = vehicle.vin;
		UserSession session = app.getLoginSession();
		String ownerId = (null != session) ? session.email : "";
		if (loadInProgress) {
			if (requestVin.equals(pendingLoad.getVin()) && ownerId.equals(pendingLoad.getOwnerId())) {
				listeners.add(listener);
				return;
			}
			pendingLoad.cancel();
			listeners.clear();
			listeners.add(listener);
		} else {
			listeners.add(listener);
		}
		if (null != session) {
			String dealerId = session.uid;
			// Resets the shared load state before either request can answer.
			firstLoadDone = false;
			loadFailed = false;
			vin = null;
			serviceKey = null;
			loadInProgress = true;
			// Collects records from both answers so syncRecords receives the combined list.
			final List<MaintenanceRecord> responseRecords = new ArrayList<MaintenanceRecord>();
			pendingLoad = new PendingLoad() {
				String vin;
				String ownerId;
				boolean cancelled;

				@Override
				public String getVin() {
					return vin;
				}

				@Override
				public String getOwnerId() {
					return ownerId;
				}

				@Override
				public void setVin(String vin) {
					this.vin = vin;
				}

				@Override
				public void setOwnerId(String ownerId) {
					this.ownerId = ownerId;
				}

				@Override
				public void cancel() {
					cancelled = true;
				}

				// Both requests report here; listeners are notified once both have answered.
				@Override
				public void onResult(List<MaintenanceRecord> result, Object error) {
					// Answers from a cancelled load change no state and notify nobody.
					if (!cancelled) {
						// Reached only on the second answer after the first failed. Listeners then
						// receive this second answer's error, which is null if this answer itself
						// succeeded.
						if (loadFailed) {
							for (MaintenanceListener listener : listeners) {
								listener.onFailed(error);
							}
							listeners.clear();
							loadInProgress = false;
						} else if (null == error && null != result) {
							responseRecords.addAll(result);
							// On the first success only the flag is set; the second success syncs
							// the combined list and completes the load.
							if (firstLoadDone) {
								syncRecords(responseRecords, vin, ownerId);
								for (MaintenanceListener listener : listeners) {
									listener.onProviderReady(ConProvMaintenance.this);
								}
								listeners.clear();
								loadInProgress = false;
							} else {
								firstLoadDone = true;
							}
						} else {
							// A failure discards the records gathered so far. If the other answer
							// already succeeded, listeners fail now; otherwise the second answer
							// takes the branch above.
							loadFailed = true;
							responseRecords.clear();
							if (firstLoadDone) {
								for (MaintenanceListener listener : listeners) {
									listener.onFailed(error);
								}
								listeners.clear();
								loadInProgress = false;
							}
						}
					}
				}
				
			};
			// Stored so that a later requestRecords call can tell whether it matches this load.
			pendingLoad.setVin(requestVin);
			pendingLoad.setOwnerId(ownerId);
			ServiceHistoryLegacyRequest legacyRequest = new ServiceHistoryLegacyRequest(requestVin, pendingLoad);
			ServiceHistoryRequest request = new ServiceHistoryRequest(requestVin, dealerId, pendingLoad);
			// Both requests share pendingLoad, so the load finishes only after two onResult calls.
			legacyRequest.execute();
			request.execute();
		}
	}
	
	/**
	 * Copies the newest record mileage into the active vehicle, but only while the synced vin is
	 * that vehicle's. Records are visited in query order. Each one dated after lastMileageUpdate,
	 * or any record while currentMiles is 0, overwrites mileage and date. For example, records
	 * dated day 5 (40000) then day 3 (38000) leave 40000.
	 */
	private void updateMileageFromRecords() {
		MoparApp app = MoparApp.getInstance();
		VehicleInfo activeVehicle = app.getActiveVehicle();
		if (null == activeVehicle) {
			return;
		}
		if (null == vin || !vin.equals(activeVehicle.vin)) {
			return;
		}
		List<MaintenanceRecord> records = getRecordsByVin(activeVehicle.vin);
		for (MaintenanceRecord record : records) {
			if (0 == activeVehicle.currentMiles || record.date.getTimeInMillis() > activeVehicle.lastMileageUpdate) {
				activeVehicle.currentMiles = record.mileage;
				activeVehicle.lastMileageUpdate = record.date.getTimeInMillis();
				// Each accepted record is written to the vehicles provider at once, keyed by
				// brand, model, year, language and market.
				app.vehiclesProvider.updateVehicleInt(activeVehicle.brand,  activeVehicle.model, activeVehicle.year,
						activeVehicle.language, activeVehicle.market, "current_miles", activeVehicle.currentMiles);
				app.vehiclesProvider.updateVehicleLong(activeVehicle.brand,  activeVehicle.model, activeVehicle.year,
						activeVehicle.language, activeVehicle.market, "last_mileage_update", activeVehicle.lastMileageUpdate);
			}
		}
	}
	
	/**
	 * Callers of requestRecords get exactly one of these calls per load they are waiting on.
	 */
	public interface MaintenanceListener {
		void onProviderReady(ConProvMaintenance provider);
		void onFailed(Object error);
	}
	
	/**
	 * Carries the vin and owner id of a load so that requestRecords can match or cancel it.
	 */
	private interface PendingLoad extends ResultCallback<List<MaintenanceRecord>> {
		String getVin();
		void setVin(String vin);
		String getOwnerId();
		void setOwnerId(String ownerId);
		void cancel();
	}
	
	/**
	 * Returns the in-process provider instance; getLocalContentProvider gives null when the
	 * provider runs in another process.
	 */
	public static ConProvMaintenance getInstance(Context context) {
        ContentProviderClient cpc = context.getContentResolver().acquireContentProviderClient(ConProvMaintenance.contentUri);
        ConProvMaintenance cp = (ConProvMaintenance)cpc.getLocalContentProvider();
        return cp;
    }
}
