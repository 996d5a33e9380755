/*
 * Serves the update APK of block mode, read-only, to the package installer.
 */
package com.bytedance.safemode.ui.installer;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.bytedance.safemode.block.BlockUpdateStatusManager;
import com.bytedance.safemode.empty.EmptyContentProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A content provider that serves the block-mode update APK, read-only, to the package installer.
 * getApkUri builds a content URI whose authority is the package name plus .safemode.apk and whose
 * one path segment is update.apk. openFile and query look the APK up through
 * BlockUpdateStatusManager on every call, so they see the file as it is at that moment rather than
 * when the provider was created.
 */
public class ApkFileProvider extends EmptyContentProvider {

    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String AUTHORITY_SUFFIX = ".safemode.apk";
    private static final String APK_NAME = "update.apk";

    public static Uri getApkUri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(APK_NAME).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File apk = BlockUpdateStatusManager.getUpdateApk();
        // A missing APK or any last segment other than update.apk both end in
        // FileNotFoundException, so only the one name resolves.
        if (apk == null || !APK_NAME.equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException(uri.toString());
        }
        // Read-only mode lets the installer read the bytes without being able to change the stored
        // APK.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File apk = BlockUpdateStatusManager.getUpdateApk();
        // DISPLAY_NAME and SIZE are the columns a client reads to name and size an opened file.
        // With no APK the cursor is returned empty rather than null.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (apk != null) {
            cursor.addRow(new Object[]{APK_NAME, apk.length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK MIME type, since update.apk is the only file this provider
        // opens.
        return APK_MIME_TYPE;
    }
}
