/*
 * Stand-in for libsydalix's lens calibration, which can't be had here: a Robolectric shadow of the
 * native methods of AutoCalibThread. It keeps the sizes and texture it is initialised with and
 * counts the calls that carry nothing else: video uploads, captures, shape updates, focal steps.
 */
package com.sydalix.sdk.stubs;

import com.sydalix.sdk.calibration.AutoCalibThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(AutoCalibThread.class)
public class ShadowAutoCalibThread {
    /** Output width and height, whole-image width and height, texture id. */
    public static volatile int[] init;
    public static volatile int videoUploads;
    public static volatile int captures;
    public static volatile int shapeUpdates;
    public static volatile int focalIncs;
    public static volatile int focalDecs;

    /** Robolectric does not reset a project's own shadows: each test calls this first. */
    public static void reset() {
        init = null;
        videoUploads = captures = shapeUpdates = focalIncs = focalDecs = 0;
    }

    @Implementation
    protected static void nativeUpdateFBO(ByteBuffer data) {
        videoUploads++;
    }

    @Implementation
    protected static void nativeInitAutoCalib(int outputWidth, int outputHeight, int wholeImageWidth,
                                              int wholeImageHeight, int textureId) {
        init = new int[] {outputWidth, outputHeight, wholeImageWidth, wholeImageHeight, textureId};
    }

    @Implementation
    protected static void nativeDoCapture(ByteBuffer byteBufferUp, ByteBuffer byteBufferDown,
                                          int captureWidth, int captureHeight) {
        captures++;
    }

    @Implementation
    protected static void nativeUpdateTextureShapeParam() {
        shapeUpdates++;
    }

    @Implementation
    protected static void nativeFocalInc() {
        focalIncs++;
    }

    @Implementation
    protected static void nativeFocalDec() {
        focalDecs++;
    }
}
