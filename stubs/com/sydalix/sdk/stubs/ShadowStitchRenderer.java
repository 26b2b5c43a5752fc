/*
 * Stand-in for libsydalix, the native stitcher and renderer, which can't be had here: a
 * Robolectric shadow of the native methods of StitchRenderer that the code calls. It keeps what it
 * is handed so that a test can see it, counts the calls that carry nothing, reports capture,
 * screenshot and cap-up as idle (0), and fills a capture or screenshot buffer with a plain picture:
 * TOP_RGBA in its top half, BOTTOM_RGBA in its bottom half.
 */
package com.sydalix.sdk.stubs;

import com.sydalix.sdk.renderer.StitchRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Each replaced native call becomes a static field write, a counter bump or a fixed zero state.
 * fillPicture writes by absolute index, so the buffer's position is left where it was. It picks
 * each row's colour by integer halving: with height 5, height / 2 is 2, so rows 0 and 1 get
 * TOP_RGBA and rows 2 to 4 get BOTTOM_RGBA. A buffer smaller than width times height times 4 bytes
 * throws.
 */
@Implements(StitchRenderer.class)
public class ShadowStitchRenderer {
    public static final byte[] TOP_RGBA = {(byte) 255, 0, 0, (byte) 255};
    public static final byte[] BOTTOM_RGBA = {0, 0, (byte) 255, (byte) 255};

    public static volatile int mapping;
    public static volatile int lensType;
    public static volatile float[] lensParams;
    public static volatile float fov;
    public static volatile boolean thumbnailEnabled;
    public static volatile float[] orientation;
    public static volatile int inputTexture;
    public static volatile int fboTexture;
    public static volatile int videoWidth;
    public static volatile int videoHeight;
    public static volatile int surfaceWidth;
    public static volatile int surfaceHeight;
    public static volatile int weightedMapTexture;
    public static volatile double[] weights;
    public static volatile String recordFile;
    public static volatile int recordWidth;
    public static volatile int recordHeight;
    public static volatile int renders;
    public static volatile int newFrames;
    public static volatile int refineCaptures;

    /** Robolectric does not reset a project's own shadows: each test calls this first. */
    public static void reset() {
        mapping = lensType = inputTexture = fboTexture = videoWidth = videoHeight = 0;
        surfaceWidth = surfaceHeight = weightedMapTexture = recordWidth = recordHeight = 0;
        renders = newFrames = refineCaptures = 0;
        lensParams = orientation = null;
        weights = null;
        recordFile = null;
        fov = 0;
        thumbnailEnabled = false;
    }

    @Implementation
    protected static void nativeSetLensParam(int type, float[] param) {
        lensType = type;
        lensParams = param;
    }

    @Implementation
    protected static void nativeInit(int mapping) {
        ShadowStitchRenderer.mapping = mapping;
    }

    @Implementation
    protected static void nativeSetTexture(int texId, int fboTexture) {
        inputTexture = texId;
        ShadowStitchRenderer.fboTexture = fboTexture;
    }

    @Implementation
    protected static void nativeResize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Implementation
    protected static void nativeSetVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    @Implementation
    protected static void nativeSetFov(float fov) {
        ShadowStitchRenderer.fov = fov;
    }

    @Implementation
    protected static synchronized void nativeOnNewFrame() {
        newFrames++;
    }

    @Implementation
    protected static void nativeSetOrientation(float x, float y, float z) {
        orientation = new float[] {x, y, z};
    }

    @Implementation
    protected static synchronized void nativeRender() {
        renders++;
    }

    @Implementation
    protected static void nativeCapture(ByteBuffer byteBuffer, int width, int height) {
        fillPicture(byteBuffer, width, height);
    }

    @Implementation
    protected static int nativeGetCaptureState() {
        return 0;
    }

    @Implementation
    protected static void nativeScreenshot(ByteBuffer byteBuffer, int width, int height) {
        fillPicture(byteBuffer, width, height);
    }

    @Implementation
    protected static int nativeGetScreenshotState() {
        return 0;
    }

    @Implementation
    protected static void nativeRecordStart(String filename, int width, int height) {
        recordFile = filename;
        recordWidth = width;
        recordHeight = height;
    }

    @Implementation
    protected static void nativeSetWeightedMap(int textureId, double[] map) {
        weightedMapTexture = textureId;
        weights = map;
    }

    @Implementation
    protected static void nativeSetThumbnailEnabled(boolean enabled) {
        thumbnailEnabled = enabled;
    }

    @Implementation
    protected static int nativeGetCapUpState() {
        return 0;
    }

    @Implementation
    protected static synchronized void nativeRefineCapture() {
        refineCaptures++;
    }

    private static void fillPicture(ByteBuffer byteBuffer, int width, int height) {
        for (int y = 0; y < height; y++) {
            byte[] rgba = y < height / 2 ? TOP_RGBA : BOTTOM_RGBA;
            for (int x = 0; x < width; x++) {
                for (int i = 0; i < 4; i++) {
                    byteBuffer.put((y * width + x) * 4 + i, rgba[i]);
                }
            }
        }
    }
}
