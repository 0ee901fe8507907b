package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Locale;

/**
 * Content provider for storing the bundle timestamps.
 * <p/>
 * The table has the following schema:
 * [_id] [type] [brand] [model] [year] [timestamp] [downloaded]
 * <p/>
 * where:
 * - [id] is the record's id,
 * - [type] it is the type of timestamp: 1 for the bundle, 2 for a brand and 3 for a vehicle
 * - [brand] it is the brand name (null if type is bundle)
 * - [model] it is the vehicle model (null if type is bundle or brand)
 * - [year] it is the vehicle year (not set if type is bundle or brand)
 * - [timestamp] is the timestamp stored for the bundle update
 * - [downloaded] is the epoch time in milliseconds when the timestamp was stored
 */
public class ConProvBundleTimestamps extends IntKeyContentProvider {

    /**
     * Public content uri for this content provider
     */
    public static Uri contentUri;

    /**
     * Authority for this content provider
     */
    private static String authority;

    /**
     * Initializes the content provider internal attributes
     */
    @Override
    protected void initialize() {
        // The authority is derived from the package name, so it is unique per installed package.
        // The provider's manifest declaration must use exactly this string.
        authority = getContext().getPackageName() + ".data.moparbundletimestampscontentprovider";

        // contentUri is static and set only here. It stays null until this provider has been
        // initialized, and the store, update and delete helpers below all pass it on.
        contentUri = Uri.parse("content://" + authority + "/statuses");
        // 10 matches the whole table, 20 a single record
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        // The query builders below read table and projection from these fields, so every read in
        // this class targets this table with the full column list.
        idColumn = COL_ID;
        table = "mopar_bundle_timestamps_table";
        projection = columns;
    }

    /**
     * Columns for table exposed by the content provider
     */
    public static final String COL_ID = "_id";
    public static final String COL_BUNDLE_TYPE = "type";
    public static final String COL_BUNDLE_BRAND = "brand";
    public static final String COL_BUNDLE_MODEL = "model";
    public static final String COL_BUNDLE_YEAR = "year";
    public static final String COL_BUNDLE_TIMESTAMP = "timestamp";
    public static final String COL_BUNDLE_DOWNLOADED = "downloaded";
    public static final String[] columns = {COL_ID, COL_BUNDLE_TYPE, COL_BUNDLE_BRAND, COL_BUNDLE_MODEL, COL_BUNDLE_YEAR, COL_BUNDLE_TIMESTAMP, COL_BUNDLE_DOWNLOADED};

    /**
     * Returns the bundle timestamp
     *
     * @return The timestamp for the bundle update
     */
    public String getAppTimestamp() {
        String bundleTimestamp = null;

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        // Type 1 is the single app-wide bundle record, so no brand, model or year filter is
        // applied.
        String where = COL_BUNDLE_TYPE + "='1'";
        Cursor cursor = queryBuilder.query(database, projection, where, null, null, null, null, null);

        // Only the first row is read. If several type-1 rows exist, which one comes back is left
        // to the query's row order.
        if (cursor.moveToFirst()) {
            int timestampIndex = cursor.getColumnIndex(COL_BUNDLE_TIMESTAMP);
            bundleTimestamp = cursor.getString(timestampIndex);
        }

        cursor.close();

        // An empty string means "no bundle timestamp stored", both when no row exists and when the
        // stored value is null. storeBundleTimestamp relies on this to choose between insert and
        // update.
        return bundleTimestamp == null ? "" : bundleTimestamp;
    }

    /**
     * Returns the brand timestamp for a specific brand
     *
     * @param brand The brand name
     * @return The timestamp for the content corresponding to the specified brand
     */
    public String getBrandTimestamp(String brand) {
        String brandTimestamp = "";

        // A null or empty brand returns "" without a query, which the store method reads as
        // "nothing stored yet".
        if (brand == null || brand.isEmpty()) {
            // check for null parameters
            return brandTimestamp;
        }

        // perform the query
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        String query = COL_BUNDLE_TYPE + "='2'" +
                " AND " + COL_BUNDLE_BRAND + "=?";
        // Brands are stored lower-cased with Locale.ENGLISH by insertTimestamp, so the argument is
        // lowered the same way and "Jeep" and "JEEP" hit the same row. The fixed locale keeps the
        // result independent of the device language.
        String[] queryArgs = {brand.toLowerCase(Locale.ENGLISH)};
        // The limit of "1" means at most one row is read, even if duplicates exist.
        Cursor cursor = queryBuilder.query(database, projection, query, queryArgs, null, null, null, "1");
        if (cursor == null) {
            return brandTimestamp;
        }

        // obtain brand timestamp
        if (cursor.moveToFirst()) {
            int timestampIndex = cursor.getColumnIndex(COL_BUNDLE_TIMESTAMP);
            brandTimestamp = cursor.getString(timestampIndex);
        }
        cursor.close();

        return brandTimestamp;
    }

