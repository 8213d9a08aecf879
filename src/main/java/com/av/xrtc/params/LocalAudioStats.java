/*
 * Immutable snapshot of local audio send statistics. AgoraEventHandler.onLocalAudioStats fills it
 * from the SDK's sentSampleRate, sentBitrate and txPacketLossRate, then delivers it to
 * onAudioStats with the remote argument null.
 */
package com.av.xrtc.params;

/**
 * 本地音频统计
 * */
public class LocalAudioStats {
    private final int sentSampleRate;
    // 发送码率 (kbps)
    private final int sentBitrate;
    // 丢包率 (%)
    private final int txPacketLossRate;

    public LocalAudioStats(int sentSampleRate, int sentBitrate, int txPacketLossRate) {
        this.sentSampleRate = sentSampleRate;
        this.sentBitrate = sentBitrate;
        this.txPacketLossRate = txPacketLossRate;
    }

    public int getSentSampleRate() {
        return sentSampleRate;
    }

    public int getSentBitrate() {
        return sentBitrate;
    }

    public int getTxPacketLossRate() {
        return txPacketLossRate;
    }
}
