/*
 * Glide data fetcher that downloads an image over OkHttp and hands Glide the body stream. loadData
 * delegates to fetchStream, which keeps the response body and the stream in fields; cleanup, which
 * Glide calls after decoding, closes them from there. getId supplies the URL as the fetcher's
 * identity.
 */
package com.obdaren.mopar.ownersapp.api;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.bumptech.glide.Priority;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLHandshakeException;

public class HttpStreamFetcher implements com.bumptech.glide.load.data.DataFetcher {
    private final ImageUrl urlProvider;
    private final OkHttpClient client;
    private InputStream stream;
    private ResponseBody responseBody;
    public HttpStreamFetcher(OkHttpClient client, ImageUrl urlProvider) {
        this.client = client;
        this.urlProvider = urlProvider;
    }
    @Override
    public Object loadData(Priority priority) throws IOException {
        return fetchStream(priority);
    }

    public InputStream fetchStream(Priority priority) throws IOException {
        Request request = new Request.Builder()
                .url(urlProvider.getUrl())
                .build();
        Response response;
        // on a handshake failure retry with a default client
        try{
           // A handshake failure is retried once with a new OkHttpClient built with defaults,
           // which does not carry over any settings or interceptors of the injected client.
           response = client.newCall(request).execute();

        }catch (SSLHandshakeException ssl){
           response = new OkHttpClient().newCall(request).execute();
        }
        // Stored before the status check so that cleanup still closes the body when the next check
        // throws.
        responseBody = response.body();

        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }

        long contentLength = responseBody.contentLength();
        // Wraps the stream so that reads are checked against the declared length; contentLength is
        // -1 when the server sends none.
        stream = com.bumptech.glide.util.ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
        return this.stream;
    }

    @Override
    public void cleanup() {
        // Close failures are ignored so that the response body is still closed afterwards.
        if (stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
            }
        }

        if (responseBody != null) {
            responseBody.close();
        }
    }

    @Override
    public void cancel() {
        //no-op
    }

    @Override
    public String getId() {
        return this.urlProvider.getUrl();
    }
}
