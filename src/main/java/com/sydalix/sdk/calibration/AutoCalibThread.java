/*
 * Runs an auto-calibration worker on its own looper thread, which owns an offscreen EGL surface
 * and passes work to native code. startAutoCalib starts the thread and blocks until run has
 * created the handler. The public request methods then post messages that AutoCalibHandler runs on
 * that thread; the requests that check mReady return silently until the thread is ready. The
 * refine loop uses the buffers that the init message allocates, and it keeps the looper busy until
 * stopAutoRefineFocal clears the volatile flag from another thread. Quitting ends the looper, and
 * run then releases EGL.
 */
package com.sydalix.sdk.calibration;

import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sydalix.sdk.encoder.gles.EglCore;
import com.sydalix.sdk.renderer.Renderer;
import com.sydalix.sdk.util.LifeTimeMonitor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AutoCalibThread implements Runnable {
    private static final String TAG = "AutoCalibThread";
    private static final boolean VERBOSE = false;

    /**
     * These are the message codes that AutoCalibHandler dispatches; any other value makes
     * handleMessage throw.
     */
    private static final int MSG_INIT_THREAD= 0;
    private static final int MSG_START_REFINE = 1;
    private static final int MSG_FOCAL_INC = 2;
    private static final int MSG_FOCAL_DEC = 3;
    private static final int MSG_QUIT = 4;

    private EGLContext mEGLContext;
    private EglCore mEglCore;
    private EGLSurface mEglSurface;

    private int mFBOWidth;
    private int mFBOHeight;
    private int mWholeFBOWidth;
    private int mWholeFBOHeight;
    private int mCaptureWidth;
    private int mCaptureHeight;
    private ByteBuffer mBufferUp;
    private ByteBuffer mBufferDown;
    private ByteBuffer mBufferVideo;

    private Renderer.CaptureListener mCaptureListener;

    /**
     * This lock guards mReady, mRunning and the publishing of mHandler. startAutoCalib waits on it
     * until run signals that the handler exists.
     */
    private Object mReadyFence = new Object();
    private boolean mReady;
    private boolean mRunning;

    private int mFBOTextureId;

    /**
     * The handler is volatile so that caller threads see the handler created on the worker thread.
     * It is null before the thread starts and after its looper exits.
     */
    private volatile AutoCalibHandler mHandler;
    /**
     * stopAutoRefineFocal writes this flag on the caller's thread and the refine loop reads it on
     * the worker thread, so it must be volatile.
     */
    private volatile boolean mStarted = false;

    public AutoCalibThread(EGLContext sharedContext,
                           int outputWidth,
                           int outputHeight,
                           int whiteBalanceWidth,
                           int whiteBalanceHeight
                           ) {
        mFBOWidth = outputWidth;
        mFBOHeight = outputHeight;
        // The whole-image size is half the output size in each dimension, using integer division;
        // for example, a 1920x1080 output gives 960x540.
        mWholeFBOWidth = outputWidth / 2;
        mWholeFBOHeight = outputHeight / 2;

        mCaptureWidth = whiteBalanceWidth;
        mCaptureHeight = whiteBalanceHeight;

        mEGLContext = sharedContext;
    }

    static {
        // Loads the native library when the class initialises, before any native method can run.
        System.loadLibrary("sydalix");
    }

    public void setCaptureListener(Renderer.CaptureListener captureListener) {
        mCaptureListener = captureListener;
    }

    public void startAutoCalib() {
        Log.d(TAG, "dsj start autoCalib");
        synchronized (mReadyFence) {
            // A repeated call only logs. run clears mRunning after its looper exits, so a later
            // call can start a fresh thread.
            if (mRunning) {
                Log.w(TAG, "AutoCalib thread already running");
                return;
            }
            mRunning = true;
            // The thread quits once the stitch activity stops living.
            LifeTimeMonitor.getInstance().setActivityLiveListener(isLiving -> {
                if (!isLiving) {
                    quit();
                }
            });
            new Thread(this, "AutoCalib").start();
            // The loop tolerates spurious wakeups and swallows interrupts, so the caller stays
            // blocked until run sets mReady.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    public void initAutoCalib() {
        synchronized (mReadyFence) {
            // Returns without sending if the thread has not started yet or has already exited.
            if (!mReady)
                return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT_THREAD));
    }

    public void startAutoRefineFocal() {
        synchronized (mReadyFence) {
            if (!mReady)
                return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_REFINE));
    }

    public void stopAutoRefineFocal(){
        synchronized (mReadyFence){
            if(!mReady)
                return;
        }
        // Runs directly instead of posting a message; see handleStopRefine.
        handleStopRefine();
    }

    public void fovInc() {
        synchronized (mReadyFence){
            if (!mReady)
                return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_FOCAL_INC));
    }

    public void fovDec() {
        synchronized (mReadyFence){
            if (!mReady)
                return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_FOCAL_DEC));
    }

    private void quit() {
        synchronized (mReadyFence) {
            if (!mReady)
                return;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
    }

    @Override
    public void run() {
        // prepare must come before the handler is created, so that the handler binds to this
        // thread's looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new AutoCalibHandler(this);
            mReady = true;
            // Wakes the caller that is blocked in startAutoCalib.
            mReadyFence.notify();
        }
        LifeTimeMonitor.getInstance().onAutoCalibThreadStart();
        // Blocks here, dispatching messages, until MSG_QUIT is handled.
        Looper.loop();

        Log.d(TAG, "AutoCalib thread exiting");
        // Resetting these fields under the lock makes later requests return early and lets
        // startAutoCalib start a new thread.
        synchronized (mReadyFence) {
            mRunning = false;
            mReady = false;
            mHandler = null;
        }
        // EGL objects exist only if MSG_INIT_THREAD was handled. They are released on this thread,
        // the same thread that made them current.
        if (mEglCore != null) {
            mEglCore.releaseSurface(mEglSurface);
            mEglCore.release();
        }
        LifeTimeMonitor.getInstance().onAutoCalibThreadQuit();
    }

    private static class AutoCalibHandler extends Handler {

        private AutoCalibThread autoCalibThread;

        public AutoCalibHandler(AutoCalibThread autoCalibThread) {
            this.autoCalibThread = autoCalibThread;
        }

        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Log.d(TAG, "dsj handleMessage " + what);
            switch (what) {
                case MSG_INIT_THREAD:
                    autoCalibThread.handleInitContext();
                    break;
                case MSG_START_REFINE:
                    autoCalibThread.handleStartRefine();
                    break;
                case MSG_FOCAL_INC:
                    autoCalibThread.handleFovInc();
                    break;
                case MSG_FOCAL_DEC:
                    autoCalibThread.handleFovDec();
                    break;
                case MSG_QUIT:
                    Log.d(TAG, "looper quit");
                    // Stops the loop once this message returns, and run then continues with its
                    // cleanup.
                    Looper.myLooper().quit();
                    break;
                default:
                    Log.d(TAG, "Unhandled msg " + what);
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private void handleInitContext() {
        Log.d(TAG, "dsj handleInitContextCalled");
        // The core is built on the context given to the constructor. The surface must be current
        // before any GLES20 call such as glGenTextures.
        mEglCore = new EglCore(mEGLContext, 0);
        mEglSurface = mEglCore.createOffscreenSurface(mFBOWidth, mFBOHeight);
        mEglCore.makeCurrent(mEglSurface);

        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        // Only a texture name is generated here; no storage is allocated, and the name is handed
        // to native init.
        mFBOTextureId = texture[0];

        nativeInitAutoCalib(
                mFBOWidth,
                mFBOHeight,
                mWholeFBOWidth,
                mWholeFBOHeight,
                mFBOTextureId);
        // Each buffer holds 4 bytes per pixel; for example, a 640x480 capture needs 640*480*4 =
        // 1,228,800 bytes.
        mBufferUp = ByteBuffer.allocateDirect(mCaptureWidth * mCaptureHeight * 4);
        mBufferDown = ByteBuffer.allocateDirect(mCaptureWidth * mCaptureHeight * 4);
        mBufferVideo = ByteBuffer.allocateDirect(mFBOWidth * mFBOHeight * 4);

        mBufferUp.order(ByteOrder.nativeOrder());
        mBufferDown.order(ByteOrder.nativeOrder());
        mBufferVideo.order(ByteOrder.nativeOrder());

        mBufferUp.position(0);
        mBufferDown.position(0);
        mBufferVideo.position(0);
    }

    /**
     * Marks the start of the current refine pass and is used only to log how long the pass took.
     */
    long startTimeMs = 0;

    private void handleStartRefine() {
        // This check runs on the worker thread. Refine requests queued while a loop is running are
        // handled only after that loop ends.
        if(mStarted){
            return;
        }
        mStarted = true;
        // The flag is checked only at the top of each pass. After a stop, the current pass still
        // finishes: one video update, 15 captures, a shape update and the 3 s sleep.
        while(mStarted) {
            startTimeMs = System.currentTimeMillis();
            Log.d(TAG, "xdf autoCalib start at " + startTimeMs);
            // Rewinds the buffer to the start before each native update.
            mBufferVideo.position(0);
            Log.d(TAG, "xdf update buffer video ");
            nativeUpdateFBO(mBufferVideo);

            // Every capture reuses the same two buffers, so each iteration overwrites the previous
            // results.
            for (int i = 0; i < 15; ++i) {
                Log.d(TAG, "xdf autoCalib do capture " + i);
                mBufferUp.position(0);
                mBufferDown.position(0);
                nativeDoCapture(mBufferUp, mBufferDown, mCaptureWidth, mCaptureHeight);
            }

            Log.d(TAG, "xdf autoCalib update texture shape");
            nativeUpdateTextureShapeParam();

            try {
                // This sleep blocks the looper, so every queued message waits. An interrupt is
                // logged and the pass carries on.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "sleep exception " + e.getMessage());
            }
            Log.d(TAG, "xdf autoCalibEnd. timeCost = " + (System.currentTimeMillis() - startTimeMs));
        }
    }

    private void handleStopRefine(){
        // Runs on the caller's thread, since a message would wait behind the refine loop. It only
        // clears the flag, which the refine loop checks once per pass.
        mStarted = false;
    }

    private void handleFovInc() {
        Log.d(TAG, "dsj handleFovInc called");
        nativeFocalInc();
    }

    private void handleFovDec() {
        Log.d(TAG, "dsj handleFovDec called");
        nativeFocalDec();
    }

    private static native void nativeUpdateFBO(ByteBuffer data);
    private static native void nativeInitAutoCalib(
            int outputWidth,
            int outputHeight,
            int wholeImageWidth,
            int wholeImageHeight,
            int textureId);

    private static native void nativeDoCapture(
            ByteBuffer byteBufferUp,
            ByteBuffer byteBufferDown,
            int captureWidth,
            int captureHeight);

    private static native void nativeUpdateTextureShapeParam();
    private static native void nativeFocalInc();
    private static native void nativeFocalDec();
}
