/*
 * Maps a VideoEncodeType level to fixed width, height and frame rate values, which are read back
 * through the getters. Instances are immutable and are built only by getVideoConEncode.
 */
package com.av.xrtc.agora;

import com.av.xrtc.type.VideoEncodeType;

/**
 * 视频编码档位对应的分辨率和帧率
 * */
public class AgoraVideoEnc {
    private final int width;
    private final int height;
    private final int frameRate;

    private AgoraVideoEnc(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public static AgoraVideoEnc getVideoConEncode(VideoEncodeType type) {
        switch (type) {
            case VIDEO_ENCODE_180P:
                return new AgoraVideoEnc(320, 180, 15);
            case VIDEO_ENCODE_720P:
                return new AgoraVideoEnc(1280, 720, 30);
            case VIDEO_ENCODE_360P:
            // 360P and any level not listed give 640x360 at 20 fps. A null type throws
            // NullPointerException at the switch.
            default:
                // 声网无20帧档位, AgoraEngine 按15帧编码
                return new AgoraVideoEnc(640, 360, 20);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
