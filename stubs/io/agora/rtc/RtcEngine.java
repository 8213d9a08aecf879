// Stand-in for the Agora RTC SDK's RtcEngine (a cloud RTC service with camera, microphone and
// renderer; not served). It keeps what it is given and answers as the service does (0 on success);
// joinChannel and leaveChannel report onJoinChannelSuccess / onLeaveChannel to the handler later,
// posted on the main looper, never inside the call. Remote users come only from the network: it
// makes up none (a run plays them by calling the handler). The last role, canvases and encoder
// configuration can be read back.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {
    private static RtcEngine sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final IRtcEngineEventHandler mHandler;
    private int mClientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private VideoCanvas mLocalCanvas;
    private VideoCanvas mRemoteCanvas;
    private VideoEncoderConfiguration mEncoderConfig;
    private String mChannel;
    private long mJoinTime;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new Exception("rtc engine init failed: invalid context or appId");
        }
        // 新引擎取代旧引擎, 旧引擎未送出的回调不再送出
        sInstance = new RtcEngine(handler);
        return sInstance;
    }

    public static synchronized void destroy() {
        // 销毁后不再回调
        sInstance = null;
    }

    /** The engine create gave and destroy has not ended, or null. */
    public static synchronized RtcEngine instance() {
        return sInstance;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    private void post(Runnable event) {
        mMainHandler.post(() -> {
            if (sInstance == this) event.run();
        });
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) return -2;
        if (mChannel != null) return -17;
        mChannel = channelName;
        mJoinTime = SystemClock.elapsedRealtime();
        post(() -> mHandler.onJoinChannelSuccess(channelName, uid, 0));
        return 0;
    }

    public int leaveChannel() {
        if (mChannel != null) {
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - mJoinTime) / 1000);
            mChannel = null;
            post(() -> mHandler.onLeaveChannel(stats));
        }
        return 0;
    }

    public RtcChannel createRtcChannel(String channelId) {
        return channelId == null || channelId.isEmpty() ? null : new RtcChannel(channelId);
    }

    public int setClientRole(int role) {
        if (role != Constants.CLIENT_ROLE_BROADCASTER && role != Constants.CLIENT_ROLE_AUDIENCE) return -2;
        mClientRole = role;
        return 0;
    }

    public int clientRole() {
        return mClientRole;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        mLocalCanvas = canvas;
        return 0;
    }

    public VideoCanvas localCanvas() {
        return mLocalCanvas;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        mRemoteCanvas = canvas;
        return 0;
    }

    public VideoCanvas remoteCanvas() {
        return mRemoteCanvas;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        mEncoderConfig = config;
        return 0;
    }

    public VideoEncoderConfiguration videoEncoderConfiguration() {
        return mEncoderConfig;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int setParameters(String parameters) {
        return 0;
    }

    public int enableWebSdkInteroperability(boolean enabled) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int enableAudio() {
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        // 0-400, 100 为原始音量
        return volume < 0 || volume > 400 ? -2 : 0;
    }

    public int switchCamera() {
        return 0;
    }
}
