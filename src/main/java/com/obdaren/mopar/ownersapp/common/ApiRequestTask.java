/*
 * Runs one HTTPS GET per task. onPreExecute calls the subclass hook on the main thread,
 * doInBackground fetches and parses the body, and onPostExecute passes a two-slot array to the
 * callback. Any exception in between, including one thrown by parseResult or parseMetadata, goes
 * into slot two with slot one null. The connection is disconnected on every path.
 */
package com.obdaren.mopar.ownersapp.common;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Base of the JSON service requests. The subclass gives the URL; the request runs off the main
 * thread, the response JSON is handed to parseResult and parseMetadata, and the callback gets
 * both on the main thread. When there is no URL or the request or the JSON fails, the callback
 * gets a null result and the exception.
 */
public abstract class ApiRequestTask extends AsyncTask<Void, Void, Object[]> {

    private ResultCallback callback;
    private boolean staging;

    public ApiRequestTask(ResultCallback callback, boolean staging) {
        this.callback = callback;
        this.staging = staging;
    }

    /**
     * Called on the worker thread. Returning null ends the request with an IOException as the
     * callback's extra.
     */
    protected abstract String getUrl();

    protected void onBeforeRequest() {
    }

    /**
     * Runs on the worker thread and receives the same parsed object that parseMetadata gets next,
     * so neither may touch views.
     */
    protected abstract Object parseResult(JSONObject json);

    protected abstract Object parseMetadata(JSONObject json);

    @Override
    protected void onPreExecute() {
        onBeforeRequest();
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        HttpsURLConnection connection = null;
        try {
            String url = getUrl();
            if (url == null) {
                throw new IOException("No request URL");
            }
            connection = (HttpsURLConnection) new URL(url).openConnection();
            // Test and UAT servers are reached through the staging context.
            if (staging) {
                connection.setSSLSocketFactory(SslContexts.trustAllSslContext().getSocketFactory());
            }
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            // Any status other than 200, redirects and 204 included, becomes an exception that
            // carries the code, e.g. "HTTP 404".
            if (code != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            JSONObject json = new JSONObject(CommonUtils.readStream(in));
            return new Object[] { parseResult(json), parseMetadata(json) };
        } catch (Exception e) {
            return new Object[] { null, e };
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object[] result) {
        callback.onResult(result[0], result[1]);
    }
}
