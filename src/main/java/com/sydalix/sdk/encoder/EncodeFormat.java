/*
 * Plain mutable holder for frame size, bitrates, channel count and sample rate.
 */
package com.sydalix.sdk.encoder;

public class EncodeFormat {
    public int width;
    public int height;
    public int videoBitrate;
    public int audioBitrate;
    public int channels;
    public int sampleRate;
}
