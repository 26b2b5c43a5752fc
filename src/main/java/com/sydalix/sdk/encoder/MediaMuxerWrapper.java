package com.sydalix.sdk.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An MPEG-4 MediaMuxer for one video and one audio track, written from two threads.
 */
public class MediaMuxerWrapper implements IMediaMuxer {
    private static final int TRACK_COUNT = 2;

    private final MediaMuxer mMuxer;
    private int mTrackCount;
    private boolean mStarted;
    private boolean mStopped;

    public MediaMuxerWrapper(String path) throws IOException {
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public synchronized int addTrack(MediaFormat mediaFormat) {
        int track = mMuxer.addTrack(mediaFormat);
        mTrackCount++;
        return track;
    }

    @Override
    public synchronized boolean start() {
        if (!mStarted && mTrackCount == TRACK_COUNT) {
            mMuxer.start();
            mStarted = true;
        }
        return mStarted;
    }

    /**
     * Stops and releases the muxer; a second call does nothing.
     */
    @Override
    public synchronized void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        if (mStarted) {
            mMuxer.stop();
        }
        mMuxer.release();
    }

    /**
     * Stays true after stop: it says whether the recording got any data.
     */
    @Override
    public synchronized boolean isStarted() {
        return mStarted;
    }

    @Override
    public synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (mStarted && !mStopped) {
            mMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }
}
