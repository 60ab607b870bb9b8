/*
 * Draws an overlay with a 10-pixel outline around a frame rectangle and a zoom-button bitmap in
 * the frame's bottom-right corner. Callers pass the frame through showFrame or setFrame, which
 * copy it, work out the button rectangle and redraw. hideFrame stops the outline only; the button
 * keeps drawing while any frame is set. The getters expose the current frame copy and the button
 * bounds.
 */
package com.velterix.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velterix.qrcode.barcode.reader.scanner.R;

public class ScanFrameAdjustView extends View {
    /**
     * Decoded once, on the first setFrame, and reused afterward.
     */
    private Bitmap zoomBtnBitmap;
    private Rect frameRect;
    private boolean frameVisible;
    private Paint paint = new Paint();
    /**
     * Changed in place on every setFrame, so the object returned by getZoomBtnRect follows later
     * frames.
     */
    private Rect zoomBtnRect = new Rect();

    public ScanFrameAdjustView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void showFrame(Rect frame) {
        this.frameVisible = true;
        setFrame(frame);
    }

    public void hideFrame() {
        this.frameVisible = false;
        invalidate();
    }

    /**
     * Returns the copy made in setFrame, or null before the first frame.
     */
    public Rect getFrameRect() {
        return this.frameRect;
    }

    public Rect getZoomBtnRect() {
        return this.zoomBtnRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if (this.frameVisible) {
            this.paint.setColor(Color.argb(255, 255, 190, 0));
            this.paint.setStrokeWidth(10.0f);
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(this.frameRect, this.paint);
        }
        // The button depends only on a frame having been set, not on frameVisible.
        if (this.frameRect != null && this.zoomBtnBitmap != null) {
            canvas.drawBitmap(this.zoomBtnBitmap, this.zoomBtnRect.left, this.zoomBtnRect.top, null);
        }
    }

    public void setFrame(Rect frame) {
        // A fresh Rect each time, so a Rect returned earlier by getFrameRect keeps its old bounds.
        this.frameRect = new Rect();
        this.frameRect.left = frame.left;
        this.frameRect.right = frame.right;
        this.frameRect.top = frame.top;
        this.frameRect.bottom = frame.bottom;
        if (this.zoomBtnBitmap == null) {
            this.zoomBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_scan_frame_zoom);
        }
        // The zoom button sits in the bottom-right corner of the frame.
        this.zoomBtnRect.left = this.frameRect.right - this.zoomBtnBitmap.getWidth();
        // For a frame with right 800 and bottom 600 and a 96 by 96 bitmap, the button spans left
        // 704, top 504, right 800, bottom 600.
        this.zoomBtnRect.top = this.frameRect.bottom - this.zoomBtnBitmap.getHeight();
        this.zoomBtnRect.right = this.zoomBtnRect.left + this.zoomBtnBitmap.getWidth();
        this.zoomBtnRect.bottom = this.zoomBtnRect.top + this.zoomBtnBitmap.getHeight();
        invalidate();
    }
}
