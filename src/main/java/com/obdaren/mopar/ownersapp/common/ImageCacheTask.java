package com.obdaren.mopar.ownersapp.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.ImageUrl;

import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Given a refresh of vehicle list, check if there are any changed
 * tweddle image URLs.
 */
public class ImageCacheTask extends AsyncTask<Void, Void, Void> {

    MoparApp app;
    com.obdaren.mopar.ownersapp.data.VehicleInfo vehicle;
    boolean fetchAll;

    public ImageCacheTask(com.obdaren.mopar.ownersapp.data.VehicleInfo vehicle, MoparApp app, boolean fetchAll) {
        this.vehicle = vehicle;
        this.app = app;
        this.fetchAll = fetchAll;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // heroShot must not be null. This call sits outside any try, so trim() would throw
        // and end the task.
        fetchImage(app, vehicle.heroShot.trim(), null, 2);
        // The other vehicles are walked only when fetchAll is false.
        if (!fetchAll) {
            for (int x = 0; x < app.vehicles.size(); x++) {
                com.obdaren.mopar.ownersapp.data.VehicleInfo tempVehicle = app.vehicles.get(x);
                // Flat image (type 1) for each owned vehicle of the same brand. It is tagged with
                // the brand lowercased under Locale.ENGLISH, so the tag is the same in every
                // locale.
                if (tempVehicle.isOwned() && tempVehicle.brand.equalsIgnoreCase(vehicle.brand) && tempVehicle.heroShot != null && !tempVehicle.heroShot.isEmpty()) {
                    fetchImage(app, tempVehicle.heroShot.trim(), tempVehicle.brand.toLowerCase(Locale.ENGLISH), 1);
                }
                // Profile image as type 3 for owned same-brand vehicles.
                if (tempVehicle.isOwned() && tempVehicle.brand.equalsIgnoreCase(vehicle.brand) && tempVehicle.heroShotThumb != null && !tempVehicle.heroShotThumb.isEmpty()) {
                    fetchImage(app, tempVehicle.heroShotThumb.trim(), null, 3);
                }
                // The primary vehicle's profile is fetched as type 4 whatever its brand. One URL
                // can therefore be fetched twice in one pass.
                if (tempVehicle.isPrimary() && tempVehicle.heroShotThumb != null && !tempVehicle.heroShotThumb.isEmpty()) {
                    fetchImage(app, tempVehicle.heroShotThumb.trim(), null, 4);
                }
            }
        }
        return null;
    }

