/*
 * Defines the local table names and SQL layouts and builds them in two ways: createTables lays
 * down the full current schema on an empty database, and upgradeTables brings an older database
 * forward step by step to DBVERSION. MoparDatabaseHelper passes DBVERSION to SQLiteOpenHelper and
 * routes its onCreate and onUpgrade callbacks to these two methods, so the table constants here
 * are the shared names other code queries by. A new column or table in createTables needs a
 * matching step in upgradeTables, guarded by the last version that lacked it. DBVERSION must also
 * be raised so that step runs on existing installs.
 */
package com.obdaren.mopar.ownersapp.data;

import android.database.sqlite.SQLiteDatabase;

import com.obdaren.mopar.ownersapp.MoparApp;

/**
 * Provides for defining the local database schema and versioning schema changes.
 */
public class DatabaseSchema {

	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file and calls
	 * upgradeTables with the stored value as oldVersion whenever that value is lower, so raising
	 * this number is what makes the upgrade blocks below run.
	 */
	public static final int DBVERSION = 14;

	public static final String TABLE_VEHICLES = "mopar_vehicles_table";
	public static final String TABLE_BRANDS = "mopar_brands_table";
	public static final String TABLE_FEED_ITEMS = "mopar_feed_items_table";
	public static final String TABLE_SOCIAL_FEED_INFO = "mopar_social_feed_info_table";
	public static final String TABLE_BOOKMARKS = "mopar_bookmark_table";
	public static final String TABLE_VIDEOS = "mopar_videos_table";
	public static final String TABLE_IMAGES = "mopar_images_table";
	public static final String TABLE_BUNDLE_TIMESTAMPS = "mopar_bundle_timestamps_table";
	public static final String TABLE_INSURANCE = "mopar_insurance_table";
	public static final String TABLE_ACCIDENT_VEHICLES = "mopar_accident_vehicles_table";
	public static final String TABLE_ACCIDENT_PEOPLE = "mopar_accident_people_table";
	public static final String TABLE_ACCIDENT = "mopar_accident_table";
	public static final String TABLE_CATEGORIES = "mopar_categories_table";
	public static final String TABLE_DOCUMENTS = "mopar_documents_table";
	public static final String TABLE_CHECKLISTS = "mopar_checklists_table";
	public static final String TABLE_MAINTENANCE = "mopar_maintenance_table";

	public static final String TABLE_DEALERS = "mopar_dealer_table";
	public static final String TABLE_RATINGS = "mopar_rating_table";

	/**
	 * Single-column projection that selects the largest created_at value, for use as the columns
	 * argument of an aggregate query.
	 */
	public static final String[] maxCreatedAtColumns = {"max(created_at)"};
	/**
	 * Evaluates to " LIMIT 50"; the leading space lets it be appended directly to the end of an
	 * SQL string.
	 */
	public static final String limitClause = " LIMIT " + String.valueOf(50);

