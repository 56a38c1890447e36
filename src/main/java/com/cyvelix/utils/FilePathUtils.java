/*
 * Turns a Uri into a filesystem path. A file Uri gives its own path, and a content Uri is queried
 * through the ContentResolver for the MediaStore data column. Any other scheme gives null.
 */
package com.cyvelix.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FilePathUtils {

    /**
     * The path of a file uri, or the MediaStore data column of a content uri; null otherwise.
     */
    @SuppressWarnings("deprecation")
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // The scheme test ignores case, so "FILE" and "Content" match as well.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                // Only the first row is read. An empty result falls through to the final null
                // after the finally block has closed the cursor.
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
