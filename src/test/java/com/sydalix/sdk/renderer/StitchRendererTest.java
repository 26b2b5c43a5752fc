/*
 * Exercises StitchRenderer attached to a RenderView, with ShadowStitchRenderer and
 * ShadowAutoCalibThread recording what reaches the native side. Each test starts from reset
 * shadows and a fresh 64×32 renderer, and calls createSurface to play onSurfaceCreated and
 * onSurfaceChanged before most checks. Settings made before the surface exists are kept and
 * replayed when it is created; afterwards they are passed on at once. Captures, screenshots,
 * recordings and calibration report back through listeners or on other threads, so tests wait on
 * latches or poll with a bounded loop.
 */
package com.sydalix.sdk.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.sydalix.sdk.encoder.EncodeFormat;
import com.sydalix.sdk.stubs.ShadowAutoCalibThread;
import com.sydalix.sdk.stubs.ShadowStitchRenderer;
import com.sydalix.sdk.util.LifeTimeMonitor;
import com.sydalix.sdk.view.RenderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * StitchRenderer as a RenderView runs it. The test plays the GL thread (the Renderer callbacks)
 * and the camera (the frame-available callback).
 */
@RunWith(RobolectricTestRunner.class)
public class StitchRendererTest {
    /**
     * Video and surface sizes differ so that an image's size shows which of them a capture or
     * screenshot used.
     */
    private static final int VIDEO_WIDTH = 64;
    private static final int VIDEO_HEIGHT = 32;
    private static final int SURFACE_WIDTH = 40;
    private static final int SURFACE_HEIGHT = 20;

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RenderView view;
    private StitchRenderer renderer;

    @Before
    public void setUp() {
        ShadowStitchRenderer.reset();
        ShadowAutoCalibThread.reset();
        Context context = RuntimeEnvironment.getApplication();
        view = new RenderView(context);
        renderer = new StitchRenderer(context, VIDEO_WIDTH, VIDEO_HEIGHT);
        // The view must own the renderer before the test plays any GL callback.
        view.setRenderer(renderer);
    }

    @After
    public void tearDown() {
        // Drops the calibration listener that refinesCalibrationUntilDisabled registers on the
        // singleton monitor.
        LifeTimeMonitor.getInstance().unRegistListeners();
    }

    private void createSurface() {
        // Created then changed, in the order GLSurfaceView calls them; null GL arguments.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, SURFACE_WIDTH, SURFACE_HEIGHT);
    }

    private void drawCameraFrame() {
        // Marks a frame available, then draws it, which passes exactly one new frame to the native
        // side.
        renderer.onFrameAvailable(renderer.getSurfaceTexture());
        renderer.onDrawFrame(null);
    }

    /**
     * Writes each double as the 16 uppercase hex digits of its IEEE 754 bits, joined; hex(1) is
     * 3FF0000000000000, so four values give 64 characters.
     */
    private static String hex(double... values) {
        StringBuilder hex = new StringBuilder();
        for (double value : values) {
            hex.append(String.format("%016X", Double.doubleToLongBits(value)));
        }
        return hex.toString();
    }

    @Test
    public void showsThePanorama() {
        // In when-dirty mode GLSurfaceView draws only when asked, so each frame is requested
        // rather than drawn continuously.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        createSurface();
        assertEquals(1, ShadowStitchRenderer.mapping);
        assertEquals(renderer.getTextureId(), ShadowStitchRenderer.inputTexture);
        // The FBO texture is a separate, non-zero texture from the camera input texture.
        assertNotEquals(0, ShadowStitchRenderer.fboTexture);
        assertNotEquals(ShadowStitchRenderer.inputTexture, ShadowStitchRenderer.fboTexture);
        assertEquals(VIDEO_WIDTH, ShadowStitchRenderer.videoWidth);
        assertEquals(VIDEO_HEIGHT, ShadowStitchRenderer.videoHeight);
        assertEquals(SURFACE_WIDTH, ShadowStitchRenderer.surfaceWidth);
        assertEquals(SURFACE_HEIGHT, ShadowStitchRenderer.surfaceHeight);

        renderer.onFrameAvailable(renderer.getSurfaceTexture());
        assertTrue(renderer.getFrameAvailable());
        renderer.onDrawFrame(null);
        // onDrawFrame clears the flag, so a frame is handed on only once.
        assertFalse(renderer.getFrameAvailable());
        assertEquals(1, ShadowStitchRenderer.newFrames);
        assertEquals(1, ShadowStitchRenderer.renders);

        // A draw with no new frame still renders but passes no frame on: renders 2, newFrames 1.
        renderer.onDrawFrame(null);
        assertEquals(1, ShadowStitchRenderer.newFrames);
        assertEquals(2, ShadowStitchRenderer.renders);
    }

