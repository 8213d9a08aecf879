/*
 * Immutable per-user remote video statistics. AgoraEventHandler builds them from the SDK's remote
 * video stats and passes them to onVideoStats with the local argument null.
 */
package com.av.xrtc.params;

/**
 * 远端视频统计
 * */
public class RemoteVideoStats {
    /**
     * A raw int SDK user id rather than a UserParam.UUID.
     */
    private final int uid;
    private final int width;
    private final int height;
    // 接收码率 (kbps)
    private final int receivedBitrate;
    /**
     * Filled from the SDK's rendererOutputFrameRate field.
     */
    private final int frameRate;
    // 丢包率 (%)
    private final int packetLossRate;

    public RemoteVideoStats(int uid, int width, int height, int receivedBitrate, int frameRate, int packetLossRate) {
        this.uid = uid;
        this.width = width;
        this.height = height;
        this.receivedBitrate = receivedBitrate;
        this.frameRate = frameRate;
        this.packetLossRate = packetLossRate;
    }

    public int getUid() {
        return uid;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getReceivedBitrate() {
        return receivedBitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getPacketLossRate() {
        return packetLossRate;
    }
}
