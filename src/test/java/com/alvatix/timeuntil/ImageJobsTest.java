/*
 * Exercises the image activities and the blur and crop helpers under Robolectric and checks the
 * files, preferences and views they produce. pick answers the chooser that the activity starts
 * during setup with a content Uri from the Gallery provider, whose single row points at a real
 * file made by edge and write. The image work then runs off the main thread, so await runs the
 * looper until the progress view is GONE. Results are read back through file (stored bitmaps),
 * type and crop (preferences) and the ImageView drawables. The helpers are static because
 * ImageWidgetTest reuses them.
 */
package com.alvatix.timeuntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.alvatix.timeuntil.imagecropview.ImageCropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The image jobs: pick, blur, darken and delete a countdown's image (Selectimage), the new
 * countdown's image (Initialselectimage), and reposition a widget's image (ImageWidgetimagecropper).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {

    /** The gallery as the picker's content Uri reaches it: one row whose DATA is a file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates reads the path that pick sets,
         * and pick must set it before the query runs.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * All query arguments are ignored, so every Uri yields the same one-row cursor.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {path});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Black left half, white right half: a sharp vertical edge in the middle. */
    static Bitmap edge(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        // For w = 600, columns 0 to 299 stay black and columns 300 to 599 turn white, so blur
        // shows up as grey around column 299/300.
        for (int x = w / 2; x < w; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, Color.WHITE);
        return b;
    }

    static File write(File file, Bitmap b, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // At quality 100, PNG is lossless and decodes to the same pixels, while JPEG is lossy,
            // which is why the JPEG test compares against the decoded file rather than the source
            // bitmap.
            b.compress(format, 100, out);
        }
        return file;
    }

    static Bitmap file(String name) {
        // Reads from the app's private files directory, and returns null when no file exists under
        // that name.
        return BitmapFactory.decodeFile(app().getFileStreamPath(name).getPath());
    }

    /** Runs the UI thread until the worker thread's posted work made done true (at most 5 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms looper time plus a 20 ms sleep so the worker thread can
        // progress, and the final assert fails the test if done never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Answers the image picker that the activity started at once with a gallery Uri whose DATA is
     * the file. (A Uri without DATA goes to MediaStore.getBitmap, which Robolectric answers with a
     * blank stand-in.)
     */
    static void pick(Activity activity, File image) throws InterruptedException {
        Gallery.path = image.getPath();
        // The authority matches the Uri built below, so the activity's query reaches Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media.test");
        // The chooser must already have been started during the activity's setup, and this takes
        // it off the queue.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri uri = Uri.parse("content://media.test/images/7");
        // Delivers RESULT_OK with the Uri to the activity's result handler for the chooser's
        // request.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        View progress = activity.findViewById(R.id.progress);
        await(() -> progress.getVisibility() == View.GONE);
    }

    static String type(String prefs) {
        // The "tipo" key holds "blur" or "noblur".
        return app().getSharedPreferences(prefs, 0).getString("tipo", null);
    }

    @Test
    public void selectimagePicksBlursUnblursDarkensAndDeletes() throws Exception {
        Bitmap original = edge(600, 400);
        File png = write(new File(app().getCacheDir(), "beach.png"), original, Bitmap.CompressFormat.PNG);
        // The id "42" names the files "42" and "42secundario" and the preferences "42imagetype"
        // and "42scrim".
        Intent start = new Intent(app(), Selectimage.class).putExtra("com.example.timeuntil.imageid", "42");

        Selectimage a = Robolectric.buildActivity(Selectimage.class, start).setup().get();
        pick(a, png);
        // The original is kept; the shown file (radio0 checked by default) is blurred.
        assertTrue(file("42secundario").sameAs(original));
        Bitmap shown = file("42");
        // Column 10 is far from the edge and stays black, while column 299, the last black column,
        // picks up white from across the edge.
        assertEquals(Color.BLACK, shown.getPixel(10, 200));
        int atEdge = Color.red(shown.getPixel(299, 200));
        assertTrue("edge " + atEdge, atEdge > 60 && atEdge < 200);
        assertTrue(((BitmapDrawable) a.imageView.getDrawable()).getBitmap().sameAs(shown));
        assertEquals("blur", type("42imagetype"));

        // Switching to radio1 rewrites the shown file from the kept original, so no blur remains.
        a.findViewById(R.id.radio1).performClick();
        await(() -> a.progressBar.getVisibility() == View.GONE);
        assertTrue(file("42").sameAs(original));
        assertTrue(((BitmapDrawable) a.imageView.getDrawable()).getBitmap().sameAs(original));
        assertEquals("noblur", type("42imagetype"));

        ((SeekBar) a.findViewById(R.id.seekBar1)).setProgress(50);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Progress 50 gives 0.35 here and progress 100 gives 0.7 in the next test, consistent with
        // alpha = progress × 0.007.
        assertEquals(0.35f, app().getSharedPreferences("42scrim", 0).getFloat("alpha", 0), 1e-4);

        // Opened again, it shows the saved image with its choice and darkness, then Delete empties it.
        Selectimage b = Robolectric.buildActivity(Selectimage.class, start).setup().get();
        // Reopening with a saved image starts no chooser.
        assertNull(shadowOf(b).getNextStartedActivityForResult());
        assertTrue(((BitmapDrawable) b.imageView.getDrawable()).getBitmap().sameAs(original));
        assertEquals(R.id.radio1, b.blurRadioGroup.getCheckedRadioButtonId());
        assertEquals(50, b.seekBar.getProgress());
        b.findViewById(R.id.deleteimage).performClick();
        assertNull(b.imageView.getDrawable());
        // File.length is 0 both for an empty file and for a missing one, so either result of
        // Delete passes.
        assertEquals(0, app().getFileStreamPath("42").length());
        assertEquals(0, app().getFileStreamPath("42secundario").length());
        assertFalse(app().getSharedPreferences("42scrim", 0).contains("alpha"));
        assertNull(type("42imagetype"));
    }

    @Test
    public void initialselectimageSavesUnderInitialimage() throws Exception {
        Bitmap photo = edge(90, 60);
        File jpg = write(new File(app().getCacheDir(), "photo.jpg"), photo, Bitmap.CompressFormat.JPEG);
        // A half-saved pair (main file without its "secundario") is removed at start.
        write(app().getFileStreamPath("initialimage"), photo, Bitmap.CompressFormat.PNG);
        Robolectric.buildActivity(Initialselectimage.class).setup();
        // The leftover main file must be gone after setup.
        assertFalse(app().getFileStreamPath("initialimage").exists());

        Initialselectimage a = Robolectric.buildActivity(Initialselectimage.class).setup().get();
        pick(a, jpg);

        assertTrue(file("initialimagesecundario").sameAs(BitmapFactory.decodeFile(jpg.getPath())));
        // The main file is the blurred copy, so it differs from the kept original.
        assertFalse(file("initialimage").sameAs(file("initialimagesecundario")));
        assertTrue(((BitmapDrawable) ((ImageView) a.findViewById(R.id.imagenView)).getDrawable()).getBitmap().sameAs(file("initialimage")));
        assertEquals("blur", type("mainimagetype"));

        ((SeekBar) a.findViewById(R.id.seekBar1)).setProgress(100);
        a.onBackPressed();
        assertEquals(0.7f, app().getSharedPreferences("tempscrim", 0).getFloat("alpha", 0), 1e-4);
    }

    static ImageWidgetimagecropper cropper(String imageId, String widgetId) {
        Intent start = new Intent(app(), ImageWidgetimagecropper.class)
                .putExtra("com.alvatix.timeuntil.cropid", imageId)
                .putExtra("com.alvatix.timeuntil.savecropid", widgetId);
        return Robolectric.buildActivity(ImageWidgetimagecropper.class, start).setup().get();
    }

    static int[] crop(String widgetId) {
        SharedPreferences p = app().getSharedPreferences("imagewidget" + widgetId, 0);
        return new int[] {p.getInt("cropdatax", -1), p.getInt("cropdatay", -1), p.getInt("cropdataw", -1), p.getInt("cropdatah", -1)};
    }

    @Test
    public void cropperShowsTheBlurredImageAndBackStoresTheCrop() throws Exception {
        // (Not the scrim: it is drawn on a Canvas, which Robolectric's legacy graphics does not rasterize.)
        write(app().getFileStreamPath("9"), edge(600, 400), Bitmap.CompressFormat.PNG);
        // A stored radius of 20 for image "9" makes the cropper show a blurred copy at full size.
        app().getSharedPreferences("9blur", 0).edit().putFloat("radius", 20f).commit();
        ImageWidgetimagecropper a = cropper("9", "3");
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(600, shown.getWidth());
        assertEquals(Color.WHITE, shown.getPixel(599, 200));
        int atEdge = Color.red(shown.getPixel(300, 200));
        // Column 300 is the first white column, and blur pulls it below full white.
        assertTrue("edge " + atEdge, atEdge > 128 && atEdge < 255);
        a.onBackPressed();
        // Back stores the default frame: a 400×400 square centred in the 600-wide image starts at
        // x = (600 − 400) / 2 = 100.
        assertEquals("[100, 0, 400, 400]", Arrays.toString(crop("3")));

        // With no file for the id, no image is shown, and Back still finishes.
        ImageWidgetimagecropper missing = cropper("gone", "4");
        assertNull(((ImageView) missing.findViewById(R.id.image)).getDrawable());
        missing.onBackPressed();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void blurSoftensEdgesAndKeepsUniformImages() {
        Bitmap sharp = edge(120, 40);
        Bitmap blurred = Selectimage.blurBitmap(app(), sharp, 25);
        // The source bitmap must be left unchanged.
        assertTrue(sharp.sameAs(edge(120, 40)));
        int left = Color.red(blurred.getPixel(59, 20)), right = Color.red(blurred.getPixel(60, 20));
        // Columns 59 and 60 straddle the edge, so the blurred values fall on either side of
        // mid-grey 128.
        assertTrue(left + " " + right, left > 60 && left < 128 && right > 128 && right < 200);
        assertEquals(Color.BLACK, blurred.getPixel(0, 20));
        assertEquals(Color.WHITE, blurred.getPixel(119, 20));

        Bitmap flat = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(30, 140, 200));
        // A uniform image comes back equal, so blur neither darkens nor shifts colour near the
        // borders.
        assertTrue(Selectimage.blurBitmap(app(), flat, 10).sameAs(flat));
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down time and event time are both now, with meta state 0, and the event is recycled
        // after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static int[] drag(ImageCropView v, float dx, float dy) {
        // Starts at (150, 100), the centre of the 300×200 layout, and moves in two steps before
        // lifting.
        touch(v, MotionEvent.ACTION_DOWN, 150, 100);
        touch(v, MotionEvent.ACTION_MOVE, 150 + dx / 2, 100 + dy / 2);
        touch(v, MotionEvent.ACTION_MOVE, 150 + dx, 100 + dy);
        touch(v, MotionEvent.ACTION_UP, 150 + dx, 100 + dy);
        return v.getCropData();
    }

    @Test
    public void cropFrameFollowsTheDragInsideTheBitmap() {
        ImageCropView v = new ImageCropView(app());
        // With no bitmap, the crop data are all zeros.
        assertEquals("[0, 0, 0, 0]", Arrays.toString(v.getCropData()));
        v.setImageBitmap(edge(600, 400));
        // Shown at half size: a finger moving 20 px moves the frame 40 bitmap pixels.
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 300, 200);
        assertEquals("[100, 0, 400, 400]", Arrays.toString(v.getCropData()));
        // 20 px across becomes 40 bitmap px, so 100 + 40 = 140, and the 30 px down is ignored
        // because the frame already spans the full 400 height.
        assertEquals("[140, 0, 400, 400]", Arrays.toString(drag(v, 20, 30)));
        // 100 + 1000 is clamped to 600 − 400 = 200, the right-most position.
        assertEquals("[200, 0, 400, 400]", Arrays.toString(drag(v, 500, 0)));
        assertEquals("[0, 0, 400, 400]", Arrays.toString(drag(v, -500, 0)));

        // A tall bitmap: the frame is as wide as the bitmap and moves only up and down.
        v.setImageBitmap(edge(200, 400));
        v.layout(0, 0, 300, 200);
        // The frame is 200 wide and 200 tall, centred vertically at (400 − 200) / 2 = 100, and
        // only a new layout is done, with no new measure.
        assertEquals("[0, 100, 200, 200]", Arrays.toString(v.getCropData()));
        // The dx is ignored, and 20 px down moves the frame 40 bitmap px, from 100 to 140.
        assertEquals("[0, 140, 200, 200]", Arrays.toString(drag(v, -50, 20)));
    }
}
