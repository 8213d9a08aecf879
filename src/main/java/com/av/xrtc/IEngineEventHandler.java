/*
 * Vendor-neutral callbacks for RTC engine events: users joining and leaving, mute changes, audio
 * and video statistics, warnings, errors, first decoded remote frames and connection state.
 * AgoraEventHandler turns SDK callbacks into these calls and identifies each user by a
 * UserParam.UUID. Handlers are registered through XrtcEngine.addEventHandler.
 */
package com.av.xrtc;

import com.av.xrtc.params.LocalAudioStats;
import com.av.xrtc.params.LocalVideoStats;
import com.av.xrtc.params.RemoteAudioStats;
import com.av.xrtc.params.RemoteVideoStats;
import com.av.xrtc.params.TipInfo;
import com.av.xrtc.params.UserParam;
import com.av.xrtc.type.ConnStateType;

/**
 * RTC引擎回调
 * */
public interface IEngineEventHandler {
    void onJoinChannelSuccess(String channel, UserParam.UUID uuid);

    void onUserJoined(UserParam.UUID uuid);

    /**
     * reason is the SDK's offline reason code, passed through unchanged.
     */
    void onUserOffline(UserParam.UUID uuid, int reason);

    void onLeaveChannel();

    void onUserMuteAudio(UserParam.UUID uuid, boolean muted);

    void onUserMuteVideo(UserParam.UUID uuid, boolean muted);

    /** 本地或远端视频统计, 另一个为null */
    void onVideoStats(LocalVideoStats localStats, RemoteVideoStats remoteStats);

    /** 本地或远端音频统计, 另一个为null */
    void onAudioStats(LocalAudioStats localStats, RemoteAudioStats remoteStats);

    void onWarning(TipInfo tipInfo);

    void onError(TipInfo tipInfo);

    void onFirstRemoteVideoDecoded(UserParam.UUID uuid);

    void onFirstRemoteAudioDecoded(UserParam.UUID uuid);

    void onConnStateChange(ConnStateType state);
}
