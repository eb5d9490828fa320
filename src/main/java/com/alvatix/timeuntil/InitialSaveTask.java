/*
 * Worker task that saves the image picked in Initialselectimage with the blur chosen on its radio
 * group, then shows the result on the UI thread.
 */
package com.alvatix.timeuntil;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * SaveTask for Initialselectimage: the files are named by its fixed id "initialimage" and the
 * blur type goes to "mainimagetype".
 */
final class InitialSaveTask implements Runnable {
    private final Initialselectimage activity;
    private final Bitmap bitmap;
    private final Context context;

    InitialSaveTask(Initialselectimage activity, Bitmap bitmap, Context context) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.context = context;
    }

    @Override
    public void run() {
        // A failed decode already hid the loading state.
        if (bitmap == null) return;
        // radio0 means blurred; any other checked button, or none (-1), saves without blur.
        boolean blur = activity.blurRadioGroup.getCheckedRadioButtonId() == R.id.radio0;
        final Bitmap shown = ImageTaskSupport.save(context, bitmap, activity.imageId, blur, "mainimagetype");
        // A failed save leaves the previous image and bitmap in place but still hides the loading
        // state.
        activity.runOnUiThread(() -> {
            if (shown != null) {
                activity.imageView.setImageBitmap(shown);
                activity.mainBitmap = shown;
            }
            activity.hideLoading();
        });
    }
}
