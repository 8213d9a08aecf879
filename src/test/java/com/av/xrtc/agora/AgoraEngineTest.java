/*
 * Robolectric tests for AgoraEngine and AgoraEventHandler. A recording proxy of
 * IEngineEventHandler checks which callbacks reach the added handlers and with what arguments. The
 * recorder turns each call into a string of the method name and its arguments; objects from
 * com.av.xrtc.params are expanded into their getter values in name order, so a whole event
 * sequence can be compared as a list of strings. Engine events reach handlers through the main
 * looper, so tests idle it before asserting, and private engine state such as the sub channel is
 * read by reflection. A third test checks role switching, render modes, view placement and encoder
 * settings against the RtcEngine instance.
 */
package com.av.xrtc.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import com.av.xrtc.IEngineEventHandler;
import com.av.xrtc.params.InitParams;
import com.av.xrtc.params.UserParam;
import com.av.xrtc.type.RenderMode;
import com.av.xrtc.type.RoleType;
import com.av.xrtc.type.VideoEncodeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

@RunWith(RobolectricTestRunner.class)
public class AgoraEngineTest {
    /**
     * Robolectric's application, used as the context for InitParams and for the FrameLayout the
     * video views go into.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** An IEngineEventHandler that writes each call down as "name arg arg"; params by their getters. */
    private static IEngineEventHandler recorder(List<String> calls) {
        // A dynamic proxy implements every IEngineEventHandler method, so a new callback on the
        // interface is recorded without changing the test.
        return (IEngineEventHandler) Proxy.newProxyInstance(IEngineEventHandler.class.getClassLoader(),
                new Class<?>[]{IEngineEventHandler.class}, (proxy, method, args) -> {
                    // equals, hashCode and toString are declared on Object. Treating them all as
                    // identity checks lets removeHandler find this exact proxy and never records
                    // them as calls.
                    if (method.getDeclaringClass() == Object.class) return proxy == args[0]; // equals, for remove
                    StringBuilder call = new StringBuilder(method.getName());
                    // A method with no parameters gets a null args array, so it records just the
                    // name, as in "onLeaveChannel".
                    for (Object arg : args == null ? new Object[0] : args) {
                        call.append(' ').append(describe(arg));
                    }
                    calls.add(call.toString());
                    return null;
                });
    }

    private static String describe(Object arg) throws Exception {
        // Strings, numbers, enums and null print through String.valueOf, so enum constants appear
        // by name, as in "CONNECTED".
        if (arg == null || !arg.getClass().getName().startsWith("com.av.xrtc.params")) return String.valueOf(arg);
        Method[] getters = arg.getClass().getDeclaredMethods();
        // getDeclaredMethods returns methods in no fixed order; sorting by name makes the expected
        // strings stable. Only methods declared on the params class itself are read.
        Arrays.sort(getters, Comparator.comparing(Method::getName));
        StringBuilder text = new StringBuilder(arg.getClass().getSimpleName());
        for (Method getter : getters) {
            // Only names starting with "get" are called; each value is added after a colon, and
            // the class's simple name comes first.
            if (getter.getName().startsWith("get")) text.append(':').append(getter.invoke(arg));
        }
        return text.toString();
    }

    private AgoraEngine createEngine() throws Exception {
        AgoraEngine engine = new AgoraEngine();
        // Creates the engine with a dummy app id so that joinChannel and the other calls have an
        // engine to work on.
        engine.create(new InitParams(app, "test-app-id"));
        return engine;
    }

