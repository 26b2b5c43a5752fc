/*
 * Drives StitchActivity through Robolectric while ShadowStitchRenderer records the native calls.
 * The test sets the activity up, calls the renderer's GL and frame-available callbacks itself,
 * then drags on the RenderView and reads back the last orientation the shadow received. Between
 * drags it switches the view's mode and orientation mode, the camera position and a direct
 * rotateTo. Destroying the activity is expected to end the calibration thread, which a
 * LifeTimeMonitor listener registered before setup observes.
 */
package com.sydalix.sdk.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.sydalix.sdk.renderer.StitchRenderer;
import com.sydalix.sdk.stubs.ShadowAutoCalibThread;
import com.sydalix.sdk.stubs.ShadowStitchRenderer;
import com.sydalix.sdk.util.LifeTimeMonitor;
import com.sydalix.sdk.view.RenderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example as a user would. The test plays the GL thread and the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class StitchActivityTest {

    @Before
    public void setUp() {
        // Both shadows keep their counters and captured values in static fields, so they are
        // cleared here or one test's values would leak into the next.
        ShadowStitchRenderer.reset();
        ShadowAutoCalibThread.reset();
    }

    @After
    public void tearDown() {
        // LifeTimeMonitor is a process-wide singleton, so a listener left registered here would
        // still fire during later tests.
        LifeTimeMonitor.getInstance().unRegistListeners();
    }

    /**
     * The finger goes down at (500, 500), moves by -dx and -dy, and lifts at the same point; with
     * 4000 pixels per turn, dx 100 gives 100 / 4000 × 360 = 9 degrees.
     */
    private static void drag(RenderView view, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        // All three events share one down time; their event times are 20 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 500 - dx, 500 - dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 500 - dx, 500 - dy, 0));
    }

    @Test
    public void showsAndTurnsThePanorama() throws Exception {
        CountDownLatch quit = new CountDownLatch(1);
        // Registered before setup so that the quit callback fired on destroy is counted.
        LifeTimeMonitor.getInstance().setAutoCalibThreadLiveListener(new LifeTimeMonitor.AutoCalibThreadLiveListener() {
            @Override
            public void onAutoCalibThreadQuit() {
                quit.countDown();
            }

            @Override
            public void onAutoCalibThreadStart() {
            }
        });
        ActivityController<StitchActivity> controller = Robolectric.buildActivity(StitchActivity.class).setup();
        // Reads the activity's package-visible fields, which this test can reach because it is in
        // the same package.
        RenderView view = controller.get().mRenderView;
        StitchRenderer renderer = controller.get().mRenderer;
        // The GL arguments are null because the test itself plays the GL thread.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Plays the camera: marks a frame available, which the next onDrawFrame consumes and
        // passes on once as a new frame.
        renderer.onFrameAvailable(renderer.getSurfaceTexture());
        renderer.onDrawFrame(null);
        assertEquals(3840, ShadowStitchRenderer.videoWidth);
        assertEquals(1, ShadowStitchRenderer.newFrames);

        // 4000 pixels of scroll make a full turn.
        drag(view, 100, 50);
        // Yaw 100 → 9 and pitch 50 → 4.5 at 4000 pixels per full turn.
        assertArrayEquals(new float[] {9, 4.5f, 0}, ShadowStitchRenderer.orientation, 1e-4f);
        view.setMode(1);
        drag(view, 100, 50);
        // In mode 1 the same drag moves yaw on to 18 while pitch reads 0.
        assertArrayEquals(new float[] {18, 0, 0}, ShadowStitchRenderer.orientation, 1e-4f);
        view.setOrientationMode(2);
        drag(view, 100, 0);
        // With orientation mode 2 a pure horizontal drag of 100 leaves yaw at 9.
        assertArrayEquals(new float[] {9, 0, 0}, ShadowStitchRenderer.orientation, 1e-4f);

        renderer.setCameraPosition(StitchRenderer.CAMERA_REAR);
        // Tolerance 0: the rear camera sets yaw exactly to 180.
        assertArrayEquals(new float[] {180, 0, 0}, ShadowStitchRenderer.orientation, 0);
        // A drag goes on from a pitch that a drag reported before.
        view.setMode(0);
        view.rotateTo(0, 315);
        drag(view, 0, 50);
        // 315 + 50 / 4000 × 360 = 319.5; the pitch is not wrapped into a smaller range.
        assertArrayEquals(new float[] {0, 319.5f, 0}, ShadowStitchRenderer.orientation, 1e-4f);

        controller.pause().stop().destroy();
        // Waits up to 5 seconds for the calibration thread to report that it quit.
        assertTrue(quit.await(5, TimeUnit.SECONDS));
    }
}
