/*
 * Content provider over a one-column table of c_guid strings; initialize sets the authority, URI
 * patterns, key column, table and projection that the base class uses.
 */
package com.obdaren.mopar.ownersapp.data;

import android.net.Uri;

public class ConProvPopular extends StringKeyContentProvider {
	
	public static final String[] columns = new String[] {"c_guid"};
	
	private static String authority;
	public static Uri contentUri;
	
	@Override
	protected void initialize() {
		authority = getContext().getPackageName() + ".data.moparpopularcontentprovider";
    	contentUri = Uri.parse("content://" + authority + "/statuses"); 
    	uriMatcher.addURI(authority, "statuses", 10);
    	uriMatcher.addURI(authority, "statuses/#", 20);
    	// Rows are identified by c_guid, which is also the only column.
    	idColumn = "c_guid";
    	table = "mopar_manual_popular_table";
    	projection = new String[] {"c_guid"};
	}
}
