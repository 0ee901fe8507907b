/*
 * Implements delete, insert, query and update for one SQLite table with a text key, using the
 * inherited table name, key column, URI matcher and database helper. Code 10 addresses the whole
 * table and 20 one row keyed by the URI's last path segment; other codes throw
 * IllegalArgumentException. Single-row deletes and updates put the key test ahead of any caller
 * selection, and writes notify the URI that cursors from query watch. Insert first looks up a
 * caller-supplied key and skips rows already present.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public abstract class StringKeyContentProvider extends BaseContentProvider {
    @Override
    protected abstract void initialize();

    @Override
    public final int delete(Uri uri, String sel, String[] selArgs) {
        int ucode = uriMatcher.match(uri);
        SQLiteDatabase tableDb = dbHelper.getWritableDatabase();
        int rowsDeleted;
        switch (ucode) {
            case 10: // whole table
                rowsDeleted = tableDb.delete(table, sel, selArgs);
                break;
            case 20: // single row
                String rowId = uri.getLastPathSegment();
                // Null and empty selections both give a key-only clause.
                if (TextUtils.isEmpty(sel)) {
                    rowsDeleted = tableDb.delete(table, idColumn + "=?", new String[] { rowId });
                } else {
                    // Key "abc" with sel "x=?" deletes where <idColumn>=? and (x=?); the
                    // parentheses keep an OR in sel inside the key test.
                    rowsDeleted = tableDb.delete(table, idColumn + "=? and (" + sel + ")", withRowIdArg(rowId, selArgs));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified whatever the count, including zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase tableDb = dbHelper.getWritableDatabase();

        // check for duplicates, if the caller supplied the id as an attribute, don't re-insert
        int ucode = uriMatcher.match(uri);
        // getAsString converts non-string values, so an Integer 5 becomes "5" and still gets the
        // duplicate check.
        String rowId = values.getAsString(idColumn);
        if (null != rowId) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(table);
            qb.appendWhere(idColumn + "=");
            // Escaping quotes the key as a literal, so a key containing a quote still matches
            // exactly.
            qb.appendWhereEscapeString(rowId);
            Cursor c = qb.query(tableDb, new String[] { idColumn }, null, null, null, null, null);
            if (c.getCount() > 0) {
                c.close();
                // An existing row skips insert and notification; the URI then carries the caller's
                // key, e.g. "statuses/abc", whereas a fresh insert carries SQLite's numeric row
                // id.
                return Uri.parse("statuses/" + rowId); // already inserted
            }
            c.close();
        }

        long id = 0;
        // Only whole-table URIs insert; a single-row URI throws here unless the duplicate check
        // already returned.
        switch (ucode) {
            case 10: // whole table
                try {
                    // Insert into database
                    id = tableDb.insert(table, null, values);
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                    // Constraint failures become id 0, and the method still notifies and returns a
                    // URI.
                    id = 0;
                }

                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse("statuses/" + id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String order) {
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        checkProjection(proj);
        queryBuilder.setTables(table);

        int ucode = uriMatcher.match(uri);
        switch (ucode) {
            case 10: // whole table
                break;
            case 20: // single row
                queryBuilder.appendWhere(idColumn + "=");
                // The escaped key is ANDed with any caller selection by the builder.
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase tableDb = dbHelper.getWritableDatabase();
        Cursor c = queryBuilder.query(tableDb, proj, sel, selArgs, null, null, order);
        // make sure the cursor is watching for changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String sel, String[] selArgs) {
        int ucode = uriMatcher.match(uri);
        SQLiteDatabase tableDb = dbHelper.getWritableDatabase();
        int rowsUpdated;

        switch (ucode) {
            case 10: // whole table
                rowsUpdated = tableDb.update(table, values, sel, selArgs);
                break;
            case 20: // single row
                String rowId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(sel)) {
                    rowsUpdated = tableDb.update(table, values, idColumn + "=?", new String[] { rowId });
                } else {
                    // Same key-first composition as delete.
                    rowsUpdated = tableDb.update(table, values, idColumn + "=? and ("
                            + sel + ")", withRowIdArg(rowId, selArgs));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Example: rowId "abc" with selArgs {"x"} gives {"abc","x"}, matching "id=? and (<sel>)". Null
     * selArgs give {"abc"}.
     */
    private static String[] withRowIdArg(String rowId, String[] selArgs) {
        int extra = (selArgs == null) ? 0 : selArgs.length;
        String[] args = new String[extra + 1];
        args[0] = rowId;
        if (extra > 0) {
            System.arraycopy(selArgs, 0, args, 1, extra);
        }
        return args;
    }
}
