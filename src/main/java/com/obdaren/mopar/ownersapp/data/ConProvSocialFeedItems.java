/*
 * Stores social feed posts in a SQLite table keyed by a string id, tagged with an int source and
 * brand. insertItem writes one post per row. getItemsByBrand reads back all posts of one source
 * and brand, newest first. deleteBySource removes one source's posts.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class ConProvSocialFeedItems extends StringKeyContentProvider {
	
	public static final String[] columns = new String[] {"_id", "source", "brand",
		"c_image", "c_title", "created_at", "c_link",
		"c_video", "c_time"};
	
	private static String authority;
	public static Uri contentUri;
	
	@Override
	protected void initialize() {
		authority = getContext().getPackageName() + ".data.moparsocialfeeditemscontentprovider";
    	contentUri = Uri.parse("content://" + authority + "/statuses"); 
    	uriMatcher.addURI(authority, "statuses", 10);
    	uriMatcher.addURI(authority, "statuses/#", 20);
    	// No key column is set here, unlike the other providers.
    	table = "mopar_feed_items_table";
    	projection = columns;
	}
	
	/**
	 * Returns an empty list when nothing matches; source and brand come from the arguments rather
	 * than from the row.
	 */
	public ArrayList<FeedItem> getItemsByBrand(int brand, int source) {
		ArrayList<FeedItem> items = new ArrayList<FeedItem>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(table);
		// Both values are ints, so the quoted literals hold only digits and an optional minus
		// sign.
		String whereClause = "source='" + source + "' AND brand='" + brand + "'";
		Cursor cur = sqlBuilder.query(db, projection, whereClause, null,
				null, null, "created_at DESC", null);
		if (cur.moveToFirst()) {
			do {
				FeedItem item = new FeedItem();
				item.fbId = cur.getString(cur.getColumnIndex("_id"));
				item.source = source;
				item.brand = brand;
				item.image = cur.getString(cur.getColumnIndex("c_image"));
				item.title = cur.getString(cur.getColumnIndex("c_title"));
				item.createdAt = cur.getLong(cur.getColumnIndex("created_at"));
				item.link = cur.getString(cur.getColumnIndex("c_link"));
				item.video = cur.getString(cur.getColumnIndex("c_video"));
				item.time = cur.getString(cur.getColumnIndex("c_time"));
				items.add(item);
			} while (cur.moveToNext());
		}
		cur.close();
		return items;
	}
	
	public Uri insertItem(FeedItem item) {
        ContentValues values = new ContentValues();
        // Each getter's value is stored as is, and a null getter leaves SQL NULL in that column.
        values.put("_id", item.getFbId() == null ? null : item.getFbId());
        values.put("source", item.getSource() == null ? null : item.getSource());
        values.put("brand", item.getBrand() == null ? null : item.getBrand());
        values.put("c_image", item.getImage() == null ? null : item.getImage());
        values.put("c_title", item.getTitle() == null ? null : item.getTitle());
        values.put("created_at", item.getCreatedAt() == null ? null : item.getCreatedAt());
        values.put("c_link", item.getLink() == null ? null : item.getLink());
        values.put("c_video", item.getVideo() == null ? null : item.getVideo());
        // The c_time column is filled from getTime2, and getItemsByBrand reads it back into
        // item.time.
        values.put("c_time", item.getTime2() == null ? null : item.getTime2());

        return insert(ConProvSocialFeedItems.contentUri, values);
    }
	
	/**
	 * Removes every post of the given source across all brands and returns the number deleted.
	 */
	public int deleteBySource(int source) {
        String[] selectionArgs = {Integer.toString(source)};
        return delete(contentUri, "source=?", selectionArgs);
	}
}
