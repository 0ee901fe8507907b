/*
 * Declares a provider for a beacons table holding a name, start and end timestamps, coordinates
 * and metadata. It adds no data methods; initialize only sets the authority, contentUri, matcher
 * codes and table settings for the base class.
 */
package com.obdaren.mopar.ownersapp.data;

import android.net.Uri;

public class ConProvBeacons extends IntKeyContentProvider {
    private static String authority;
    public static Uri contentUri;

    public static final String[] columns = {"_id", "name", "start_timestamp", "end_timestamp", "latitude", "longitude", "metadata"};

    @Override
    protected void initialize() {
        authority = getContext().getPackageName() + ".data.moparbeaconscontentprovider";
        contentUri = Uri.parse("content://" + authority + "/statuses");

        uriMatcher.addURI(authority, "statuses", 10);
        uriMatcher.addURI(authority, "statuses/#", 20);

        idColumn = "_id";
        table = "mopar_beacons_table";
        projection = columns;
    }
}