    public void fetchImage(MoparApp app, String url, String vt, int type) {
        HttpsURLConnection request = null;
        try {
            // Turns keep-alive off for the whole process, not just this request.
            System.setProperty("http.keepAlive", "false");
            // Paths are stored relative to idnUrl, and the provider is keyed by the relative path.
            String newUrl = MoparApp.idnUrl + url;
            URL tweddleTileUrl = new URL(newUrl);
            Log.d("RefreshTweddleImages", "url: " + newUrl);
            request = (HttpsURLConnection) tweddleTileUrl.openConnection();
            // Uses the platform's default socket factory, so server certificates are verified.
            request.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            try {
                request.connect();
            } catch (SSLHandshakeException e) {
                request.disconnect();
                // If the handshake fails, retry with the default socket factory.
                fetchImageNoFallback(app, url, vt, type);
                return;
            }

            if (request != null) {
                String encoding = request.getHeaderField("Content-Type");

                // A missing Content-Type is accepted; only a non-image type stops here.
                if (encoding != null && !encoding.contains("image")) {
                    Log.d("RefreshTweddleImages", "No image returned");
                    request.disconnect();
                    return;
                }

                String etag = request.getHeaderField("Etag");
                // Check to see if we have gotten a different etag because different
                // etag means we got different image.
                String storedEtag = app.imagesProvider.getEtagByUrl(url);
                // With an ETag stored, the row is replaced only when the new ETag differs. An
                // unchanged ETag leaves the cache as it is.
                if ((storedEtag != null) && !storedEtag.isEmpty()) {
                    if (!storedEtag.matches(etag)) {
                        app.imagesProvider.deleteByUrl(url);
                        app.imagesProvider.insertImage(url, null, vt, type, etag, null);
                        // Started and not awaited, so it may still be running while cacheBitmap
                        // works.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                Glide.get(MoparApp.getInstance()).clearDiskCache();
                            }
                        });
                        t.start();
                        // Only tile images (type 2) are pre-rendered and get crop bounds.
                        if (type == 2) {
                            cacheBitmap(app, url);
                        }
                    }
                } else {
                    // No ETag stored yet, so the row is inserted without a delete first.
                    app.imagesProvider.insertImage(url, null, vt, type, etag, null);
                    //Better precache this urls bitmap. Store it.
                    if (type == 2) {
                        cacheBitmap(app, url);
                    }
                }
            } else {
                Log.d("RefreshTweddleImages", "Unable to get Tweddle Authenticated connection");
            }
        } catch (Exception e) {
            Log.d("RefreshTweddleImages", "Image caching exception: " + Log.getStackTraceString(e));
        } finally {
            if (request != null) {
                request.disconnect();
            }

        }
    }

    /**
     * Same as fetchImage, but uses the default socket factory and has no further fallback.
     */
    public void fetchImageNoFallback(MoparApp app, String url, String vt, int type) {
        HttpsURLConnection request = null;
        try {
            System.setProperty("http.keepAlive", "false");
            String newUrl = MoparApp.idnUrl + url;
            URL tweddleTileUrl = new URL(newUrl);
            Log.d("RefreshTweddleImages", "url: " + newUrl);
            request = (HttpsURLConnection) tweddleTileUrl.openConnection();

            if (request != null) {
                String encoding = request.getHeaderField("Content-Type");

                if (encoding != null && !encoding.contains("image")) {
                    Log.d("RefreshTweddleImages", "No image returned");
                    request.disconnect();
                    return;
                }

                String etag = request.getHeaderField("Etag");
                // Check to see if we have gotten a different etag because different
                // etag means we got different image.
                String storedEtag = app.imagesProvider.getEtagByUrl(url);
                if ((storedEtag != null) && !storedEtag.isEmpty()) {
                    if (!storedEtag.matches(etag)) {
                        app.imagesProvider.deleteByUrl(url);
                        app.imagesProvider.insertImage(url, null, vt, type, etag, null);
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                Glide.get(MoparApp.getInstance()).clearDiskCache();
                            }
                        });
                        t.start();
                        if (type == 2) {
                            cacheBitmap(app, url);
                        }
                    }
                } else {
                    app.imagesProvider.insertImage(url, null, vt, type, etag, null);
                    //Better precache this urls bitmap. Store it.
                    if (type == 2) {
                        cacheBitmap(app, url);
                    }
                }
            } else {
                Log.d("RefreshTweddleImages", "Unable to get Tweddle Authenticated connection");
            }
        } catch (Exception e) {
            Log.d("RefreshTweddleImages", "Image caching exception: " + Log.getStackTraceString(e));
        } finally {
            if (request != null) {
                request.disconnect();
            }

        }
    }

    /**
     * Renders at screen size, with width halved on tablets. A 2560x1600 tablet screen gives a
     * 1280x1600 target.
     */
    public static void cacheBitmap(MoparApp app, String url) {
        Bitmap bitmap = null;

        DisplayMetrics metric = app.getResources().getDisplayMetrics();
        int width = metric.widthPixels; // width pixels
        int height = metric.heightPixels; // height pixels
        if (MoparApp.isTabletDevice()) {
            width = Math.round((float) width / 2.0f);
        }

        try {
            // get() blocks until the image is loaded, so this must run off the main thread.
            bitmap = Glide.with(app)
                    .load(new ImageUrl(MoparApp.idnUrl + url))
                        .asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                    .centerCrop()
                    .into(width, height).get();

            //store top/bottom offsets into db.
            //value for alpha channel is like so : 0xAARRGGBB

            storeCropBounds(app, url, bitmap);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bitmap is Glide's (it keeps and reuses it), so it is only read here.
     */
    private static void storeCropBounds(MoparApp app, String url, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // First row in the top half with a visible pixel, or 0 if there is none.
        int topMostPixel = 0;
        // Here x is the row and y the column, matching getPixel(column, row). A pixel counts as
        // visible when its alpha exceeds 10 of 255. For height 5 this scans rows 0 to 2, since 2 <
        // 2.5.
        for (int x = 0 ; x < height / 2.0f ; x++) {
            boolean pixelFound = false;
            for (int y = 0 ; y < width ; y++) {
                int pixel = bitmap.getPixel(y, x);
                int alpha = Color.alpha(pixel);
                if (alpha > 10) {
                    pixelFound = true;
                    break;
                }
            }
            if (pixelFound) {
                topMostPixel = x;
                break;
            }
        }

        // Last row in the bottom half with a visible pixel, or the height if there is none.
        int bottomMostPixel = height;
        // For height 5 this scans rows 4 and 3. The middle row belongs to the top scan only.
        for (int x = bitmap.getHeight() - 1 ; x > height / 2.0f ; x--) {
            boolean pixelFound = false;
            for (int y = 0 ; y < width ; y++) {
                int pixel = bitmap.getPixel(y, x);
                int alpha = Color.alpha(pixel);
                if (alpha > 10) {
                    pixelFound = true;
                    break;
                }
            }
            if (pixelFound) {
                bottomMostPixel = x;
                break;
            }
        }

        //store bounds into the db.
        app.imagesProvider.updateBounds(url, topMostPixel, bottomMostPixel);
    }

}
