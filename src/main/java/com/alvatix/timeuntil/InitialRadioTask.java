/*
 * Worker task that rebuilds Initialselectimage's shown image for the checked blur radio and
 * updates the view on the UI thread.
 */
package com.alvatix.timeuntil;

import android.graphics.Bitmap;

/**
 * RadioTask for Initialselectimage, storing the blur type in "mainimagetype".
 */
final class InitialRadioTask implements Runnable {
    private final Initialselectimage activity;
    private final int checkedId;

    InitialRadioTask(Initialselectimage activity, int checkedId) {
        this.activity = activity;
        this.checkedId = checkedId;
    }

    @Override
    public void run() {
        final Bitmap shown = ImageTaskSupport.remake(activity, activity.imageId, checkedId == R.id.radio0, "mainimagetype");
        // View changes must happen on the UI thread. A null result keeps the current image, and
        // the loading state is hidden either way.
        activity.runOnUiThread(() -> {
            if (shown != null) {
                activity.imageView.setImageBitmap(shown);
                activity.mainBitmap = shown;
            }
            activity.hideLoading();
        });
    }
}
