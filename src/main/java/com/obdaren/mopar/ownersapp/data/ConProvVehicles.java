/*
 * Stores vehicle records in mopar_vehicles_table and offers typed helpers over the provider calls
 * inherited from IntKeyContentProvider. initialize sets the authority, contentUri, table and
 * column list, so every helper depends on onCreate having run first. Reads query the database
 * directly through SQLiteQueryBuilder and turn each row into a VehicleInfo with readVehicle.
 * Writes go through insert, update and delete on contentUri. The list methods load every row,
 * filter on the status column in Java and sort the result with VehicleInfo's own ordering, while
 * updates and deletes pick rows by brand, model, year, language and market.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.MoparApp;

import java.util.ArrayList;
import java.util.Collections;

public class ConProvVehicles extends IntKeyContentProvider {

	/**
	 * Set in initialize; it is null until this provider's onCreate has run.
	 */
	public static Uri contentUri;

	/**
	 * initialize assigns this list to projection, so checkProjection and every query here use
	 * exactly these names.
	 */
	public static final String[] columns = new String[] { "_id", "selected", "status", "package_size", "brand", "brand_display", "model", "model_display", "year", "market", "language",
		"hero_shot", "hero_shot_thumb", "accessories", "support", "version", "version_force", "download_progress", "timestamp", "hero_shot_file", "pers_hero_shot_file", "vin", "nickname",
		"trim", "own_status", "start_date", "lease_months", "lease_allowed_miles", "purchase_miles", "current_miles", "assigned_dealer_name", "user_id", "customer_id", "user_photo", "last_mileage_update", "jeep_wave_eligible" };

	/**
	 * Static, so hasVehicle builds its URIs from the value set by the latest initialize.
	 */
	private static String authority;

	@Override
	protected void initialize() {

		authority = getContext().getPackageName() + ".data.moparvehiclescontentprovider";
		contentUri = Uri.parse("content://" + authority + "/statuses");

		// Code 10 matches the whole table and code 20 matches one row by numeric id. The matcher
		// is static and shared with the other providers built on the base class.
		uriMatcher.addURI(authority, "statuses", 10);
		uriMatcher.addURI(authority, "statuses/#", 20);

		idColumn = "_id";
		table = "mopar_vehicles_table";
		projection = columns;
	}

	/**
	 * Returns null without writing when the VIN is already stored; otherwise returns whatever
	 * insert gives for contentUri. package_size, download_progress and timestamp are left out of
	 * the values.
	 */
	public Uri insertVehicle(VehicleInfo info, boolean selected, int status) {

		if (vinExists(info.vin))
			return null;

		ContentValues values = new ContentValues();
		// Booleans are stored as 1 or 0, and readVehicle reads only 1 back as true.
		int selInt = selected ? 1 : 0;
		int jeepWaveInt = info.jeepWaveEligible ? 1 : 0;
		// The row key is supplied by the caller through info.id.
		values.put("_id", info.id);
		values.put("selected", selInt);
		values.put("status", status);
		values.put("brand", info.brand);
		values.put("brand_display", info.brandDisplay);
		values.put("model", info.model);
		values.put("model_display", info.modelDisplay);
		values.put("year", info.year);
		values.put("market", info.market);
		values.put("language", info.language);
		values.put("hero_shot", info.heroShot);
		values.put("hero_shot_thumb", info.heroShotThumb);
		values.put("accessories", info.accessories);
		values.put("support", info.support);
		values.put("version", info.version);
		values.put("version_force", info.versionForce);
		values.put("hero_shot_file", info.heroShotFile);
		values.put("pers_hero_shot_file", info.persHeroShotFile);
		values.put("vin", info.vin);
		values.put("nickname", info.nickname);
		values.put("trim", info.trim);
		values.put("own_status", info.ownStatus);
		values.put("start_date", info.startDate);
		values.put("lease_months", info.leaseMonths);
		values.put("lease_allowed_miles", info.leaseAllowedMiles);
		values.put("purchase_miles", info.purchaseMiles);
		values.put("current_miles", info.currentMiles);
		values.put("assigned_dealer_name", info.assignedDealerName);
		values.put("user_id", info.userId);
		values.put("customer_id", info.customerId);
		values.put("user_photo", info.userPhoto);
		values.put("last_mileage_update", info.lastMileageUpdate);
		values.put("jeep_wave_eligible", jeepWaveInt);

		return insert(contentUri, values);
	}

	/**
	 * A null VIN counts as absent, so vehicles without a VIN are never rejected as duplicates.
	 * Otherwise it asks for at most one row with this VIN and reports whether one came back.
	 */
	private boolean vinExists(String vin) {

		if (vin == null)
			return false;

		// Return True if vin already exists in database
		// Don't want 2 rows with same vin in database
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		String where = "vin=?";
		Cursor c = queryBuilder.query(db, projection, where, new String[] { vin }, null, null, null, "1");
		if (c == null) {
			return false;
		}

		// c will have at most only one row, with max limit of one row imposed in command above
		if (c.moveToFirst()) {
			c.close();
			return true;
		}
		else {
			c.close();
			return false;
		}
	}

	/**
	 * Reads the row the cursor is currently on, so the caller must position it first, for example
	 * with moveToFirst. Columns are looked up by name, so any projection that contains all of
	 * these columns works.
	 */
	private VehicleInfo readVehicle(Cursor AllRows) {

		VehicleInfo info = new VehicleInfo();

		// Any stored value other than 1, including 0, reads as false.
		info.selected = AllRows.getInt(AllRows.getColumnIndex("selected")) == 1 ? true : false;

		info.id = AllRows.getInt(AllRows.getColumnIndex("_id"));
		info.status = AllRows.getInt(AllRows.getColumnIndex("status"));
		info.packageSize = AllRows.getInt(AllRows.getColumnIndex("package_size"));
		info.brand = AllRows.getString(AllRows.getColumnIndex("brand"));
		info.brandDisplay = AllRows.getString(AllRows.getColumnIndex("brand_display"));
		info.model = AllRows.getString(AllRows.getColumnIndex("model"));
		info.modelDisplay = AllRows.getString(AllRows.getColumnIndex("model_display"));
		info.year = AllRows.getInt(AllRows.getColumnIndex("year"));
		info.market = AllRows.getString(AllRows.getColumnIndex("market"));
		info.language = AllRows.getString(AllRows.getColumnIndex("language"));
		info.heroShot = AllRows.getString(AllRows.getColumnIndex("hero_shot"));
		info.heroShotThumb = AllRows.getString(AllRows.getColumnIndex("hero_shot_thumb"));
		info.accessories = AllRows.getString(AllRows.getColumnIndex("accessories"));
		info.support = AllRows.getString(AllRows.getColumnIndex("support"));
		info.version = AllRows.getInt(AllRows.getColumnIndex("version"));
		info.versionForce = AllRows.getInt(AllRows.getColumnIndex("version_force"));
		info.downloadProgress = AllRows.getInt(AllRows.getColumnIndex("download_progress"));
		info.timestamp = AllRows.getLong(AllRows.getColumnIndex("timestamp"));
		info.heroShotFile = AllRows.getString(AllRows.getColumnIndex("hero_shot_file"));
		info.persHeroShotFile = AllRows.getString(AllRows.getColumnIndex("pers_hero_shot_file"));
		info.vin = AllRows.getString(AllRows.getColumnIndex("vin"));
		info.nickname = AllRows.getString(AllRows.getColumnIndex("nickname"));
		info.trim = AllRows.getString(AllRows.getColumnIndex("trim"));
		info.ownStatus = AllRows.getInt(AllRows.getColumnIndex("own_status"));
		info.startDate = AllRows.getLong(AllRows.getColumnIndex("start_date"));
		info.leaseMonths = AllRows.getInt(AllRows.getColumnIndex("lease_months"));
		info.leaseAllowedMiles = AllRows.getInt(AllRows.getColumnIndex("lease_allowed_miles"));
		info.purchaseMiles = AllRows.getInt(AllRows.getColumnIndex("purchase_miles"));
		info.currentMiles = AllRows.getInt(AllRows.getColumnIndex("current_miles"));
		info.assignedDealerName = AllRows.getString(AllRows.getColumnIndex("assigned_dealer_name"));
		info.userId = AllRows.getString(AllRows.getColumnIndex("user_id"));
		info.customerId = AllRows.getString(AllRows.getColumnIndex("customer_id"));
		info.userPhoto = AllRows.getString(AllRows.getColumnIndex("user_photo"));
		info.lastMileageUpdate = AllRows.getLong(AllRows.getColumnIndex("last_mileage_update"));
		int jeepWaveInt = AllRows.getInt(AllRows.getColumnIndex("jeep_wave_eligible"));
		info.jeepWaveEligible = jeepWaveInt == 1;

		return info;
	}

	/**
	 * Synchronized, so concurrent calls to this method run one at a time. Rows with status 6 or 8
	 * are dropped; for example, rows with statuses 1, 6 and 7 give a list holding the 1 and 7
	 * rows.
	 */
	public synchronized ArrayList<VehicleInfo> getActiveVehicles() {

		ArrayList<VehicleInfo> activeVehicles = new ArrayList<VehicleInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		Cursor AllRows = queryBuilder.query(db, projection, null, null, null, null, null, null);

		// On an empty table moveToFirst is false, so the loop is skipped and an empty list is
		// returned.
		if (AllRows.moveToFirst()) {

			// Only inserts active statuses onto array
			do {

				VehicleInfo vehicleInfo = readVehicle(AllRows);

				if ((vehicleInfo.status != 6 && vehicleInfo.status != 8))
					activeVehicles.add(vehicleInfo);

			}
			while (AllRows.moveToNext());
		}

		AllRows.close();
		// The order comes from VehicleInfo's compareTo, not from the database.
		Collections.sort(activeVehicles);
		return activeVehicles;
	}

	/**
	 * The app's vehicle list: the active vehicles.
	 */
	public ArrayList<VehicleInfo> getVehicles() {
		return getActiveVehicles();
	}

	/**
	 * Runs the same scan as getActiveVehicles with no status filter; hasAnyVin uses this to see
	 * every row.
	 */
	public ArrayList<VehicleInfo> getAllVehicles() {

		ArrayList<VehicleInfo> allVehicles = new ArrayList<VehicleInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		Cursor AllRows = queryBuilder.query(db, projection, null, null, null, null, null, null);

		if (AllRows.moveToFirst()) {
			do {

				VehicleInfo vehicleInfo = readVehicle(AllRows);
				allVehicles.add(vehicleInfo);

			}
			while (AllRows.moveToNext());
		}

		AllRows.close();
		Collections.sort(allVehicles);
		return allVehicles;
	}

	/**
	 * When allVehicles is false the condition can never hold, so the result is empty. When it is
	 * true, rows whose status is not 6, 7 or 8 are kept.
	 */
	public ArrayList<VehicleInfo> getVehicles(boolean allVehicles) {

		ArrayList<VehicleInfo> activeVehicles = new ArrayList<VehicleInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		Cursor AllRows = queryBuilder.query(db, projection, null, null, null, null, null, null);

		if (AllRows.moveToFirst()) {
			do {

				VehicleInfo vehicleInfo = readVehicle(AllRows);

				if (vehicleInfo.status != 6 && vehicleInfo.status != 8 && allVehicles && vehicleInfo.status != 7) {
					activeVehicles.add(vehicleInfo);
				}

			}
			while (AllRows.moveToNext());
		}

		AllRows.close();
		Collections.sort(activeVehicles);
		return activeVehicles;
	}

	/**
	 * Status 8 rows are always kept, and status 6 rows only when removeAll is false. A row has one
	 * status, so the two separate checks add it at most once.
	 */
	public ArrayList<VehicleInfo> getPendingVehicles(boolean removeAll) {

		ArrayList<VehicleInfo> allVehicles = new ArrayList<VehicleInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		Cursor AllRows = queryBuilder.query(db, projection, null, null, null, null, null, null);

		if (AllRows.moveToFirst()) {
			do {

				VehicleInfo vehicleInfo = readVehicle(AllRows);

				if (vehicleInfo.status == 8) {
					allVehicles.add(vehicleInfo);
				}

				if (!removeAll && vehicleInfo.status == 6) {
					allVehicles.add(vehicleInfo);
				}

			}
			while (AllRows.moveToNext());
		}

		AllRows.close();
		Collections.sort(allVehicles);
		return allVehicles;
	}

	/**
	 * Keeps only rows whose status is exactly 1.
	 */
	public ArrayList<VehicleInfo> getReadyVehicles() {

		ArrayList<VehicleInfo> activeVehicles = new ArrayList<VehicleInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		Cursor AllRows = queryBuilder.query(db, projection, null, null, null, null, null, null);

		if (AllRows.moveToFirst()) {
			do {

				VehicleInfo vehicleInfo = readVehicle(AllRows);
				if (vehicleInfo.status == 1) {
					activeVehicles.add(vehicleInfo);
				}

			}
			while (AllRows.moveToNext());
		}

		AllRows.close();
		Collections.sort(activeVehicles);
		return activeVehicles;
	}

	/**
	 * Keeps rows whose user_id is non-empty and is fully matched by the argument. String.matches
	 * treats userId as a regular expression, so "u.1" also matches a stored "ux1".
	 */
	public ArrayList<VehicleInfo> getVehiclesForUser(String userId) {
		ArrayList<VehicleInfo> activeVehicles = new ArrayList<VehicleInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		Cursor AllRows = queryBuilder.query(db, projection, null, null, null, null, null, null);

		if (AllRows.moveToFirst()) {
			if (AllRows.getCount() > 0) {
				do {

					VehicleInfo vehicleInfo = readVehicle(AllRows);
					if (vehicleInfo.userId != null && !vehicleInfo.userId.isEmpty() && vehicleInfo.userId.matches(userId)) {
						activeVehicles.add(vehicleInfo);
					}

				}
				while (AllRows.moveToNext());
			}
		}

		AllRows.close();
		Collections.sort(activeVehicles);
		return activeVehicles;
	}

	/**
	 * Returns the vehicle from the first row with selected set to 1, or null when no row has it.
	 */
	public VehicleInfo getSelectedVehicle() {

		VehicleInfo out = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);

		String where = "selected='1'";
		Cursor row = queryBuilder.query(db, projection, where, null, null, null, null, null);

		if (row.moveToFirst()) {
			out = readVehicle(row);
		}

		row.close();
		return out;
	}

	/**
	 * Returns null at once if any text key is null. The query is limited to one row and the loop
	 * breaks after the first read, so at most one vehicle comes back. year is bound as text, so
	 * 2015 becomes "2015".
	 */
	public VehicleInfo findVehicle(String brand, String model, int year, String language, String market) {

		if (brand == null || model == null || language == null || market == null)
			return null;

		VehicleInfo vehicleInfo = null;
		String[] selectionArgs = new String[] { brand, model, String.valueOf(year), language, market };
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		String selection = "brand =? AND model =? AND year =? AND language =? AND market =?";
		Cursor AllRows = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null, "1");

		if (AllRows.moveToFirst()) {
			do {

				vehicleInfo = readVehicle(AllRows);
				break;

			}
			while (AllRows.moveToNext());
		}

		AllRows.close();
		return vehicleInfo;
	}

	/**
	 * Returns -1 when a text key is null; otherwise returns the count that delete reports for rows
	 * matching all five key parts.
	 */
	public int deleteVehicle(String brand, String model, int year, String language, String market) {

		if (brand == null || model == null || language == null || market == null)
			return -1;

		// returns number of rows deleted

		String[] selectionArgs = new String[] { brand, model, String.valueOf(year), language, market };
		String selection = "brand =? AND model =? AND year =? AND language =? AND market =?";
		int rowsDeleted = delete(contentUri, selection, selectionArgs);
		return rowsDeleted;
	}

	/**
	 * Copies only the display names, hero shots, accessories, support and version fields from
	 * info. Key columns and owner data stay as they were. Returns -1 when a text key is null.
	 */
	public int updateVehicleDisplay(String brand, String model, int year, String language, String market, VehicleInfo info) {

		if (brand == null || model == null || language == null || market == null)
			return -1;

		// returns number of rows updated (should be 0 or 1)

		String[] selectionArgs = new String[] { brand, model, String.valueOf(year), language, market };
		ContentValues values = new ContentValues();
		values.put("brand_display", info.brandDisplay);
		values.put("model_display", info.modelDisplay);
		values.put("hero_shot", info.heroShot);
		values.put("hero_shot_thumb", info.heroShotThumb);
		values.put("accessories", info.accessories);
		values.put("support", info.support);
		values.put("version", info.version);
		values.put("version_force", info.versionForce);

		String selection = "brand =? AND model =? AND year =? AND language =? AND market =?";
		int rowUpdated = update(contentUri, values, selection, selectionArgs);
		return rowUpdated;
	}

	/**
	 * col names the column to set and receives 1 or 0; the name is not checked against columns.
	 */
	public int updateVehicleFlag(String brand, String model, int year, String language, String market, String col, boolean val) {

		if (brand == null || model == null || language == null || market == null)
			return -1;

		// returns number of rows updated (should be 0 or 1)

		int bool = val ? 1 : 0;

		String[] selectionArgs = new String[] { brand, model, String.valueOf(year), language, market };
		ContentValues values = new ContentValues();
		values.put(col, bool);
		String selection = "brand =? AND model =? AND year =? AND language =? AND market =?";
		int rowUpdated = update(contentUri, values, selection, selectionArgs);
		return rowUpdated;
	}

	/**
	 * The value is stored as decimal text, so 1500L is written as "1500".
	 */
	public int updateVehicleLong(String brand, String model, int year, String language, String market, String col, long val) {

		if (brand == null || model == null || language == null || market == null)
			return -1;

		// returns number of rows updated (should be 0 or 1)

		String[] selectionArgs = new String[] { brand, model, String.valueOf(year), language, market };
		ContentValues values = new ContentValues();
		values.put(col, Long.toString(val));
		String selection = "brand =? AND model =? AND year =? AND language =? AND market =?";
		int rowUpdated = update(contentUri, values, selection, selectionArgs);
		return rowUpdated;
	}

	/**
	 * Works like updateVehicleLong but takes an int, which is also passed as text.
	 */
	public int updateVehicleInt(String brand, String model, int year, String language, String market, String col, int val) {

		if (brand == null || model == null || language == null || market == null)
			return -1;

		// returns number of rows updated (should be 0 or 1)

		String[] selectionArgs = new String[] { brand, model, String.valueOf(year), language, market };
		ContentValues values = new ContentValues();
		values.put(col, Integer.toString(val));
		String selection = "brand =? AND model =? AND year =? AND language =? AND market =?";
		int rowUpdated = update(contentUri, values, selection, selectionArgs);
		return rowUpdated;
	}

	/**
	 * Stores val exactly as given, including null.
	 */
	public int updateVehicleString(String brand, String model, int year, String language, String market, String col, String val) {

		if (brand == null || model == null || language == null || market == null)
			return -1;

		// returns number of rows updated (should be 0 or 1)

		String[] selectionArgs = new String[] { brand, model, String.valueOf(year), language, market };
		ContentValues values = new ContentValues();
		values.put(col, val);
		String selection = "brand =? AND model =? AND year =? AND language =? AND market =?";
		int rowUpdated = update(contentUri, values, selection, selectionArgs);
		return rowUpdated;
	}

	/**
	 * Static, so it reaches the provider through MoparApp's instance rather than through this
	 * object. It scans vehicles of every status and stops at the first one with a non-null,
	 * non-empty VIN; an empty table gives false.
	 */
	public static boolean hasAnyVin() {

		ArrayList<VehicleInfo> vlist = MoparApp.getInstance().vehiclesProvider.getAllVehicles();
		boolean vins = false;

		for (int i = 0; i < vlist.size(); i++) {
			VehicleInfo v = vlist.get(i);
			if (v.vin == null || v.vin.isEmpty()) {
				continue;
			}
			else {
				vins = true;
				break;
			}
		}

		return vins;
	}

	/**
	 * A null selection deletes every row, whatever its status.
	 */
	public int deleteAll() {
		return delete(contentUri, null, null);
	}

	public boolean hasVehicle(int id) {
		Uri uri = Uri.parse("content://" + authority + "/statuses/" + id);
		return rowExists(uri);
	}


}
