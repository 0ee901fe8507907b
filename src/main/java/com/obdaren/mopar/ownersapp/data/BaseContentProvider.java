/*
 * Shared base for the app's SQLite-backed content providers. onCreate builds the database helper
 * and then calls the subclass's initialize, which must set table, projection and the URI patterns.
 * dbHelper and uriMatcher are static, so every subclass shares them, and each provider's onCreate
 * replaces dbHelper.
 */
package com.obdaren.mopar.ownersapp.data;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public abstract class BaseContentProvider extends ContentProvider {

	protected static MoparDatabaseHelper dbHelper;
	protected static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	protected String table;
	protected String[] projection;
	protected String idColumn = "_id";
	protected String tag = BaseContentProvider.class.getName();

	protected abstract void initialize();

	@Override
	public final boolean onCreate() {
		dbHelper = new MoparDatabaseHelper(getContext());
		initialize();
		return false;
	}

	@Override
	public final String getType(Uri uri) {
		return null;
	}

	/**
	 * A null request passes. Otherwise the requested columns must be a subset of this.projection,
	 * compared as sets, so order and duplicates don't matter.
	 */
	protected final void checkProjection(String[] projection) {
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(this.projection));
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
