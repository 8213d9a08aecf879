/*
 * Wraps the Agora RtcEngine behind the XrtcEngine interface, translating the app's own enum and
 * parameter types into SDK constants and returning SDK result codes unchanged. create must run
 * first: it builds the engine that every other instance method calls through mRtcEngine. A main
 * channel is joined on the engine itself, while at most one extra RtcChannel is held in
 * mRtcSubChannel; it is replaced on each joinSubChannel and released by leaveChannel or destroy.
 * Events reach listeners through the single AgoraEventHandler passed at creation, which fans out
 * to handlers added later.
 */
package com.av.xrtc.agora;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.av.xrtc.IEngineEventHandler;
import com.av.xrtc.XrtcEngine;
import com.av.xrtc.params.InitParams;
import com.av.xrtc.params.UserParam;
import com.av.xrtc.type.AudioScenarioType;
import com.av.xrtc.type.ChannelProfileType;
import com.av.xrtc.type.RenderMode;
import com.av.xrtc.type.RoleType;
import com.av.xrtc.type.VideoEncodeType;
import com.av.xrtc.util.LogUtil;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcChannelEventHandler;
import io.agora.rtc.RtcChannel;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.models.ChannelMediaOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * 声网SDK
 * */
public class AgoraEngine extends XrtcEngine {
    private static final String TAG = AgoraEngine.class.getSimpleName();
    private RtcEngine mRtcEngine = null;
    private RtcChannel mRtcSubChannel = null;

	/**
	 * Handed to RtcEngine.create, so handlers added or removed later still get events without
	 * recreating the engine.
	 */
	private final AgoraEventHandler mAgoraEventHandler = new AgoraEventHandler();

    @Override
    public void create(InitParams params) throws Exception {
        // The next line reads mContext and mParams from the base class, so the base setup has to
        // run first.
        super.create(params);
        mRtcEngine = RtcEngine.create(mContext, mParams.appId(), mAgoraEventHandler);
        mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        mRtcEngine.enableVideo();
        mRtcEngine.enableAudio();
        // Default encoding is 640x360 at 15 fps with adaptive orientation; configVideoEncoder
        // later replaces it with fixed landscape.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
        mRtcEngine.enableWebSdkInteroperability(true);
        //设置Agora回音消除
        mRtcEngine.setParameters("{\"che.audio.enable.aec\":true}");
        mRtcEngine.setParameters("{\"che.hardware_encoding\":true}");
    }


    @Override
    public void addEventHandler(IEngineEventHandler handler) {
	    mAgoraEventHandler.addHandler(handler);
	}

    @Override
	public void removeEventHandler(IEngineEventHandler handler) {
		mAgoraEventHandler.removeHandler(handler);
	}

    public SurfaceView getVideoView() {
        // Each call makes a new view, so a layout never shares one with another stream.
        SurfaceView view = RtcEngine.CreateRendererView(mContext);
        // Places this surface above other SurfaceViews in the same window, so stacked video views
        // stay visible.
        view.setZOrderMediaOverlay(true);
        return view;
    }

    @Override
    public int enableLocalAudio(boolean enable) {
        return mRtcEngine.enableLocalAudio(enable);
    }

    @Override
    public int enableLocalVideo(boolean enable) {
        return mRtcEngine.enableLocalVideo(enable);
    }

    @Override
    public int setLocalVideo(FrameLayout layout, boolean start, RenderMode mode, UserParam param) {
        // The RenderMode constant at ordinal 1 maps to canvas mode 2 and every other constant to
        // mode 1.
        int renderMode  =mode.ordinal() == 1 ? 2 : 1;
        if(start){
            // Clearing first keeps only one video view in the container when start is repeated.
            layout.removeAllViews();
            SurfaceView videoView = getVideoView();
            // The video fills the container.
            layout.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return mRtcEngine.setupLocalVideo(new VideoCanvas(videoView, renderMode, param.getUser().getUid()));
        } else {
            // A canvas with a null view detaches the local stream before its view is taken out of
            // the layout.
            int ret = mRtcEngine.setupLocalVideo(new VideoCanvas(null, renderMode, param.getUser().getUid()));
            layout.removeAllViews();
            return ret;
        }
    }

    @Override
    public int setRemoteVideo(FrameLayout layout, boolean start, RenderMode mode, UserParam param) {
        // Same ordinal mapping as setLocalVideo.
        int renderMode  =mode.ordinal() == 1 ? 2 : 1;
        if(start){
            layout.removeAllViews();
            SurfaceView videoView = getVideoView();
            layout.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return mRtcEngine.setupRemoteVideo(new VideoCanvas(videoView, renderMode, param.getUser().getUid()));
        } else {
            // The null view unbinds this uid's remote video; the uid must match the one given when
            // starting.
            int ret = mRtcEngine.setupRemoteVideo(new VideoCanvas(null, renderMode, param.getUser().getUid()));
            layout.removeAllViews();
            return ret;
        }
    }

