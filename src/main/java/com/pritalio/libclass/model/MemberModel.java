/*
 * Plain mutable member record from the web page, with public fields and accessors for id, name,
 * role, camera and microphone flags, and mute state.
 */
package com.pritalio.libclass.model;

/**
 * 网页下发的成员（1002）
 */
public class MemberModel {
    public int uid;
    public String userName;
    public String userRole;
    /**
     * openCamera and openMicrophones are int flags with getters only, while the boolean mute
     * fields are changed through setters.
     */
    public int openCamera;
    public int openMicrophones;
    public boolean audioMuted;
    public boolean videoMuted;

    public int getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public int getOpenCamera() {
        return openCamera;
    }

    public int getOpenMicrophones() {
        return openMicrophones;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public void setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
    }
}
