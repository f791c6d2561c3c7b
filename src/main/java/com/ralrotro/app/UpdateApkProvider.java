/*
 * Serves one downloaded update package through a content URI so another app can read it. apkFile
 * gives the fixed cache path the download is written to, apkUri the matching content URI, and
 * openFile opens that same file. Query, insert, delete and update do nothing, and getType always
 * reports the package-archive type.
 */
package com.ralrotro.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateApkProvider extends ContentProvider {
    static final String AUTHORITY = "com.ralrotro.app.updateprovider";
    private static final String APK_NAME = "MapMates-update.apk";

    /**
     * Creates the updates folder in the cache directory when it is absent, so a writer can open
     * the returned path directly. The file itself is not created here.
     */
    static File apkFile(Context context) {
        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, APK_NAME);
    }

    static Uri apkUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + APK_NAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Ignores both the requested URI and the mode. Every open gives the single update file
        // read-only, and it throws FileNotFoundException if the file does not exist.
        File file = apkFile(getContext());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
