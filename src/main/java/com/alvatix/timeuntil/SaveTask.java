/*
 * Stores a picked bitmap off the UI thread through ImageTaskSupport.save, then hands the returned
 * bitmap back to the Selectimage activity on the UI thread. It reads the activity's radio group
 * and imageId, writes its imageView and mainBitmap, and always ends with hideLoading.
 */
package com.alvatix.timeuntil;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Saves a picked image for Selectimage on a worker thread: the original as imageId +
 * "secundario", the shown one (blurred when the first radio is checked) as imageId, and the blur
 * type in imageId + "imagetype". Then shows it on the UI thread.
 */
final class SaveTask implements Runnable {
    private final Selectimage activity;
    private final Bitmap bitmap;
    private final Context context;

    SaveTask(Selectimage activity, Bitmap bitmap, Context context) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.context = context;
    }

    @Override
    public void run() {
        // A failed decode already hid the loading state.
        if (bitmap == null) return;
        // Only the radio0 choice means blur; any other checked id, or none, stores the image
        // unblurred.
        boolean blur = activity.blurRadioGroup.getCheckedRadioButtonId() == R.id.radio0;
        final Bitmap shown = ImageTaskSupport.save(context, bitmap, activity.imageId, blur, activity.imageId + "imagetype");
        activity.runOnUiThread(() -> {
            // A null result leaves the current image and mainBitmap as they were, but the loading
            // state is still hidden.
            if (shown != null) {
                activity.imageView.setImageBitmap(shown);
                activity.mainBitmap = shown;
            }
            activity.hideLoading();
        });
    }
}
