package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Caches image file references. Rows are replaced by brand, while etag and offsets are looked up
 * by url.
 */
public class ConProvImages extends IntKeyContentProvider {

    public static Uri contentUri;
    /**
     * The top and bottom columns must stay listed here because getOffsets reads them through this
     * projection.
     */
    public static final String[] projection3 = {BaseColumns._ID, "url",
            "file", "brand", "type", "etag", "last_modified", "top", "bottom"};
    private static String authority;

    @Override
    protected void initialize() {
        authority = getContext().getPackageName() + ".data.moparimagescontentprovider";
        contentUri = Uri.parse("content://" + authority + "/statuses");
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);
        idColumn = BaseColumns._ID;
        table = "mopar_images_table";
        projection = projection3;
    }

    /**
     * Insert new image reference, replacing any existing one for the brand
     *
     * @param url
     * @param file
     * @param brand
     * @param type
     * @param etag
     * @param last_modified
     * @return
     */
    public Uri insertImage(String url, String file, String brand, int type, String etag,
                           String last_modified) {
        // Any existing row for the brand is removed first, because getFileByBrand reads only the
        // first matching row. The new row carries no top or bottom value until updateBounds is
        // called for its url.
        String fileName = getFileByBrand(brand);
        if (fileName != null) {
            deleteByBrand(brand);
        }

        ContentValues contentValue = new ContentValues();
        contentValue.put("url", url);
        contentValue.put("file", file);
        contentValue.put("brand", brand);
        contentValue.put("type", type);
        contentValue.put("etag", etag);
        contentValue.put("last_modified", last_modified);

        return this.insert(contentUri, contentValue);

    }

    /**
     * Get the filename of image from database
     *
     * @param brand
     * @return
     */
    public String getFileByBrand(String brand) {

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table);
        String query = "brand=?";
        // A null brand binds the text "null" through String.valueOf.
        String[] queryArgs = {String.valueOf(brand)};
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection,
                query, queryArgs, null, null, null, null);

        String result = null;
        // Only the first matching row is read, and no order is applied. The result is null when
        // the brand is not cached.
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("file"));
        }
        cursor.close();

        return result;
    }

    /**
     * Get the eTag of image from database
     *
     * @param url
     * @return
     */
    public String getEtagByUrl(String url) {

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table);
        String query = "url=?";
        String[] queryArgs = {String.valueOf(url)};
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection,
                query, queryArgs, null, null, null, null);

        String result = null;
        // The result is null when the url is not cached.
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("etag"));
        }
        cursor.close();

        return result;
    }

    /**
     * Deletes image info from the cache by brand
     *
     * @param brand
     * @return
     */
    public int deleteByBrand(String brand) {
        String whereClause = "brand=?";
        String[] whereArgs = {brand};
        return this.delete(contentUri, whereClause, whereArgs);
    }

    /**
     * Deletes image info from the cache by file
     *
     * @param file
     * @return
     */
    public int deleteByFile(String file) {
        String whereClause = "file=?";
        String[] whereArgs = {file};
        return this.delete(contentUri, whereClause, whereArgs);
    }

    /**
     * Deletes image info from the cache by url
     *
     * @param url
     * @return
     */
    public int deleteByUrl(String url) {
        String whereClause = "url=?";
        String[] whereArgs = {url};
        return this.delete(contentUri, whereClause, whereArgs);
    }

    /**
     * Removes all image info from cache
     *
     * @return
     */
    public int deleteAll() {
        return this.delete(contentUri, null, null);
    }

    /**
     * Updates the top and bottom offset of image
     *
     * @param url
     * @param top
     * @param bottom
     * @return
     */
    public int updateBounds(String url, int top, int bottom) {
        // Returns the number of rows changed, which is 0 when the url is not cached.
        String whereClause = "url=?";
        String[] whereArgs = {url};

        ContentValues contentValues = new ContentValues();
        contentValues.put("top", top);
        contentValues.put("bottom", bottom);
        return update(contentUri, contentValues, whereClause, whereArgs);
    }

    /**
     * Read image top and bottom offset
     *
     * @param url
     * @return
     */
    public int[] getOffsets(String url) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table);
        String query = "url=?";
        String[] queryArgs = {String.valueOf(url)};
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection,
                query, queryArgs, null, null, null, null);

        // The result is null when the url is not cached. Otherwise it is a two-element array
        // holding top, then bottom.
        int[] result = null;
        if (cursor.moveToFirst()) {
            result = new int[]{cursor.getInt(cursor.getColumnIndex("top")),
                    cursor.getInt(cursor.getColumnIndex("bottom")),};
        }
        cursor.close();

        return result;
    }
}
