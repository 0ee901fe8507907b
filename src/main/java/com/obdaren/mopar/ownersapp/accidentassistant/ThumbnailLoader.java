/*
 * Decodes a thumbnail for one URI through PhotoStorage.createThumbnail on a worker thread and
 * hands the result to a callback on the main thread. Each load call builds and executes a new
 * task, because an AsyncTask instance can run only once.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Loads a thumbnail image on a background thread.
 */
public class ThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {
    /**
     * onBitmap runs on the main thread, so it may touch views; the adapters treat a null bitmap as
     * a failed load and hide the thumbnail.
     */
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    Context context;
    Uri uri;
    BitmapCallback callback;

    @Override
    protected Bitmap doInBackground(Void... params) {
        return decodeBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliverBitmap(bitmap);
    }

    public static void load(Context context, Uri uri, BitmapCallback callback) {
        ThumbnailLoader loader = new ThumbnailLoader(context, uri, callback);
        loader.execute();
    }

    private ThumbnailLoader(Context context, Uri uri, BitmapCallback callback) {
        this.context = context;
        this.uri = uri;
        this.callback = callback;
    }

    /**
     * params are ignored; the context and URI come from the fields set in the constructor.
     */
    protected Bitmap decodeBitmap(Void... params) {
        return PhotoStorage.createThumbnail(context, uri);
    }

    protected void deliverBitmap(Bitmap bitmap) {
        callback.onBitmap(bitmap);
    }
}
