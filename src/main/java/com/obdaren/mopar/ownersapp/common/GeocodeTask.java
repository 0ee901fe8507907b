/*
 * Builds a geocoder URL from the first execute() argument, fetches it on the worker thread and
 * posts the parsed body back. A non-200 status, a bad body or any exception all end as null, and
 * onPostExecute swallows null.
 */
package com.obdaren.mopar.ownersapp.common;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Forward-geocodes a typed address off the main thread and hands the geocoder's JSON
 * ("status", "results[].geometry.location") to the callback on the main thread. When the
 * request or the JSON fails, the callback is not called.
 */
public class GeocodeTask extends AsyncTask<String, Void, JSONObject> {

    private GeocodeCallback callback;

    public GeocodeTask(GeocodeCallback callback) {
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // The address is URL-encoded as UTF-8, so for example "a b,c" becomes "a+b%2Cc".
            String url = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&address="
                    + URLEncoder.encode(params[0], "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            return new JSONObject(CommonUtils.readStream(connection.getInputStream()));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A JSON body whose status is not OK still reaches the callback. Only transport and parse
        // failures are filtered out here.
        if (result != null) {
            callback.onGeocoded(result);
        }
    }

    public interface GeocodeCallback {
        void onGeocoded(JSONObject result);
    }
}
