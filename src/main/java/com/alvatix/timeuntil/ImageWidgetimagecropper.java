/*
 * Lets the user reposition a saved widget background image and stores the chosen crop rectangle.
 * onCreate loads the internal-storage file named by the "cropid" extra, applies the stored scrim
 * alpha and blur radius through applyScrimAndBlur, and shows the result in the crop view. Pressing
 * back writes the crop x, y, width and height into the "imagewidget<savecropid>" preferences
 * opened by initPrefs. The image and the crop data come from two different intent extras.
 */
package com.alvatix.timeuntil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.alvatix.timeuntil.imagecropview.ImageCropView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageWidgetimagecropper extends Activity {
    private ImageCropView cropView;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Bitmap bitmap = null;

    /**
     * scrimIntensity 0 to 1 maps to a black overlay alpha, so 0.5 gives round(127.5) = 128. When
     * either effect is non-zero, the caller's bitmap is recycled and a new mutable copy is
     * returned, so callers must switch to the returned bitmap. With both at zero, the same object
     * comes back untouched.
     */
    static Bitmap applyScrimAndBlur(Context context, Bitmap originalBitmap, float scrimIntensity, float blurIntensity) {
        Bitmap doctoredBitmap = originalBitmap;
        int transparent = Color.argb(0, 0, 0, 0);
        int scrimColor = transparent;
        int alpha = Math.round(scrimIntensity * 255);
        // An intensity outside 0 to 1 leaves the scrim fully transparent, but any non-zero value
        // still counts as a scrim below.
        if (alpha >= 0 && alpha <= 255) {
            scrimColor = Color.argb(alpha, 0, 0, 0);
        }
        boolean scrim = scrimIntensity != 0;
        boolean blur = blurIntensity != 0;

        if (blur || scrim) {
            doctoredBitmap = doctoredBitmap.copy(Bitmap.Config.ARGB_8888, true);

            //Blur
            if (blur && context != null) {
                // Radii up to 25 are halved before blurring, so 20 blurs with radius 10.
                if (blurIntensity > 0 && blurIntensity <= 25) {
                    RenderScript rs = RenderScript.create(context);
                    Allocation input = Allocation.createFromBitmap(rs, doctoredBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    Allocation output = Allocation.createTyped(rs, input.getType());
                    ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    script.setRadius(blurIntensity / 2);
                    script.setInput(input);
                    script.forEach(output);
                    output.copyTo(doctoredBitmap);
                    rs.destroy();
                } else if (blurIntensity > 25) {
                    doctoredBitmap = Bitmap.createScaledBitmap(doctoredBitmap, doctoredBitmap.getWidth() / 4, doctoredBitmap.getHeight() / 4, true);
                    RenderScript rs = RenderScript.create(context);
                    Allocation input = Allocation.createFromBitmap(rs, doctoredBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    Allocation output = Allocation.createTyped(rs, input.getType());
                    ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    script.setRadius(blurIntensity / (-0.16f * blurIntensity + 20));
                    script.setInput(input);
                    script.forEach(output);
                    output.copyTo(doctoredBitmap);
                    rs.destroy();
                }
            }

            //Scrim
            if (scrim) {
                // The colour filter lays the scrim colour over each source pixel as the bitmap is
                // drawn back onto its own canvas, which darkens it in place.
                Paint paint = new Paint();
                paint.setColorFilter(new PorterDuffColorFilter(scrimColor, PorterDuff.Mode.SRC_OVER));
                Canvas canvas = new Canvas(doctoredBitmap);
                canvas.drawBitmap(doctoredBitmap, 0, 0, paint);
            }

            //Clear old bitmap... just to make sure it doesn't stick around
            originalBitmap.recycle();
        }

        return doctoredBitmap;
    }

    /**
     * No extras leaves the file name "imagewidget"; a missing key makes getString return null,
     * which concatenates to "imagewidgetnull".
     */
    private void initPrefs() {
        //Get passed in view id
        String id = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id = extras.getString("com.alvatix.timeuntil.savecropid");
        } else {
            Log.d("ERROR", "no view id recieved from intent bundle");
        }

        prefs = getSharedPreferences("imagewidget"+id, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Depends on initPrefs having created prefsEditor. getCropData is stored as x, y, width,
     * height from indexes 0 to 3.
     */
    private void saveCropData() {
        int[] data = cropView.getCropData();
        Log.d("datax",data[0]+"");
        prefsEditor.putInt("cropdatax",data[0]);
        prefsEditor.putInt("cropdatay",data[1]);
        prefsEditor.putInt("cropdataw",data[2]);
        prefsEditor.putInt("cropdatah",data[3]);
        prefsEditor.apply();
    }

    /**
     * Returns "" without extras, and null if the extras lack the key.
     */
    String getCropId() {
        String cropid = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cropid = extras.getString("com.alvatix.timeuntil.cropid");
        } else {
            Log.d("ERROR", "no view id recieved from intent bundle");
        }
        return cropid;
    }

    /**
     * The scrim and blur values live in separate preference files named after the image id, and
     * both default to 0. If the file is missing or cannot be decoded, bitmap stays null and the
     * crop view gets no image.
     */
    void loadSavedImage(String id) {
        //Load data
        SharedPreferences scrimprefs = getSharedPreferences(id + "scrim", Context.MODE_PRIVATE);
        float alpha = scrimprefs.getFloat("alpha", 0);
        SharedPreferences blurprefs = getSharedPreferences(id + "blur", Context.MODE_PRIVATE);
        float radius = blurprefs.getFloat("radius", 0);

        try {
            FileInputStream fis = openFileInput(id);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        if (bitmap != null) {
            bitmap = applyScrimAndBlur(this, bitmap, alpha, radius);
            cropView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onBackPressed() {
        // The crop is saved after the normal back handling; the apply call on the editor still
        // runs during the finish.
        super.onBackPressed();
        saveCropData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repositionimagewidget);
        // The crop view must be found before loadSavedImage, which sets its bitmap. The
        // preferences are only needed when saving on back.
        cropView = (ImageCropView) findViewById(R.id.image);
        loadSavedImage(getCropId());
        initPrefs();
    }
}