    /**
     * Follows the classroom's order: join first, add the handler after. It then checks that the
     * success event still arrives once the main looper runs, and that leaving or destroying also
     * ends the sub channel.
     */
    @Test
    public void joinAsTheClassroomDoesReportsSuccessLaterToTheAddedHandler() throws Exception {
        AgoraEngine engine = createEngine();
        // The classroom adds its handler only after joinChannel returns.
        assertEquals(0, engine.joinChannel(new UserParam(7), "token", "room"));
        List<String> calls = new ArrayList<>();
        engine.addEventHandler(recorder(calls));
        assertEquals(0, engine.joinSubChannel(new UserParam(7), "token", "sub"));
        // The join result is not delivered straight away, so a handler added after joinChannel
        // returns still gets it.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Only the main channel's join is reported; joining the sub channel adds no event of its
        // own.
        assertEquals(Arrays.asList("onJoinChannelSuccess room UUID:7"), calls);

        // Keeps the sub-channel object so its flags can be checked after the engine has dropped
        // its reference.
        Object sub = field(engine, "mRtcSubChannel");
        assertEquals(0, engine.leaveChannel());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onLeaveChannel", calls.get(1));
        // the sub channel goes with the main one, on leave and on destroy
        assertEquals(false, field(sub, "mJoined"));
        assertNull(field(engine, "mRtcSubChannel"));
        // Joins a new sub channel so that destroy can be checked the same way leave was.
        engine.joinSubChannel(new UserParam(7), "token", "sub");
        sub = field(engine, "mRtcSubChannel");
        engine.destroy();
        assertEquals(true, field(sub, "mDestroyed"));
        assertNull(field(engine, "mRtcSubChannel"));
    }

