// Stand-in for the Agora RTC SDK's IRtcEngineEventHandler (a cloud RTC service with camera,
// microphone and renderer; not served): the callbacks the engine reports, and their statistics.
package io.agora.rtc;

/**
 * The callbacks keep the Agora SDK's empty default bodies, but this stub declares only some of
 * them, and its RtcStats holds only totalDuration, where the SDK's also carries byte, bitrate and
 * user counts.
 */
public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
        // 在频道内的时长 (秒)
        public int totalDuration;
    }

    public static class LocalVideoStats {
        public int sentBitrate;
        public int sentFrameRate;
        public int encodedFrameWidth;
        public int encodedFrameHeight;
        public int txPacketLossRate;
    }

    public static class RemoteVideoStats {
        public int uid;
        public int width;
        public int height;
        public int receivedBitrate;
        public int rendererOutputFrameRate;
        public int packetLossRate;
    }

    public static class LocalAudioStats {
        public int sentSampleRate;
        public int sentBitrate;
        public int txPacketLossRate;
    }

    public static class RemoteAudioStats {
        public int uid;
        public int quality;
        public int networkTransportDelay;
        public int audioLossRate;
        public int receivedBitrate;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onUserMuteAudio(int uid, boolean muted) {}

    public void onUserMuteVideo(int uid, boolean muted) {}

    public void onLocalVideoStats(LocalVideoStats stats) {}

    public void onRemoteVideoStats(RemoteVideoStats stats) {}

    public void onLocalAudioStats(LocalAudioStats stats) {}

    public void onRemoteAudioStats(RemoteAudioStats stats) {}

    public void onWarning(int warn) {}

    public void onError(int err) {}

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {}

    public void onFirstRemoteAudioDecoded(int uid, int elapsed) {}

    public void onConnectionStateChanged(int state, int reason) {}
}
