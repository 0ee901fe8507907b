/*
 * Stores accident photos as JPEG files in an external photos directory and keeps a static cached
 * count of every photo that the stored accident data refers to. refreshPhotoCount builds the count
 * from vehicle, person and accident records the first time it is needed; after that, increment and
 * decrement adjust it, so the count stays correct only if those calls follow every add and delete.
 * createPhotoUri creates an empty file and registers it with the media scanner, importPhoto copies
 * a picked image into such a file at most 1024 pixels on its long side, and deletePhoto removes
 * both the file and its media store entry.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;

import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.data.ConProvAccident;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentPeople;
import com.obdaren.mopar.ownersapp.data.ConProvAccidentVehicles;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * Photo storage utilities and the cached count of accident photos
 *
 */
public class PhotoStorage {

    /**
     * Counts from the providers on the first call only; later calls return the cached value
     * without reading the data again.
     */
    public static int getPhotoCount(Context context) {

        if (!cacheReady) {
            refreshPhotoCount(context);
        }

        return photoCount;
    }

    /**
     * Before the cache is ready, this recounts from the stored data instead of subtracting, so the
     * deletion must already be saved when it is called.
     */
    public static void decrementPhotoCount(Context context) {

        if (cacheReady) {
            photoCount--;
        } else {
            refreshPhotoCount(context);
        }
    }

    public static void incrementPhotoCount(Context context) {

        if (cacheReady) {
            photoCount++;
        } else {
            refreshPhotoCount(context);
        }
    }

    /**
     * Counts up to three photos per vehicle, one per person and each accident photo path; for
     * example, vehicles with 3 and 1 photos, one person with a photo and 2 paths give 3+1+1+2 = 7.
     */
    public static void refreshPhotoCount(Context context) {

        ConProvAccidentVehicles vProv = ConProvAccidentVehicles.getInstance(context);
        ConProvAccidentPeople pProv = ConProvAccidentPeople.getInstance(context);
        ConProvAccident aProv = ConProvAccident.getInstance(context);

        List<AccidentVehicle> vehicles = vProv.listVehicles();
        List<AccidentPerson> people = pProv.listPeople();
        AccidentData accident = aProv.getAccident();

        int count = 0;

        for (AccidentVehicle v : vehicles) {

            if (v.photo1Uri != null) {
                ++count;
            }

            if (v.photo2Uri != null) {
                ++count;
            }

            if (v.photo3Uri != null) {
                ++count;
            }
        }

        for (AccidentPerson p : people) {

            if (p.photoUri != null) {
                ++count;
            }
        }

        if (accident.photoPaths != null) {
            count += accident.photoPaths.size();
        }

        photoCount = count;
        cacheReady = true;
    }

