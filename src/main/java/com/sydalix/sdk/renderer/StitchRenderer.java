/*
 * Drives a native stitching library from GLSurfaceView callbacks. onSurfaceCreated initialises
 * native state, pushes the cached settings, creates the recording texture and starts an
 * AutoCalibThread; each onDrawFrame renders natively and then advances a recording state machine.
 * The public setters store values and forward them to native only once mInit is set, so anything
 * configured before the surface exists is applied during surface creation. startRecord and
 * stopRecord only flip flags; the GL thread acts on them on its next draw. Capture, screenshot and
 * refine work run on background threads that poll native state, and audio is queued and delayed
 * before it reaches the encoder.
 */
package com.sydalix.sdk.renderer;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.Pair;

import com.sydalix.sdk.calibration.AutoCalibThread;
import com.sydalix.sdk.encoder.EncodeFormat;
import com.sydalix.sdk.encoder.VideoEncoder;
import com.sydalix.sdk.util.ConvertUtil;
import com.sydalix.sdk.util.FileUtil;
import com.sydalix.sdk.util.GLUtil;
import com.sydalix.sdk.util.WeightedMap;
import com.sydalix.sdk.view.RenderView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Also serves as the RenderView gesture listener: drags rotate the native view, and scale gestures
 * are ignored.
 */
public class StitchRenderer extends Renderer implements RenderView.GestureListener {
    /**
     * Values for setCameraPosition; only CAMERA_REAR changes the view, turning it to a yaw of 180
     * degrees.
     */
    public static final int CAMERA_FRONT = 1;
    public static final int CAMERA_REAR = 2;

    private static final String TAG = "StitchRenderer";

    /**
     * Actual encoder state, changed only in onDrawFrame on the GL thread. RESUMED is handled like
     * ON when stopping, but it rebinds the encoder's shared context instead of starting a new
     * session.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;

    /**
     * Receives the FBO texture id in onSurfaceCreated and encodes from it once startRecording has
     * run.
     */
    private VideoEncoder mVideoEncoder = new VideoEncoder();
    /**
     * Requested recording state, set by startRecord and stopRecord on the caller's thread and read
     * by onDrawFrame on the next draw.
     */
    private boolean mRecordingEnabled;
    private int mRecordingStatus = RECORDING_OFF;
    private String mRecordFile;
    private EncodeFormat mEncoderConfig;
    private RecordErrorListener mRecordErrorListener;
    private RecordCompleteListener mRecordCompleteListener;

    /**
     * Lens (type, parameters) pairs parsed from mLensHex; element 2 of the array is what gets
     * logged as the focal value.
     */
    private Pair<Integer, float[]> initData;
    private Pair<Integer, float[]> adjustedData;
    private float focalAdjustStep = 0.001f;
    private int refineTimeIntervalMs = 5000;

    private AutoCalibThread mAutoCalibThread;

    /**
     * Seam size handed only to the AutoCalibThread constructor.
     */
    private int mSeamHeight;
    private int mSeamWidth;

    private Context mContext;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Always equal to the video size given to the constructor, and passed to AutoCalibThread.
     */
    private int mFBOWidth;
    private int mFBOHeight;

    /**
     * Generated in onSurfaceCreated and shared by nativeSetTexture and the encoder, so native
     * rendering and recording use the same texture.
     */
    private int mFBOTextureId;
    private int mAutoCalibFBOTextureId;

    /**
     * Mapping mode for nativeInit; the constructor fixes it at 1.
     */
    private int mMapping;

    private float mFov = 120;

    private int mCameraPosition = CAMERA_FRONT;

    private boolean mThumbnailEnabled = true;
    private boolean mAdjustCalibrationEnabled = false;
    /**
     * Filled in by onSurfaceChanged and used as the screenshot size; both are 0 until the first
     * surface change.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Delay buffer for audio; see onAudioFrame.
     */
    private Queue<AudioFrame> mAudioQueue;


