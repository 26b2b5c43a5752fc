package com.sydalix.sdk.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.sydalix.sdk.encoder.gles.EglCore;
import com.sydalix.sdk.util.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Records a 2D texture as H.264 video and the app's 16-bit PCM as AAC audio into an MP4. Video is
 * drawn and encoded on the encoder's own Looper thread, whose EGL context shares the GL thread's;
 * audio is encoded on the caller's thread. Both write to one muxer.
 */
public class VideoEncoder implements Runnable {
    private static final String TAG = "VideoEncoder";

    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000;
    // How long the drain at stop waits for a codec to end its stream.
    private static final long END_OF_STREAM_WAIT_MS = 1000;

    private static final int MSG_FRAME_AVAILABLE = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 2;

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    // x, y, s, t of a full-frame triangle strip.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    private static final int QUAD_STRIDE = 4 * 4;

    private final Object mReadyFence = new Object();
    private boolean mReady;
    private boolean mRunning;
    private volatile EncoderHandler mHandler;

    private volatile int mTextureId;
    private String mOutputPath;
    private EncodeFormat mFormat;
    private EGLContext mSharedContext;

    private MediaCodec mVideoCodec;
    private MediaCodec mAudioCodec;
    private final MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();
    private int mVideoTrack;
    private int mAudioTrack;
    private long mAudioSampleCount;
    private volatile IMediaMuxer mMuxer;

    private Surface mInputSurface;
    private EglCore mEglCore;
    private EGLSurface mWindowSurface;
    private int mProgram;
    private int mPositionLocation;
    private int mTexCoordLocation;
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    /**
     * Sets the texture that each recorded frame copies.
     */
    public void handleSetTexture(int textureId) {
        mTextureId = textureId;
    }

