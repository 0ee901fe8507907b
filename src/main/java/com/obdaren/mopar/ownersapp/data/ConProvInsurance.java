/*
 * Keeps insurance policy records in a SQLite table behind a content provider and turns rows into
 * InsuranceRecord objects. initialize sets the static contentUri and the inherited table and
 * projection, and getInstance needs contentUri already set, so the provider must be created before
 * it is called. Reads query the readable database directly with SELECT * and map each row through
 * readInsurance, while writes go through the inherited insert and delete. Registered DoneCallback
 * listeners are called after an insert that returned a URI or a delete that removed at least one
 * row.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.obdaren.mopar.ownersapp.DoneCallback;
import com.obdaren.mopar.ownersapp.accidentassistant.InsuranceRecord;

import java.util.ArrayList;
import java.util.List;

public class ConProvInsurance extends IntKeyContentProvider {
    public static Uri contentUri;


    public static final String[] projection4 = {BaseColumns._ID, "card_image", "name",
            "address", "address2", "city", "state", "zip", "policy_number", "effective_date",
            "expiration_date", "year_make_model", "vin"};
    private static String authority;
    /**
     * Listeners belong to this provider instance, so callers register on the instance returned by
     * getInstance; each is called in order on the thread that made the change.
     */
    List<DoneCallback> listeners = new ArrayList<>();

    @Override
    protected void initialize() {
        authority = getContext().getPackageName() + ".data.moparinsurancecontentprovider";

        contentUri = Uri.parse("content://" + authority + "/statuses");
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);
        idColumn = BaseColumns._ID;
        table = "mopar_insurance_table";
        projection = projection4;
    }

    /**
     * Returns an empty list, not null, when the table has no rows; with no ORDER BY, row order is
     * whatever SQLite yields.
     */
    public List<InsuranceRecord> getAllInsurance() {

        List<InsuranceRecord> insurances = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM " + table;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                InsuranceRecord insurance = readInsurance(cursor);
                insurances.add(insurance);
            } while (cursor.moveToNext());
        }
        cursor.close();


        return insurances;
    }


    /**
     * id is matched against the _id column; returns null when no row has it.
     */
    public InsuranceRecord getInsurance(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryLike = "SELECT * FROM " + table + " WHERE _id='" + id + "'";
        Cursor cursor = db.rawQuery(queryLike, null);
        InsuranceRecord insurance = null;

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                insurance = readInsurance(cursor);
            }
        }
        cursor.close();
        return insurance;
    }

    /**
     * Columns are looked up by name, so this works with any query that selects all of them, as
     * SELECT * does here. A null card_image leaves photoUri unset.
     */
    private static InsuranceRecord readInsurance(Cursor cursor) {
        InsuranceRecord insurance = new InsuranceRecord();
        insurance.id = cursor.getInt(cursor.getColumnIndex("_id"));

        String cardImage = cursor.getString(cursor.getColumnIndex("card_image"));
        if (cardImage != null) {
            insurance.photoUri = Uri.parse(cardImage);
        }
        insurance.name = cursor.getString(cursor.getColumnIndex("name"));
        insurance.address = cursor.getString(cursor.getColumnIndex("address"));
        insurance.address2 = cursor.getString(cursor.getColumnIndex("address2"));
        insurance.city = cursor.getString(cursor.getColumnIndex("city"));
        insurance.state = cursor.getString(cursor.getColumnIndex("state"));
        insurance.zip = cursor.getString(cursor.getColumnIndex("zip"));
        insurance.policyNumber = cursor.getString(cursor.getColumnIndex("policy_number"));

        insurance.startDate = cursor.getString(cursor.getColumnIndex("effective_date"));
        insurance.endDate = cursor.getString(cursor.getColumnIndex("expiration_date"));
        insurance.carInfo = cursor.getString(cursor.getColumnIndex("year_make_model"));
        insurance.vin = cursor.getString(cursor.getColumnIndex("vin"));

        return insurance;
    }

    public Uri insertInsurance(InsuranceRecord insurance) {
        ContentValues contentValues = new ContentValues();
        // A null photoUri is stored as NULL, which readInsurance maps back to an unset photoUri.
        contentValues.put("card_image", (insurance.photoUri != null ? insurance.photoUri.toString() : null));
        contentValues.put("name", insurance.name);
        contentValues.put("address", insurance.address);
        contentValues.put("address2", insurance.address2);
        contentValues.put("city", insurance.city);
        contentValues.put("state", insurance.state);
        contentValues.put("zip", insurance.zip);
        contentValues.put("policy_number", insurance.policyNumber);
        contentValues.put("effective_date", insurance.startDate);
        contentValues.put("expiration_date", insurance.endDate);
        contentValues.put("year_make_model", insurance.carInfo);
        contentValues.put("vin", insurance.vin);
        Uri uri = insert(contentUri, contentValues);
        if (uri != null) {
            notifyListeners();
        }
        return uri;
    }


    /**
     * accidentId is compared with the row's _id, the same key used by getInsurance.
     */
    public int deleteInsurance(int accidentId) {
        String whereClause = "_id=?";

        String[] whereArgs = {Integer.toString(accidentId)};

        int rowsAffected = this.delete(contentUri, whereClause, whereArgs);

        if (rowsAffected > 0) {
            notifyListeners();
        }
        return rowsAffected;
    }


    /**
     * getLocalContentProvider returns the provider object only when it runs in the caller's
     * process, and null otherwise.
     */
    public static ConProvInsurance getInstance(Context context) {

        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(contentUri);
        return (ConProvInsurance) client.getLocalContentProvider();
    }

    private void notifyListeners() {
        for (DoneCallback listener : listeners) {
            listener.onDone();
        }
    }

    public void addListener(DoneCallback listener) {
        listeners.add(listener);
    }

    /**
     * List.remove matches with equals and removes only the first occurrence, so a callback added
     * twice is called twice and needs two removals.
     */
    public void removeListener(DoneCallback listener) {
        listeners.remove(listener);
    }


}