    /**
     * Returns the vehicle timestamp for a specific vehicle
     *
     * @param brand The brand name
     * @param year  The vehicle year
     * @param model The vehicle model
     * @return The timestamp for the content corresponding to the specified vehicle
     */
    public String getModelTimestamp(String brand, int year, String model) {
        String vehicleTimestamp = "";

        if (brand == null || brand.isEmpty()) {
            // check for null parameters
            return vehicleTimestamp;
        }

        // perform the query
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        String query = COL_BUNDLE_TYPE + "='3'" +
                " AND " + COL_BUNDLE_BRAND + "=?" +
                " AND " + COL_BUNDLE_YEAR + "=?" +
                " AND " + COL_BUNDLE_MODEL + "=?";
        // The year is bound as its decimal text, e.g. 2016 becomes "2016". The model must be
        // non-null because it is lowered without a check; only the brand is guarded above.
        String[] queryArgs = {
                brand.toLowerCase(Locale.ENGLISH),
                String.valueOf(year),
                model.toLowerCase(Locale.ENGLISH)};
        Cursor cursor = queryBuilder.query(database, projection, query, queryArgs, null, null, null, "1");
        if (cursor == null) {
            return vehicleTimestamp;
        }

        // obtain vehicle timestamp
        if (cursor.moveToFirst()) {
            int timestampIndex = cursor.getColumnIndex(COL_BUNDLE_TIMESTAMP);
            vehicleTimestamp = cursor.getString(timestampIndex);
        }
        cursor.close();

        return vehicleTimestamp;
    }

    /**
     * Stores the timestamp provided. If there is already a previous bundle timestamp, it will be overwritten
     *
     * @param timestamp The timestamp to store
     */
    public void storeBundleTimestamp(String timestamp) {
        // The choice between insert and update depends on this prior read: an empty result means
        // no row exists yet. insertTimestamp never writes an empty timestamp, so a stored row
        // always reads back non-empty.
        if (getAppTimestamp().isEmpty()) {
            // A year of -1 and null brand and model tell insertTimestamp to leave those columns
            // unset.
            insertTimestamp(1, timestamp, null, -1, null);
        } else {
            updateBundleTimestamp(timestamp);
        }
    }

    /**
     * Stores the timestamp provided. If there is already a previous brand timestamp, it will be overwritten
     *
     * @param timestamp The timestamp to store
     * @param brand     The brand name
     */
    public void storeBrandTimestamp(String timestamp, String brand) {
        if (getBrandTimestamp(brand).isEmpty()) {
            // The brand is passed as given; insertTimestamp lower-cases it before storing.
            insertTimestamp(2, timestamp, brand, -1, null);
        } else {
            updateBrandTimestamp(timestamp, brand);
        }
    }

    /**
     * Stores the timestamp provided. If there is already a previous vehicle timestamp, it will be overwritten
     *
     * @param timestamp The timestamp to store
     * @param brand     The brand name
     * @param year      The vehicle year
     * @param model     The vehicle model
     */
    public void storeVehicleTimestamp(String timestamp, String brand, int year, String model) {
        if (getModelTimestamp(brand, year, model).isEmpty()) {
            insertTimestamp(3, timestamp, brand, year, model);
        } else {
            updateVehicleTimestamp(timestamp, brand, year, model);
        }
    }

    /**
     * Updates the brand timestamp with the new value provided
     *
     * @param timestamp The new timestamp to store
     */
    private int updateBrandTimestamp(String timestamp, String brand) {
        // The bind order must follow the placeholders: type, then brand. The brand is lowered as
        // on insert so the WHERE clause finds the stored row.
        String[] whereArgs = {Integer.toString(2), brand.toLowerCase(Locale.ENGLISH)};

        ContentValues values = new ContentValues();
        values.put(COL_BUNDLE_TIMESTAMP, timestamp);
        // downloaded is refreshed on every update as well as on insert, so it holds the epoch
        // milliseconds of the last store.
        values.put(COL_BUNDLE_DOWNLOADED, System.currentTimeMillis());

        return update(contentUri, values, COL_BUNDLE_TYPE + "=? AND " + COL_BUNDLE_BRAND + "=?", whereArgs);
    }

