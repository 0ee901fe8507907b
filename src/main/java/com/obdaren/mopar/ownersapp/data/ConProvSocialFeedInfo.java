/*
 * Caches per-brand social network links in a SQLite table with an int key. save writes every field
 * of a BrandSocial as one row, and update changes one column of a row. getInfoByBrand rebuilds a
 * BrandSocial from the first matching row whose type is 1, and deleteAll empties the table. The
 * column names read in getInfoByBrand must stay in step with those written in save and listed in
 * columns.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ConProvSocialFeedInfo extends IntKeyContentProvider {
	
	/**
	 * Besides the id, type, brand, year and model, each of seven networks has a raw, resolved and
	 * display URL column.
	 */
	public static final String[] columns = new String[] {"_id", "type", "brand",
		"year", "model", "blog_raw_url", "blog_resolved_url", "blog_display_url", 
	    "twitter_raw_url", "twitter_resolved_url", "twitter_display_url",
	    "facebook_raw_url", "facebook_resolved_url", "facebook_display_url",
	    "youtube_raw_url", "youtube_resolved_url", "youtube_display_url",
	    "flickr_raw_url", "flickr_resolved_url", "flickr_display_url",
	    "goog_plus_raw_url", "goog_plus_resolved_url", "goog_plus_display_url",
	    "instagram_raw_url", "instagram_resolved_url", "instagram_display_url"};
	
	private static String authority;
	public static Uri contentUri;
	
	@Override
	protected void initialize() {
		// Set once in initialize; contentUri stays null until the provider is created.
		authority = getContext().getPackageName() + ".data.moparsocialfeedinfocontentprovider";
    	contentUri = Uri.parse("content://" + authority + "/statuses"); 
    	// Code 10 is the whole table and code 20 a single row with a numeric id.
    	uriMatcher.addURI(authority, "statuses", 10);
    	uriMatcher.addURI(authority, "statuses/#", 20);
    	idColumn = "_id";
    	table = "mopar_social_feed_info_table";
    	projection = columns;
	}
	
	/**
	 * Builds one row from every BrandSocial field and inserts it through the base provider's
	 * insert, returning the URI that insert produces.
	 */
	public Uri save(BrandSocial info) {
        ContentValues values = new ContentValues();
        // The row id is taken from info.vehicleId instead of being assigned by the database.
        values.put("_id", info.vehicleId);
        values.put("type", info.sourceType);
        values.put("brand", info.brandName);
        values.put("year", info.year);
        values.put("model", info.model);
        values.put("blog_raw_url", info.blogUrl);
        values.put("blog_resolved_url", info.blogResolvedUrl);
        values.put("blog_display_url", info.blogDisplayUrl);
        values.put("twitter_raw_url", info.twitterUrl);
        values.put("twitter_resolved_url", info.twitterResolvedUrl);
        values.put("twitter_display_url", info.twitterDisplayUrl);
        values.put("facebook_raw_url", info.facebookUrl);
        values.put("facebook_resolved_url", info.facebookResolvedUrl);
        values.put("facebook_display_url", info.facebookDisplayUrl);
        values.put("youtube_raw_url", info.youtubeUrl);
        values.put("youtube_resolved_url", info.youtubeResolvedUrl);
        values.put("youtube_display_url", info.youtubeDisplayUrl);
        values.put("flickr_raw_url", info.flickrUrl);
        values.put("flickr_resolved_url", info.flickrResolvedUrl);
        values.put("flickr_display_url", info.flickrDisplayUrl);
        values.put("goog_plus_raw_url", info.googPlusRawUrl);
        values.put("goog_plus_resolved_url", info.googPlusResolvedUrl);
        values.put("goog_plus_display_url", info.googPlusDisplayUrl);
        values.put("instagram_raw_url", info.instagramRawUrl);
        values.put("instagram_resolved_url", info.instagramResolvedUrl);
        values.put("instagram_display_url", info.instagramDisplayUrl);

        return insert(ConProvSocialFeedInfo.contentUri, values);
    }
	
	/**
	 * Sets a single column of the row whose _id equals id to a string value and returns the number
	 * of rows changed. The column must be one of columns, e.g. update(4, "blog_display_url",
	 * value) touches only that field of row 4.
	 */
	public int update(int id, String column, String value) {
        String[] selectionArgs = {Integer.toString(id)};
        ContentValues values = new ContentValues();
        values.put(column, value);
        return update(ConProvSocialFeedInfo.contentUri, values, "_id=?", selectionArgs);
	}
	
	/**
	 * Returns null when brand is null or no row matches; otherwise only the first matching row is
	 * read.
	 */
	public BrandSocial getInfoByBrand(String brand) {
		BrandSocial info = null;
		if (null != brand) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
			sqlBuilder.setTables(table);
			// Only rows with type 1 are searched, so rows saved with another sourceType are never
			// returned here, while brand is passed as a bound argument.
			String whereClause = "type='1' AND brand=?";
			Cursor cur = sqlBuilder.query(db, projection, whereClause, new String[] {brand}, null, null, null, null);
			// The null check guards the query result; the cursor is closed on every non-null path
			// before returning.
			if (null != cur) {
				if (cur.moveToFirst()) {
					info = new BrandSocial();
	            	// The id is read back into vehicleId, the same field that save uses for _id.
	            	info.vehicleId = cur.getInt(cur.getColumnIndex("_id"));
	            	info.sourceType = cur.getInt(cur.getColumnIndex("type"));
	            	info.brandName = cur.getString(cur.getColumnIndex("brand"));
	            	info.year = cur.getInt(cur.getColumnIndex("year"));
	            	info.model = cur.getString(cur.getColumnIndex("model"));
	            	info.blogUrl = cur.getString(cur.getColumnIndex("blog_raw_url"));
	            	info.blogResolvedUrl = cur.getString(cur.getColumnIndex("blog_resolved_url"));
	            	info.blogDisplayUrl = cur.getString(cur.getColumnIndex("blog_display_url"));
	            	info.twitterUrl = cur.getString(cur.getColumnIndex("twitter_raw_url"));
	            	info.twitterResolvedUrl = cur.getString(cur.getColumnIndex("twitter_resolved_url"));
	            	info.twitterDisplayUrl = cur.getString(cur.getColumnIndex("twitter_display_url"));
	            	info.facebookUrl = cur.getString(cur.getColumnIndex("facebook_raw_url"));
	            	info.facebookResolvedUrl = cur.getString(cur.getColumnIndex("facebook_resolved_url"));
	            	info.facebookDisplayUrl = cur.getString(cur.getColumnIndex("facebook_display_url"));
	            	info.youtubeUrl = cur.getString(cur.getColumnIndex("youtube_raw_url"));
	            	info.youtubeResolvedUrl = cur.getString(cur.getColumnIndex("youtube_resolved_url"));
	            	info.youtubeDisplayUrl = cur.getString(cur.getColumnIndex("youtube_display_url"));
	            	info.flickrUrl = cur.getString(cur.getColumnIndex("flickr_raw_url"));
	            	info.flickrResolvedUrl = cur.getString(cur.getColumnIndex("flickr_resolved_url"));
	            	info.flickrDisplayUrl = cur.getString(cur.getColumnIndex("flickr_display_url"));
	            	info.googPlusRawUrl = cur.getString(cur.getColumnIndex("goog_plus_raw_url"));
	            	info.googPlusResolvedUrl = cur.getString(cur.getColumnIndex("goog_plus_resolved_url"));
	            	info.googPlusDisplayUrl = cur.getString(cur.getColumnIndex("goog_plus_display_url"));
	            	info.instagramRawUrl = cur.getString(cur.getColumnIndex("instagram_raw_url"));
	            	info.instagramResolvedUrl = cur.getString(cur.getColumnIndex("instagram_resolved_url"));
	            	info.instagramDisplayUrl = cur.getString(cur.getColumnIndex("instagram_display_url"));
				}
				cur.close();
			}
		}
        return info;
	}
	
	/**
	 * Passing no selection removes every row and returns the count removed.
	 */
	public int deleteAll() {
		return delete(contentUri, null, null);
	}
}
