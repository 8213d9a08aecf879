/*
 * Connection states that AgoraEventHandler reports; unknown SDK states become DISCONNECTED.
 */
package com.av.xrtc.type;

/**
 * 网络连接状态
 * */
public enum ConnStateType {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    FAILED
}
