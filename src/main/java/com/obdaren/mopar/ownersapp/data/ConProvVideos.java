/*
 * Keeps video entries per vehicle in mopar_videos_table, keyed by vehicle year, brand, model,
 * language and market plus the video URL. initialize sets the authority, contentUri, table and
 * column list before any helper is used. Brand, model, language and market are uppercased with the
 * English locale both when stored and when queried, so input such as "Abc" finds rows saved as
 * "ABC". Reads query the database directly; inserts and updates go through the inherited provider
 * methods on contentUri.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obdaren.mopar.ownersapp.common.VideoItem;

import java.util.ArrayList;
import java.util.Locale;

public class ConProvVideos extends IntKeyContentProvider {

	public static final String[] columns = new String[] {
		"_id", "url", "guid", "type", "file", "size",
			"length", "title", "thumbnail", "vehicle_year",
			"vehicle_brand", "vehicle_model", "language", "market" };

	private static String authority;
	public static Uri contentUri;

	@Override
	protected void initialize() {
		// The URI scheme matches the vehicles provider, but the authority differs, so the two sets
		// of patterns stay apart in the shared uriMatcher.
		authority = getContext().getPackageName() + ".data.moparvideoscontentprovider";
		contentUri = Uri.parse("content://" + authority + "/statuses");
		uriMatcher.addURI(authority, "statuses", 10);
		uriMatcher.addURI(authority, "statuses/#", 20);

		idColumn = "_id";
		table = "mopar_videos_table";
		projection = columns;
	}

	/**
	 * brand, model, market and language must be non-null because they are uppercased. Returns null
	 * only if the query gives no cursor, and an empty list when nothing matches.
	 */
	public ArrayList<VideoItem> getVideosForVehicle(int year, String brand, String model, String language, String market) {

		// returns all videos for given vehicle
		ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);

		String where = "vehicle_year=? AND " +
			"vehicle_brand=? AND " +
			"vehicle_model=? AND " +
			"market=? AND " +
			"language=?";
		// The arguments follow the where clause, with market before language, although the method
		// takes those two in the opposite order.
		String[] whereArgs = new String[] {
			String.valueOf(year), brand.toUpperCase(Locale.ENGLISH), model.toUpperCase(Locale.ENGLISH),
			market.toUpperCase(Locale.ENGLISH), language.toUpperCase(Locale.ENGLISH) };
		Cursor cursor = queryBuilder.query(db, projection, where, whereArgs, null, null, null, null);

		if (cursor == null)
			return null;

		if (cursor.moveToFirst()) {
			do {

				VideoItem video = new VideoItem();
				video.id = cursor.getInt(cursor.getColumnIndex("_id"));
				video.url = cursor.getString(cursor.getColumnIndex("url"));
				video.guid = cursor.getString(cursor.getColumnIndex("guid"));
				video.type = cursor.getString(cursor.getColumnIndex("type"));
				video.file = cursor.getString(cursor.getColumnIndex("file"));
				video.size = cursor.getLong(cursor.getColumnIndex("size"));
				video.length = cursor.getInt(cursor.getColumnIndex("length"));
				video.title = cursor.getString(cursor.getColumnIndex("title"));
				video.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
				video.vehicleYear = cursor.getInt(cursor.getColumnIndex("vehicle_year"));
				video.vehicleBrand = cursor.getString(cursor.getColumnIndex("vehicle_brand"));
				video.vehicleModel = cursor.getString(cursor.getColumnIndex("vehicle_model"));
				video.language = cursor.getString(cursor.getColumnIndex("language"));
				video.market = cursor.getString(cursor.getColumnIndex("market"));

				videos.add(video);

			}
			while (cursor.moveToNext());
		}

		cursor.close();

		return videos;
	}

	/**
	 * Matches url exactly and returns the first row's video, or null when none matches.
	 */
	public VideoItem getVideoByUrl(String url) {

		VideoItem video = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);

		String where = "url=?";
		Cursor cursor = queryBuilder.query(db, projection, where, new String[] { url }, null, null, null, null);

		if (cursor.moveToFirst()) {

			video = new VideoItem();
			video.id = cursor.getInt(cursor.getColumnIndex("_id"));
			video.url = cursor.getString(cursor.getColumnIndex("url"));
			video.guid = cursor.getString(cursor.getColumnIndex("guid"));
			video.type = cursor.getString(cursor.getColumnIndex("type"));
			video.file = cursor.getString(cursor.getColumnIndex("file"));
			video.size = cursor.getLong(cursor.getColumnIndex("size"));
			video.length = cursor.getInt(cursor.getColumnIndex("length"));
			video.title = cursor.getString(cursor.getColumnIndex("title"));
			video.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
			video.vehicleYear = cursor.getInt(cursor.getColumnIndex("vehicle_year"));
			video.vehicleBrand = cursor.getString(cursor.getColumnIndex("vehicle_brand"));
			video.vehicleModel = cursor.getString(cursor.getColumnIndex("vehicle_model"));
			video.language = cursor.getString(cursor.getColumnIndex("language"));
			video.market = cursor.getString(cursor.getColumnIndex("market"));
		}

		cursor.close();

		return video;
	}

	/**
	 * _id is not put into the values, so the key is not chosen here. vehicleBrand, vehicleModel,
	 * language and market must be non-null because they are uppercased.
	 */
	public Uri insertVideo(VideoItem video) {

		ContentValues values = new ContentValues();
		values.put("url", video.url);
		values.put("guid", video.guid);
		values.put("type", video.type);
		values.put("file", video.file);
		values.put("size", video.size);
		values.put("length", video.length);
		values.put("title", video.title);
		values.put("thumbnail", video.thumbnail);
		values.put("vehicle_year", video.vehicleYear);
		values.put("vehicle_brand", video.vehicleBrand.toUpperCase(Locale.ENGLISH));
		values.put("vehicle_model", video.vehicleModel.toUpperCase(Locale.ENGLISH));
		values.put("language", video.language.toUpperCase(Locale.ENGLISH));
		values.put("market", video.market.toUpperCase(Locale.ENGLISH));

		return insert(contentUri, values);
	}

	/**
	 * Changes only the file column. The row is found by the uppercased vehicle key plus the exact
	 * url, matching how insertVideo stored it. A null video or file returns 0 without touching the
	 * table.
	 */
	public int updateVideo(VideoItem video) {

		if (video == null || video.file == null)
			return 0;

		// returns number of rows updated (should be 0 or 1)

		String[] selectionArgs = new String[] {
			Integer.toString(video.vehicleYear), video.vehicleBrand.toUpperCase(Locale.ENGLISH),
			video.vehicleModel.toUpperCase(Locale.ENGLISH), video.market.toUpperCase(Locale.ENGLISH),
			video.language.toUpperCase(Locale.ENGLISH), video.url };
		ContentValues values = new ContentValues();
		values.put("file", video.file);

		String selection = "vehicle_year=? AND vehicle_brand=? AND vehicle_model=? AND "
			+ "market=? AND language=? AND url=?";

		int rowUpdated = update(contentUri, values, selection, selectionArgs);
		return rowUpdated;
	}

	/**
	 * A null selection removes every video row.
	 */
	public int deleteAll() {
		return delete(contentUri, null, null);
	}

}
