/*
 * Stores a single accident record in one table and maps it to and from AccidentData. saveAccident
 * flattens the photo path list into one text column joined by '|', clears the table and inserts
 * the new row. getAccident reads only the first row back and splits that column again. initialize
 * must run before getInstance or saveAccident, because both use the static contentUri it sets.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.accidentassistant.AccidentData;

import java.util.ArrayList;

public class ConProvAccident extends IntKeyContentProvider {
    private static String authority;
    public static Uri contentUri;

    /**
     * Also handed to the base class as the projection in initialize.
     */
    public static final String[] columns = {"_id", "address", "map_image", "latitude",
        "longitude", "images", "description"};

    @Override
    protected void initialize() {
        // The authority is derived from the package name at runtime; contentUri and both matcher
        // entries are built from it.
        authority = getContext().getPackageName() + ".data.moparaccidentcontentprovider";
        contentUri = Uri.parse("content://" + authority + "/statuses");

        // Code 10 matches the whole statuses collection, and code 20 a statuses path ending in a
        // numeric id.
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        idColumn = "_id";
        table = "mopar_accident_table";
        projection = columns;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Data
    public AccidentData getAccident() {
        // Reads the whole table but uses only the first row, so several stored rows still yield
        // one accident.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
        AccidentData data;

        if (cursor.moveToFirst()) {
            // Initialize accident
            data = new AccidentData();
            data.id = cursor.getInt(cursor.getColumnIndex("_id"));
            // The columns are crossed: "address" feeds description and "description" feeds notes.
            // saveAccident writes the same pairs back, so a save followed by a load keeps each
            // field in place.
            data.description = cursor.getString(cursor.getColumnIndex("address"));

            String mapImage = cursor.getString(cursor.getColumnIndex("map_image"));
            if (mapImage != null)
                data.photoUri = Uri.parse(mapImage);
            
            data.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            data.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            data.notes = cursor.getString(cursor.getColumnIndex("description"));

            // Read images
            String imagesString = cursor.getString(cursor.getColumnIndex("images"));

            data.photoPaths = new ArrayList<>();

            if (imagesString != null) {
                // split takes a regex, so the pipe is escaped. "a.jpg||b.jpg" splits into a.jpg,
                // an empty piece and b.jpg; the empty piece is dropped, leaving two paths. A
                // stored "" gives one empty piece and so an empty list. Paths must not themselves
                // contain '|'.
                String[] images = imagesString.split("\\|");

                for (int i = 0; i < images.length; i++) {
                    if (!images[i].isEmpty())
                        data.photoPaths.add(images[i]);
                }
            }
        } else {
            // No accident. Create empty
            data = new AccidentData();
        }

        cursor.close();

        return data;
    }

    public void saveAccident(AccidentData data) {
        ContentValues values = new ContentValues();

        values.put("_id", data.id);
        values.put("address", data.description);
        values.put("map_image", data.photoUri != null ? data.photoUri.toString() : null);
        values.put("latitude", data.latitude);
        values.put("longitude", data.longitude);
        values.put("description", data.notes);

        // Prepare images to save as one field as hack
        String images = "";

        // A null or empty list leaves images as "", which getAccident reads back as an empty list.
        // Paths a and b become "a|b", because the separator goes before every path except the
        // first.
        if (data.photoPaths != null && data.photoPaths.size() > 0) {
            int index = 0;

            for (String image : data.photoPaths) {
                if (index++ > 0)
                    images += "|";

                images += image;
            }
        }

        values.put("images", images);

        // Replace/add accident
        clearAccidents();
        // Clearing first makes this insert replace the earlier record, so getAccident's first-row
        // read lands on it instead of on a leftover row.
        insert(contentUri, values);
    }

    public int clearAccidents() {
        return delete(contentUri, null, null);
    }

    public static ConProvAccident getInstance(Context context) {
        // Reaches the provider object through a client on contentUri, so initialize must already
        // have set contentUri; getLocalContentProvider returns it only when the provider runs in
        // this process.
        return (ConProvAccident)context.getContentResolver().acquireContentProviderClient(contentUri).getLocalContentProvider();
    }
}
