/*
 * Keeps rows of vehicle content information keyed by brand and converts them to and from
 * VehicleInfo. add inserts a row through the inherited insert, and getBrand and getAll read
 * through SQLiteQueryBuilder using the fixed column projection. removeBrand and updateBrandField
 * act on the rows whose brand column matches exactly, and add stores that column in lower case.
 * initialize must run first, because every write uses the static contentUri it sets.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

public class ConProvBrands extends IntKeyContentProvider {
    private static String authority;
    public static Uri contentUri;

    /**
     * Serves as the projection for both queries. A column added here still needs its own put in
     * add and its own read in getBrand and getAll.
     */
    public static final String[] columns = {"_id", "selected", "status", "package_size", "brand", "brand_display", "model", "model_display", "year", "market", "language", "hero_shot", "hero_shot_thumb", "accessories", "support", "version", "version_force", "download_progress", "timestamp", "hero_shot_file", "gear"};

    @Override
    protected void initialize() {
        // The authority comes from the package name at runtime, and contentUri is built from it.
        authority = getContext().getPackageName() + ".data.moparbrandscontentprovider";
        contentUri = Uri.parse("content://" + authority + "/statuses");

        // Code 10 matches the statuses collection, and code 20 a statuses path ending in a numeric
        // id.
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        idColumn = "_id";
        table = "mopar_brands_table";
        projection = columns;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Data
    public Uri add(VehicleInfo info) {
        ContentValues values = new ContentValues();

        // The caller's id is written as _id. package_size, download_progress and timestamp are not
        // put here, so a new row gets no value for them from add; updateBrandField can set them
        // later.
        values.put("_id", info.id);
        // selected is written as given; getAll turns it back into true only when the stored value
        // is 1.
        values.put("selected", info.selected);
        values.put("status", info.status);
        // Lower-cased with Locale.ENGLISH so the stored key does not depend on the device locale.
        // getBrand, removeBrand and updateBrandField match with an exact "=", so callers must pass
        // the lower-case form or nothing matches.
        values.put("brand", info.brand.toLowerCase(Locale.ENGLISH));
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
        values.put("gear", info.gear);

        return insert(contentUri, values);
    }

    /**
     * Returns null when no row matches. info.brand is set to the argument as passed. selected,
     * downloadProgress and timestamp are not read here, unlike in getAll.
     */
    public VehicleInfo getBrand(String brand) {
        VehicleInfo info = null;
        // Reads go straight to the database helper instead of through the provider's query path,
        // and the brand is bound as a selection argument.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);

        // String.valueOf turns a null brand into the text "null", so a null argument searches for
        // that literal instead of throwing.
        String[] args = {String.valueOf(brand)};
        Cursor cursor = queryBuilder.query(db, projection, "brand" + "=?", args, null, null, null, null);

        // If several rows share the brand, only the first one the query returns is read.
        if (cursor.moveToFirst()) {
            info = new VehicleInfo();
            info.id = cursor.getInt(cursor.getColumnIndex("_id"));
            info.brand = brand;
            info.brandDisplay = cursor.getString(cursor.getColumnIndex("brand_display"));
            info.model = cursor.getString(cursor.getColumnIndex("model"));
            info.modelDisplay = cursor.getString(cursor.getColumnIndex("model_display"));
            info.year = cursor.getInt(cursor.getColumnIndex("year"));
            info.market = cursor.getString(cursor.getColumnIndex("market"));
            info.language = cursor.getString(cursor.getColumnIndex("language"));
            info.heroShot = cursor.getString(cursor.getColumnIndex("hero_shot"));
            info.heroShotThumb = cursor.getString(cursor.getColumnIndex("hero_shot_thumb"));
            info.accessories = cursor.getString(cursor.getColumnIndex("accessories"));
            info.version = cursor.getInt(cursor.getColumnIndex("version"));
            info.versionForce = cursor.getInt(cursor.getColumnIndex("version_force"));
            info.status = cursor.getInt(cursor.getColumnIndex("status"));
            info.packageSize = cursor.getInt(cursor.getColumnIndex("package_size"));
            info.support = cursor.getString(cursor.getColumnIndex("support"));
            info.heroShotFile = cursor.getString(cursor.getColumnIndex("hero_shot_file"));
            info.gear = cursor.getString(cursor.getColumnIndex("gear"));
        }

        cursor.close();

        return info;
    }

    public int removeBrand(String brand) {
        // Deletes every row whose brand equals the argument exactly, and returns the inherited
        // delete's result.
        String[] args = {brand};
        return delete(contentUri, "brand" + "=?", args);
    }

    /**
     * field must name one of the columns. The value goes in as its decimal string, so 42 becomes
     * "42", and every row with that brand is updated. The method returns update's result.
     */
    public int updateBrandField(String brand, String field, int value) {
        String[] args = {brand};

        ContentValues values = new ContentValues();
        values.put(field, Integer.toString(value));

        return update(contentUri, values, "brand" + "=?", args);
    }

    public ArrayList<VehicleInfo> getAll() {
        // Returns an empty list, not null, when the table is empty.
        ArrayList<VehicleInfo> brands = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        // Passes no selection, grouping or ordering, so every row comes back in the database's
        // default order.
        Cursor cursor = queryBuilder.query(db, projection, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                VehicleInfo info = new VehicleInfo();
                // Only a stored 1 counts as selected; 0 or any other number gives false.
                info.selected = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
                info.id = cursor.getInt(cursor.getColumnIndex("_id"));
                info.status = cursor.getInt(cursor.getColumnIndex("status"));
                info.packageSize = cursor.getInt(cursor.getColumnIndex("package_size"));
                info.brand = cursor.getString(cursor.getColumnIndex("brand"));
                info.brandDisplay = cursor.getString(cursor.getColumnIndex("brand_display"));
                info.model = cursor.getString(cursor.getColumnIndex("model"));
                info.modelDisplay = cursor.getString(cursor.getColumnIndex("model_display"));
                info.year = cursor.getInt(cursor.getColumnIndex("year"));
                info.market = cursor.getString(cursor.getColumnIndex("market"));
                info.language = cursor.getString(cursor.getColumnIndex("language"));
                info.heroShot = cursor.getString(cursor.getColumnIndex("hero_shot"));
                info.heroShotThumb = cursor.getString(cursor.getColumnIndex("hero_shot_thumb"));
                info.accessories = cursor.getString(cursor.getColumnIndex("accessories"));
                info.support = cursor.getString(cursor.getColumnIndex("support"));
                info.version = cursor.getInt(cursor.getColumnIndex("version"));
                info.versionForce = cursor.getInt(cursor.getColumnIndex("version_force"));
                info.downloadProgress = cursor.getInt(cursor.getColumnIndex("download_progress"));
                // timestamp is read with getLong, the only 64-bit read in this class; the other
                // numbers use getInt.
                info.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                info.heroShotFile = cursor.getString(cursor.getColumnIndex("hero_shot_file"));
                info.gear = cursor.getString(cursor.getColumnIndex("gear"));
                brands.add(info);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return brands;
    }

    public int deleteAll() {
        // Passes no selection, and returns the inherited delete's result for the collection Uri.
        return delete(contentUri, null, null);
    }
}
