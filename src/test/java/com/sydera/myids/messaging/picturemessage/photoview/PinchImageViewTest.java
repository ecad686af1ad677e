/*
 * Robolectric tests that drive the view with synthetic touch events and read the result back from
 * its image matrix. Every test starts from setUp's fresh view: a 1000x1000 bitmap laid out in a
 * 2000x1000 frame. pinch plays one whole two-finger gesture in order: a first-finger down, a
 * second-finger down, 40 moves that bring both fingers from their start to their end positions,
 * then the second finger going up. The assertions read the scale and translation entries that
 * matrixValues copies out.
 */
package com.sydera.myids.messaging.picturemessage.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The picture preview fits the picture into the view and zooms it with two fingers, up to 4x. */
@RunWith(RobolectricTestRunner.class)
public class PinchImageViewTest {

    private PinchImageView view;

    @Before
    public void setUp() {
        view = new PinchImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 2000, 1000);
    }

    private float[] matrixValues() {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return v;
    }

    /**
     * Pointer ids 0 and 1 get leftX and rightX, both at y 500. The shared down time ties every
     * event to the same gesture.
     */
    private MotionEvent twoFingers(long down, long time, int action, float leftX, float rightX) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {leftX, rightX};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void pinch(float fromLeft, float fromRight, float toLeft, float toRight) {
        long down = SystemClock.uptimeMillis();
        MotionEvent first = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromLeft, 500, 0);
        first.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        view.onTouchEvent(first);
        // Shifting index 1 into the action's pointer-index bits marks the second finger as the one
        // going down. Without it, ACTION_POINTER_DOWN would refer to pointer index 0.
        view.onTouchEvent(twoFingers(down, down + 10,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromLeft, fromRight));
        // Forty steps 20 ms apart change the span gradually. For pinch(800, 1200, 600, 1400), each
        // finger moves 5 px per step, so the span grows 10 px per step from 400 to 800.
        int steps = 40;
        for (int i = 1; i <= steps; i++) {
            float l = fromLeft + (toLeft - fromLeft) * i / steps;
            float r = fromRight + (toRight - fromRight) * i / steps;
            view.onTouchEvent(twoFingers(down, down + 10 + 20 * i, MotionEvent.ACTION_MOVE, l, r));
        }
        // Only pointer index 1 is lifted and no ACTION_UP follows, which ends the scale gesture.
        view.onTouchEvent(twoFingers(down, down + 10 + 20 * (steps + 1),
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toLeft, toRight));
    }

    @Test
    public void pictureIsFittedAndCentredInTheView() {
        float[] v = matrixValues();
        assertEquals(1f, v[Matrix.MSCALE_X], 0.001f);
        assertEquals(500f, v[Matrix.MTRANS_X], 0.001f);
        assertEquals(0f, v[Matrix.MTRANS_Y], 0.001f);
    }

    @Test
    public void spreadingFingersZoomsInButNoFurtherThanFourTimes() {
        // The span doubles; the detector starts after a small slop, so the zoom lands just under 2x.
        pinch(800, 1200, 600, 1400);
        float zoomed = matrixValues()[Matrix.MSCALE_X];
        assertTrue("zoom " + zoomed, zoomed > 1.7f && zoomed <= 2.001f);

        // The span goes from 300 to 2000, a ratio of about 6.7. Starting from about 2x, that would
        // pass 8x, so the result shows the 4x cap.
        pinch(850, 1150, 0, 2000);
        assertEquals(4f, matrixValues()[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void pinchingNeverShrinksBelowTheFittedSize() {
        // The span shrinks from 2000 to 400, a ratio of 0.2. Unclamped, the picture would drop to
        // 0.2x, so the expected 1 shows the floor at the fitted size.
        pinch(0, 2000, 800, 1200);
        assertEquals(1f, matrixValues()[Matrix.MSCALE_X], 0.001f);
    }
}