    public static void showMaxPhotosAlert(Context context) {

        // The limit of 20 is written into the title in place of the literal %i placeholder.
        String title = context.getString(R.string.Accident_Assistant_Document_An_Accident_Max_Total_Photos_Alert_Title).replace("%i", Integer.toString(20));

        // Informational dialog with only an OK button; every callback is empty.
        CommonUtils.showMoparDialog(
                title,
                null,
                null,
                context.getString(android.R.string.ok),
                context,
                new CommonUtils.DialogCallback() {
                    @Override
                    public void onRetry() {
                    }

                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Cache shared by all callers in the process; cacheReady stays false until the first
     * refreshPhotoCount.
     */
    private static int photoCount = 0;
    private static boolean cacheReady = false;

    /**
     * Returns null when the file cannot be created. If a file with that name already exists,
     * createNewFile returns false without throwing, so the existing file's URI is returned.
     */
    public static Uri createPhotoUri(Context context, String uniqueFileName) {

        ensurePhotoDirectory(context.getApplicationContext());

        Uri uri = null;

        // The directory may be the app's own external pictures folder when the shared folder does
        // not exist.
        File file = new File(getPhotoDirectory(context.getApplicationContext()) + File.separator + uniqueFileName);
        boolean creationSucceeded = false;

        try {
            file.createNewFile();
            creationSucceeded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!creationSucceeded) {
            file.delete();
        } else {
            uri = Uri.fromFile(file);
            scanMediaFile(context, uri, false);
        }

        return uri;
    }

    public static Bitmap loadBitmap(Context context, Uri photoUri) {

        if (photoUri == null) {
            return null;
        }

        // Reads the URI's path as a file path, so it works for file URIs such as those from
        // createPhotoUri; an undecodable file gives null.
        return BitmapFactory.decodeFile(photoUri.getPath());
    }

    public static Bitmap createThumbnail(Context context, Uri photoUri) {

        if (photoUri == null) {
            return null;
        }

        Bitmap full = loadBitmap(context, photoUri);
        // Center-cropped and scaled to a 96 by 96 square.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(full, 96, 96);

        return thumb;
    }

    public static boolean deletePhoto(Context context, Uri photoUri) {

        boolean deleted = false;

        if (photoUri != null) {
            // The media scanner runs, with its delete flag set, only when the file was actually
            // removed; its callback then drops the matching media store entry.
            deleted = new File(photoUri.getPath()).delete();

            if (deleted) {
                scanMediaFile(context, photoUri, true);
            }
        }

        return deleted;

    }

    public static Uri importPhoto(Context context, Intent intent) {

        Uri photoUri = null;

        if (intent != null) {
            Uri uri = intent.getData();

            try {

                InputStream inputStream = context.getContentResolver().openInputStream(uri);

                // A random UUID name keeps each imported copy from colliding with earlier ones.
                Uri localUri = PhotoStorage.createPhotoUri(context, UUID.randomUUID().toString() + ".jpg");

                Bitmap realImage = BitmapFactory.decodeStream(inputStream);

                // computeScaledSize fills this with width, then height.
                int[] scaledSize = new int[]{0, 0};

                computeScaledSize(realImage, scaledSize);

                Bitmap scaledRealImage = Bitmap.createScaledBitmap(realImage, scaledSize[0], scaledSize[1], true);

                FileOutputStream fos = new FileOutputStream(localUri.getPath());
                // JPEG at quality 90. photoUri is set only after the stream is closed, so an
                // exception at any step makes the method return null.
                scaledRealImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();

                photoUri = localUri;

            } catch (Exception e) {
            }
        }

        return photoUri;
    }

    private static void computeScaledSize(Bitmap source, int[] scaledSize) {

        // A square image is treated as portrait and scaled by its height, which gives the same
        // result.
        boolean isLandscape = (float) source.getWidth() / (float) source.getHeight() > 1.0f;

        // Images no larger than 1024 on both sides keep their size. Otherwise the long side
        // becomes 1024 and the short side shrinks in proportion, truncated: 4000x3000 becomes
        // 1024x768 and 3000x4000 becomes 768x1024.
        if (source.getWidth() <= 1024 && source.getHeight() <= 1024) {
            scaledSize[0] = source.getWidth();
            scaledSize[1] = source.getHeight();
        } else if (isLandscape) {
            scaledSize[0] = 1024;
            scaledSize[1] = (int) ((float) source.getHeight() * (1024.0f / (float) source.getWidth()));
        } else {
            scaledSize[0] = (int) ((float) source.getWidth() * (1024.0f / (float) source.getHeight()));
            scaledSize[1] = 1024;
        }
    }

    private static String getPhotoDirectory(Context context) {

        // A folder that already exists in shared external storage is preferred; otherwise the
        // app's external pictures folder is returned whether or not it exists yet.
        File homeDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Example Photos" + File.separator);

        if (!homeDir.exists()) {
            homeDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "Example Photos" + File.separator);
        }

        return homeDir.getAbsolutePath();
    }

    private static void ensurePhotoDirectory(Context context) {

        File dir = new File(getPhotoDirectory(context));

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                // the directory could not be created; nothing else is done here
            }
        }
    }

    private static void scanMediaFile(final Context context, Uri uri, final boolean delete) {

        try {
            // The scan adds the path to the media store. When delete is true, the completion
            // callback removes the entry the scan reports, but only if the scan returned a URI.
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {

                    if (delete && uri != null) {
                        context.getContentResolver().delete(uri, null, null);
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
