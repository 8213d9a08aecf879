/*
 * Encoding levels that AgoraVideoEnc maps to a resolution and frame rate.
 */
package com.av.xrtc.type;

/**
 * 视频编码档位
 * */
public enum VideoEncodeType {
    VIDEO_ENCODE_180P,
    VIDEO_ENCODE_360P,
    VIDEO_ENCODE_720P
}
