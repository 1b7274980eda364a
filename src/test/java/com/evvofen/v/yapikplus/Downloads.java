/*
 * Serves the app's MediaStore download inserts in tests by turning each row into a real file under
 * a shared folder. insert records a path under root and returns the list index as the row id.
 * openFile creates that file and opens it in the requested mode, so bytes the app writes end up on
 * disk. root and files are static: a test sets root and clears files before the app saves
 * anything.
 */
package com.evvofen.v.yapikplus;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store, which Robolectric does not have: Downloads rows are files under one folder. */
public class Downloads extends ContentProvider {
    static File root;
    /**
     * A row's id is its index in this list.
     */
    static final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        // The first insert returns an id of 0, the second an id of 1, and so on.
        return ContentUris.withAppendedId(uri, files.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An id that was never inserted throws IndexOutOfBoundsException.
        File file = files.get((int) ContentUris.parseId(uri));
        try {
            // The file is created before opening so that read modes also find it.
            // FileNotFoundException is the only checked exception openFile may throw, so the
            // IOException is wrapped in it.
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Only insert and openFile do real work. Queries return null and every row reports image/jpeg.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
