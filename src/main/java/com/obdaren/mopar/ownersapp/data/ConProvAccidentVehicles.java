/*
 * Stores the vehicles involved in an accident and converts rows to AccidentVehicle through
 * readVehicle. Reads use raw SQL on the database helper, while inserts and deletes go through the
 * inherited provider methods on contentUri. Each vehicle carries three optional photos. They are
 * kept as Uri strings in the car_image, insurance_image and plate_image columns and parsed back on
 * read.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.accidentassistant.AccidentVehicle;

import java.util.ArrayList;
import java.util.List;

public class ConProvAccidentVehicles extends IntKeyContentProvider {
    private static String authority;
    public static Uri contentUri;

    public static final String[] columns = {"_id", "nickname", "year_make_model",
        "car_image", "insurance", "insurance_image",
        "plate", "plate_image"};

    @Override
    protected void initialize() {
        // The authority comes from the package name; contentUri derives from it and must be set
        // before getInstance or any insert or delete runs.
        authority = getContext().getPackageName() + ".data.moparaccidentvehiclescontentprovider";
        contentUri = Uri.parse("content://" + authority + "/statuses");

        // Code 10 is the statuses collection, and code 20 a statuses path ending in a number.
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        idColumn = "_id";
        table = "mopar_accident_vehicles_table";
        projection = columns;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Data
    public List<AccidentVehicle> listVehicles() {
        // Returns an empty list, never null, when no rows exist.
        List<AccidentVehicle> vehicles = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + table, null);

        if (cursor.moveToFirst()) {
            do {
                AccidentVehicle vehicle = readVehicle(cursor);
                vehicles.add(vehicle);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return vehicles;
    }

    public AccidentVehicle getVehicle(int id) {
        // The int id is quoted inside the WHERE text; null comes back when nothing matches.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + table+ " WHERE " +
            "_id" + "='" + id+ "'", null);

        AccidentVehicle vehicle = null;

        // Both the count check and moveToFirst guard the empty case; with one or more rows, only
        // the first is read.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                vehicle = readVehicle(cursor);
            }
        }

        cursor.close();

        return vehicle;
    }

    /**
     * Reads the row at the cursor's current position, so callers must position the cursor before
     * calling.
     */
    private static AccidentVehicle readVehicle(Cursor cursor) {
        AccidentVehicle vehicle = new AccidentVehicle();

        vehicle.id = cursor.getInt(cursor.getColumnIndex("_id"));
        vehicle.name = cursor.getString(cursor.getColumnIndex("nickname"));
        vehicle.yearMakeModel = cursor.getString(cursor.getColumnIndex("year_make_model"));
        vehicle.insurance = cursor.getString(cursor.getColumnIndex("insurance"));
        vehicle.plate = cursor.getString(cursor.getColumnIndex("plate"));

        String carImage = cursor.getString(cursor.getColumnIndex("car_image"));
        String insuranceImage = cursor.getString(cursor.getColumnIndex("insurance_image"));
        String plateImage = cursor.getString(cursor.getColumnIndex("plate_image"));

        // photo1Uri, photo2Uri and photo3Uri map, in that order, to the car, insurance and plate
        // image columns, and insertVehicle writes the same pairing. A NULL column leaves the
        // matching field unset.
        if (carImage != null)
            vehicle.photo1Uri = Uri.parse(carImage);

        if (insuranceImage != null)
            vehicle.photo2Uri = Uri.parse(insuranceImage);

        if (plateImage != null)
            vehicle.photo3Uri = Uri.parse(plateImage);

        return vehicle;
    }

    public Uri insertVehicle(AccidentVehicle vehicle, boolean id) {
        ContentValues values = new ContentValues();

        // With id false, _id is omitted and the stored row takes whatever id the insert assigns;
        // with true, vehicle.id is written.
        if (id)
            values.put("_id", vehicle.id);

        values.put("nickname", vehicle.name);
        values.put("year_make_model", vehicle.yearMakeModel);
        // Each photo is stored as its Uri string, or as NULL when absent, which readVehicle skips
        // when parsing.
        values.put("car_image", vehicle.photo1Uri != null ? vehicle.photo1Uri.toString() : null);
        values.put("insurance", vehicle.insurance);
        values.put("insurance_image", vehicle.photo2Uri != null ? vehicle.photo2Uri.toString() : null);
        values.put("plate", vehicle.plate);
        values.put("plate_image", vehicle.photo3Uri != null ? vehicle.photo3Uri.toString() : null);

        return insert(contentUri, values);
    }

    public int deleteVehicle(int id) {
        // The id is passed as a bound argument; the method returns the inherited delete's result.
        String selection = "_id" + "=?";
        String[] selectionArgs = {Integer.toString(id)};

        return delete(contentUri, selection, selectionArgs);
    }

    public static ConProvAccidentVehicles getInstance(Context context) {
        // Relies on initialize having set contentUri; getLocalContentProvider returns the provider
        // only when it lives in this process.
        return (ConProvAccidentVehicles)context.getContentResolver().acquireContentProviderClient(contentUri).getLocalContentProvider();
    }
}
