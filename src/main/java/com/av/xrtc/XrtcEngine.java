/*
 * Abstract RTC engine API that the classroom code calls without knowing which vendor SDK sits
 * underneath. A subclass, AgoraEngine, supplies every media operation. create must run first,
 * because it stores the init params and their context in protected fields that subclasses read.
 * Most operations return an int result code from the implementation. getRtcType is static, so it
 * reports the vendor without an instance.
 */
package com.av.xrtc;

import android.content.Context;
import android.widget.FrameLayout;

import com.av.xrtc.params.InitParams;
import com.av.xrtc.params.UserParam;
import com.av.xrtc.type.AudioScenarioType;
import com.av.xrtc.type.ChannelProfileType;
import com.av.xrtc.type.RenderMode;
import com.av.xrtc.type.RoleType;
import com.av.xrtc.type.RtcType;
import com.av.xrtc.type.VideoEncodeType;

/**
 * RTC引擎基类, 各厂商SDK实现 (AgoraEngine)
 * */
public abstract class XrtcEngine {
    protected Context mContext;
    protected InitParams mParams;

    /**
     * 当前使用的RTC厂商, 目前只有声网
     * */
    public static RtcType getRtcType() {
        // Hard-coded, so it always returns Agora.
        return RtcType.Agora;
    }

    /**
     * Keeps params and the context taken from them. XdyClassEngine catches any exception thrown
     * here, or by an override, and returns -1 without keeping the engine.
     */
    public void create(InitParams params) throws Exception {
        mParams = params;
        mContext = params.context();
    }

    public abstract void addEventHandler(IEngineEventHandler handler);

    public abstract void removeEventHandler(IEngineEventHandler handler);

    public abstract int enableLocalAudio(boolean enable);

    public abstract int enableLocalVideo(boolean enable);

    public abstract int setLocalVideo(FrameLayout layout, boolean start, RenderMode mode, UserParam param);

    public abstract int setRemoteVideo(FrameLayout layout, boolean start, RenderMode mode, UserParam param);

    public abstract int switchRole(RoleType type);

    public abstract int leaveChannel();

    public abstract int setEnableSpeakerphone(boolean enable);

    /**
     * XdyClassEngine.joinChannel passes its channel key and channel id straight through and
     * returns this result.
     */
    public abstract int joinChannel(UserParam param, String token, String channelName);

    /**
     * Reached only through XdyClassEngine.joinSubChannel, which uses the engine created by a
     * successful joinChannel.
     */
    public abstract int joinSubChannel(UserParam param, String token, String channelName);

    public abstract int muteLocalAudioStream(boolean mute);

    public abstract int muteLocalVideoStream(boolean mute);

    public abstract int muteRemoteAudioStream(UserParam.UUID uuid, boolean mute);

    public abstract int muteRemoteVideoStream(UserParam.UUID uuid, boolean mute);

    public abstract int adjustPlaybackVolume(int volume);

    public abstract int setChannelProfile(ChannelProfileType profile);

    public abstract int setAudioProfileScenario(AudioScenarioType type);

    public abstract int configVideoEncoder(VideoEncodeType type);

    public abstract int switchCamera();

    public abstract void destroy();
}
