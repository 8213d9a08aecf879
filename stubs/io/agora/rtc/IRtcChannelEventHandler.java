// Stand-in for the Agora RTC SDK's IRtcChannelEventHandler (a cloud RTC service with camera,
// microphone and renderer; not served): the callbacks of a sub channel; none is overridden.
package io.agora.rtc;

public abstract class IRtcChannelEventHandler {
}
