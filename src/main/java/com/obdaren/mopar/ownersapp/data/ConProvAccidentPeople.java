/*
 * Stores the people involved in an accident, one row each, and converts rows to AccidentPerson
 * through the shared readPerson. Reads use raw SQL on the database helper, while inserts and
 * deletes go through the inherited provider methods on contentUri. The license photo is kept as
 * its Uri string and parsed back on read.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.accidentassistant.AccidentPerson;

import java.util.ArrayList;
import java.util.List;

public class ConProvAccidentPeople extends IntKeyContentProvider {
    private static String authority;
    public static Uri contentUri;

    public static final String[] columns = {"_id", "name", "role",
        "license", "license_image", "address",
        "phone_number", "email"};

    @Override
    protected void initialize() {
        // The authority is built from the package name; contentUri and the matcher entries below
        // derive from it, and getInstance needs contentUri to be set.
        authority = getContext().getPackageName() + ".data.moparaccidentpeoplecontentprovider";
        contentUri = Uri.parse("content://" + authority + "/statuses");

        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        idColumn = "_id";
        table = "mopar_accident_people_table";
        projection = columns;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Data
    public List<AccidentPerson> listPeople() {
        // Returns an empty list, never null, when the table has no rows; rows come in the order
        // the query yields them.
        List<AccidentPerson> people = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + table, null);

        if (cursor.moveToFirst()) {
            do {
                AccidentPerson person = readPerson(cursor);
                people.add(person);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return people;
    }

    public AccidentPerson getPerson(int id) {
        // The int id is placed inside quotes in the WHERE text. The method returns null when no
        // row has that id, and reads only the first match.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + table+ " WHERE " +
            "_id" + "='" + id+ "'", null);

        AccidentPerson person = null;

        if (cursor.moveToFirst()) {
            person = readPerson(cursor);
        }

        cursor.close();

        return person;
    }

    /**
     * Copies the row at the cursor's current position, so the caller must move the cursor onto a
     * row first.
     */
    private static AccidentPerson readPerson(Cursor cursor) {
        AccidentPerson person = new AccidentPerson();

        person.id = cursor.getInt(cursor.getColumnIndex("_id"));
        person.name = cursor.getString(cursor.getColumnIndex("name"));
        person.role = cursor.getString(cursor.getColumnIndex("role"));
        person.license = cursor.getString(cursor.getColumnIndex("license"));

        // A NULL column leaves photoUri unset instead of parsing it.
        String licenseImage = cursor.getString(cursor.getColumnIndex("license_image"));
        if (licenseImage != null)
            person.photoUri = Uri.parse(licenseImage);

        person.address = cursor.getString(cursor.getColumnIndex("address"));
        person.phone = cursor.getString(cursor.getColumnIndex("phone_number"));
        person.email = cursor.getString(cursor.getColumnIndex("email"));

        return person;
    }

    /**
     * When id is true, the person's own id is written as _id. When it is false, _id is left out
     * and the row gets whatever id the insert assigns. The result is the Uri returned by insert.
     */
    public Uri insertPerson(AccidentPerson person, boolean id) {
        ContentValues values = new ContentValues();

        if (id)
            values.put("_id", person.id);

        values.put("name", person.name);
        values.put("role", person.role);
        values.put("license", person.license);
        // Stored as the Uri's string form, or as NULL when absent, so readPerson can parse it
        // back.
        values.put("license_image", person.photoUri != null ? person.photoUri.toString() : null);
        values.put("address", person.address);
        values.put("phone_number", person.phone);
        values.put("email", person.email);

        return insert(contentUri, values);
    }

    public int deletePerson(int id) {
        // The id is bound as a selection argument rather than written into the text; the method
        // returns the inherited delete's result.
        String selection = "_id" + "=?";
        String[] selectionArgs = {Integer.toString(id)};

        return delete(contentUri, selection, selectionArgs);
    }

    public static ConProvAccidentPeople getInstance(Context context) {
        // Casts the provider reached through contentUri; getLocalContentProvider hands it back
        // only when it runs in this process.
        return (ConProvAccidentPeople)context.getContentResolver().acquireContentProviderClient(contentUri).getLocalContentProvider();
    }
}
