/*
 * Checks that RenderView's pinch handling keeps every scale it reports through
 * GestureListener.onScale between 1 and 3. The test builds two-finger events around x = 500 and
 * feeds them straight to onTouchEvent. One pinch widens the fingers and two narrow them, and the
 * last scale reported must be exactly 1.
 */
package com.sydalix.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderViewTest {

    private static MotionEvent twoFingers(long downTime, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about x = 500, span apart: span 200 puts them at 400
            // and 600.
            coords[i].x = 500 + (i == 0 ? -span : span) / 2;
            coords[i].y = 500;
        }
        // Pointer count 2 and zero meta, button, device, edge, source and flags, with precisions
        // of 1.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void pinch(RenderView view, float fromSpan, float toSpan) {
        long downTime = SystemClock.uptimeMillis();
        // The pointer index 1 packed into the action marks the second finger as the one going down
        // or up.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(twoFingers(downTime, pointerDown, fromSpan));
        for (int step = 1; step <= 4; step++) {
            // Four moves cover the span in equal steps: 200 to 800 gives 350, 500, 650, 800.
            view.onTouchEvent(twoFingers(downTime, MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * step / 4));
        }
        view.onTouchEvent(twoFingers(downTime, pointerUp, toSpan));
    }

    @Test
    public void pinchKeepsTheScaleWithinOneToThree() {
        RenderView view = new RenderView(RuntimeEnvironment.getApplication());
        List<Float> scales = new ArrayList<>();
        view.setGestureListener(new RenderView.GestureListener() {
            @Override
            public void onRotate(float yaw, float pitch) {
            }

            @Override
            public void onScale(float scale) {
                scales.add(scale);
            }
        });
        // Spreading the fingers to four times their span tests the upper bound of 3.
        pinch(view, 200, 800);
        pinch(view, 800, 300);
        // A second pinch-in tests the lower bound of 1.
        pinch(view, 800, 300);
        assertFalse(scales.isEmpty());
        for (float scale : scales) {
            assertTrue(scale >= 1 && scale <= 3);
        }
        assertEquals(1, scales.get(scales.size() - 1), 0);
    }
}