    public StitchRenderer(Context context, int width, int height) {
        mContext = context;
        mVideoWidth = width;
        mVideoHeight = height;
        mFBOWidth = mVideoWidth;
        mFBOHeight = mVideoHeight;
        mSeamHeight = 36;
        mSeamWidth = 1000;
        mMapping = 1;
        mAudioQueue = new LinkedList<>();
    }

    /**
     * Android resource id of the weighted map texture. 0 means none, and the value is read only in
     * onSurfaceCreated, so it must be set before the surface is created.
     */
    private int mWeightedMapId = 0;
    public void setWeightedMap(int id){
        mWeightedMapId = id;
    }

    private String mLensHex;
    private boolean mInit = false;
    /**
     * configures lens parameters by hex string.
     *
     * @param lensParamHex hex string param object
     */
    public void setLensParams(String lensParamHex) {
        mLensHex = lensParamHex;
        // Before the surface exists, the hex is only stored, and onSurfaceCreated applies it. Hex
        // that cannot be parsed leaves native's lens as it was, as at creation.
        if (mInit) {
            initData = ConvertUtil.lensParamsHex(mLensHex);
            adjustedData = ConvertUtil.lensParamsHex(mLensHex);
            if (initData != null) {
                nativeSetLensParam(initData.first, initData.second);
                // Assumes the parsed float array has at least three elements.
                Log.d(TAG, "dev1 initialFocal = "+ initData.second[2]);
            }
        }
    }

    /**
     * Delegates to the calibration thread, which is null until onSurfaceCreated, so calling this
     * earlier throws NullPointerException.
     */
    private void focalInc(){
        mAutoCalibThread.fovInc();
        Log.d(TAG, "dev1 focalInc called");
    }

    private void focalDec(){
        mAutoCalibThread.fovDec();
        Log.d(TAG, "dev1 focalDec called");
    }

    /**
     * Get lens parameters, in hex string format
     */
    public String getLensParams() {
        return mLensHex;
    }

    /**
     * Sets thumbnail enabled or disabled.
     */
    public void setThumbnailEnabled(boolean enabled) {
        mThumbnailEnabled = enabled;
        if (mInit) {
            nativeSetThumbnailEnabled(mThumbnailEnabled);
        }
    }

    public boolean isThumbnailEnabled() {
        return mThumbnailEnabled;
    }

    /**
     * Set FOV for panorama video.
     */
    public void setFov(float fov) {
        mFov = fov;
        if (mInit) {
            nativeSetFov(fov);
        }
    }

    /**
     * Set the camera position:
     * {@link #CAMERA_FRONT}, {@link #CAMERA_REAR}
     */
    public void setCameraPosition(int cameraPosition) {
        // Pitch is always 0. CAMERA_REAR gives yaw 180, and every other value, including unknown
        // ones, gives yaw 0. If there is no view, or the view is not a RenderView, only the field
        // changes.
        this.mCameraPosition = cameraPosition;
        float yaw = 0f;
        float pitch = 0f;
        if (mCameraPosition == CAMERA_REAR) {
            yaw = 180f;
        }
        if (getSurfaceView() instanceof RenderView) {
            ((RenderView) getSurfaceView()).rotateTo(yaw, pitch);
        }
    }

