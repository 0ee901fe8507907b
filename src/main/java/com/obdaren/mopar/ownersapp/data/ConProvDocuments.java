/*
 * Caches vehicle documents in one SQLite table behind a content provider and converts rows to and
 * from Article objects. initialize fills the static URI and the inherited table and projection
 * fields that every query here reads, so the other methods depend on it having run. Writes go
 * through the inherited insert and delete with contentUri, while reads build a SQLiteQueryBuilder
 * over the readable database directly. Brand, model, language and market are stored uppercased
 * with Locale.ENGLISH, and every lookup and delete uppercases its arguments the same way, so
 * callers may pass any case. List fields are stored as comma-joined text and split back into
 * arrays on read.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Documents content provider implementation
 */
public class ConProvDocuments extends IntKeyContentProvider {

    /**
     * Static and assigned only in initialize, so it stays null until the provider has been
     * created; the insert and delete calls below pass it as their target URI.
     */
    public static Uri contentUri;
    /**
     * Every column that the find methods read by name must be listed here, because a column left
     * out of the query's projection makes getColumnIndex return -1 and the following get call
     * fail.
     */
    public static final String[] projection2 = {BaseColumns._ID, "guid",
            "vehicle_year", "vehicle_brand", "vehicle_model", "language",
            "market", "resource_key", "title", "icon", "keywords", "tags",
            "body", "related_documents", "category_title"};
    private static String authority;

