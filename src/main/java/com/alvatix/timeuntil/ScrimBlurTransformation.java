/*
 * Picasso runs transform on each loaded widget image: an optional crop rectangle is clamped to the
 * source and cut out, and the result goes through ImageWidgetimagecropper.applyScrimAndBlur. key()
 * folds every parameter into Picasso's cache key, so images that differ in scrim, blur, crop or
 * key are cached apart.
 */
package com.alvatix.timeuntil;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import java.util.Arrays;

/**
 * Picasso transformation for a widget image: crops to {x, y, w, h} when a crop is given, then
 * applies the scrim and blur as ImageWidgetimagecropper shows them.
 */
public class ScrimBlurTransformation implements Transformation {

    private final float scrim;
    private final float blur;
    private final int[] crop;
    private final String key;
    private final Context context;

    public ScrimBlurTransformation(float scrim, float blur, int[] crop, String key, Context context) {
        this.scrim = scrim;
        this.blur = blur;
        this.crop = crop;
        this.key = key;
        this.context = context;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap bitmap = source;
        if (crop != null) {
            // The crop is clamped to the bitmap so a stale rectangle cannot throw.
            int width = source.getWidth();
            int height = source.getHeight();
            // Example: crop {900, 50, 400, 400} on an 800x600 source clamps x to 799 and then w to
            // 1 (800 - 799), while y stays 50 and h stays 400.
            int x = Math.max(0, Math.min(crop[0], width - 1));
            int y = Math.max(0, Math.min(crop[1], height - 1));
            int w = Math.max(1, Math.min(crop[2], width - x));
            int h = Math.max(1, Math.min(crop[3], height - y));
            // A crop that equals the whole bitmap is skipped, so the source is passed on unchanged
            // and not recycled.
            if (x != 0 || y != 0 || w != width || h != height) {
                bitmap = Bitmap.createBitmap(source, x, y, w, h);
                source.recycle();
            }
        }
        // Recycles its input when it returns another bitmap, as Picasso wants of transform.
        return ImageWidgetimagecropper.applyScrimAndBlur(context, bitmap, scrim, blur);
    }

    @Override
    public String key() {
        return "scrimblur(" + scrim + "," + blur + "," + Arrays.toString(crop) + "," + key + ")";
    }
}
