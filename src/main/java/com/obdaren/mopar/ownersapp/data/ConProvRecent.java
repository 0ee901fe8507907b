/*
 * Content provider over a table keyed by c_resource_key that also has an _id column; initialize
 * only configures the authority, URI patterns, key, table and projection.
 */
package com.obdaren.mopar.ownersapp.data;

import android.net.Uri;

public class ConProvRecent extends StringKeyContentProvider {
	
	public static final String[] columns = new String[] {"c_resource_key", "_id"};
	
	private static String authority;
	public static Uri contentUri;
	
	@Override
	protected void initialize() {
		authority = getContext().getPackageName() + ".data.moparrecentcontentprovider";
    	contentUri = Uri.parse("content://" + authority + "/statuses"); 
    	uriMatcher.addURI(authority, "statuses", 10);
    	uriMatcher.addURI(authority, "statuses/#", 20);
    	idColumn = "c_resource_key";
    	table = "mopar_recent_table";
    	projection = new String[] {"c_resource_key", "_id"};
	}
}