    @Override
    public void setSurfaceView(GLSurfaceView surfaceView) {
        super.setSurfaceView(surfaceView);
        // Frames are drawn only when a render is requested, which is why stopRecord calls
        // requestRender so the draw loop sees the disabled flag.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        // nativeInit must come before every other native setter, because the cached lens, FOV and
        // thumbnail values are pushed right after it.
        nativeInit(mMapping);
        if (mLensHex != null) {
            Pair<Integer, float[]> pair = ConvertUtil.lensParamsHex(mLensHex);
            if (pair != null) {
                nativeSetLensParam(pair.first, pair.second);
            }
        }
        nativeSetFov(mFov);
        nativeSetThumbnailEnabled(mThumbnailEnabled);

        // From here on, the setters forward their changes to native directly instead of waiting
        // for this method.
        mInit = true;

        // One texture is created to act as the render target that the encoder reads.
        int[] tids = new int[1];
        GLES20.glGenTextures(1, tids, 0);
        mFBOTextureId = tids[0];
        System.out.println("dev1 recording fbo texture = " + mFBOTextureId);
        mVideoEncoder.handleSetTexture(mFBOTextureId);

        System.out.println("dev1 autoCalib fbo texture = " + mAutoCalibFBOTextureId);


        // The current EGL context is passed so the calibration thread can work alongside this GL
        // context; it is started and then initialised, in that order.
        mAutoCalibThread = new AutoCalibThread(EGL14.eglGetCurrentContext(), mFBOWidth, mFBOHeight, mSeamWidth, mSeamHeight);
        mAutoCalibThread.startAutoCalib();
        mAutoCalibThread.initAutoCalib();

        // Links the base renderer's camera texture with the recording FBO texture in native code.
        nativeSetTexture(getTextureId(), mFBOTextureId);
        nativeSetVideoSize(mVideoWidth, mVideoHeight);
        if(mWeightedMapId > 0){
            int mapId = GLUtil.loadTexture(mContext, mWeightedMapId);
            // The map parameters come from a fixed encoded string, not from the resource, so they
            // are the same for every resource id.
            double[] params = WeightedMap.extractParams("3ED87F97103336933ED53E42BF26EDF03ED99A29078F6E1A3ED32CC11524C0A53ED882DC804CD52E3ED533183C6720193ED87F971033369D3ED53E42BF26EDF83ED99A29078F6E193ED32CC11524C0A43ED882DC804CD5283ED533183C6720143ED87F97103336993ED53E42BF26EDF43ED99A29078F6E1B3ED32CC11524C0A63ED882DC804CD5203ED533183C67200E3ED87F971033369B3ED53E42BF26EDF63ED99A29078F6E193ED32CC11524C0A43ED882DC804CD5223ED533183C67200F3ED87F97103336983ED53E42BF26EDF33ED99A29078F6E183ED32CC11524C0A43ED882DC804CD5223ED533183C67200F3ED87F97103336993ED53E42BF26EDF43ED99A29078F6E163ED32CC11524C0A33ED882DC804CD51D3ED533183C67200B");
            nativeSetWeightedMap(mapId, params);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Native viewport follows the surface size.
        nativeResize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Sampled before the base draw. It decides whether this draw hands the encoder a frame, so
        // redraws with no new camera frame, such as the one stopRecord requests, add no video
        // frame.
        boolean hasNewFrame = getFrameAvailable();

        super.onDrawFrame(gl);
        nativeRender();

        // Example trace: startRecord leaves OFF with enabled true, so the next draw starts the
        // encoder and sets ON. Later draws stay ON and feed frames. After stopRecord clears
        // enabled, the next draw sees ON, stops the encoder and returns to OFF.
        if (mRecordingEnabled) {
            switch (mRecordingStatus) {
                case RECORDING_OFF:
                    Log.d(TAG, "START recording");
                    // A session that a stopRecord right before startRecord left running ends first.
                    mVideoEncoder.stopRecording();
                    // start recording
                    mVideoEncoder.startRecording(mRecordFile, mEncoderConfig, EGL14.eglGetCurrentContext());
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_RESUMED:
                    Log.d(TAG, "RESUME recording");
                    // A resumed session keeps its encoder and only points it at the current EGL
                    // context.
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_ON:
                    break;
                default:
                    // Any status outside the three constants is treated as a fatal programming
                    // error.
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
            if(hasNewFrame) {
                // Timestamps use System.nanoTime at draw time, not the camera frame time.
                mVideoEncoder.frameAvailable(System.nanoTime());
            }
        } else {
            switch (mRecordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                    // stop recording
                    Log.d(TAG, "STOP recording");
                    mVideoEncoder.stopRecording();
                    mRecordingStatus = RECORDING_OFF;
                    break;
                case RECORDING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        }

    }

    @Override
    public void onNewFrame() {
        // New frames that arrive before native initialisation are dropped.
        if (mInit) {
            nativeOnNewFrame();
        }
    }

    @Override
    public void onScale(float value) {
    }

    @Override
    public void onRotate(float x, float y) {
        // Drag gestures never change roll.
        nativeSetOrientation(x, y, 0);
    }

    /**
     * Set's the orientation of the view.
     *
     * @param eulerAngle float[3] euler angles
     */
    public void setOrientation(float eulerAngle[]) {
        // The array needs at least three elements (x, y, z), otherwise it throws
        // ArrayIndexOutOfBoundsException.
        nativeSetOrientation(eulerAngle[0], eulerAngle[1], eulerAngle[2]);
    }

    /**
     * The queue delays audio by ten frames. The first ten calls only enqueue; from the eleventh
     * on, each call removes the oldest frame, so call 11 handles frame 1. A removed frame is
     * encoded only while recording, otherwise it is discarded.
     */
    public void onAudioFrame(byte[] data, int length, int sampleRate) {
        mAudioQueue.add(new AudioFrame(data, length, sampleRate));
        if(mAudioQueue.size() < 11){
            return;
        }
        AudioFrame audioFrame = mAudioQueue.remove();
        // Status becomes ON only on the draw after startRecord, so audio dequeued before that draw
        // is lost.
        if (mRecordingStatus == RECORDING_ON && mRecordingEnabled) {
            mVideoEncoder.encodeAudio(audioFrame.frameData, audioFrame.dataLength, audioFrame.sampleRate);
        }
    }

    // Drops one 4-byte sample out of every block of samples.
    private static byte[] resampleTo44k(byte[] data, int length) {
        int step = 13;
        int groupSize = step - 1;
        int totalSize = (length / 4) / step;
        int leftSize = (length / 4) % step;
        byte[] resampleData = new byte[(groupSize * totalSize + leftSize) * 4];
        for (int i = 0; i < length / 4; i += step) {
            int len = groupSize;
            if (i + step >= length / 4) {
                len = length / 4 % step;
            }

            System.arraycopy(data, i * 4, resampleData, i / step * groupSize * 4, len * 4);
        }
        return resampleData;
    }

    /**
     * Capture an image of the video, image will be saved as 'filename'.
     *
     * @param filename full path to the captured image
     */
    public void capture(String filename, CaptureListener listener) {
        // Only starts when native capture state is 0; otherwise the request is ignored and the
        // listener is never called.
        if (nativeGetCaptureState() == 0) {
            new CaptureThread(filename, mVideoWidth, mVideoHeight, listener).start();
        }
    }

    private class CaptureThread extends Thread {
        private int width;
        private int height;
        private String filename;
        private CaptureListener captureListener;

        public CaptureThread(String filename, int width, int height, CaptureListener listener) {
            this.filename = filename;
            this.captureListener = listener;
            this.width = width;
            this.height = height;
        }

        public void run() {
            System.out.println("dev2 start startAutoRefineFocal");
            // Four bytes per pixel at the full video size, in native byte order for the native
            // writer.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            byteBuffer.position(0);
            // The native capture fills the buffer asynchronously; the thread polls every 100 ms
            // until the state returns to 0. An interrupt is logged and polling continues.
            nativeCapture(byteBuffer, width, height);
            int captureState = 1;
            do {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                captureState = nativeGetCaptureState();
            } while (captureState != 0);

            try {
                // Listener callbacks run on this background thread, not the UI thread.
                FileUtil.saveImage(byteBuffer, width, height, filename);
                if (captureListener != null) {
                    captureListener.onComplete(filename);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (captureListener != null) {
                    captureListener.onError(filename, e.getMessage());
                }
            }
        }

    }

    /**
     * Take a screenshot, image will be saved as 'filename'.
     *
     * @param filename full path to the captured image
     */
    public void screenshot(String filename, CaptureListener listener) {
        if (nativeGetScreenshotState() == 0) {
            // Uses the surface size, so a screenshot before onSurfaceChanged asks for a 0 by 0
            // image.
            new ScreenshotThread(filename, mSurfaceWidth, mSurfaceHeight, listener).start();
        }
    }

    private class ScreenshotThread extends Thread {
        private int width;
        private int height;
        private String filename;
        private CaptureListener captureListener;

        public ScreenshotThread(String filename, int width, int height, CaptureListener listener) {
            this.filename = filename;
            this.captureListener = listener;
            this.width = width;
            this.height = height;
        }

        public void run() {
            System.out.println("dev2 start startAutoRefineFocal");
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            byteBuffer.position(0);
            nativeScreenshot(byteBuffer, width, height);
            int screenshotState = 1;
            do {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                screenshotState = nativeGetScreenshotState();
            } while (screenshotState != 0);

            try {
                FileUtil.saveImage(byteBuffer, width, height, filename, true);
                if (captureListener != null) {
                    captureListener.onComplete(filename);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (captureListener != null) {
                    captureListener.onError(filename, e.getMessage());
                }
            }
        }
    }

    /**
     * auto refine capture function. This method will start a thread that
     * periodically triggers a native refine capture in the background.
     *
     * @param autoRefineTimeIntervalMs
     *            the time interval in millisecond
     */
    public void autoRefineCapture(int autoRefineTimeIntervalMs) {
        // A new refine thread starts only when the native cap-up state is 0, and replaces the
        // thread of an earlier call.
        if (nativeGetCapUpState() == 0) {
            // Interrupting the old thread ends it: its sleep throws, and an interrupt that lands
            // during the native call keeps the flag set, so the next sleep throws at once.
            if (mAutoRefineCaptureThread != null) {
                mAutoRefineCaptureThread.interrupt();
            }
            mAutoRefineCaptureThread = new AutoRefineCaptureThread(autoRefineTimeIntervalMs);
            mAutoRefineCaptureThread.start();
        }
    }

    private AutoRefineCaptureThread mAutoRefineCaptureThread;

    private class AutoRefineCaptureThread extends Thread{
        private int timeIntervalMs;

        public AutoRefineCaptureThread(int autoRefineTimeIntervalMs) {
            this.timeIntervalMs = autoRefineTimeIntervalMs;
        }

        public void run() {
            System.out.println("dev1 start autoRefineFocal");
            // The loop calls the native refine at each interval until the thread is interrupted.
            while(true) {
                try {
                    // The first refine happens one full interval after the thread starts, not
                    // immediately.
                    sleep(timeIntervalMs);
                } catch (InterruptedException e) {
                    return;
                }
                nativeRefineCapture();
            }
        }

    }


    /**
     * Start to record panorama video.
     *
     * @param filename
     *            full path to the recorded video.
     * @param listener
     *            the error callback listener
     */
    public void startRecord(String filename, EncodeFormat encodeFormat, RecordErrorListener listener) {
        Log.d(TAG, "dev2 start clicked");
        // Native recording starts on the caller's thread at the video size, before the encoder is
        // started on the GL thread.
        nativeRecordStart(filename, mVideoWidth, mVideoHeight);
        mRecordErrorListener = listener;
        mRecordFile = filename;
        mEncoderConfig = encodeFormat;
        // Reset to RECORDING_OFF so that the next drawn frame starts a new encoder session, even
        // if a previous one is still marked on; that frame stops the previous one first.
        mRecordingStatus = RECORDING_OFF;
        // Set last, after the file, config and listener, which the next draw reads when it starts
        // the encoder.
        mRecordingEnabled = true;
    }

    /**
     * Stops record panorama video. The complete callback is called unless the error listener reports
     * that not enough data was recorded.
     */
    public void stopRecord(RecordCompleteListener listener) {
        // Clearing the flag alone does nothing until a draw runs; requestRender forces one in
        // when-dirty mode so the encoder is stopped.
        mRecordingEnabled = false;
        getSurfaceView().requestRender();
        nativeRecordEnd();

        // The error path needs a non-null, non-rtmp file, an encoder that has not started and an
        // error listener. Without an error listener, the complete listener is called even if
        // nothing was encoded.
        if (mRecordFile != null && !mRecordFile.startsWith("rtmp://") && !mVideoEncoder.isEncoderStarted()
                && mRecordErrorListener != null) {
            mRecordErrorListener.onError(mRecordFile, new RuntimeException("Not enough data for recording."));
            return;
        }
        mRecordCompleteListener = listener;
        if (mRecordCompleteListener != null) {
            // Called synchronously on the caller's thread, right after the render request is
            // queued.
            mRecordCompleteListener.onComplete(mRecordFile);
        }
    }

    /**
     * Sets whether to adjust camera calibration temporally when panorama video
     * processing.
     */
    public void setAdjustCalibrationEnabled(boolean enabled) {
        // Before onSurfaceCreated there is no calibration thread, so the call is ignored and the
        // flag stays unchanged.
        if (mAutoCalibThread != null) {
            mAdjustCalibrationEnabled = enabled;
            if (mAdjustCalibrationEnabled) {
                mAutoCalibThread.startAutoRefineFocal();
            } else {
                mAutoCalibThread.stopAutoRefineFocal();
            }
        }
    }

    public boolean isAdjustCalibrationEnabled() {
        return mAdjustCalibrationEnabled;
    }

    public interface RecordErrorListener{
        void onError(String filename, Exception exception);
    }

    public interface RecordCompleteListener {
        void onComplete(String filename);
    }

    private void setCaptureListenerForAutoCalibThread(CaptureListener listener) {
        if (mAutoCalibThread != null) {
            Log.d(TAG, "dev1 set captureListener for autoCalibThread");
            mAutoCalibThread.setCaptureListener(listener);
        }
    }

    private void startAutoRefineFocal() {
        mAutoCalibThread.startAutoRefineFocal();
    }


    static {
        // Loaded once when the class is initialised. The native methods are static and take no
        // instance handle, so every StitchRenderer drives the same native state.
        System.loadLibrary("sydalix");
    }

    /**
     * Type and parameter array as produced by ConvertUtil.lensParamsHex.
     */
    private static native void nativeSetLensParam(int type, float[] param);

    private static native void nativeInit(int mapping);

    private static native void nativeSetTexture(int texId, int fboTexture);

    private static native void nativeResize(int width, int height);

    private static native void nativeSetVideoSize(int width, int height);

    private static native void nativeSetFov(float fov);

    private static native void nativeOnNewFrame();

    private static native void nativeSetOrientation(float x, float y, float z);

    private static native void nativeRender();

    private static native void nativeCapture(ByteBuffer byteBuffer, int width, int height);

    /**
     * 0 means idle; capture starts only at 0 and its thread waits for a return to 0.
     */
    private static native int nativeGetCaptureState();

    private static native void nativeScreenshot(ByteBuffer byteBuffer, int width, int height);

    private static native int nativeGetScreenshotState();

    /**
     * Paired with nativeRecordEnd in stopRecord.
     */
    private static native void nativeRecordStart(String filename, int width, int height);

    private static native void nativeRecordEnd();

    private static native void nativeDone();

    private static native void nativeSetWeightedMap(int textureId, double[] map);

    private static native void nativeSetThumbnailEnabled(boolean enabled);

    private static native void nativeCapUp(ByteBuffer byteBufferB, ByteBuffer byteBufferT, int width, int height);

    /**
     * 0 is required before autoRefineCapture starts a new refine thread.
     */
    private static native int nativeGetCapUpState();

    private static native void nativeDoRefine();
    
    private static native void nativeRefineCapture();

    /**
     * Holds the caller's byte array by reference, not a copy, so reusing that array within the
     * next ten frames changes audio that is still queued.
     */
    private static class AudioFrame {
        byte[] frameData;
        int dataLength;
        int sampleRate;

        public AudioFrame(byte[] frameData, int dataLength, int sampleRate) {
            this.frameData = frameData;
            this.dataLength = dataLength;
            this.sampleRate = sampleRate;
        }
    }
}
