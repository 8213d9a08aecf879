/*
 * Immutable snapshot of local video send statistics. AgoraEventHandler builds it from the SDK's
 * local video stats and passes it to onVideoStats with the remote argument null.
 */
package com.av.xrtc.params;

/**
 * 本地视频统计
 * */
public class LocalVideoStats {
    // 发送码率 (kbps)
    private final int sentBitrate;
    private final int sentFrameRate;
    private final int encodedFrameWidth;
    private final int encodedFrameHeight;
    // 丢包率 (%)
    private final int txPacketLossRate;

    /**
     * The argument order is bitrate, frame rate, width, height, loss. All are ints, so swapping
     * two of them still compiles without any warning.
     */
    public LocalVideoStats(int sentBitrate, int sentFrameRate, int encodedFrameWidth, int encodedFrameHeight, int txPacketLossRate) {
        this.sentBitrate = sentBitrate;
        this.sentFrameRate = sentFrameRate;
        this.encodedFrameWidth = encodedFrameWidth;
        this.encodedFrameHeight = encodedFrameHeight;
        this.txPacketLossRate = txPacketLossRate;
    }

    public int getSentBitrate() {
        return sentBitrate;
    }

    public int getSentFrameRate() {
        return sentFrameRate;
    }

    public int getEncodedFrameWidth() {
        return encodedFrameWidth;
    }

    public int getEncodedFrameHeight() {
        return encodedFrameHeight;
    }

    public int getTxPacketLossRate() {
        return txPacketLossRate;
    }
}
