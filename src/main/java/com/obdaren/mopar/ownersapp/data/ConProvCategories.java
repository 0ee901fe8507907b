package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.common.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Content provider for storing bundle categories.
 * <p/>
 * The table has the following schema:
 * [_id] [guid] [vehicle_year] [vehicle_brand] [vehicle_model] [language] [market] [title] [resource_key] [documents] [subcategories]
 * <p/>
 * where:
 * - [id] is the record's id
 * - [guid] is the category's resource guid
 * - [vehicle_year] is the year of the category's vehicle
 * - [vehicle_brand] is the brand of the category's vehicle
 * - [vehicle_model] is the model of the category's vehicle
 * - [language] is the language of the category's vehicle
 * - [market] is the market of the category's vehicle
 * - [title] is the category's title
 * - [resource_key] is the category's resource key
 * - [documents] is a comma separated list of documents guids,
 * - [subcategories] is a comma separated list of the subcategories within the category
 */
public class ConProvCategories extends IntKeyContentProvider {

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
        // Each provider has its own authority but uses the same "statuses" path.
        authority = getContext().getPackageName() + ".data.moparcategoriescontentprovider";

        // contentUri stays null until this provider has been initialized.
        contentUri = Uri.parse("content://" + authority + "/statuses");
        // 10 matches the whole table, 20 a single record
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        idColumn = COL_ID;
        table = "mopar_categories_table";
        projection = columns;
    }

    /**
     * Columns for table exposed by the content provider
     */
    public static final String COL_ID = "_id";
    public static final String COL_GUID = "guid";
    public static final String COL_VEHICLE_YEAR = "vehicle_year";
    public static final String COL_MARKET = "market";
    public static final String COL_LANGUAGE = "language";
    public static final String COL_VEHICLE_BRAND = "vehicle_brand";
    public static final String COL_VEHICLE_MODEL = "vehicle_model";
    public static final String COL_TITLE = "title";
    public static final String COL_RESOURCE_KEY = "resource_key";
    public static final String COL_DOCUMENTS = "documents";
    public static final String COL_SUBCATEGORIES = "subcategories";
    public static final String[] columns = {COL_ID, COL_GUID, COL_VEHICLE_YEAR, COL_VEHICLE_BRAND, COL_VEHICLE_MODEL, COL_LANGUAGE, COL_MARKET, COL_TITLE, COL_RESOURCE_KEY, COL_DOCUMENTS, COL_SUBCATEGORIES};

    /**
     * Inserts the specified category record into the table
     *
     * @param category The category to store
     * @return Uri referencing the item that has been inserted to database
     */
    public Uri insertCategory(ReferenceCategory category) {
        Uri insertedUri = null;

        // check if the category already exists on the table
        if (categoryExists(category)) {
            return insertedUri;
        }

        ContentValues values = new ContentValues();

        values.put(COL_GUID, category.guid);
        values.put(COL_VEHICLE_YEAR, category.year);
        // Text keys are upper-cased with Locale.ENGLISH here and in every query, so "Jeep" is
        // stored and looked up as "JEEP". The timestamps table lower-cases instead, so the two
        // conventions must not be mixed.
        values.put(COL_VEHICLE_BRAND, category.brand.toUpperCase(Locale.ENGLISH));
        values.put(COL_VEHICLE_MODEL, category.model.toUpperCase(Locale.ENGLISH));
        values.put(COL_LANGUAGE, category.language.toUpperCase(Locale.ENGLISH));
        values.put(COL_MARKET, category.market.toUpperCase(Locale.ENGLISH));
        values.put(COL_TITLE, category.title);
        // Title and resource key are stored as given, so resource-key lookups are case-sensitive.
        values.put(COL_RESOURCE_KEY, category.resourceKey);

        // A null list leaves the column unset. On read, null and empty text both give a null
        // array.
        if (category.documents != null) {
            // The value is read back with split(","), so an element that itself contains a comma
            // returns as two elements.
            String documents = CommonUtils.joinWithComma(category.documents);
            values.put(COL_DOCUMENTS, documents);
        }

        if (category.subcategories != null) {
            String subcategories = CommonUtils.joinWithComma(category.subcategories);
            values.put(COL_SUBCATEGORIES, subcategories);
        }

        insertedUri = insert(contentUri, values);

        return insertedUri;
    }

    /**
     * Returns whether the specified category exists or not
     *
     * @param category The category to check if exists
     * @return True if the category already exists, false otherwise
     */
    private boolean categoryExists(ReferenceCategory category) {
        boolean exists = false;

        if (category == null) {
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
        // String.valueOf turns a null guid into the text "null", which does not match a row whose
        // guid is SQL NULL.
        String[] queryArgs = {
                String.valueOf(category.year),
                category.brand.toUpperCase(Locale.ENGLISH),
                category.model.toUpperCase(Locale.ENGLISH),
                category.market.toUpperCase(Locale.ENGLISH),
                String.valueOf(category.guid),
                category.language.toUpperCase(Locale.ENGLISH)};
        // Only presence matters, so one row is enough.
        Cursor cursor = queryBuilder.query(database, projection, query, queryArgs, null, null, null, "1");

        if (cursor == null) {
            return exists;
        }

        // obtain category data
        if (cursor.moveToFirst()) {
            exists = true;
        }
        cursor.close();

        return exists;
    }

    /**
     * Returns the requested category corresponding to the specified resource key value
     *
     * @param resourceKey The resource key of the requested category
     * @param year        Vehicle year
     * @param brand       Vehicle brand
     * @param model       Vehicle model
     * @param language    Vehicle language
     * @param market      Vehicle market
     * @return The requested category corresponding to the specified resource key value
     */
    public ReferenceCategory getCategoryByResourceKey(String resourceKey, int year, String brand, String model, String language, String market) {
        // Returns null when no row matches or the query yields no cursor.
        ReferenceCategory category = null;

        // perform the query
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        String where = COL_VEHICLE_YEAR + "=?" +
                " AND " + COL_VEHICLE_BRAND + "=?" +
                " AND " + COL_VEHICLE_MODEL + "=?" +
                " AND " + COL_MARKET + "=?" +
                " AND " + COL_RESOURCE_KEY + "=?" +
                " AND " + COL_LANGUAGE + "=?";
        // The bind order follows the placeholders: year, brand, model, market, resource key,
        // language. Market comes before language here, although the parameter list has them the
        // other way round.
        String[] whereArgs = {
                String.valueOf(year),
                brand.toUpperCase(Locale.ENGLISH),
                model.toUpperCase(Locale.ENGLISH),
                market.toUpperCase(Locale.ENGLISH),
                String.valueOf(resourceKey),
                language.toUpperCase(Locale.ENGLISH)};
        Cursor cursor = queryBuilder.query(database, projection, where, whereArgs, null, null, null, "1");

        if (cursor == null) {
            return category;
        }

        // obtain category data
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
                // split drops trailing empty parts but keeps inner ones: "a,b," gives ["a","b"],
                // while "a,,b" gives ["a","","b"].
                documents = documentsCommaSeparated.split(",");
            }
            int subcategoriesIndex = cursor.getColumnIndex(COL_SUBCATEGORIES);
            String subcategoriesCommaSeparated = cursor.getString(subcategoriesIndex);
            if (subcategoriesCommaSeparated != null && !subcategoriesCommaSeparated.isEmpty()) {
                subcategories = subcategoriesCommaSeparated.split(",");
            }

            // create category for the data obtained
            category = new ReferenceCategory(guid, year, brand, model, language, market, title, resourceKey, documents, subcategories);
        }
        cursor.close();

        return category;
    }

    /**
     * Returns the requested category corresponding to the specified guid value
     *
     * @param guid     The guid of the requested category
     * @param year     Vehicle year
     * @param brand    Vehicle brand
     * @param model    Vehicle model
     * @param language Vehicle language
     * @param market   Vehicle market
     * @return The requested category corresponding to the specified guid value
     */
    public ReferenceCategory getCategoryByGuid(String guid, int year, String brand, String model, String language, String market) {
        ReferenceCategory category = null;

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
                String.valueOf(year),
                brand.toUpperCase(Locale.ENGLISH),
                model.toUpperCase(Locale.ENGLISH),
                market.toUpperCase(Locale.ENGLISH),
                String.valueOf(guid),
                language.toUpperCase(Locale.ENGLISH)};
        Cursor cursor = queryBuilder.query(database, projection, query, queryArgs, null, null, null, "1");

        if (cursor == null) {
            return category;
        }

        // obtain category data
        if (cursor.moveToFirst()) {
            String[] documents = null;
            String[] subcategories = null;

            // extract data fields from cursor
            int keyIndex = cursor.getColumnIndex(COL_RESOURCE_KEY);
            String key = cursor.getString(keyIndex);
            int titleIndex = cursor.getColumnIndex(COL_TITLE);
            String title = cursor.getString(titleIndex);
            int documentsIndex = cursor.getColumnIndex(COL_DOCUMENTS);
            String documentsCommaSeparated = cursor.getString(documentsIndex);
            if (documentsCommaSeparated != null && !documentsCommaSeparated.isEmpty()) {
                documents = documentsCommaSeparated.split(",");
            }
            int subcategoriesIndex = cursor.getColumnIndex(COL_SUBCATEGORIES);
            String subcategoriesCommaSeparated = cursor.getString(subcategoriesIndex);
            if (subcategoriesCommaSeparated != null && !subcategoriesCommaSeparated.isEmpty()) {
                subcategories = subcategoriesCommaSeparated.split(",");
            }

            // create category for the data obtained
            category = new ReferenceCategory(guid, year, brand, model, language, market, title, key, documents, subcategories);
        }
        cursor.close();

        return category;
    }

    /**
     * Returns all the categories meeting the specified query configuration
     *
     * @param year     Vehicle year
     * @param brand    Vehicle brand
     * @param model    Vehicle model
     * @param language Vehicle language
     * @param market   Vehicle market
     * @return A list containing all the categories meeting the specified query configuration
     */
    public ArrayList<ReferenceCategory> getCategories(int year, String brand, String model, String language, String market) {
        // The list is empty, never null, when nothing matches.
        ArrayList<ReferenceCategory> categories = new ArrayList<>();

        // perform the query
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        String query = COL_VEHICLE_YEAR + "=?" +
                " AND " + COL_VEHICLE_BRAND + "=?" +
                " AND " + COL_VEHICLE_MODEL + "=?" +
                " AND " + COL_MARKET + "=?" +
                " AND " + COL_LANGUAGE + "=?";
        String[] queryArgs = {
                String.valueOf(year),
                brand.toUpperCase(Locale.ENGLISH),
                model.toUpperCase(Locale.ENGLISH),
                market.toUpperCase(Locale.ENGLISH),
                language.toUpperCase(Locale.ENGLISH)};
        // There is no limit or ordering, so rows come back in whatever order the query yields
        // them.
        Cursor cursor = queryBuilder.query(database, projection, query, queryArgs, null, null, null, null);

        // obtain category data
        if (cursor.moveToFirst()) {
            do {
                String[] documents = null;
                String[] subcategories = null;

                // extract data fields from cursor
                int guidIndex = cursor.getColumnIndex(COL_GUID);
                String guid = cursor.getString(guidIndex);
                int keyIndex = cursor.getColumnIndex(COL_RESOURCE_KEY);
                String key = cursor.getString(keyIndex);
                int titleIndex = cursor.getColumnIndex(COL_TITLE);
                String title = cursor.getString(titleIndex);
                int documentsIndex = cursor.getColumnIndex(COL_DOCUMENTS);
                String documentsCommaSeparated = cursor.getString(documentsIndex);
                if (documentsCommaSeparated != null && !documentsCommaSeparated.isEmpty()) {
                    documents = documentsCommaSeparated.split(",");
                }
                int subcategoriesIndex = cursor.getColumnIndex(COL_SUBCATEGORIES);
                String subcategoriesCommaSeparated = cursor.getString(subcategoriesIndex);
                if (subcategoriesCommaSeparated != null && !subcategoriesCommaSeparated.isEmpty()) {
                    subcategories = subcategoriesCommaSeparated.split(",");
                }

                // add category for the data obtained
                categories.add(new ReferenceCategory(guid, year, brand, model, language, market, title, key, documents, subcategories));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return categories;
    }

    /**
     * Removes a specific subset of categories from the table
     *
     * @param year     Vehicle year
     * @param brand    Vehicle brand
     * @param model    Vehicle model
     * @param language Vehicle language
     * @param market   Vehicle market
     * @return The number of rows deleted
     */
    public int deleteCategories(int year, String brand, String model, String language, String market) {
        // The bind order is year, brand, model, market, language, matching the placeholders below.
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
        // A null selection removes the categories of every vehicle.
        return delete(contentUri, null, null);
    }

}
