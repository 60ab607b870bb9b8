/*
 * Replacement for Android-Image-Cropper's CropImageView (not served here), with the members the
 * app calls: it shows an image, lets the user move (drag inside) and resize (drag a corner) a crop
 * window, and hands out that window and the image part under it.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public class CropImageView extends View {

    public interface OnSetCropWindowChangeListener {
        void onCropWindowChanged();
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    private static final float HANDLE = 48f;

    private Bitmap bitmap;
    /** The crop window in bitmap pixels. */
    private final Rect cropRect = new Rect();
    private final Matrix imageMatrix = new Matrix();
    private final Paint framePaint = new Paint();
    private OnSetCropWindowChangeListener cropWindowChangeListener;
    private OnSetImageUriCompleteListener imageUriCompleteListener;
    private float lastX, lastY;
    private boolean resizing;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4f);
        framePaint.setColor(Color.WHITE);
    }

    /**
     * Empty: no zoom ever happens here, whereas the library's auto-zoom enlarges a small crop
     * window.
     */
    public void setAutoZoomEnabled(boolean enabled) {
    }

    /**
     * Empty: only one finger is read, whereas the library's multi-touch lets two fingers resize
     * the window.
     */
    public void setMultiTouchEnabled(boolean enabled) {
    }

    public void setOnCropWindowChangedListener(OnSetCropWindowChangeListener listener) {
        cropWindowChangeListener = listener;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        imageUriCompleteListener = listener;
    }

    /** Loads the image and reports when it is shown (or why it is not). */
    public void setImageUriAsync(final Uri uri) {
        // The image is decoded on the main thread inside post, whereas the library decodes it on a
        // background task.
        post(() -> {
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                Bitmap loaded = BitmapFactory.decodeStream(in);
                if (loaded == null) throw new IllegalArgumentException("not an image: " + uri);
                setBitmap(loaded);
            } catch (Exception e) {
                error = e;
            }
            if (imageUriCompleteListener != null) {
                imageUriCompleteListener.onSetImageUriComplete(this, uri, error);
            }
        });
    }

    public void setImageBitmap(Bitmap newBitmap) {
        setBitmap(newBitmap);
        if (cropWindowChangeListener != null) cropWindowChangeListener.onCropWindowChanged();
    }

    public void clearImage() {
        bitmap = null;
        cropRect.setEmpty();
        invalidate();
    }

    private void setBitmap(Bitmap newBitmap) {
        bitmap = newBitmap;
        cropRect.set(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
        invalidate();
    }

    public Rect getCropRect() {
        return bitmap == null ? null : new Rect(cropRect);
    }

    /** The part of the image under the crop window, scaled to width x height, as a bitmap of its own. */
    public Bitmap getCroppedImage(int width, int height) {
        if (bitmap == null || cropRect.isEmpty()) return null;
        // Scales to exactly width x height, ignoring aspect ratio; the library's two-argument call
        // keeps the ratio by default and only shrinks to fit.
        Bitmap part = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height()), width, height, true);
        return part == bitmap ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : part;
    }

    private void updateMatrix() {
        imageMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) return;
        updateMatrix();
        canvas.drawBitmap(bitmap, imageMatrix, null);
        RectF frame = new RectF(cropRect);
        imageMatrix.mapRect(frame);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) return false;
        updateMatrix();
        Matrix toBitmap = new Matrix();
        imageMatrix.invert(toBitmap);
        float[] p = {event.getX(), event.getY()};
        toBitmap.mapPoints(p);
        float handle = toBitmap.mapRadius(HANDLE);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the bottom-right corner resizes, and any other touch moves the window,
                // while the library lets every edge and corner resize.
                resizing = Math.abs(p[0] - cropRect.right) < handle && Math.abs(p[1] - cropRect.bottom) < handle;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round(p[0] - lastX), dy = Math.round(p[1] - lastY);
                if (resizing) {
                    cropRect.right = Math.max(cropRect.left + 1, Math.min(bitmap.getWidth(), cropRect.right + dx));
                    cropRect.bottom = Math.max(cropRect.top + 1, Math.min(bitmap.getHeight(), cropRect.bottom + dy));
                } else {
                    dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
                    dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
                    cropRect.offset(dx, dy);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (cropWindowChangeListener != null) cropWindowChangeListener.onCropWindowChanged();
                break;
        }
        lastX = p[0];
        lastY = p[1];
        return true;
    }
}
