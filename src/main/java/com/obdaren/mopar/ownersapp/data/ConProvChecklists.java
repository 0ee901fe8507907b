package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.common.CommonUtils;

import java.util.Locale;

/**
 * Content provider for storing bundle checklists.
 * <p/>
 * The table has the following schema:
 * [_id] [guid] [vehicle_year] [vehicle_brand] [vehicle_model] [language] [market] [title] [resource_key] [documents] [subcategories]
 * <p/>
 * where:
 * - [id] is the record's id
 * - [guid] is the checklist's resource guid
 * - [vehicle_year] is the year of the checklist's vehicle
 * - [vehicle_brand] is the brand of the checklist's vehicle
 * - [vehicle_model] is the model of the checklist's vehicle
 * - [language] is the language of the checklist's vehicle
 * - [market] is the market of the checklist's vehicle
 * - [title] is the checklist's title
 * - [resource_key] is the checklist's resource key
 * - [documents] is a comma separated list of documents guids,
 * - [subcategories] is a comma separated list of the subcategories within the checklist
 */
public class ConProvChecklists extends IntKeyContentProvider {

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
        // This uses its own authority but the same "statuses" path as the other providers.
        // contentUri stays null until initialization runs.
        authority = getContext().getPackageName() + ".data.moparchecklistscontentprovider";