    @Test
    public void replaysFovAndThumbnailAtCreationThenAppliesThemAtOnce() {
        renderer.setFov(150);
        renderer.setThumbnailEnabled(false);
        // 0 is the reset value, so nothing reached the native side before the surface existed.
        assertEquals(0, ShadowStitchRenderer.fov, 0);
        createSurface();
        // The stored values are replayed during onSurfaceCreated.
        assertEquals(150, ShadowStitchRenderer.fov, 0);
        assertFalse(ShadowStitchRenderer.thumbnailEnabled);

        renderer.setFov(90);
        renderer.setThumbnailEnabled(true);
        // Once the surface exists, each setter reaches the native side at once.
        assertEquals(90, ShadowStitchRenderer.fov, 0);
        assertTrue(ShadowStitchRenderer.thumbnailEnabled);
        assertTrue(renderer.isThumbnailEnabled());

        renderer.setOrientation(new float[] {10, 20, 30});
        assertArrayEquals(new float[] {10, 20, 30}, ShadowStitchRenderer.orientation, 0);
    }

    @Test
    public void replaysLensParamsAtCreationThenAppliesThemAtOnce() {
        // First value is the lens type, the other three its parameters.
        String lens = hex(2, 1.5, 2.5, 900);
        renderer.setLensParams(lens);
        assertNull(ShadowStitchRenderer.lensParams);
        createSurface();
        // The type arrives as the int 2 and the parameters as floats.
        assertEquals(2, ShadowStitchRenderer.lensType);
        assertArrayEquals(new float[] {1.5f, 2.5f, 900f}, ShadowStitchRenderer.lensParams, 0);
        // The getter returns the hex string as it was set, not a re-encoding.
        assertEquals(lens, renderer.getLensParams());

        renderer.setLensParams(hex(3, 4, 5, 6));
        assertEquals(3, ShadowStitchRenderer.lensType);
        assertArrayEquals(new float[] {4, 5, 6}, ShadowStitchRenderer.lensParams, 0);
    }

    @Test
    public void skipsBadLensHex() {
        // Sixteen characters whose last one is not a hex digit.
        renderer.setLensParams("3FF000000000000G");
        createSurface();
        assertNull(ShadowStitchRenderer.lensParams);
        // Surface creation still completes; only the lens step is skipped.
        assertEquals(VIDEO_WIDTH, ShadowStitchRenderer.videoWidth);
        // A bad string set after creation is also dropped.
        renderer.setLensParams("3FF000000000000G");
        assertNull(ShadowStitchRenderer.lensParams);
    }

    @Test
    public void uploadsWeightedMapAndHandsWeightsToNative() {
        // A drawable resource from the platform serves as the weighted map image.
        renderer.setWeightedMap(android.R.drawable.ic_menu_camera);
        createSurface();
        assertNotEquals(0, ShadowStitchRenderer.weightedMapTexture);
        // 36 weights reach the native side with the uploaded texture.
        assertEquals(36, ShadowStitchRenderer.weights.length);
        // Delta 0, so the first weight must match this double exactly.
        assertEquals(Double.longBitsToDouble(0x3ED87F9710333693L), ShadowStitchRenderer.weights[0], 0);
    }

    /**
     * Either callback counts down the same latch, so await returns on success or failure and the
     * fields tell which.
     */
    private static class CaptureResult implements Renderer.CaptureListener {
        final CountDownLatch done = new CountDownLatch(1);
        String completed;
        String failed;
        String message;

        @Override
        public void onComplete(String filename) {
            completed = filename;
            done.countDown();
        }

        @Override
        public void onError(String filename, String message) {
            failed = filename;
            this.message = message;
            done.countDown();
        }

        /**
         * Fails the test if neither callback arrives within 10 seconds.
         */
        void await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    private static BufferedImage savedImage(String path, CaptureResult result) throws Exception {
        result.await();
        assertEquals(path, result.completed);
        // Read back with ImageIO so the test checks the file as written.
        return ImageIO.read(new File(path));
    }

