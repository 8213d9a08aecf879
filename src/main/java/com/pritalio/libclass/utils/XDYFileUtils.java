/*
 * Turns a picked file Uri into a local path.
 */
package com.pritalio.libclass.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class XDYFileUtils {

    /**
     * 选中文件 Uri 的本地路径，查不到时为 null
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        // file Uris already carry the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Queries only the MediaStore DATA column; try-with-resources closes the cursor on every
        // return path.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // such column, which the catch below turns into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (IllegalArgumentException e) {
            // 提供方没有 _data 列
        }
        return null;
    }
}
