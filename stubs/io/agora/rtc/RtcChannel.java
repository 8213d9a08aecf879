// Stand-in for the Agora RTC SDK's RtcChannel (a cloud RTC service with camera, microphone and
// renderer; not served): a sub channel that keeps its name and handler and
// whether it is joined.
package io.agora.rtc;

import io.agora.rtc.models.ChannelMediaOptions;

public class RtcChannel {
    private final String mChannelId;
    private IRtcChannelEventHandler mHandler;
    private boolean mJoined;
    private boolean mDestroyed;

    RtcChannel(String channelId) {
        mChannelId = channelId;
    }

    public int setRtcChannelEventHandler(IRtcChannelEventHandler handler) {
        mHandler = handler;
        return 0;
    }

    public int joinChannel(String token, String optionalInfo, int uid, ChannelMediaOptions options) {
        // ERR_NOT_INITIALIZED (7) once destroyed, ERR_JOIN_CHANNEL_REJECTED (17) when already in.
        if (mDestroyed) return -7;
        if (mJoined) return -17;
        mJoined = true;
        return 0;
    }

    public int leaveChannel() {
        mJoined = false;
        return 0;
    }

    public int destroy() {
        mJoined = false;
        mDestroyed = true;
        return 0;
    }
}
