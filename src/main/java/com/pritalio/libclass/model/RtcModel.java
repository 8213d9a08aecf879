/*
 * Holds a remote user's audio and video mute flags as ints, where 1 means the stream is off.
 */
package com.pritalio.libclass.model;

/**
 * 远端用户的音视频状态，1 为关闭
 */
public class RtcModel {
    private int audioMute;
    private int videoMute;

    public void setAudioMute(int audioMute) {
        this.audioMute = audioMute;
    }

    public int getVideoMute() {
        return videoMute;
    }

    public void setVideoMute(int videoMute) {
        this.videoMute = videoMute;
    }
}
