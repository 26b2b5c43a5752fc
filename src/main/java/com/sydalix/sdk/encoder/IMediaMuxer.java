package com.sydalix.sdk.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Contract for a muxer wrapper. Track indices come from addTrack and are passed to
 * writeSampleData.
 */
public interface IMediaMuxer {
    // Add a MediaFormat track to mediamuxer
    public int addTrack(MediaFormat mediaFormat);

    // Tell Muxer we have added all necessary tracks
    public boolean start();

    // Tell Muxer we finished
    public void stop();

    // Is media muxer started
    public boolean isStarted();

    // Write a media sample
    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo);
}
