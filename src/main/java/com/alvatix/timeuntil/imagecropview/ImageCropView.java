/*
 * ImageView that draws a shaded, outlined square over a fit-centre bitmap and lets one finger drag
 * it. setImageBitmap resets the square to the largest centred one. updateMatrix rebuilds the
 * bitmap-to-view mapping whenever it is needed: onDraw uses it to map the square into view space
 * and shade around it, and onTouchEvent inverts it to turn finger motion into bitmap pixels.
 * cropX, cropY and cropSide are the shared state, and getCropData reads them.
 */
package com.alvatix.timeuntil.imagecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap (fit centre) with a square crop frame over it that the user drags. The frame is
 * kept in the bitmap's pixels, as large as the bitmap's smaller side, and always inside the
 * bitmap; getCropData reports it.
 */
public class ImageCropView extends ImageView {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix toView = new Matrix();
    private final Matrix toBitmap = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();
    /**
     * Scratch buffer that holds the previous and current finger positions so both are mapped in
     * one call.
     */
    private final float[] point = new float[4];
    private Bitmap bitmap;
    /** Frame's left and top in bitmap pixels; float so slow drags add up. */
    private float cropX, cropY;
    /**
     * Set only by setImageBitmap, so dragging never changes the frame's size.
     */
    private int cropSide;
    private float lastX, lastY;

    public ImageCropView(Context context) {
        this(context, null);
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(Color.argb(128, 0, 0, 0));
    }

    /** Shows the bitmap with the frame centred; null clears the view. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        if (bm != null) {
            // Example: a 1200x800 bitmap gets cropSide 800, cropX 200 and cropY 0, so the frame
            // can only slide sideways.
            cropSide = Math.min(bm.getWidth(), bm.getHeight());
            cropX = (bm.getWidth() - cropSide) / 2f;
            cropY = (bm.getHeight() - cropSide) / 2f;
        }
        super.setImageBitmap(bm);
    }

    /** {x, y, width, height} of the frame in the bitmap's pixels; all 0 with no bitmap. */
    public int[] getCropData() {
        if (bitmap == null) return new int[] {0, 0, 0, 0};
        // cropSide is already exact, so only the float corner is rounded. Rounding cannot push x +
        // side past the width, because cropX never exceeds the whole number width - cropSide.
        return new int[] {Math.round(cropX), Math.round(cropY), cropSide, cropSide};
    }

    /** Fills toView with bitmap pixels -> view coordinates; false when nothing is shown. */
    private boolean updateMatrix() {
        Drawable drawable = getDrawable();
        if (bitmap == null || drawable == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return false;
        // The drawable's size can differ from the bitmap's by a density scale.
        toView.setScale((float) drawable.getIntrinsicWidth() / bitmap.getWidth(), (float) drawable.getIntrinsicHeight() / bitmap.getHeight());
        toView.postConcat(getImageMatrix());
        // The image matrix works inside the padding, so the padding offset is added last.
        toView.postTranslate(getPaddingLeft(), getPaddingTop());
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!updateMatrix()) return;
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        frameRect.set(cropX, cropY, cropX + cropSide, cropY + cropSide);
        toView.mapRect(imageRect);
        toView.mapRect(frameRect);
        // Shade the image outside the frame, then outline the frame.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frameRect.top, shadePaint);
        canvas.drawRect(imageRect.left, frameRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frameRect.top, frameRect.left, frameRect.bottom, shadePaint);
        canvas.drawRect(frameRect.right, frameRect.top, imageRect.right, frameRect.bottom, shadePaint);
        canvas.drawRect(frameRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap, or when the mapping cannot be inverted (for example a zero scale),
        // touches go to ImageView.
        if (!updateMatrix() || !toView.invert(toBitmap)) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Consuming DOWN is what lets the view receive the MOVE events that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Move the frame by the finger's movement, measured in bitmap pixels.
                point[0] = lastX;
                point[1] = lastY;
                point[2] = event.getX();
                point[3] = event.getY();
                toBitmap.mapPoints(point);
                // Clamped to 0..width - cropSide. With a 1200x800 bitmap, cropX stays within
                // 0..400, so the frame never leaves the bitmap.
                cropX = Math.max(0, Math.min(bitmap.getWidth() - cropSide, cropX + point[2] - point[0]));
                cropY = Math.max(0, Math.min(bitmap.getHeight() - cropSide, cropY + point[3] - point[1]));
                // The position is stored even when clamping cancelled the move, so pushing against
                // an edge builds up no lag when the finger turns back.
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                // fall through
            default:
                return true;
        }
    }
}