    /**
     * Updates the vehicle timestamp with the new value provided
     *
     * @param timestamp The new timestamp to store
     */
    private int updateVehicleTimestamp(String timestamp, String brand, int year, String model) {
        // The bind order here is type, brand, year, model, matching the placeholders in the
        // statement below.
        String[] whereArgs = {Integer.toString(3), brand.toLowerCase(Locale.ENGLISH), Integer.toString(year), model.toLowerCase(Locale.ENGLISH)};

        ContentValues values = new ContentValues();
        values.put(COL_BUNDLE_TIMESTAMP, timestamp);
        values.put(COL_BUNDLE_DOWNLOADED, System.currentTimeMillis());

        return update(contentUri, values,
                COL_BUNDLE_TYPE + "=? AND " +
                        COL_BUNDLE_BRAND + "=? AND " +
                        COL_BUNDLE_YEAR + "=? AND " +
                        COL_BUNDLE_MODEL + "=?", whereArgs);
    }

    /**
     * Updates the bundle timestamp with the new value provided
     *
     * @param timestamp The new timestamp to store
     */
    private int updateBundleTimestamp(String timestamp) {
        // This matches every type-1 row, not only the first one.
        String[] whereArgs = {Integer.toString(1)};
        ContentValues values = new ContentValues();
        values.put(COL_BUNDLE_TIMESTAMP, timestamp);
        values.put(COL_BUNDLE_DOWNLOADED, System.currentTimeMillis());

        return update(contentUri, values, COL_BUNDLE_TYPE + "=?", whereArgs);
    }

    /**
     * Removes the vehicle timestamp corresponding to the specified vehicle
     *
     * @param brand The vehicle brand
     * @param year  The vehicle year
     * @param model The vehicle model
     */
    public int deleteVehicleTimestamp(String brand, int year, String model) {
        // The bind order here is brand, model, year, matching the placeholders below. That differs
        // from the brand, year, model order used by the update.
        String[] whereArgs = new String[]{
                brand.toLowerCase(Locale.ENGLISH),
                model.toLowerCase(Locale.ENGLISH),
                String.valueOf(year)};

        // type 3 corresponds to vehicle timestamps
        String selection = COL_BUNDLE_TYPE + " ='3'" +
                " AND " + COL_BUNDLE_BRAND + " =?" +
                " AND " + COL_BUNDLE_MODEL + " =?" +
                " AND " + COL_BUNDLE_YEAR + " =?";

        // Returns the number of deleted rows, which is 0 when nothing matched.
        return delete(contentUri, selection, whereArgs);
    }

    /**
     * Removes the brand timestamp corresponding to the specified brand
     *
     * @param brand The brand
     */
    public int deleteBrandTimestamp(String brand) {
        String[] whereArgs = new String[]{
                brand.toLowerCase(Locale.ENGLISH)};

        // type 2 corresponds to brand timestamps
        String selection = COL_BUNDLE_TYPE + " ='2'" +
                " AND " + COL_BUNDLE_BRAND + " =?";

        return delete(contentUri, selection, whereArgs);
    }

    /**
     * Inserts a new record in the bundle timestamp table
     *
     * @param type      The type of timestamp
     * @param timestamp The timestamp content
     * @param brand     The brand name. This is not needed for BUNDLE type timestamps.
     * @param year      The vehicle model year. This is not needed for BUNDLE nor BRAND type timestamps.
     * @param model     The vehicle model name. This is not needed for BUNDLE nor BRAND type timestamps.
     * @return Uri referencing the item that has been inserted to database
     */
    public Uri insertTimestamp(int type, String timestamp, String brand, int year, String model) {
        Uri insertedUri = null;

        // A null or empty timestamp inserts nothing and returns null. The store methods ignore the
        // return value, so such a call has no effect.
        if (timestamp == null || timestamp.isEmpty()) {
            // null parameters not allowed
            return insertedUri;
        }

        ContentValues values = new ContentValues();

        values.put(COL_BUNDLE_TYPE, type);
        // Null brand or model values are left out of the row. Stored text is lower-cased because
        // every lookup lowers its arguments the same way.
        if (brand != null) {
            values.put(COL_BUNDLE_BRAND, brand.toLowerCase(Locale.ENGLISH));
        }
        if (model != null) {
            values.put(COL_BUNDLE_MODEL, model.toLowerCase(Locale.ENGLISH));
        }
        // -1 is the only "no year" marker; any other value, including 0, is stored.
        if (year != -1) {
            values.put(COL_BUNDLE_YEAR, year);
        }
        values.put(COL_BUNDLE_TIMESTAMP, timestamp);
        values.put(COL_BUNDLE_DOWNLOADED, System.currentTimeMillis());

        insertedUri = insert(contentUri, values);

        return insertedUri;
    }

    /**
     * Removes all records from the table.
     *
     * @return The number of deleted rows.
     */
    public int deleteAll() {
        // A null selection removes every row of all three types.
        return delete(contentUri, null, null);
    }

}
