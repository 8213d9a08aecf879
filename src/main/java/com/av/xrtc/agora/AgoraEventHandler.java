/*
 * Adapts Agora's IRtcEngineEventHandler to the vendor-neutral IEngineEventHandler. Each SDK
 * callback converts its arguments before fanning the result out to every registered handler
 * through each: int uids become UserParam.UUID, SDK stats become com.av.xrtc.params stats, int
 * codes become TipInfo, and connection states become ConnStateType. Elapsed times, decoded frame
 * sizes and leave-channel stats from the SDK are dropped. The handler list is a
 * CopyOnWriteArrayList, so a handler can be added or removed while a callback is iterating without
 * an exception, and the loop sees the list as it was when it began.
 */
package com.av.xrtc.agora;

import com.av.xrtc.IEngineEventHandler;
import com.av.xrtc.params.TipInfo;
import com.av.xrtc.params.UserParam;
import com.av.xrtc.type.ConnStateType;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;

/**
 * 声网回调, 转给所有已添加的 IEngineEventHandler
 * */
// 声网统计类与 com.av.xrtc.params 中的同名, 后者写全名
public class AgoraEventHandler extends IRtcEngineEventHandler {
    // 回调来自SDK线程, 添加删除在主线程
    private final CopyOnWriteArrayList<IEngineEventHandler> mHandlers = new CopyOnWriteArrayList<>();

    public void addHandler(IEngineEventHandler handler) {
        // addIfAbsent stops a handler from being registered twice, so it never receives the same
        // event twice.
        mHandlers.addIfAbsent(handler);
    }

    public void removeHandler(IEngineEventHandler handler) {
        // Removing a handler that is not registered does nothing.
        mHandlers.remove(handler);
    }

    /**
     * Calls each handler in registration order. An exception thrown by one handler ends the loop,
     * so later handlers miss that event.
     */
    private void each(Consumer<IEngineEventHandler> call) {
        for (IEngineEventHandler handler : mHandlers) {
            call.accept(handler);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // create runs inside the lambda, so each handler gets its own UUID instance for the same
        // uid.
        each(h -> h.onJoinChannelSuccess(channel, UserParam.create(uid)));
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        each(h -> h.onUserJoined(UserParam.create(uid)));
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        each(h -> h.onUserOffline(UserParam.create(uid), reason));
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        each(IEngineEventHandler::onLeaveChannel);
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        each(h -> h.onUserMuteAudio(UserParam.create(uid), muted));
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        each(h -> h.onUserMuteVideo(UserParam.create(uid), muted));
    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
        // Built once and shared by every handler; only the local argument is set, and remote stays
        // null.
        com.av.xrtc.params.LocalVideoStats local = new com.av.xrtc.params.LocalVideoStats(stats.sentBitrate, stats.sentFrameRate,
                stats.encodedFrameWidth, stats.encodedFrameHeight, stats.txPacketLossRate);
        each(h -> h.onVideoStats(local, null));
    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        // stats.uid stays a raw int here, and the SDK's rendererOutputFrameRate becomes frameRate.
        com.av.xrtc.params.RemoteVideoStats remote = new com.av.xrtc.params.RemoteVideoStats(stats.uid, stats.width, stats.height,
                stats.receivedBitrate, stats.rendererOutputFrameRate, stats.packetLossRate);
        each(h -> h.onVideoStats(null, remote));
    }

    @Override
    public void onLocalAudioStats(IRtcEngineEventHandler.LocalAudioStats stats) {
        com.av.xrtc.params.LocalAudioStats local = new com.av.xrtc.params.LocalAudioStats(stats.sentSampleRate, stats.sentBitrate, stats.txPacketLossRate);
        each(h -> h.onAudioStats(local, null));
    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        com.av.xrtc.params.RemoteAudioStats remote = new com.av.xrtc.params.RemoteAudioStats(stats.uid, stats.quality, stats.networkTransportDelay,
                stats.audioLossRate, stats.receivedBitrate);
        each(h -> h.onAudioStats(null, remote));
    }

    @Override
    public void onWarning(int warn) {
        // Each handler gets its own TipInfo holding the raw SDK warning code.
        each(h -> h.onWarning(new TipInfo(warn)));
    }

    @Override
    public void onError(int err) {
        each(h -> h.onError(new TipInfo(err)));
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        each(h -> h.onFirstRemoteVideoDecoded(UserParam.create(uid)));
    }

    @Override
    public void onFirstRemoteAudioDecoded(int uid, int elapsed) {
        each(h -> h.onFirstRemoteAudioDecoded(UserParam.create(uid)));
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        // Any state not listed falls through to DISCONNECTED, so handlers always receive a
        // non-null state. reason is not passed on.
        ConnStateType type;
        switch (state) {
            case Constants.CONNECTION_STATE_CONNECTING:
                type = ConnStateType.CONNECTING;
                break;
            case Constants.CONNECTION_STATE_CONNECTED:
                type = ConnStateType.CONNECTED;
                break;
            case Constants.CONNECTION_STATE_RECONNECTING:
                type = ConnStateType.RECONNECTING;
                break;
            case Constants.CONNECTION_STATE_FAILED:
                type = ConnStateType.FAILED;
                break;
            case Constants.CONNECTION_STATE_DISCONNECTED:
            default:
                type = ConnStateType.DISCONNECTED;
                break;
        }
        each(h -> h.onConnStateChange(type));
    }
}