    /**
     * Starts the encoder thread and returns once the codecs, the muxer and the EGL surface are
     * ready. A call while a recording is still running waits until its thread has stopped.
     */
    public void startRecording(String path, EncodeFormat format, EGLContext sharedContext) {
        synchronized (mReadyFence) {
            while (mRunning) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
            mRunning = true;
            mOutputPath = path;
            mFormat = format;
            mSharedContext = sharedContext;
            new Thread(this, "VideoEncoder").start();
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    public void stopRecording() {
        // Sent under the lock, since a thread that is stopping may clear mHandler meanwhile.
        synchronized (mReadyFence) {
            if (!mReady)
                return;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
        }
    }

    public void frameAvailable(long timestampNanos) {
        synchronized (mReadyFence) {
            if (!mReady)
                return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE, timestampNanos));
    }

    public void updateSharedContext(EGLContext sharedContext) {
        synchronized (mReadyFence) {
            if (!mReady)
                return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
    }

    /**
     * True once the muxer has started, that is once the recording holds data.
     */
    public boolean isEncoderStarted() {
        IMediaMuxer muxer = mMuxer;
        return muxer != null && muxer.isStarted();
    }

    /**
     * Encodes 16-bit PCM. The data is copied into the codec before this returns.
     */
    public synchronized void encodeAudio(byte[] data, int length, int sampleRate) {
        if (mAudioCodec == null) {
            return;
        }
        int offset = 0;
        while (offset < length) {
            int index = mAudioCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                drainEncoder(mAudioCodec, mAudioBufferInfo, false);
                continue;
            }
            ByteBuffer input = mAudioCodec.getInputBuffer(index);
            input.clear();
            int size = Math.min(input.remaining(), length - offset);
            input.put(data, offset, size);
            mAudioCodec.queueInputBuffer(index, 0, size, mAudioSampleCount * 1000000L / sampleRate, 0);
            mAudioSampleCount += size / (2 * mFormat.channels);
            offset += size;
        }
        drainEncoder(mAudioCodec, mAudioBufferInfo, false);
    }

    @Override
    public void run() {
        Looper.prepare();
        try {
            prepareEncoder();
        } catch (Exception e) {
            // The muxer never starts, so stopping reports that the recording holds no data.
            Log.e(TAG, "Could not start recording " + mOutputPath, e);
            releaseEncoder();
        }
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        Looper.loop();

        Log.d(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            mRunning = false;
            mReady = false;
            mHandler = null;
            mReadyFence.notifyAll();
        }
    }

    private static class EncoderHandler extends Handler {

        private VideoEncoder videoEncoder;

        public EncoderHandler(VideoEncoder videoEncoder) {
            this.videoEncoder = videoEncoder;
        }

        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;
            switch (what) {
                case MSG_FRAME_AVAILABLE:
                    videoEncoder.handleFrameAvailable((Long) obj);
                    break;
                case MSG_STOP_RECORDING:
                    videoEncoder.handleStopRecording();
                    Looper.myLooper().quit();
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    videoEncoder.handleUpdateSharedContext((EGLContext) obj);
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private synchronized void prepareEncoder() throws Exception {
        // Cleared first, so that a muxer left from an earlier recording doesn't count as started.
        mMuxer = null;
        mMuxer = new MediaMuxerWrapper(mOutputPath);

        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                mFormat.width, mFormat.height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mFormat.videoBitrate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mVideoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mVideoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mVideoCodec.createInputSurface();
        mVideoCodec.start();

        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                mFormat.sampleRate, mFormat.channels);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, mFormat.audioBitrate);
        mAudioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        mAudioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mAudioCodec.start();
        mAudioSampleCount = 0;

        prepareSurface(mSharedContext);
    }

    /**
     * Makes the EGL context that shares sharedContext, current on a window surface over the
     * video codec's input, with the program that draws the texture.
     */
    private void prepareSurface(EGLContext sharedContext) {
        mEglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
        mWindowSurface = mEglCore.createWindowSurface(mInputSurface);
        mEglCore.makeCurrent(mWindowSurface);
        mProgram = GLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        GLES20.glViewport(0, 0, mFormat.width, mFormat.height);
    }

    private void releaseSurface() {
        if (mEglCore != null) {
            mEglCore.releaseSurface(mWindowSurface);
            mEglCore.release();
            mEglCore = null;
        }
    }

    private void handleFrameAvailable(long timestampNanos) {
        if (mVideoCodec == null) {
            return;
        }
        drainEncoder(mVideoCodec, mVideoBufferInfo, false);

        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        mQuad.position(0);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, QUAD_STRIDE, mQuad);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, QUAD_STRIDE, mQuad);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        mEglCore.setPresentationTime(mWindowSurface, timestampNanos);
        mEglCore.swapBuffers(mWindowSurface);
    }

    private void handleUpdateSharedContext(EGLContext sharedContext) {
        if (mVideoCodec == null) {
            return;
        }
        releaseSurface();
        prepareSurface(sharedContext);
    }

    private void handleStopRecording() {
        if (mVideoCodec != null) {
            mVideoCodec.signalEndOfInputStream();
            drainEncoder(mVideoCodec, mVideoBufferInfo, true);
        }
        synchronized (this) {
            if (mAudioCodec != null) {
                int index = mAudioCodec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    mAudioCodec.queueInputBuffer(index, 0, 0, mAudioSampleCount * 1000000L / mFormat.sampleRate,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                drainEncoder(mAudioCodec, mAudioBufferInfo, true);
            }
            releaseEncoder();
        }
    }

    private synchronized void releaseEncoder() {
        if (mVideoCodec != null) {
            mVideoCodec.release();
            mVideoCodec = null;
        }
        if (mAudioCodec != null) {
            mAudioCodec.release();
            mAudioCodec = null;
        }
        if (mMuxer != null) {
            mMuxer.stop();
        }
        releaseSurface();
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /**
     * Writes what the codec has encoded to the muxer, adding its track when its format is known.
     * At the end of stream it waits for the codec's last buffer, at most END_OF_STREAM_WAIT_MS.
     */
    private void drainEncoder(MediaCodec codec, MediaCodec.BufferInfo info, boolean endOfStream) {
        boolean video = codec == mVideoCodec;
        // Counted in dequeue timeouts, not by the clock, which Robolectric holds still.
        long waitedUs = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                waitedUs += TIMEOUT_US;
                if (!endOfStream || waitedUs > END_OF_STREAM_WAIT_MS * 1000) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                int track = mMuxer.addTrack(codec.getOutputFormat());
                if (video) {
                    mVideoTrack = track;
                } else {
                    mAudioTrack = track;
                }
                mMuxer.start();
            } else if (index >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The muxer takes the codec config from the track's format.
                    info.size = 0;
                }
                if (info.size > 0) {
                    mMuxer.writeSampleData(video ? mVideoTrack : mAudioTrack, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }
}
