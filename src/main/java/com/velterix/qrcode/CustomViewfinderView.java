/*
 * Draws a scanner overlay on top of the barcode library's viewfinder: a darkened mask around the
 * framing rectangle, white brackets at its four corners, an optional green outline around a
 * detected code, and the result bitmap when one is set. onDraw works from the parent's
 * framingRect, previewSize, paint and color fields. setResultPoint stores an outline in view
 * coordinates and clearResultPoint removes it, and both request a redraw.
 */
package com.velterix.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

public class CustomViewfinderView extends ViewfinderView
{
    /**
     * Outline of the detected code in view coordinates, or null when nothing should be outlined;
     * onDraw reads it on every pass.
     */
    private Rect resultPoint = null;
    private Paint cornerPaint;
    private Paint resultPaint;

    public CustomViewfinderView(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public void clearResultPoint()
    {
        resultPoint = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // refreshSizes runs first so framingRect and previewSize match the current layout; until
        // both exist nothing at all is drawn.
        refreshSizes();
        Rect frame = framingRect;
        if(frame == null || previewSize == null)
        {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The +1 offsets count frame.right and frame.bottom as inside the frame, so the four mask
        // strips meet without overlap and leave the frame edges uncovered.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // Both paints are built on first use and then reused, keeping allocation out of onDraw.
        if(cornerPaint == null)
        {
            cornerPaint = new Paint();
            cornerPaint.setColor(Color.WHITE);
            cornerPaint.setStrokeWidth(7.0f);
            cornerPaint.setStyle(Paint.Style.STROKE);
        }

        // Corner markers of the framing rect
        int lineLength = (width / 20);

        // Each bracket arm is a twentieth of the view width, e.g. 54 px on a 1080 px wide view;
        // the horizontal arms start 2 px past the frame edge so they cover the end of the 7 px
        // vertical stroke and the corner looks closed.
        canvas.drawLine(frame.left, frame.top, frame.left, frame.top + lineLength, cornerPaint);
        canvas.drawLine(frame.left - 2, frame.top, frame.left + lineLength, frame.top, cornerPaint);

        canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - lineLength, cornerPaint);
        canvas.drawLine(frame.left - 2, frame.bottom, frame.left + lineLength, frame.bottom, cornerPaint);

        canvas.drawLine(frame.right, frame.top, frame.right, frame.top + lineLength, cornerPaint);
        canvas.drawLine(frame.right + 2, frame.top, frame.right - lineLength, frame.top, cornerPaint);

        canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - lineLength, cornerPaint);
        canvas.drawLine(frame.right + 2, frame.bottom, frame.right - lineLength, frame.bottom, cornerPaint);

        // Outline the detected code in green
        if(resultPoint != null)
        {
            if(resultPaint == null)
            {
                resultPaint = new Paint();
                resultPaint.setColor(Color.GREEN);
                resultPaint.setStrokeWidth(10.0f);
                resultPaint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawRect(resultPoint, resultPaint);
        }

        if(resultBitmap != null)
        {
            // Draw the result bitmap semi-transparently over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        }
    }

    /**
     * Takes a rectangle relative to the framing rect and shifts it by the frame's top-left corner,
     * keeping its size: with the frame at (100, 300), a point of (10, 20)-(110, 120) becomes (110,
     * 320)-(210, 420). framingRect must already be set, since it is dereferenced here.
     */
    public void setResultPoint(Rect point)
    {
        resultPoint = new Rect();
        resultPoint.left = point.left + framingRect.left;
        resultPoint.right = resultPoint.left + point.width();
        resultPoint.top = point.top + framingRect.top;
        resultPoint.bottom = resultPoint.top + point.height();
        invalidate();
    }

}
