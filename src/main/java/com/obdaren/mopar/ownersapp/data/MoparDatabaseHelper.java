package com.obdaren.mopar.ownersapp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Provides a Helper for facilitating database access through basic create and upgrade operations.
 */
public class MoparDatabaseHelper extends SQLiteOpenHelper {

	public MoparDatabaseHelper(Context context) {
		// Opens moparapp.db at DBVERSION. A stored version below that triggers onUpgrade, and a
		// missing database triggers onCreate.
		super(context, "moparapp.db", null, DatabaseSchema.DBVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DatabaseSchema.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DatabaseSchema.upgradeTables(db, oldVersion, newVersion);
	}
}