    @Override
    public int switchRole(RoleType type) {
        switch (type){
            case ANCHOR:
                return mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            case AUDIENCE:
                return mRtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE);
            // Any role other than ANCHOR or AUDIENCE reaches -1 without calling the SDK; a null
            // type throws from the switch.
            default:break;
        }
        return -1;
    }

    @Override
    public int leaveChannel() {
        // The sub channel is left and destroyed with the main channel.
        if (mRtcSubChannel != null) {
            // The sub channel is left and destroyed before the main channel, and the field is
            // cleared so a later joinSubChannel starts fresh.
            mRtcSubChannel.leaveChannel();
            mRtcSubChannel.destroy();
            mRtcSubChannel = null;
        }
        return mRtcEngine.leaveChannel();
    }

    @Override
    public int setEnableSpeakerphone(boolean enable) {
        return mRtcEngine.setEnableSpeakerphone(enable);
    }

    @Override
    public int joinChannel(UserParam param, String token, String channelName) {
        // Every join starts as audience, so a caller must call switchRole with ANCHOR to publish.
        mRtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE);
        return mRtcEngine.joinChannel(token,channelName, "", param.getUser().getUid());
    }

    @Override
    public int joinSubChannel(UserParam param, String token, String channelName) {
        //加入子频道房间
        if(mRtcSubChannel != null){
            // The previous sub channel is destroyed before a new one is created, so only one is
            // kept.
            mRtcSubChannel.destroy();
            mRtcSubChannel = null;

        }
        mRtcSubChannel = mRtcEngine.createRtcChannel(channelName);
        if(mRtcSubChannel != null) {
            // An empty handler is attached, so sub channel events are not forwarded to
            // AgoraEventHandler.
            mRtcSubChannel.setRtcChannelEventHandler(new IRtcChannelEventHandler() {});
            ChannelMediaOptions options = new ChannelMediaOptions();
            options.autoSubscribeAudio = true;
            options.autoSubscribeVideo = true;

            //加入房间
            return mRtcSubChannel.joinChannel(token, "", param.getUser().getUid(),options);
        }
        // -1 means the engine returned no channel object.
        return -1;
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        return mRtcEngine.muteLocalAudioStream(mute);
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        return mRtcEngine.muteLocalVideoStream(mute);
    }

    @Override
    public int muteRemoteAudioStream(UserParam.UUID uuid, boolean mute) {
        // A null uuid gives -1 and leaves remote audio unchanged.
        if(uuid != null)
            return mRtcEngine.muteRemoteAudioStream(uuid.getUid(), mute);
        else return -1;
    }

    @Override
    public int muteRemoteVideoStream(UserParam.UUID uuid, boolean mute) {
        // A null uuid gives -1 and leaves remote video unchanged.
        if(uuid != null)
            return mRtcEngine.muteRemoteVideoStream(uuid.getUid(), mute);
        else return -1;
    }

    @Override
    public int adjustPlaybackVolume(int volume) {
        return mRtcEngine.adjustPlaybackSignalVolume(volume);
    }

    @Override
    public int setChannelProfile(ChannelProfileType profile) {
        // Any other profile, null included, selects the communication profile.
        if(profile == ChannelProfileType.CHANNEL_PROFILE_LIVE_BROADCASTING) {
            return mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        }else{
            return mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
        }
    }

    @Override
    public int setAudioProfileScenario(AudioScenarioType type) {
        if(type == AudioScenarioType.AUDIO_SCENARIO_MUSIC){
            // Music is mapped to the game streaming scenario, and every branch keeps the default
            // audio profile.
            return mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_DEFAULT,Constants.AUDIO_SCENARIO_GAME_STREAMING);
        }else if(type == AudioScenarioType.AUDIO_SCENARIO_CHATROOM){
            return mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_DEFAULT,1);
        }else{
            return mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_DEFAULT,Constants.AUDIO_SCENARIO_DEFAULT);
        }
    }

    @Override
    public int configVideoEncoder(VideoEncodeType type) {
        // Resolution and frame rate come from AgoraVideoEnc and are logged before use.
        AgoraVideoEnc enc = AgoraVideoEnc.getVideoConEncode(type);
        LogUtil.i(TAG,"configVideoEncoder="+enc.getWidth()+"*"+enc.getHeight());
        return mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(
                enc.getWidth(), enc.getHeight()),
                getFrameRate(enc.getFrameRate()),
                0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE));
    }

    /**
     * Scans FRAME_RATE constants for one whose value equals fps; for example 15 returns
     * FRAME_RATE_FPS_15, and any fps with no matching constant falls back to 15 fps.
     */
    private VideoEncoderConfiguration.FRAME_RATE getFrameRate(int fps){
        for(VideoEncoderConfiguration.FRAME_RATE frameRate : VideoEncoderConfiguration.FRAME_RATE.values()){
            if(frameRate.getValue() == fps){
                return frameRate;
            }
        }
        return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
    }

    @Override
    public int switchCamera() {
        return mRtcEngine.switchCamera();
    }

    @Override
    public void destroy() {
        // The sub channel is released before the static engine is destroyed.
        if (mRtcSubChannel != null) {
            mRtcSubChannel.destroy();
            mRtcSubChannel = null;
        }
        RtcEngine.destroy();
    }

    public static String sdkVersion(){
        return "3.7.0.2";
    }
}