    /**
     * Registers two URI patterns on the inherited matcher: code 10 for the whole collection and
     * code 20 for a single row, where # matches only a numeric id.
     */
    @Override
    protected void initialize() {
        // The authority is built at run time from the package name rather than fixed, so each
        // build with its own package name gets its own authority.
        authority = getContext().getPackageName() + ".data.mopardocumentscontentprovider";
        contentUri = Uri.parse("content://" + authority + "/statuses");
        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);
        idColumn = BaseColumns._ID;
        table = "mopar_documents_table";
        projection = projection2;

    }

    /**
     * Inserts document to cache
     *
     * @param article Document to be saved to the cache
     * @return uri, or null if the document is already cached
     */
    public Uri insertDocument(Article article) {

        // The duplicate test uses the same seven fields and the same uppercasing as the stored
        // row, so inserting an unchanged article a second time returns null without writing; an
        // article that differs only in body, icon, keywords, tags or related documents also counts
        // as a duplicate, and its new content is not stored.
        if (documentExists(article)) {

            return null;
        } else {

            ContentValues contentValues = new ContentValues();

            //Data values
            contentValues.put("guid", article.guid);
            contentValues.put("vehicle_year", article.vehicleYear);
            // This uppercasing must stay in step with the query arguments in documentExists and in
            // the find and delete methods, or rows stop matching. For example, "Sedan" and "sedan"
            // are both stored as "SEDAN". Locale.ENGLISH keeps the result the same on devices
            // whose default locale maps letters differently, such as the Turkish dotted and
            // dotless i.
            contentValues.put("vehicle_brand", article.vehicleBrand.toUpperCase(Locale.ENGLISH));
            contentValues.put("vehicle_model", article.vehicleModel.toUpperCase(Locale.ENGLISH));
            contentValues.put("language", article.language.toUpperCase(Locale.ENGLISH));
            contentValues.put("market", article.market.toUpperCase(Locale.ENGLISH));
            // Title, icon, guid and resource key are stored as given, so lookups on them match
            // case-sensitively.
            contentValues.put("title", article.title);
            contentValues.put("icon", article.icon);
            contentValues.put("resource_key", article.resourceKey);
            // A null array leaves the column out of the row entirely; the find methods turn both
            // null and empty text back into a null array.
            if (article.keywords != null) {
                contentValues.put("keywords", CommonUtils.joinWithComma(article.keywords));
            }
            if (article.tags != null) {
                contentValues.put("tags", CommonUtils.joinWithComma(article.tags));
            }
            contentValues.put("body", article.body);
            if (article.relatedDocuments != null) {
                contentValues.put("related_documents", CommonUtils.joinWithComma(article.relatedDocuments));
            }
            contentValues.put("category_title", article.categoryTitle);


            // The URI returned by the inherited insert is passed straight back to the caller.
            return this.insert(contentUri, contentValues);
        }

    }

    /**
     * Checks if document exists by vehicle, market, guid, title and language
     *
     * @param article Additional info about document
     * @return boolean
     */
    private boolean documentExists(Article article) {

        if (article == null) return false;

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        sqLiteQueryBuilder.setTables(table);

        //Build query string
        String query = "vehicle_year=? AND vehicle_brand=? AND vehicle_model=? AND market=?"
                + " AND guid=? AND title=? AND language=?";
        // String.valueOf turns a null guid into the text "null", so the query then looks for that
        // literal text rather than for SQL NULL.
        String[] queryArgs = {String.valueOf(article.vehicleYear),
                article.vehicleBrand.toUpperCase(Locale.ENGLISH),
                article.vehicleModel.toUpperCase(Locale.ENGLISH),
                article.market.toUpperCase(Locale.ENGLISH),
                String.valueOf(article.guid),
                article.title,
                article.language.toUpperCase(Locale.ENGLISH)};

        // Limit "1" stops at the first match, since only existence matters here; none of the
        // projected values are read.
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection, query, queryArgs, null, null, null, "1");

        // A null cursor is treated the same as no match, so the document is then inserted.
        if (cursor == null) {
            return false;
        } else if (cursor.moveToFirst()) {

            // The cursor is closed on both the found and the not-found path before returning.
            cursor.close();
            return true;
        }

        cursor.close();
        return false;

    }

    /**
     * Finds documents cached.
     *
     * @param vehicleYear  Vehicle year
     * @param vehicleBrand Vehicle brand
     * @param vehicleModel Vehicle model
     * @param language     Language
     * @param market       Market
     * @return list of documents
     */
    public ArrayList<Article> findDocuments(int vehicleYear, String vehicleBrand,
                                            String vehicleModel, String language, String market) {
        ArrayList<Article> list = new ArrayList<>();
        String guid, resourceKey, title, icon, body, categoryTitle;
        String[] keywords, tags, relatedDocuments;

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        sqLiteQueryBuilder.setTables(table);

        // Same filter as the duplicate key minus guid and title, so this returns every document
        // cached for one vehicle, market and language. No sort order is given, so the list follows
        // whatever order SQLite yields.
        String query = "vehicle_year=? AND vehicle_brand=? AND vehicle_model=? AND market=? AND language=?";
        String[] queryArgs = {String.valueOf(vehicleYear),
                vehicleBrand.toUpperCase(Locale.ENGLISH),
                vehicleModel.toUpperCase(Locale.ENGLISH),
                market.toUpperCase(Locale.ENGLISH),
                language.toUpperCase(Locale.ENGLISH)};


        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection,
                query, queryArgs, null, null, null, null);

        // moveToFirst returns false on an empty result, so no Article is built and an empty list,
        // not null, is returned.
        if (cursor.moveToFirst()) {
            do {

                // The returned articles carry the caller's brand, model, language and market
                // exactly as passed, not the uppercased values stored in the row.
                guid = cursor.getString(cursor.getColumnIndex("guid"));
                resourceKey = cursor.getString(cursor.getColumnIndex("resource_key"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                icon = cursor.getString(cursor.getColumnIndex("icon"));

                body = cursor.getString(cursor.getColumnIndex("body"));
                categoryTitle = cursor.getString(cursor.getColumnIndex("category_title"));

                String keywordsJoined = cursor.getString(cursor.getColumnIndex("keywords"));
                // Null or empty text becomes a null array, not an empty one; otherwise "a,b"
                // splits into {"a","b"}. String.split drops trailing empty strings, so "a,b," also
                // gives two items.
                keywords = (keywordsJoined == null || keywordsJoined.isEmpty()) ? null : keywordsJoined.split(",");

                String tagsJoined = cursor.getString(cursor.getColumnIndex("tags"));
                tags = (tagsJoined == null || tagsJoined.isEmpty()) ? null : tagsJoined.split(",");

                String relatedDocsJoined = cursor.getString(cursor.getColumnIndex("related_documents"));
                relatedDocuments = (relatedDocsJoined == null || relatedDocsJoined.isEmpty()) ? null : relatedDocsJoined.split(",");


                // The content source depends only on the method's arguments, so every Article in
                // the list gets the same value.
                int contentSource = MoparApp.getContentSource(vehicleYear, vehicleBrand, vehicleModel);

                //Add document to list
                list.add(new Article(guid, vehicleYear, vehicleBrand, vehicleModel, language, market,
                        resourceKey, title, icon, keywords, tags, body, relatedDocuments, categoryTitle, contentSource));


            } while (cursor.moveToNext());

        }

        // Closed only after the loop, once every row has been copied into the list.
        cursor.close();

        return list;
    }

    /**
     * Find a document by resource key from cache
     *
     * @param resourceKey  resource key
     * @param vehicleYear  vehicle year
     * @param vehicleBrand vehicle brand
     * @param vehicleModel vehicle model
     * @param language     language
     * @param market       market
     * @return article
     */
    public Article findByResourceKey(String resourceKey, int vehicleYear,
                                     String vehicleBrand, String vehicleModel, String language, String market) {

        String guid, title, icon, body, categoryTitle;
        String[] keywords, tags, relatedDocuments;

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        sqLiteQueryBuilder.setTables(table);

        // The resource key is compared as stored with no uppercasing, so it must match in case; a
        // null key is sent as the text "null" by String.valueOf.
        String query = "vehicle_year=? AND vehicle_brand=? AND vehicle_model=? AND market=?"
                + " AND resource_key=? AND language=?";
        String[] queryArgs = {String.valueOf(vehicleYear),
                vehicleBrand.toUpperCase(Locale.ENGLISH),
                vehicleModel.toUpperCase(Locale.ENGLISH),
                market.toUpperCase(Locale.ENGLISH),
                String.valueOf(resourceKey),
                language.toUpperCase(Locale.ENGLISH)};

        // With limit "1" and no sort order, if several rows share the key for this vehicle, which
        // of them comes back is not fixed.
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection, query, queryArgs, null, null, null, "1");

        // A null cursor and an empty result both give null.
        if (cursor == null) {
            return null;
        } else if (cursor.moveToFirst()) {

            // Only guid, title, icon, body, category and the list fields come from the row; the
            // vehicle, language and market in the returned Article are the caller's arguments,
            // unchanged in case.
            guid = cursor.getString(cursor.getColumnIndex("guid"));

            title = cursor.getString(cursor.getColumnIndex("title"));
            icon = cursor.getString(cursor.getColumnIndex("icon"));

            body = cursor.getString(cursor.getColumnIndex("body"));
            categoryTitle = cursor.getString(cursor.getColumnIndex("category_title"));

            String keywordsJoined = cursor.getString(cursor.getColumnIndex("keywords"));
            keywords = (keywordsJoined == null || keywordsJoined.isEmpty()) ? null : keywordsJoined.split(",");

            String tagsJoined = cursor.getString(cursor.getColumnIndex("tags"));
            tags = (tagsJoined == null || tagsJoined.isEmpty()) ? null : tagsJoined.split(",");

            String relatedDocsJoined = cursor.getString(cursor.getColumnIndex("related_documents"));
            relatedDocuments = (relatedDocsJoined == null || relatedDocsJoined.isEmpty()) ? null : relatedDocsJoined.split(",");

            int contentSource = MoparApp.getContentSource(vehicleYear, vehicleBrand, vehicleModel);

            Article article = new Article(guid, vehicleYear, vehicleBrand, vehicleModel, language, market,
                    resourceKey, title, icon, keywords, tags, body, relatedDocuments, categoryTitle, contentSource);

            // The cursor is closed before returning the article, since the Article holds plain
            // values copied out of it.
            cursor.close();
            return article;
        }

        cursor.close();
        return null;
    }

    /**
     * Find a document by resource key with market specified from cache
     *
     * @param resourceKey resource key
     * @param language    language
     * @param market      market
     * @return article, or null if not found
     */
    public Article findByMarketResourceKey(String resourceKey, String language, String market) {

        String guid, title, icon, body, categoryTitle;
        String[] keywords, tags, relatedDocuments;

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        sqLiteQueryBuilder.setTables(table);

        // No vehicle filter, so this returns the first row with this key for the market and
        // language, whichever vehicle it was cached for.
        String query = "market=? AND resource_key=? AND language=?";
        String[] queryArgs = {market.toUpperCase(Locale.ENGLISH),
                String.valueOf(resourceKey),
                language.toUpperCase(Locale.ENGLISH)};

        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection, query, queryArgs, null, null, null, "1");

        if (cursor == null) {
            return null;
        } else if (cursor.moveToFirst()) {

            guid = cursor.getString(cursor.getColumnIndex("guid"));

            title = cursor.getString(cursor.getColumnIndex("title"));
            icon = cursor.getString(cursor.getColumnIndex("icon"));

            body = cursor.getString(cursor.getColumnIndex("body"));
            categoryTitle = cursor.getString(cursor.getColumnIndex("category_title"));

            // Vehicle year, brand and model are read from the row, so brand and model come back in
            // stored uppercase, while language and market in the returned Article are the
            // arguments as passed.
            int vehicleYear = cursor.getInt(cursor.getColumnIndex("vehicle_year"));
            String vehicleBrand = cursor.getString(cursor.getColumnIndex("vehicle_brand"));
            String vehicleModel = cursor.getString(cursor.getColumnIndex("vehicle_model"));

            String keywordsJoined = cursor.getString(cursor.getColumnIndex("keywords"));
            keywords = (keywordsJoined == null || keywordsJoined.isEmpty()) ? null : keywordsJoined.split(",");

            String tagsJoined = cursor.getString(cursor.getColumnIndex("tags"));
            tags = (tagsJoined == null || tagsJoined.isEmpty()) ? null : tagsJoined.split(",");

            String relatedDocsJoined = cursor.getString(cursor.getColumnIndex("related_documents"));
            relatedDocuments = (relatedDocsJoined == null || relatedDocsJoined.isEmpty()) ? null : relatedDocsJoined.split(",");
            // The content source is computed from the vehicle found in the row, not from any
            // argument.
            int contentSource = MoparApp.getContentSource(vehicleYear, vehicleBrand, vehicleModel);

            Article article = new Article(guid, vehicleYear, vehicleBrand, vehicleModel, language, market,
                    resourceKey, title, icon, keywords, tags, body, relatedDocuments, categoryTitle, contentSource);

            //Close cursor
            cursor.close();

            return article;
        }

        cursor.close();
        return null;
    }

    /**
     * Find a document by guid
     *
     * @param guid         guid of document
     * @param vehicleYear  Vehicle year
     * @param vehicleBrand Vehicle Brand
     * @param vehicleModel Vehicle Model
     * @param language     Language
     * @param market       Market
     * @return article, or null if not found
     */
    public Article findByGuid(String guid, int vehicleYear, String vehicleBrand, String vehicleModel, String language, String market) {

        String resourceKey, title, icon, body, categoryTitle;
        String[] keywords, tags, relatedDocuments;

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        sqLiteQueryBuilder.setTables(table);

        // Keyed on guid within one vehicle, market and language; title is not part of this match,
        // unlike in documentExists, so if several rows share the guid with different titles only
        // the first one found is returned.
        String query = "vehicle_year=? AND vehicle_brand=? AND vehicle_model=? AND market=?"
                + " AND guid=? AND language=?";
        String[] queryArgs = {String.valueOf(vehicleYear),
                vehicleBrand.toUpperCase(Locale.ENGLISH),
                vehicleModel.toUpperCase(Locale.ENGLISH),
                market.toUpperCase(Locale.ENGLISH),
                String.valueOf(guid),
                language.toUpperCase(Locale.ENGLISH)};

        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection, query, queryArgs, null, null, null, "1");

        if (cursor == null) {
            return null;
        } else if (cursor.moveToFirst()) {

            // resource_key is read from the row here because guid, not the resource key, is the
            // input.
            resourceKey = cursor.getString(cursor.getColumnIndex("resource_key"));
            title = cursor.getString(cursor.getColumnIndex("title"));
            icon = cursor.getString(cursor.getColumnIndex("icon"));

            body = cursor.getString(cursor.getColumnIndex("body"));
            categoryTitle = cursor.getString(cursor.getColumnIndex("category_title"));

            String keywordsJoined = cursor.getString(cursor.getColumnIndex("keywords"));
            keywords = (keywordsJoined == null || keywordsJoined.isEmpty()) ? null : keywordsJoined.split(",");

            String tagsJoined = cursor.getString(cursor.getColumnIndex("tags"));
            tags = (tagsJoined == null || tagsJoined.isEmpty()) ? null : tagsJoined.split(",");

            String relatedDocsJoined = cursor.getString(cursor.getColumnIndex("related_documents"));
            relatedDocuments = (relatedDocsJoined == null || relatedDocsJoined.isEmpty()) ? null : relatedDocsJoined.split(",");

            int contentSource = MoparApp.getContentSource(vehicleYear, vehicleBrand, vehicleModel);

            Article article = new Article(guid, vehicleYear, vehicleBrand, vehicleModel, language, market,
                    resourceKey, title, icon, keywords, tags, body, relatedDocuments, categoryTitle, contentSource);


            cursor.close();

            return article;
        }

        cursor.close();
        return null;
    }

    /**
     * Removes vehicle documents from cache
     *
     * @param vehicleYear  Vehicle year
     * @param vehicleBrand Vehicle brand
     * @param vehicleModel Vehicle model
     * @param language     Language
     * @param market       Market
     * @return number of deleted rows
     */
    public int deleteVehicleDocuments(int vehicleYear, String vehicleBrand, String vehicleModel,
                                      String language, String market) {
        // Same five-field filter and uppercasing as findDocuments, so this removes exactly the
        // rows that call would list for the same arguments.
        String whereClause = "vehicle_year =? AND vehicle_brand =? AND vehicle_model =? AND market =? AND language =?";

        String[] whereArgs = {String.valueOf(vehicleYear),
                vehicleBrand.toUpperCase(Locale.ENGLISH),
                vehicleModel.toUpperCase(Locale.ENGLISH),
                market.toUpperCase(Locale.ENGLISH),
                language.toUpperCase(Locale.ENGLISH)};
        // The count comes from the inherited delete, which receives the clause and arguments
        // unchanged.
        int rowsAffected = this.delete(contentUri, whereClause, whereArgs);

        return rowsAffected;
    }

    /**
     * Removes all documents from cache
     *
     * @return number of deleted rows
     */
    public int deleteAll() {
        // No where clause or arguments are given, so no filter limits which rows the inherited
        // delete removes.
        return this.delete(contentUri, null, null);
    }

}