    /**
     * getDeclaredField looks only at the object's own class, so the named field must be declared
     * there and not inherited.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Removes the handler added in the middle, to check that removal drops only that handler and
     * keeps the order of the others.
     */
    @Test
    public void eachAgoraCallbackReachesEveryAddedHandlerAndNoRemovedOne() {
        AgoraEventHandler agora = new AgoraEventHandler();
        List<String> first = new ArrayList<>(), second = new ArrayList<>(), removed = new ArrayList<>();
        IEngineEventHandler gone = recorder(removed);
        agora.addHandler(recorder(first));
        agora.addHandler(gone);
        agora.addHandler(recorder(second));
        agora.removeHandler(gone);

        IRtcEngineEventHandler.LocalVideoStats lv = new IRtcEngineEventHandler.LocalVideoStats();
        // Each stats field gets a different small number, so the recorded string shows which value
        // reached which getter.
        lv.sentBitrate = 1; lv.sentFrameRate = 2; lv.encodedFrameWidth = 3; lv.encodedFrameHeight = 4; lv.txPacketLossRate = 5;
        IRtcEngineEventHandler.RemoteVideoStats rv = new IRtcEngineEventHandler.RemoteVideoStats();
        rv.uid = 1; rv.width = 2; rv.height = 3; rv.receivedBitrate = 4; rv.rendererOutputFrameRate = 5; rv.packetLossRate = 6;
        IRtcEngineEventHandler.LocalAudioStats la = new IRtcEngineEventHandler.LocalAudioStats();
        la.sentSampleRate = 1; la.sentBitrate = 2; la.txPacketLossRate = 3;
        IRtcEngineEventHandler.RemoteAudioStats ra = new IRtcEngineEventHandler.RemoteAudioStats();
        ra.uid = 1; ra.quality = 2; ra.networkTransportDelay = 3; ra.audioLossRate = 4; ra.receivedBitrate = 5;

        // The channel name and uid reach the handler, with the uid wrapped as UUID; the elapsed
        // time is not passed on.
        agora.onJoinChannelSuccess("room", 1, 0);
        agora.onUserJoined(2, 0);
        // The offline reason 1 is passed through as a plain number after the UUID.
        agora.onUserOffline(3, 1);
        // Agora's RtcStats is dropped, so the leave event has no arguments.
        agora.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        agora.onUserMuteAudio(4, true);
        agora.onUserMuteVideo(5, false);
        // Local and remote stats share onVideoStats and onAudioStats; the slot that does not apply
        // is null, local first and remote second.
        agora.onLocalVideoStats(lv);
        agora.onRemoteVideoStats(rv);
        agora.onLocalAudioStats(la);
        agora.onRemoteAudioStats(ra);
        // Warning and error codes are wrapped in TipInfo, so codes 8 and 9 appear as TipInfo:8 and
        // TipInfo:9.
        agora.onWarning(8);
        agora.onError(9);
        // The decoded width, height and time are dropped; only the UUID of user 10 is passed on.
        agora.onFirstRemoteVideoDecoded(10, 640, 360, 0);
        agora.onFirstRemoteAudioDecoded(11, 0);
        // Agora's connection state constants become named states; the reason argument is not
        // passed on.
        agora.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, 0);
        agora.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, 0);

        // Getters in name order, e.g. LocalVideoStats: encodedFrameHeight, encodedFrameWidth, sentBitrate, ...
        List<String> expected = Arrays.asList(
                "onJoinChannelSuccess room UUID:1",
                "onUserJoined UUID:2",
                "onUserOffline UUID:3 1",
                "onLeaveChannel",
                "onUserMuteAudio UUID:4 true",
                "onUserMuteVideo UUID:5 false",
                "onVideoStats LocalVideoStats:4:3:1:2:5 null",
                "onVideoStats null RemoteVideoStats:5:3:6:4:1:2",
                "onAudioStats LocalAudioStats:2:1:3 null",
                "onAudioStats null RemoteAudioStats:4:3:2:5:1",
                "onWarning TipInfo:8",
                "onError TipInfo:9",
                "onFirstRemoteVideoDecoded UUID:10",
                "onFirstRemoteAudioDecoded UUID:11",
                "onConnStateChange CONNECTED",
                "onConnStateChange DISCONNECTED");
        // Both remaining handlers get the same sixteen calls in the same order. The handler
        // removed before any event gets none.
        assertEquals(expected, first);
        assertEquals(expected, second);
        assertTrue(removed.isEmpty());
    }

    /**
     * Checks client roles, the mapping of render modes to Agora numbers, how the video view is
     * placed in its container, and encoder frame-rate rounding, all read back from
     * RtcEngine.instance().
     */
    @Test
    public void rolesRenderModesAndEncoderFollowAgoraEngineRules() throws Exception {
        AgoraEngine engine = createEngine();
        RtcEngine rtc = RtcEngine.instance();

        assertEquals(0, engine.switchRole(RoleType.ANCHOR));
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, rtc.clientRole());
        // An unknown role returns -1 and leaves the broadcaster role set by the previous call
        // unchanged.
        assertEquals(-1, engine.switchRole(RoleType.UNKNOWN));
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, rtc.clientRole());
        // Every join starts as audience.
        engine.joinChannel(new UserParam(7), "token", "room");
        // Joining sets the audience role even though the client was a broadcaster just before.
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, rtc.clientRole());
        // A null user is refused with -1.
        assertEquals(-1, engine.muteRemoteAudioStream(null, true));

        // FIT (the second constant) is Agora's mode 2, any other mode 1; the one view fills the container.
        FrameLayout layout = new FrameLayout(app);
        // The canvas gets render mode 2 for FIT and the uid from UserParam.
        assertEquals(0, engine.setLocalVideo(layout, true, RenderMode.FIT, new UserParam(7)));
        VideoCanvas local = rtc.localCanvas();
        assertEquals(2, local.renderMode);
        assertEquals(7, local.uid);
        // The container holds exactly one child, and that child is the canvas's view.
        assertEquals(1, layout.getChildCount());
        assertSame(layout.getChildAt(0), local.view);
        // HIDDEN maps to Agora mode 1. The remote view takes the container's place, so the count
        // stays at one.
        engine.setRemoteVideo(layout, true, RenderMode.HIDDEN, new UserParam(9));
        assertEquals(1, rtc.remoteCanvas().renderMode);
        assertEquals(1, layout.getChildCount());
        // Turning local video off clears the canvas's view and empties the container.
        engine.setLocalVideo(layout, false, RenderMode.HIDDEN, new UserParam(7));
        assertNull(rtc.localCanvas().view);
        assertEquals(0, layout.getChildCount());

        // 360P asks for 20 fps, which Agora lacks: 15; 720P's 30 is kept.
        engine.configVideoEncoder(VideoEncodeType.VIDEO_ENCODE_360P);
        // 360P encodes at 640 wide; its requested 20 fps becomes 15.
        VideoEncoderConfiguration config = rtc.videoEncoderConfiguration();
        assertEquals(640, config.dimensions.width);
        assertEquals(15, config.frameRate);
        engine.configVideoEncoder(VideoEncodeType.VIDEO_ENCODE_720P);
        // 720P's 30 fps is passed through unchanged.
        assertEquals(30, rtc.videoEncoderConfiguration().frameRate);
    }
}
