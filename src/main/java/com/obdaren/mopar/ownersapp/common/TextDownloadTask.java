/*
 * Downloads the body of a URL as text on a background thread and hands it to a callback on the
 * main thread through onPostExecute. A malformed URL or any I/O error produces a null result
 * rather than an exception.
 */
package com.obdaren.mopar.ownersapp.common;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class TextDownloadTask extends AsyncTask<String, Void, String> {
    private ResultCallback callback;

    @Override
    protected String doInBackground(String... params) {
        return fetchText(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    public TextDownloadTask(ResultCallback callback) {
        this.callback = callback;
    }

    protected String fetchText(String... urls) {
        HttpURLConnection request = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Only the first argument is used, so at least one URL must be passed.
            java.net.URL tileUrl = new java.net.URL(urls[0]);
            request = (HttpURLConnection) tileUrl.openConnection();
            // Decodes with the platform's default charset, reading 1024 chars at a time until end
            // of stream.
            InputStreamReader in = new InputStreamReader(request.getInputStream());
            char[] buffer = new char[1024];
            int numRead = 0;
            while ((numRead = in.read(buffer)) != -1) {
                sb.append(buffer, 0, numRead);
            }
        } catch (MalformedURLException e1) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (request != null) {
                request.disconnect();
            }
        }
        // On failure, null is returned instead
        return sb.toString();
    }

    protected void deliverResult(String result) {
        try {
            // Exceptions thrown by the callback, including those from a null callback, are
            // discarded.
            callback.onResult(result);
        } catch (Exception e) {

        }
    }

    public interface ResultCallback {
        public void onResult(String result);
    }
}