    @Test
    public void captureWritesAnImageOfTheVideoSize() throws Exception {
        createSurface();
        String path = new File(folder.getRoot(), "capture.png").getPath();
        CaptureResult result = new CaptureResult();
        renderer.capture(path, result);
        BufferedImage image = savedImage(path, result);
        assertEquals(VIDEO_WIDTH, image.getWidth());
        assertEquals(VIDEO_HEIGHT, image.getHeight());
        // ARGB red: the shadow's first, red rows stay at the top, so capture writes rows in buffer
        // order.
        assertEquals(0xFFFF0000, image.getRGB(0, 0));
        assertEquals(0xFF0000FF, image.getRGB(0, VIDEO_HEIGHT - 1));
    }

    @Test
    public void screenshotWritesAnUprightImageOfTheSurfaceSize() throws Exception {
        createSurface();
        String path = new File(folder.getRoot(), "screenshot.png").getPath();
        CaptureResult result = new CaptureResult();
        renderer.screenshot(path, result);
        BufferedImage image = savedImage(path, result);
        assertEquals(SURFACE_WIDTH, image.getWidth());
        assertEquals(SURFACE_HEIGHT, image.getHeight());
        // Here the red first rows end up at the bottom, so screenshot reverses the row order,
        // unlike capture.
        assertEquals(0xFF0000FF, image.getRGB(0, 0));
        assertEquals(0xFFFF0000, image.getRGB(0, SURFACE_HEIGHT - 1));
    }

    @Test
    public void captureIntoAMissingFolderReportsAnError() throws Exception {
        createSurface();
        // The missing subfolder is not created, so writing fails.
        String path = new File(folder.getRoot(), "missing/capture.jpg").getPath();
        CaptureResult result = new CaptureResult();
        renderer.capture(path, result);
        result.await();
        // The failure reports the path it was given and a message.
        assertEquals(path, result.failed);
        assertNotEquals(null, result.message);
    }

    private static EncodeFormat encodeFormat() {
        EncodeFormat format = new EncodeFormat();
        format.width = VIDEO_WIDTH;
        format.height = VIDEO_HEIGHT;
        // 1 Mbit/s video, 64 kbit/s mono audio at 44.1 kHz.
        format.videoBitrate = 1000000;
        format.audioBitrate = 64000;
        format.channels = 1;
        format.sampleRate = 44100;
        return format;
    }

    /**
     * Draws camera frames and hands on audio until the recording's file holds data.
     */
    private byte[] recordUntilWritten(File file) throws InterruptedException {
        byte[] pcm = new byte[1024];
        // A byte value that the late 0x33 audio can't match, so the file shows which audio was
        // kept.
        Arrays.fill(pcm, (byte) 0x5A);
        // The muxer starts once both codecs have reported their formats, the video one on the
        // encoder's thread.
        for (int i = 0; i < 200 && file.length() == 0; i++) {
            drawCameraFrame();
            renderer.onAudioFrame(pcm, pcm.length, 44100);
            Thread.sleep(10);
        }
        // Returned so the caller can check the file holds at least one buffer.
        return pcm;
    }

    @Test
    public void recordsTheEncodedAudioIntoTheFile() throws Exception {
        createSurface();
        File file = new File(folder.getRoot(), "record.mp4");
        Exception[] error = new Exception[1];
        renderer.startRecord(file.getPath(), encodeFormat(), (filename, exception) -> error[0] = exception);
        // startRecord passes the path straight to the native recorder.
        assertEquals(file.getPath(), ShadowStitchRenderer.recordFile);

        byte[] pcm = recordUntilWritten(file);
        String[] completed = new String[1];
        // The stop is only queued here; it takes effect on the next draw.
        renderer.stopRecord(filename -> completed[0] = filename);
        // Audio that comes after stopRecord, before the stop is drawn, is not encoded.
        byte[] late = new byte[1024];
        Arrays.fill(late, (byte) 0x33);
        for (int i = 0; i < 15; i++) {
            renderer.onAudioFrame(late, late.length, 44100);
        }
        // Drawing the stop completes the recording during this call, so no wait is needed before
        // the checks.
        renderer.onDrawFrame(null);
        assertNull(error[0]);
        assertEquals(file.getPath(), completed[0]);

        byte[] written = Files.readAllBytes(file.toPath());
        // At least one 1024-byte buffer was written.
        assertTrue(written.length >= pcm.length);
        for (byte b : written) {
            // Every byte is 0x5A: none of the 0x33 audio fed after stopRecord is in the file.
            assertEquals(0x5A, b);
        }
    }

