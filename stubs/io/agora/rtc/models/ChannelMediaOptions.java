// Stand-in for the Agora RTC SDK's ChannelMediaOptions (a cloud RTC service with camera, microphone
// and renderer; not served): what a sub channel subscribes to.
package io.agora.rtc.models;

public class ChannelMediaOptions {
    public boolean autoSubscribeAudio = true;
    public boolean autoSubscribeVideo = true;
}
