/*
 * Looks up repair shops near a point in the background. The coordinates are reverse geocoded to a
 * postal code, a locator web service is queried with that code, the range and the result cap, and
 * each entry of the returned shop_list becomes a RepairShop with its straight-line distance in
 * miles. The list, or null after any failure or a non-200 reply, reaches the callback on the main
 * thread. start fills every field before calling execute, since doInBackground reads them.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.GeocodeClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairShopTask extends AsyncTask<Void, Integer, List<RepairShop>> {

    public interface ShopListCallback {

        void onShopsReceived(List<RepairShop> shops);
    }

    Context context;

    double latitude;
    double longitude;
    int range;  // search range passed to the locator
    int maxResults;     // defines the maximum number of shops to return
    /**
     * Invoked from onPostExecute with null when geocoding or the request failed, so it has to
     * handle null.
     */
    ShopListCallback listener;

    public RepairShopTask() {
    }

    public static void start(Context context, double lat, double lon, int range, int maxResults, ShopListCallback listener) {

        RepairShopTask task = new RepairShopTask();

        task.context = context;
        task.latitude = lat;
        task.longitude = lon;
        task.range = range;
        task.maxResults = maxResults;
        task.listener = listener;

        task.execute();
    }

    @Override
    protected List<RepairShop> doInBackground(Void... params) {

        HttpURLConnection conn = null;

        try {
            List<Address> addresses = GeocodeClient.reverseGeocode(latitude, longitude);
            // Only the first geocoder result is used; an empty list throws, the catch logs it, and
            // the task yields null.
            String zip = addresses.get(0).getPostalCode();

            String shopRequest = "https://autobodylocator.com/api/locator?api_key=YOUR_API_KEY&version=1.0&format=json" +
                    "&range=" + range +
                    "&zip=" + zip +
                    "&max_return=" + maxResults;
            URL url = new URL(shopRequest);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            // Any status other than 200 returns null without reading the body; the finally block
            // still disconnects.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                String jsonResponse = CommonUtils.readStream(conn.getInputStream());
                JSONObject rootObject = new JSONObject(jsonResponse);

                JSONArray shopListArray = rootObject.getJSONArray("shop_list");

                return parseShops(shopListArray);
            }
            return null;

        } catch (Exception e) {
            e.printStackTrace();

            Log.e("GetRepairShops", "error: " + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private List<RepairShop> parseShops(JSONArray array) {

        List<RepairShop> shops = new ArrayList<>();

        // A malformed entry is skipped by itself, so one bad shop does not lose the others.
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject shopObject = array.getJSONObject(i);
                RepairShop s = new RepairShop(shopObject, context);

                s.distance = distanceMiles(s);

                shops.add(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return shops;
    }

    private float distanceMiles(RepairShop shop) {
        float[] result = {0};

        // Straight-line distance from the search point, written in meters into result[0].
        Location.distanceBetween(latitude, longitude, shop.latitude, shop.longitude, result);

        // Meters to miles: for example, 1609 m times 0.00062137119 is about 1.0 mile.
        double meterToMile = 0.00062137119;

        return (float) (result[0] * meterToMile);
    }

    @Override
    public void onPostExecute(List<RepairShop> shops) {
        super.onPostExecute(shops);

        // Runs on the main thread after doInBackground returns.
        listener.onShopsReceived(shops);
    }
}