    @Test
    public void stopBeforeAnyFrameReportsNotEnoughData() {
        createSurface();
        String path = new File(folder.getRoot(), "empty.mp4").getPath();
        Exception[] error = new Exception[1];
        boolean[] completed = new boolean[1];
        renderer.startRecord(path, encodeFormat(), (filename, exception) -> error[0] = exception);
        renderer.stopRecord(filename -> completed[0] = true);
        // Stopping with no frame drawn reports this error during stopRecord, without a draw.
        assertEquals("Not enough data for recording.", error[0].getMessage());
        // On that error the completion listener is never called.
        assertFalse(completed[0]);
    }

    @Test
    public void startRightAfterStopRecordsIntoTheNewFile() throws Exception {
        createSurface();
        File first = new File(folder.getRoot(), "first.mp4");
        File second = new File(folder.getRoot(), "second.mp4");
        // Null listeners are accepted.
        renderer.startRecord(first.getPath(), encodeFormat(), null);
        recordUntilWritten(first);
        // The stop is not drawn before the next start.
        renderer.stopRecord(null);
        renderer.startRecord(second.getPath(), encodeFormat(), null);
        recordUntilWritten(second);
        // The new recording still gets data despite the undrawn stop.
        assertTrue(second.length() > 0);
        renderer.stopRecord(null);
        // Draws the pending stop so the second recording ends.
        renderer.onDrawFrame(null);
    }

    @Test
    public void refinesCalibrationUntilDisabled() throws Exception {
        renderer.setAdjustCalibrationEnabled(true);
        // Before the surface exists, enabling calibration refinement has no effect.
        assertFalse(renderer.isAdjustCalibrationEnabled());
        createSurface();

        CountDownLatch quit = new CountDownLatch(1);
        renderer.setAdjustCalibrationEnabled(true);
        assertTrue(renderer.isAdjustCalibrationEnabled());
        // Polls for up to about 5 seconds until the first shape update.
        for (int i = 0; i < 500 && ShadowAutoCalibThread.shapeUpdates == 0; i++) {
            Thread.sleep(10);
        }
        renderer.setAdjustCalibrationEnabled(false);
        assertFalse(renderer.isAdjustCalibrationEnabled());
        assertEquals(1, ShadowAutoCalibThread.videoUploads);
        // One round of refinement: 1 video upload, 15 captures, 1 shape update.
        assertEquals(15, ShadowAutoCalibThread.captures);
        assertEquals(1, ShadowAutoCalibThread.shapeUpdates);

        // The quit is handled only once the refine loop has ended.
        LifeTimeMonitor monitor = LifeTimeMonitor.getInstance();
        monitor.setAutoCalibThreadLiveListener(new LifeTimeMonitor.AutoCalibThreadLiveListener() {
            @Override
            public void onAutoCalibThreadQuit() {
                quit.countDown();
            }

            @Override
            public void onAutoCalibThreadStart() {
            }
        });
        // Living true then false tells the calibration thread to quit.
        monitor.setStitchActivityLiving(true);
        monitor.setStitchActivityLiving(false);
        assertTrue(quit.await(10, TimeUnit.SECONDS));
        // No further refinement ran after it was disabled.
        assertEquals(1, ShadowAutoCalibThread.shapeUpdates);
    }

    @Test
    public void triggersRefineCapturesAtTheInterval() throws Exception {
        // Triggers a native refine capture every 20 ms, so 300 ms leaves room for at least 3.
        renderer.autoRefineCapture(20);
        Thread.sleep(300);
        assertTrue(ShadowStitchRenderer.refineCaptures >= 3);

        // A new call replaces the running thread.
        renderer.autoRefineCapture(60000);
        // Gives the replaced thread time to stop before the counter is cleared.
        Thread.sleep(50);
        ShadowStitchRenderer.refineCaptures = 0;
        Thread.sleep(200);
        // Neither the old thread nor the new one, whose first trigger is 60 s away, fired in those
        // 200 ms.
        assertEquals(0, ShadowStitchRenderer.refineCaptures);
    }
}
