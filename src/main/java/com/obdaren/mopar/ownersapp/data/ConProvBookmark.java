/*
 * Keeps bookmarks as pairs of a resource key and a vehicle id. addBookmark inserts a pair,
 * getBookmarks reads every pair for one vehicle into MenuEntry objects, and the remove methods
 * delete by key and vehicle id using bound arguments. Queries read the database helper directly,
 * while writes go through the inherited provider methods on contentUri.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.menu.MenuEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle bookmarking information queries and deletes.
 */
public class ConProvBookmark extends IntKeyContentProvider {
    private static String authority;
    public static Uri contentUri;

    public static final String[] columns = {"_id",
            "c_resource_key",
            "c_vehicle_id"};

    @Override
    protected void initialize() {
        authority = getContext().getPackageName() + ".data.moparbookmarkcontentprovider";
        contentUri = Uri.parse("content://" + authority + "/statuses");

        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        idColumn = "_id";
        table = "mopar_bookmark_table";
        projection = columns;
    }

    /**
     * A null key skips the insert and returns null; otherwise the method returns the Uri from
     * insert. _id is not set here.
     */
    public Uri addBookmark(String key, int vehicleId) {
        Uri uri = null;
        ContentValues values = new ContentValues();
        if (key != null) {
            values.put("c_resource_key", key);
            values.put("c_vehicle_id", vehicleId);

            uri = insert(contentUri, values);
        }

        return uri;
    }

    public List<MenuEntry> getBookmarks(int vehicleId) {
        // Stays null when no row matches, so callers get null rather than an empty list.
        List<MenuEntry> entries = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);

        String[] whereArgs = {String.valueOf(vehicleId)};
        Cursor cursor = queryBuilder.query(db, projection, "c_vehicle_id" + "=?",
                whereArgs, null, null, null, null);

        if (cursor.moveToFirst() && cursor.getCount() != 0) {

            entries = new ArrayList<MenuEntry>();

            while (!cursor.isAfterLast()) {
                int idIndex = cursor.getColumnIndex("_id");
                int keyIndex = cursor.getColumnIndex("c_resource_key");
                int vehicleIdIndex = cursor.getColumnIndex("c_vehicle_id");

                Integer bmId = null;
                String bmKey = null;
                Integer bmVehicleId = null;

                // If any read throws, the trace is printed and the row is skipped, because one of
                // the fields stays null. A row whose key is NULL is skipped as well. Each
                // remaining row becomes MenuEntry(id, key, vehicleId).
                try {
                    bmId = cursor.getInt(idIndex);
                    bmKey = cursor.getString(keyIndex);
                    bmVehicleId = cursor.getInt(vehicleIdIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (bmId != null && bmKey != null && bmVehicleId != null) {
                    entries.add(new MenuEntry(bmId, bmKey, bmVehicleId));
                }
                // Advances on every pass, skipped rows included, so the loop ends once isAfterLast
                // turns true.
                cursor.moveToNext();
            }
        }
        cursor.close();

        return entries;
    }

    public int removeBookmark(MenuEntry entry) {
        int recs = 0;
        if (entry != null) {
            // Takes the resource key from the entry's title and the vehicle id from its count. A
            // null entry or null title deletes nothing and returns 0.
            String s = entry.getTitle();
            int vehicleId = entry.getCount();
            if (s != null) {
                String[] args = {s, String.valueOf(vehicleId)};
                recs = delete(contentUri, "c_resource_key" + "=? AND " +
                        "c_vehicle_id" + "=?", args);
            }
        }
        return recs;
    }

    public int removeBookmarkByKey(String key, int vehicleId) {
        int recs = 0;
        if (key != null) {
            String[] args = {key, String.valueOf(vehicleId)};
            // Uses the same key-and-vehicle match as removeBookmark, for callers that hold only
            // the key; a null key returns 0 without deleting.
            recs = delete(contentUri, "c_resource_key" + "=? AND " +
                    "c_vehicle_id" +  "=?", args);
        }
        return recs;
    }

    public int deleteAll() {
        // Passes no selection, and returns the inherited delete's result for the whole collection
        // Uri.
        return delete(contentUri, null, null);
    }
}
