/*
 * Supported vendors; XrtcEngine.getRtcType always returns Agora.
 */
package com.av.xrtc.type;

/**
 * RTC厂商
 * */
public enum RtcType {
    Agora
}
