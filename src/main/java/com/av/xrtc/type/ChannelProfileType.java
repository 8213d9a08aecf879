/*
 * Vendor-neutral channel profiles, taken by XrtcEngine.setChannelProfile.
 */
package com.av.xrtc.type;

/**
 * 频道场景
 * */
public enum ChannelProfileType {
    CHANNEL_PROFILE_COMMUNICATION,
    CHANNEL_PROFILE_LIVE_BROADCASTING
}
