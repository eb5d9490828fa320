/*
 * Worker task for Selectimage's blur choice, like InitialRadioTask but with storage per image.
 */
package com.alvatix.timeuntil;

import android.graphics.Bitmap;

/**
 * Re-makes Selectimage's shown file from the secondary file for the checked radio (radio0 blurs),
 * on a worker thread, and stores the blur type. Always ends by hiding the loading state.
 */
final class RadioTask implements Runnable {
    private final Selectimage activity;
    private final int checkedId;

    RadioTask(Selectimage activity, int checkedId) {
        this.activity = activity;
        this.checkedId = checkedId;
    }

    @Override
    public void run() {
        // The blur type goes to a preferences file named after the image, imageId + "imagetype",
        // so each image keeps its own choice.
        final Bitmap shown = ImageTaskSupport.remake(activity, activity.imageId, checkedId == R.id.radio0, activity.imageId + "imagetype");
        // A null result keeps the current image; the loading state is hidden in both cases.
        activity.runOnUiThread(() -> {
            if (shown != null) {
                activity.imageView.setImageBitmap(shown);
                activity.mainBitmap = shown;
            }
            activity.hideLoading();
        });
    }
}
