/*
 * Serves one SQLite table through the ContentProvider delete, insert, query and update calls,
 * using the table name, key column, URI matcher and database helper inherited from
 * BaseContentProvider. Each of those calls matches the URI to 10, the whole table, or to 20, one
 * row keyed by the last path segment, and throws IllegalArgumentException for any other code.
 * Single-row calls put the key test ahead of any caller selection. Writes notify the URI, and
 * query registers its cursor on that URI so open cursors hear of changes. Insert reads a
 * caller-supplied key as an Integer and skips rows already stored.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public abstract class IntKeyContentProvider extends BaseContentProvider {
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
                if (TextUtils.isEmpty(sel)) {
                    rowsDeleted = tableDb.delete(table, idColumn + "=?", new String[] { rowId });
                } else {
                    // Example: key "7", sel "status=?" and selArgs {"a"} give "<idColumn>=? and
                    // (status=?)" with {"7","a"}; the parentheses keep an OR inside sel from
                    // widening past the key test.
                    rowsDeleted = tableDb.delete(table, idColumn + "=? and (" + sel + ")", withRowIdArg(rowId, selArgs));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase tableDb = dbHelper.getWritableDatabase();

        // check for duplicates, if the caller supplied the id as an attribute, don't re-insert
        int ucode = uriMatcher.match(uri);
        // getAsInteger yields null when the key is absent, so only a caller-supplied key triggers
        // the duplicate lookup.
        Integer rowId = values.getAsInteger(idColumn);
        if (null != rowId) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(table);
            qb.appendWhere(String.format("%s=%s", idColumn, rowId));
            Cursor c = qb.query(tableDb, new String[] { idColumn }, null, null, null, null, null);
            // A stored row with this key skips the insert and the notification and returns
            // "statuses/" plus that key, the same form a fresh insert returns.
            if (c.getCount() > 0) {
                c.close();
                return Uri.parse("statuses/" + rowId); // already inserted
            }
            c.close();
        }

        long id;
        // Only whole-table URIs insert; a single-row URI throws here unless the duplicate check
        // above has already returned.
        switch (ucode) {
            case 10: // whole table
                try {
                    // Insert into database
                    id = tableDb.insert(table, null, values);
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                    // A constraint violation is printed and reported as id 0 instead of being
                    // thrown; other failures leave SQLiteDatabase.insert's own -1.
                    id = 0;
                }

                getContext().getContentResolver().notifyChange(uri, null);
                // The URI is relative and built from the row id, e.g. "statuses/42", not from the
                // incoming URI.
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
                // The segment is quoted as a string literal, so key 5 becomes <idColumn>='5' and a
                // quote in the segment cannot end the literal.
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase tableDb = dbHelper.getWritableDatabase();
        // SQLiteQueryBuilder ANDs the appendWhere part with sel, so a single-row query still
        // applies the caller's selection.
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
                    // Same key-first composition as delete: key "7" with sel "a=?" and {"x"}
                    // updates rows matching <idColumn>=? and (a=?) with {"7","x"}.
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
     * Reports whether the row in a single-row URI exists, via the readable database; a whole-table
     * URI only logs and returns false, and an unmatched URI returns false without throwing.
     */
    public final boolean rowExists(Uri uri) {
        boolean rowExists = false;
        String rowId;

        int ucode = uriMatcher.match(uri);
        SQLiteDatabase tableDb = dbHelper.getReadableDatabase();

        switch (ucode) {
            case 10: // whole table
                Log.d("ConProvIntID",
                        "check does row exist given no row Id");
                break;
            case 20: // single row
                rowId = uri.getLastPathSegment();
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(table);
                qb.appendWhere(idColumn + "=");
                qb.appendWhereEscapeString(rowId);
                Cursor c = qb.query(tableDb, null, null, null, null, null, null);
                if (c.getCount() > 0) {
                    rowExists = true;
                }
                c.close();
                break;
        }
        return rowExists;
    }

    /**
     * rowId fills the leading "?" of the key test and the caller's args follow in order: "7" with
     * {"a","b"} gives {"7","a","b"}; null or empty selArgs give {"7"}.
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