        contentUri = Uri.parse("content://" + authority + "/statuses");
        // 10 matches the whole table, 20 a single record
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        idColumn = COL_ID;
        table = "mopar_checklists_table";
        projection = columns;
    }

    /**
     * Columns for table exposed by the content provider
     */
    public static final String COL_ID = "_id";
    public static final String COL_GUID = "guid";
    public static final String COL_VEHICLE_YEAR = "vehicle_year";
    public static final String COL_VEHICLE_BRAND = "vehicle_brand";
    public static final String COL_VEHICLE_MODEL = "vehicle_model";
    public static final String COL_LANGUAGE = "language";
    public static final String COL_MARKET = "market";
    public static final String COL_TITLE = "title";
    public static final String COL_RESOURCE_KEY = "resource_key";
    public static final String COL_DOCUMENTS = "documents";
    public static final String COL_SUBCATEGORIES = "subcategories";
    public static final String[] columns = {COL_ID, COL_GUID, COL_VEHICLE_YEAR, COL_VEHICLE_BRAND, COL_VEHICLE_MODEL, COL_LANGUAGE, COL_MARKET, COL_TITLE, COL_RESOURCE_KEY, COL_DOCUMENTS, COL_SUBCATEGORIES};

    /**
     * Inserts the specified checklist record into the table
     *
     * @param checklist The checklist to store
     * @return Uri referencing the item that has been inserted to database
     */
    public Uri insertChecklist(ReferenceCategory checklist) {
        Uri insertedUri = null;

        // check if the checklist already exists on the table
        if (checklistExists(checklist)) {
            return insertedUri;
        }

        ContentValues values = new ContentValues();

        values.put(COL_GUID, checklist.guid);
        values.put(COL_VEHICLE_YEAR, checklist.year);
        // Text keys are upper-cased with Locale.ENGLISH so that they match the upper-cased query
        // arguments.
        values.put(COL_VEHICLE_BRAND, checklist.brand.toUpperCase(Locale.ENGLISH));
        values.put(COL_VEHICLE_MODEL, checklist.model.toUpperCase(Locale.ENGLISH));
        values.put(COL_LANGUAGE, checklist.language.toUpperCase(Locale.ENGLISH));
        values.put(COL_MARKET, checklist.market.toUpperCase(Locale.ENGLISH));
        values.put(COL_TITLE, checklist.title);
        values.put(COL_RESOURCE_KEY, checklist.resourceKey);

        if (checklist.documents != null) {
            // The list is stored comma-joined and read back with split(","), so an element
            // containing a comma is split on read.
            String documents = CommonUtils.joinWithComma(checklist.documents);
            values.put(COL_DOCUMENTS, documents);
        }

        if (checklist.subcategories != null) {
            String subcategories = CommonUtils.joinWithComma(checklist.subcategories);
            values.put(COL_SUBCATEGORIES, subcategories);
        }

        insertedUri = insert(contentUri, values);

        return insertedUri;
    }

    /**
     * Returns whether the specified checklist exists or not
     *
     * @param checklist The checklist to check if exists
     * @return True if the checklist already exists, false otherwise
     */
    private boolean checklistExists(ReferenceCategory checklist) {
        boolean exists = false;

        if (checklist == null) {
            return exists;
        }

        // perform the query
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        String query = COL_VEHICLE_YEAR + "=?" +
                " AND " + COL_VEHICLE_BRAND + "=?" +
                " AND " + COL_VEHICLE_MODEL + "=?" +
                " AND " + COL_MARKET + "=?" +
                " AND " + COL_GUID + "=?" +
                " AND " + COL_LANGUAGE + "=?";
        String[] queryArgs = {
                String.valueOf(checklist.year),
                checklist.brand.toUpperCase(Locale.ENGLISH),
                checklist.model.toUpperCase(Locale.ENGLISH),
                checklist.market.toUpperCase(Locale.ENGLISH),
                String.valueOf(checklist.guid),
                checklist.language.toUpperCase(Locale.ENGLISH)};
        Cursor cursor = queryBuilder.query(database, projection, query, queryArgs, null, null, null, "1");

        if (cursor == null) {
            return exists;
        }

        // obtain checklist data
        if (cursor.moveToFirst()) {
            exists = true;
        }
        cursor.close();

        return exists;
    }

    /**
     * Returns the requested checklist corresponding to the specified resource key value
     *
     * @param resourceKey The resource key of the requested checklist
     * @param year        Vehicle year
     * @param brand       Vehicle brand
     * @param model       Vehicle model
     * @param language    Vehicle language
     * @param market      Vehicle market
     * @return The requested checklist corresponding to the specified resource key value
     */
    public ReferenceCategory getChecklistByResourceKey(String resourceKey, int year, String brand, String model, String language, String market) {
        ReferenceCategory checklist = null;

        // perform the query
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        String query = COL_VEHICLE_YEAR + "=?" +
                " AND " + COL_VEHICLE_BRAND + "=?" +
                " AND " + COL_VEHICLE_MODEL + "=?" +
                " AND " + COL_MARKET + "=?" +
                " AND " + COL_RESOURCE_KEY + "=?" +
                " AND " + COL_LANGUAGE + "=?";
        // The bind order follows the placeholders: year, brand, model, market, resource key,
        // language.
        String[] queryArgs = {
                String.valueOf(year),
                brand.toUpperCase(Locale.ENGLISH),
                model.toUpperCase(Locale.ENGLISH),
                market.toUpperCase(Locale.ENGLISH),
                String.valueOf(resourceKey),
                language.toUpperCase(Locale.ENGLISH)};
        Cursor cursor = queryBuilder.query(database, projection, query, queryArgs, null, null, null, "1");

        if (cursor == null) {
            return checklist;
        }

        // obtain checklist data
        if (cursor.moveToFirst()) {
            String[] documents = null;
            String[] subcategories = null;

            // extract data fields from cursor
            int guidIndex = cursor.getColumnIndex(COL_GUID);
            String guid = cursor.getString(guidIndex);
            int titleIndex = cursor.getColumnIndex(COL_TITLE);
            String title = cursor.getString(titleIndex);
            int documentsIndex = cursor.getColumnIndex(COL_DOCUMENTS);
            String documentsCommaSeparated = cursor.getString(documentsIndex);
            if (documentsCommaSeparated != null && !documentsCommaSeparated.isEmpty()) {
                // split drops trailing empty parts: "a,b," gives two elements.
                documents = documentsCommaSeparated.split(",");
            }
            int subcategoriesIndex = cursor.getColumnIndex(COL_SUBCATEGORIES);
            String subcategoriesCommaSeparated = cursor.getString(subcategoriesIndex);
            if (subcategoriesCommaSeparated != null && !subcategoriesCommaSeparated.isEmpty()) {
                subcategories = subcategoriesCommaSeparated.split(",");
            }

            // create checklist for the data obtained
            checklist = new ReferenceCategory(guid, year, brand, model, language, market, title, resourceKey, documents, subcategories);
        }
        cursor.close();

        return checklist;
    }

    /**
     * Removes a specific subset of checklists from the table
     *
     * @param year     Vehicle year
     * @param brand    Vehicle brand
     * @param model    Vehicle model
     * @param language Vehicle language
     * @param market   Vehicle market
     * @return The number of rows deleted
     */
    public int deleteChecklists(int year, String brand, String model, String language, String market) {
        // The bind order is year, brand, model, market, language, matching the selection below.
        String[] whereArgs = new String[]{
                String.valueOf(year),
                brand.toUpperCase(Locale.ENGLISH),
                model.toUpperCase(Locale.ENGLISH),
                market.toUpperCase(Locale.ENGLISH),
                language.toUpperCase(Locale.ENGLISH)};

        String selection = COL_VEHICLE_YEAR + " =?" +
                " AND " + COL_VEHICLE_BRAND + " =?" +
                " AND " + COL_VEHICLE_MODEL + " =?" +
                " AND " + COL_MARKET + " =?" +
                " AND " + COL_LANGUAGE + " =?";

        return delete(contentUri, selection, whereArgs);
    }

    /**
     * Removes all records from the table.
     *
     * @return The number of deleted rows.
     */
    public int deleteAll() {
        // A null selection removes the checklists of every vehicle.
        return delete(contentUri, null, null);
    }

}
