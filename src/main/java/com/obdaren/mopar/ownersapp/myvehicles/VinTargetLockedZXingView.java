/*
 * Draws white bracket marks over a ZXing CameraPreview to show where the VIN barcode should go.
 * onMeasure scales the corner length and thickness from the view width. setCameraPreview must be
 * called before anything is drawn: it stores the preview and registers a listener that redraws
 * once the preview is sized. onDraw reads the framing rect on every pass and draws nothing until
 * the preview reports one.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.journeyapps.barcodescanner.CameraPreview;

/**
 * Draws a target with 4 corners around the center element in
 * order to indicate where the vin barcode should reside
 */
public class VinTargetLockedZXingView extends View {
    private Paint paint;
    private CameraPreview cameraPreview;
    private int viewWidth;
    private int viewHeight;
    private float cornerLength;
    private float cornerThickness;
    private PointF origin;

    public VinTargetLockedZXingView(Context context) {
        super(context);
        initPaint();
    }

    public VinTargetLockedZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VinTargetLockedZXingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(0xFFFFFFFF);
        origin = new PointF();
    }

    public void setCameraPreview(CameraPreview cameraPreview) {
        this.cameraPreview = cameraPreview;
        // Only previewSized acts. invalidate schedules onDraw, which by then can find the framing
        // rectangle.
        this.cameraPreview.addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
                invalidate();
            }

            @Override
            public void previewStarted() {

            }

            @Override
            public void previewStopped() {

            }

            @Override
            public void cameraError(Exception e) {

            }

            @Override
            public void cameraClosed() {

            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing is skipped until the preview exists and reports both rectangles. This happens
        // before the preview has been sized.
        if (cameraPreview == null || cameraPreview.getPreviewFramingRect() == null) {
            return;
        }

        if (cameraPreview.getFramingRect() == null) {
            return;
        }

        Rect frame = cameraPreview.getFramingRect();
        // Only the frame's left and top are used. y is scaled, so a top of 100 gives 250. Right
        // and bottom edges mirror these offsets from the view size, so the target is centered and
        // symmetric whatever the frame's right and bottom are.
        origin.x = frame.left;
        origin.y = frame.top * 2.5F;
        // Draw the corner marks
        // top left
        canvas.drawRect(origin.x, origin.y, origin.x + cornerLength, origin.y + cornerThickness, paint);
        // top right
        canvas.drawRect(viewWidth - origin.x - cornerLength, origin.y, viewWidth - origin.x, origin.y + cornerThickness, paint);
        // bottom left
        canvas.drawRect(origin.x, viewHeight - origin.y - cornerThickness, origin.x + cornerLength, viewHeight - origin.y, paint);
        // bottom right
        canvas.drawRect(viewWidth - origin.x - cornerLength, viewHeight - origin.y - cornerThickness, viewWidth - origin.x, viewHeight - origin.y, paint);
        // left sides
        canvas.drawRect(origin.x, origin.y, origin.x + cornerThickness, viewHeight - origin.y, paint);
        // right sides
        canvas.drawRect(viewWidth - origin.x - cornerThickness, origin.y, viewWidth - origin.x, viewHeight - origin.y, paint);
    }

    /**
     * Marks scale with the width. A 1080 px wide view gives corners 79.2 px long and 10.26 px
     * thick.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        cornerLength = viewWidth * 0.0733f;
        cornerThickness = viewWidth * 0.0095f;
    }
}
