package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.findadealer.Dealer;

import java.util.ArrayList;

/**
 * Content provider for storing the dealers list.
 * <p/>
 * The table has the following schema:
 * [_id] [address] [city] [latitude] [longitude] [name] [state] [zip]
 * <p/>
 * where:
 * - [id] corresponds to the dealer id
 * - [address] is the dealer's address
 * - [city] is the dealer's city
 * - [latitude] is the dealer's address latitude
 * - [longitude] is the dealer's address longitude
 * - [name] is the dealer's name
 * - [state] is the dealer's state
 * - [zip] is the dealer's zip
 */
public class ConProvDealers extends StringKeyContentProvider {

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
        // The authority is unique per installed package. contentUri stays null until this runs.
        authority = getContext().getPackageName() + ".data.mopardealerscontentprovider";

        contentUri = Uri.parse("content://" + authority + "/statuses");
        // 10 matches the whole table, 20 a single record
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        idColumn = COL_ID;
        table = "mopar_dealer_table";
        projection = columns;
    }

    /**
     * Columns for table exposed by the content provider
     */
    public static final String COL_ID = "_id";
    public static final String COL_ADDRESS = "address";
    public static final String COL_CITY = "city";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_NAME = "name";
    public static final String COL_STATE = "state";
    public static final String COL_ZIP = "zip";
    public static final String[] columns = {COL_ID, COL_ADDRESS, COL_CITY, COL_LATITUDE, COL_LONGITUDE, COL_NAME, COL_STATE, COL_ZIP};

    /**
     * Returns all the dealers stored on the database, with their distance in miles
     * to the specified location when one is provided
     */
    public ArrayList<Dealer> getDealersNearby(Location location) {
        ArrayList<Dealer> dealers = new ArrayList<>();

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        Cursor cursor = queryBuilder.query(database, projection, null, null, null, null, null, null);

        // No filter is applied: every stored dealer is returned, unsorted.
        if (cursor.moveToFirst()) {
            do {

                // get extras
                Dealer dealer = new Dealer();
                // The dealer id is stored in _id as given, so that column is both the record key
                // and the dealer identifier.
                dealer.id = cursor.getString(cursor.getColumnIndex(COL_ID));
                dealer.street = cursor.getString(cursor.getColumnIndex(COL_ADDRESS));
                dealer.city = cursor.getString(cursor.getColumnIndex(COL_CITY));

                String latitude = cursor.getString(cursor.getColumnIndex(COL_LATITUDE));
                // Coordinates are read back as text and parsed. A null coordinate would make
                // parseDouble throw.
                dealer.latitude = Double.parseDouble(latitude);

                String longitude = cursor.getString(cursor.getColumnIndex(COL_LONGITUDE));
                dealer.longitude = Double.parseDouble(longitude);

                dealer.name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                dealer.state = cursor.getString(cursor.getColumnIndex(COL_STATE));
                dealer.postalCode = cursor.getString(cursor.getColumnIndex(COL_ZIP));
                // Every dealer read from this table is flagged as preferred.
                dealer.isPreferred = true;

                // calculate distance if location is provided
                if (location != null) {
                    float[] distance = {0};
                    // distanceBetween writes the distance in metres into distance[0].
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), dealer.latitude, dealer.longitude, distance);
                    // Multiplying by 0.00062137119 converts metres to miles, e.g. 10,000 m becomes
                    // about 6.21 miles. Without a location, distance keeps whatever value a new
                    // Dealer has.
                    dealer.distance = (float) (distance[0] * 0.00062137119);
                }

                // add dealer to list
                dealers.add(dealer);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return dealers;
    }

    /**
     * Checks if the dealer's id has already been used
     *
     * @param id The dealer id
     * @return True if a dealer with the specific id exists already
     */
    public boolean dealerExists(String id) {
        // perform the query
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        String[] queryArgs = {String.valueOf(id)};
        // String.valueOf turns a null id into the text "null". Only the count matters, so one row
        // is enough.
        Cursor cursor = queryBuilder.query(database, projection, COL_ID + "=?", queryArgs, null, null, null, "1");
        boolean exists = cursor.getCount() > 0;
        cursor.close();

        return exists;
    }

    /**
     * Insert a new dealer on the database
     *
     * @param dealer The dealer to store
     * @return Uri referencing the item that has been inserted into the table
     */
    public Uri insertDealer(Dealer dealer) {
        // save dealer's data
        ContentValues values = new ContentValues();
        // The id is written into _id explicitly instead of being generated, so dealerExists can be
        // checked first to avoid reusing an id.
        values.put(COL_ID, dealer.id);
        values.put(COL_ADDRESS, dealer.street);
        values.put(COL_CITY, dealer.city);
        values.put(COL_LATITUDE, dealer.latitude);
        values.put(COL_LONGITUDE, dealer.longitude);
        values.put(COL_NAME, dealer.name);
        values.put(COL_STATE, dealer.state);
        values.put(COL_ZIP, dealer.postalCode);

        // insert dealer to table
        return insert(contentUri, values);
    }

    /**
     * Deletes the dealer corresponding to the specified id
     *
     * @param dealer The dealer to delete
     */
    public int deleteDealer(Dealer dealer) {
        String[] whereArgs = new String[]{dealer.id};
        return delete(contentUri, COL_ID + "=?", whereArgs);
    }

    /**
     * Removes all records from the table.
     *
     * @return The number of deleted rows.
     */
    public int deleteAll() {
        // A null selection removes every dealer.
        return delete(contentUri, null, null);
    }

}
