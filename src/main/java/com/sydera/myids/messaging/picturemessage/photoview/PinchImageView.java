/*
 * Lets the user zoom a picture with two fingers on top of a fitted, centred base view. baseMatrix
 * fits the drawable into the view, zoomMatrix collects each pinch step around the fingers' focus
 * point, and applyMatrix draws the picture through both. A change of frame size or a new drawable
 * drops the zoom and fits the picture again.
 */
package com.sydera.myids.messaging.picturemessage.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture view of the crop and preview screens (layout id iv_photo): an ImageView that the
 * user zooms with two fingers, between the fitted size and MAX_SCALE times it.
 */
public class PinchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Total zoom over the fitted size, kept between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new total, then scales by only the part still allowed; e.g. scale 3.5
                // with a gesture factor of 1.5 gives 5.25, clamped to 4, so factor is 4 / 3.5 ≈
                // 1.14.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = next / scale;
                scale = next;
                // At 1x the zoom matrix is cleared rather than scaled, so any shift left by the
                // focus points goes and the picture is centred again.
                if (next == 1f) {
                    zoomMatrix.reset();
                } else {
                    zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                }
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            resetZoom();
        }
        return changed;
    }

    @Override
    public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may set a drawable before this class's fields exist.
        if (zoomMatrix != null) {
            resetZoom();
        }
    }

    /**
     * Fits the picture into the view, centred, and forgets any zoom.
     */
    private void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        baseMatrix.reset();
        android.graphics.drawable.Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        // Without a view size or an intrinsic size the base stays identity; setFrame fits the
        // picture once a size is known.
        if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // E.g. a 1000x800 view and a 500x500 picture give fit 1.6 and a shift of (200, 0).
        float fit = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
        baseMatrix.postScale(fit, fit);
        baseMatrix.postTranslate((w - d.getIntrinsicWidth() * fit) / 2f, (h - d.getIntrinsicHeight() * fit) / 2f);
        applyMatrix();
    }

    private void applyMatrix() {
        Matrix m = new Matrix(baseMatrix);
        // The zoom is applied after the fit, so pinch focus points are in view coordinates.
        m.postConcat(zoomMatrix);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(m);
    }
}