	/**
	 * Meant for a database with no tables: it creates all eighteen tables at the current version
	 * in one pass, and each plain create table throws if its table already exists. The column
	 * lists here must match what upgradeTables produces, because fresh and upgraded installs are
	 * read by the same code.
	 */
	public static void createTables(final SQLiteDatabase db) {
		//region Create Content Data Tables

		String sqlcode = "create table " + TABLE_FEED_ITEMS + " (_id text primary key, " +
				"source int, brand int, c_image text, c_title text, created_at int, " +
				"c_link text, c_video text, c_time text)";
		db.execSQL(sqlcode);

		// An "int primary key" column does not alias SQLite's rowid, so callers supply each _id,
		// and inserting an _id that is already present violates the primary key constraint.
		sqlcode = "create table " + TABLE_DEALERS + " (_id int primary key, " +
				"address text, city text, latitude text, longitude text, " +
				"name text, state text, zip text)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_VEHICLES + " (_id int primary key, " +
				"selected int, status int, " +
				"package_size int, brand text, brand_display text, " +
				"model text, model_display text, year int, " +
				"market text, language text, hero_shot text, " +
				"hero_shot_thumb text, accessories text, support text, " +
				"version int, version_force int, download_progress int, " +
				"timestamp int, hero_shot_file text, " +
				"pers_hero_shot_file text, vin text, " +
				"nickname text, trim text, own_status int, " +
				"start_date int, lease_months int, lease_allowed_miles int, " +
				"purchase_miles int, current_miles int, assigned_dealer_name text, " +
				"user_id text, " +
				"customer_id text, user_photo text, last_mileage_update int, " +
				"jeep_wave_eligible int)";
		db.execSQL(sqlcode);

		// "integer primary key autoincrement" makes _id the rowid, so SQLite assigns it on insert
		// and, because of autoincrement, never reuses the id of a deleted row.
		sqlcode = "create table " + TABLE_BOOKMARKS + " (_id integer primary key autoincrement, " +
				"c_resource_key text, c_vehicle_id int)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_RATINGS + " (_id integer primary key autoincrement, " +
				"c_resource_key text, c_guid text, c_vehicle_id int, c_rating int)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_SOCIAL_FEED_INFO + " (_id int primary key, type int, " +
				"brand text, year int, model text, blog_raw_url text, blog_resolved_url text, blog_display_url text, " +
				"twitter_raw_url text, twitter_resolved_url text, twitter_display_url text, " +
				"facebook_raw_url text, facebook_resolved_url text, facebook_display_url text, " +
				"youtube_raw_url text, youtube_resolved_url text, youtube_display_url text, " +
				"flickr_raw_url text, flickr_resolved_url text, flickr_display_url text, " +
				"goog_plus_raw_url text, goog_plus_resolved_url text, goog_plus_display_url text, " +
				"instagram_raw_url text, instagram_resolved_url text, instagram_display_url text)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_BRANDS + " (_id int primary key, selected int, status int, " +
				"package_size int, brand text, brand_display text, model text, model_display text, " +
				"year int, market text, language text, hero_shot text, hero_shot_thumb text, " +
				"accessories text, support text, version int, version_force int, download_progress int, " +
				"timestamp int, hero_shot_file text, gear text)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_VIDEOS + " (_id integer primary key autoincrement, " +
				"url text, guid text, type text, file text, size int, length int, title text, thumbnail text, " +
				"vehicle_year int, vehicle_brand text, vehicle_model text, language text, market text)";
		db.execSQL(sqlcode);

		sqlcode = "create table "  + TABLE_IMAGES + " (_id integer primary key autoincrement, " +
				"url text, file text, brand text, type int, etag text, last_modified text, top int, bottom int)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_BUNDLE_TIMESTAMPS + " (_id int primary key, type int, brand text, " +
				"model text, year int, timestamp text, downloaded int)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_INSURANCE + " (_id integer primary key autoincrement, " +
				"card_image text, name text, address text, address2 text, city text, state text, zip text, " +
				"policy_number text, effective_date text, expiration_date text, year_make_model text, vin text)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_ACCIDENT_VEHICLES + " (_id integer primary key autoincrement, " +
				"nickname text, year_make_model text, car_image text, insurance text, insurance_image text, " +
				"plate text, plate_image text)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_ACCIDENT_PEOPLE + " (_id integer primary key autoincrement, " +
				"name text, role text, license text, license_image text, address text, phone_number text, email text)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_ACCIDENT + " (_id integer primary key autoincrement, " +
				"address text, map_image text, latitude real, longitude real, images text, description text)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_CATEGORIES + " (_id integer primary key autoincrement, " +
				"guid text, vehicle_year int, vehicle_brand text, vehicle_model text, " +
				"language text, market text, title text, resource_key text, " +
				"documents text, subcategories text)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_DOCUMENTS + " (_id integer primary key autoincrement, " +
				"guid text, vehicle_year int, vehicle_brand text, vehicle_model text, " +
				"language text, market text, title text, icon text, resource_key text, " +
				"keywords text, tags text, body text, related_documents text, category_title text)";
		db.execSQL(sqlcode);

		sqlcode = "create table " + TABLE_CHECKLISTS + " (_id integer primary key autoincrement, " +
				"guid text, vehicle_year int, vehicle_brand text, vehicle_model text, " +
				"language text, market text, title text, resource_key text, " +
				"documents text, subcategories text)";
		db.execSQL(sqlcode);

		// Maintenance rows, like feed items, use a text _id, so the caller must provide a unique
		// string key for each record.
		sqlcode = "create table " + TABLE_MAINTENANCE + " (_id text primary key, " +
				"vin text, serviceId text, date integer, mileage integer, " +
				"shop text, location text, servicesPerformed text, serviceDescriptions text, " +
				"photos text, notes text, isEditable integer)";
		db.execSQL(sqlcode);

		//endregion

	}

	/**
	 * Applies every schema step between oldVersion and the current version through a chain of
	 * independent if blocks, each guarded by the last version that lacked its change, so an old
	 * database falls through all later blocks in order. For example, oldVersion 11 runs the 11, 12
	 * and 13 blocks, while oldVersion 13 runs only the last one. SQLiteOpenHelper wraps onUpgrade
	 * in a transaction, so an exception from any statement rolls back every step and leaves the
	 * stored version unchanged.
	 */
	public static void upgradeTables(final SQLiteDatabase db, int oldVersion, int newVersion) {

		// Databases at version 9 or below get the brands and videos tables created here already in
		// their final form, gear column included. This is why the version 13 block skips adding
		// gear when oldVersion is 9 or less.
		if (oldVersion <= 9) {
			db.execSQL("create table " + TABLE_BRANDS + " (_id int primary key, selected int, status int, " +
					"package_size int, brand text, brand_display text, model text, model_display text, " +
					"year int, market text, language text, hero_shot text, hero_shot_thumb text, " +
					"accessories text, support text, version int, version_force int, download_progress int, " +
					"timestamp int, hero_shot_file text, gear text)");
			db.execSQL("create table " + TABLE_VIDEOS + " (_id integer primary key autoincrement, " +
					"url text, guid text, type text, file text, size int, length int, title text, " +
					"thumbnail text, vehicle_year int, vehicle_brand text, vehicle_model text, " +
					"language text, market text)");
		} else if (oldVersion <= 10) {
			// Reached only when oldVersion is exactly 10, where the videos table exists without
			// these eight columns. SQLite's ALTER TABLE ADD adds one column per statement, hence
			// the separate calls.
			db.execSQL("ALTER TABLE " + TABLE_VIDEOS + " ADD length int");
			db.execSQL("ALTER TABLE " + TABLE_VIDEOS + " ADD title text");
			db.execSQL("ALTER TABLE " + TABLE_VIDEOS + " ADD thumbnail text");
			db.execSQL("ALTER TABLE " + TABLE_VIDEOS + " ADD vehicle_year int");
			db.execSQL("ALTER TABLE " + TABLE_VIDEOS + " ADD vehicle_brand text");
			db.execSQL("ALTER TABLE " + TABLE_VIDEOS + " ADD vehicle_model text");
			db.execSQL("ALTER TABLE " + TABLE_VIDEOS + " ADD language text");
			db.execSQL("ALTER TABLE " + TABLE_VIDEOS + " ADD market text");
		}

		// Runs for versions 9 and 10 alike and creates nine tables, ending with the bundle
		// timestamps table.
		if (oldVersion <= 10) {
			db.execSQL("create table " + TABLE_IMAGES + " (_id integer primary key autoincrement, " +
					"url text, file text, brand text, type int, etag text, last_modified text, top int, bottom int)");
			db.execSQL("create table " + TABLE_INSURANCE + " (_id integer primary key " +
					"autoincrement, " +
					"card_image text, name text, address text, address2 text, city text, state text, zip text, " +
					"policy_number text, effective_date text, expiration_date text, year_make_model text, vin text)");
			db.execSQL("create table " + TABLE_ACCIDENT_VEHICLES + " (_id integer primary key " +
					"autoincrement, " +
					"nickname text, year_make_model text, car_image text, insurance text, insurance_image text, " +
					"plate text, plate_image text)");
			db.execSQL("create table " + TABLE_ACCIDENT_PEOPLE + " (_id integer primary key " +
					"autoincrement, " +
					"name text, role text, license text, license_image text, address text, phone_number text, email text)");
			db.execSQL("create table " + TABLE_ACCIDENT + " (_id integer primary key " +
					"autoincrement, " +
					"address text, map_image text, latitude real, longitude real, images text, description text)");
			db.execSQL("create table " + TABLE_CATEGORIES + " (_id integer primary key " +
					"autoincrement, " +
					"guid text, vehicle_year int, vehicle_brand text, vehicle_model text, " +
					"language text, market text, title text, resource_key text, " +
					"documents text, subcategories text)");
			db.execSQL("create table " + TABLE_DOCUMENTS + " (_id integer primary key " +
					"autoincrement, " +
					"guid text, vehicle_year int, vehicle_brand text, vehicle_model text, " +
					"language text, market text, title text, icon text, resource_key text, " +
					"keywords text, tags text, body text, related_documents text, category_title text)");
			db.execSQL("create table " + TABLE_CHECKLISTS + " (_id integer primary key " +
					"autoincrement, " +
					"guid text, vehicle_year int, vehicle_brand text, vehicle_model text, " +
					"language text, market text, title text, resource_key text, " +
					"documents text, subcategories text)");

			db.execSQL("create table " + TABLE_BUNDLE_TIMESTAMPS + " (_id int primary key, " +
					"type int, brand text, model text, year int, timestamp text, downloaded int)");
		}

		// Adds fourteen vehicle columns at the end of the table. Existing rows get NULL in each
		// one, so reading code must tolerate NULL in these fields on upgraded databases. The
		// vehicles table is never created in this method, so it must already exist in any database
		// being upgraded.
		if (oldVersion <=11) {
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD pers_hero_shot_file text");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD vin text");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD nickname text");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD trim text");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD own_status int");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD start_date int");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD lease_months int");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD lease_allowed_miles int");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD purchase_miles int");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD current_miles int");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD assigned_dealer_name text");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD user_id text");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD user_photo text");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD last_mileage_update int");

			db.execSQL("create table " + TABLE_MAINTENANCE + " (_id text primary key, " +
					"vin text, serviceId text, date integer, mileage integer, " +
					"shop text, location text, servicesPerformed text, serviceDescriptions text, " +
					"photos text, notes text, isEditable integer)");
		}

		// Runs for every oldVersion up to 12, so a database at version 9 reaches this after all
		// the earlier blocks and ends with every vehicle column that createTables declares.
		if (oldVersion <= 12) {
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD customer_id int");
			db.execSQL("ALTER TABLE " + TABLE_VEHICLES + " ADD jeep_wave_eligible int");
		}

		// Final step toward version 14: gear is added to brands, three older tables are dropped
		// along with their rows, and the feed item and social feed info tables are created.
		if (oldVersion <= 13) {
			// The brands table created above for version 9 and older already has the gear column
			if (oldVersion > 9) {
				db.execSQL("ALTER TABLE " + TABLE_BRANDS + " ADD gear text");
			}

			db.execSQL("DROP TABLE IF EXISTS mopar_home_table");			// Can't run in upgrade
			db.execSQL("DROP TABLE IF EXISTS mopar_feeds_table");			//	if table doesn't exist so check and drop
			db.execSQL("DROP TABLE IF EXISTS mopar_social_table");

			// These creates have no if-not-exists guard, so they depend on both tables being
			// absent for any oldVersion of 13 or below.
			db.execSQL("create table " + TABLE_FEED_ITEMS + " (_id text primary key, " +
					"source int, brand int, c_image text, c_title text, created_at int, " +
					"c_link text, c_video text, c_time text)");

			db.execSQL("create table " + TABLE_SOCIAL_FEED_INFO + " (_id int primary key, type int, " +
					"brand text, year int, model text, blog_raw_url text, blog_resolved_url text, blog_display_url text, " +
					"twitter_raw_url text, twitter_resolved_url text, twitter_display_url text, " +
					"facebook_raw_url text, facebook_resolved_url text, facebook_display_url text, " +
					"youtube_raw_url text, youtube_resolved_url text, youtube_display_url text, " +
					"flickr_raw_url text, flickr_resolved_url text, flickr_display_url text, " +
					"goog_plus_raw_url text, goog_plus_resolved_url text, goog_plus_display_url text, " +
					"instagram_raw_url text, instagram_resolved_url text, instagram_display_url text)");
		}

		// Reached only when every statement above has succeeded, because an exception propagates
		// before these lines. The static fields on MoparApp record that an upgrade happened in
		// this process, together with the old and new version numbers; createTables leaves them
		// untouched.
		MoparApp.isUpgrade = true;
		MoparApp.storedDataVersion = oldVersion;
		MoparApp.brandDataVersion = newVersion;
	}
}
