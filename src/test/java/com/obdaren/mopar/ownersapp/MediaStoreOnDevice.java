/*
 * Keeps a static, in-memory list of picture files and serves it as a content provider to the app
 * under test. add, called directly or through the "scan_file" call, appends a file and returns a
 * Uri whose last segment is the file's 1-based position. query and openFile map that segment back
 * to the file through file(). The list is shared by every instance and by test code, and onCreate
 * empties it each time the provider is created, so Uris handed out earlier stop resolving.
 */
package com.obdaren.mopar.ownersapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, a part of the device the host stands in for: it knows the pictures
 * the gallery holds and the files Android scans into it (the "scan_file" call that hands a camera a
 * content Uri for a file the app gave it), gives each picture's file path and opens its file.
 */
public class MediaStoreOnDevice extends ContentProvider {
    /** The pictures in the store, each at its index + 1 (content://media/external/images/media/N). */
    static final List<File> pictures = new ArrayList<>();

    /** Puts the file in the store, as the gallery or a scan does, and gives its Uri. */
    static synchronized Uri add(File file) {
        pictures.add(file);
        // The number is the list size after appending, so the first file gets 1 and the third gets
        // 3; file() subtracts one to reach the index.
        return Uri.parse("content://media/external/images/media/" + pictures.size());
    }

    private static File file(Uri uri) throws FileNotFoundException {
        // A non-numeric segment throws NumberFormatException here, which query catches and
        // openFile passes on to its caller.
        int id = Integer.parseInt(uri.getLastPathSegment());
        if (id < 1 || id > pictures.size()) throw new FileNotFoundException(uri.toString());
        return pictures.get(id - 1);
    }

    @Override
    public boolean onCreate() {
        pictures.clear();
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Any other method name gets an empty Bundle; for "scan_file" the arg is read as a file
        // path.
        if ("scan_file".equals(method)) out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        try {
            // An unknown or out-of-range id leaves the cursor with its DATA column and no rows,
            // instead of failing.
            c.addRow(new Object[]{file(uri).getAbsolutePath()});
        } catch (FileNotFoundException | NumberFormatException e) {
            // no such picture: no row
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An unknown id reaches the caller as FileNotFoundException from file().
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
