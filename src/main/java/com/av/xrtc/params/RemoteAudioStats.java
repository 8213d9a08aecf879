/*
 * Immutable per-user remote audio statistics. AgoraEventHandler builds them from the SDK's remote
 * audio stats and passes them to onAudioStats with the local argument null.
 */
package com.av.xrtc.params;

/**
 * 远端音频统计
 * */
public class RemoteAudioStats {
    /**
     * A raw int SDK user id, not wrapped in a UserParam.UUID like the users in the other
     * callbacks.
     */
    private final int uid;
    // 音频质量 0-6, 越大越差
    private final int quality;
    // 网络延迟 (ms)
    private final int networkTransportDelay;
    // 丢包率 (%)
    private final int audioLossRate;
    // 接收码率 (kbps)
    private final int receivedBitrate;

    /**
     * All five arguments are ints, so the caller must keep the order uid, quality, delay, loss,
     * bitrate.
     */
    public RemoteAudioStats(int uid, int quality, int networkTransportDelay, int audioLossRate, int receivedBitrate) {
        this.uid = uid;
        this.quality = quality;
        this.networkTransportDelay = networkTransportDelay;
        this.audioLossRate = audioLossRate;
        this.receivedBitrate = receivedBitrate;
    }

    public int getUid() {
        return uid;
    }

    public int getQuality() {
        return quality;
    }

    public int getNetworkTransportDelay() {
        return networkTransportDelay;
    }

    public int getAudioLossRate() {
        return audioLossRate;
    }

    public int getReceivedBitrate() {
        return receivedBitrate;
    }
}
