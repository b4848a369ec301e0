/*
 * Saves a bitmap into the shared picture collection in two steps: it inserts a MediaStore row that
 * names the file and its type, then streams the compressed PNG into the URI that the insert
 * returns. A failure at either step is only logged, so the caller gets no result or signal.
 */
package com.syrovik.sunnytrack.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class ScreenshotUtils {
    private static final String TAG = ScreenshotUtils.class.getSimpleName();

    /**
     * Saves the bitmap as a PNG into the device's picture gallery (MediaStore).
     */
    public static void saveToGallery(Context context, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        // The current time in milliseconds keeps the display names of separate saves apart.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "sunnytrack_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // RELATIVE_PATH exists only from Android 10 (Q); on older versions MediaStore places the
        // image where it chooses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The provider returns null when it refuses the row; nothing is written then.
        if (uri == null) {
            Log.e(TAG, "saveToGallery: insert failed");
            return;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // PNG is lossless, so compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveToGallery: write failed", e);
        }
    }
}
