/*
 * Looks up street addresses for a coordinate through the Google Maps Geocoding web service and
 * turns each JSON result into an android Address. A non-200 response or any status other than OK
 * yields an empty list, while network and JSON errors propagate to the caller.
 */
package com.obdaren.mopar.ownersapp.common;

import android.location.Address;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeClient {

    public static List<Address> reverseGeocode(double lat, double lng) throws IOException, JSONException {
        // Locale.ENGLISH keeps a decimal point in the coordinates, so 42.5 becomes 42.500000
        // rather than 42,500000; the language parameter takes the default locale's country code.
        String url = String.format(Locale.ENGLISH,
                "http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=false&language="
                + Locale.getDefault().getCountry(), lat, lng);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        List<Address> addresses = new ArrayList<Address>();
        if (connection.getResponseCode() == 200) {
            String response = CommonUtils.readStream(connection.getInputStream());
            JSONObject geo = new JSONObject(response);
            String status = geo.getString("status");
            if ("OK".equalsIgnoreCase(status)) {
                JSONArray results = geo.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    addresses.add(parseAddress(results.getJSONObject(i)));
                }
            }
            if (connection != null)
                connection.disconnect();
        }
        return addresses;
    }

    private static Address parseAddress(JSONObject json) throws JSONException {
        String street = json.getString("formatted_address");
        JSONArray components = json.getJSONArray("address_components");
        String postalCode = "";
        // If several components carry the postal_code type, the last one wins; if none does, the
        // postal code stays empty.
        for (int i = 0; i < components.length(); i++) {
            JSONObject info = components.getJSONObject(i);
            JSONArray types = info.getJSONArray("types");
            for (int j = 0; j < types.length(); j++) {
                if ("postal_code".equals(types.getString(j))) {
                    postalCode = info.getString("short_name");
                }
            }
        }
        Address address = new Address(Locale.getDefault());
        address.setPostalCode(postalCode);
        String[] split = street.split(", ");
        String line2 = "";
        for (int x = 1; x < split.length - 1; x++) {
            if (x > 1) {
                line2 += ", ";
            }
            line2 += split[x].trim();
        }
        address.setAddressLine(0, split[0]);
        address.setAddressLine(1, line2);
        return address;
    }
}
