/*
 * Saves a picked image as two private PNG files and re-makes the displayed one, blurred or not,
 * from the kept original. save writes the original, then builds the shown copy from it. remake
 * decodes the original back and builds the shown copy again. Both go through makeShown, which
 * writes the shown file and records the blur choice, and both turn any IO failure into a null
 * result.
 */
package com.alvatix.timeuntil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File and preference work shared by the image tasks of Selectimage and Initialselectimage. An
 * image id names two files in the app's files: imageId (the shown image) and imageId +
 * "secundario" (the original, kept so the shown one can be re-made for the other blur choice).
 */
final class ImageTaskSupport {

    /** Radius of the shown image's blur. The blur intrinsic accepts (0, 25]. */
    static final int BLUR_RADIUS = 25;

    private ImageTaskSupport() {
    }

    /**
     * Keeps the original as the secondary file and makes the shown file from it. Returns the shown
     * bitmap, or null when there is nothing to save or writing fails.
     */
    static Bitmap save(Context context, Bitmap original, String imageId, boolean blur, String prefsName) {
        if (original == null) return null;
        try {
            // The original is written first, so a later remake has its source even when building
            // the shown file then fails.
            write(context, imageId + "secundario", original);
            return makeShown(context, original, imageId, blur, prefsName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Re-makes the shown file from the secondary file for the given blur choice. Returns the shown
     * bitmap, or null when the secondary file is missing, empty or fails to decode or write.
     */
    static Bitmap remake(Context context, String imageId, boolean blur, String prefsName) {
        File secondary = context.getFileStreamPath(imageId + "secundario");
        // decodeFile answers null for an unreadable file, which takes the same null path as a
        // missing one.
        Bitmap original = secondary.exists() ? BitmapFactory.decodeFile(secondary.getPath()) : null;
        if (original == null) return null;
        try {
            return makeShown(context, original, imageId, blur, prefsName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the shown file (blurred or the original itself) and stores the blur type under
     * prefsName/"tipo" as "blur" or "noblur".
     */
    private static Bitmap makeShown(Context context, Bitmap original, String imageId, boolean blur, String prefsName) throws IOException {
        Bitmap shown = original;
        if (blur) {
            // The blur works on four bytes per pixel.
            Bitmap argb = original.getConfig() == Bitmap.Config.ARGB_8888 ? original : original.copy(Bitmap.Config.ARGB_8888, false);
            shown = Selectimage.blurBitmap(context, argb, BLUR_RADIUS);
        }
        write(context, imageId, shown);
        // commit writes before returning, so the stored type matches the file by the time the
        // worker task posts its result.
        context.getSharedPreferences(prefsName, 0).edit().putString("tipo", blur ? "blur" : "noblur").commit();
        return shown;
    }

    /** PNG keeps the original's pixels (and any transparency) exactly for later re-makes. */
    private static void write(Context context, String name, Bitmap bitmap) throws IOException {
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            // A false result from compress becomes an IOException, so callers return null instead
            // of a shown bitmap.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Could not encode " + name);
        } finally {
            // Closed in finally, so the stream is released after both failed and successful
            // writes.
            out.close();
        }
    }
}
