/*
 * Exercises MyClassActivity's RTC work the way the page and the engine drive it. ClassRoom sends
 * page messages through _js2native and reads the answers back from the loaded _native2js URLs. The
 * tests also call the activity's engine callbacks directly and idle the main looper, because those
 * callbacks post their work there. The helpers build the state step by step: room() lays out three
 * cards and lists the members, joined() also joins the main channel, and data() pulls the data
 * object of the newest answer of a type.
 */
package com.pritalio.libclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.av.xrtc.params.LocalVideoStats;
import com.av.xrtc.params.RemoteAudioStats;
import com.av.xrtc.params.UserParam;
import com.av.xrtc.type.ConnStateType;
import com.pritalio.libclass.model.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;

/** The classroom's RTC jobs, driven as the page and the RTC engine drive MyClassActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassRoom.Page.class)
public class ClassRoomRtcTest {
    /**
     * Lenient fastjson text with unquoted keys and single quotes. Tests derive variants by text
     * replacement: "'a'" to "''" empties appId, and "c1" to "s1" names the sub-channel.
     */
    private static final String JOIN = "{appId:'a',channelId:'c1',uid:11,channelKey:'k',videoDynamicSubscribe:false}";

    /** Opens the room online with a host card and two normal cards and the members 11 (self) and 33 (host). */
    private ClassRoom room(boolean grant) {
        // Permissions must be granted before the screen opens so that a later push passes the
        // camera and microphone check.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        ClassRoom room = ClassRoom.open("https://h.example/c?room=1");
        room.online(true);
        // Builds three cards, v1 to v3, with roles host, normal, normal; each is 20 by 15 with
        // left = i * 30, so v3 sits at left 60.
        StringBuilder cards = new StringBuilder("{list:[");
        String[] roles = {"host", "normal", "normal"};
        for (int i = 0; i < 3; i++) {
            cards.append(i > 0 ? "," : "").append("{id:'v").append(i + 1).append("',userRole:'").append(roles[i])
                    .append("',width:20,height:15,top:0,left:").append(i * 30)
                    .append(",volumeBtn:1,zoomBtn:1,videoAudioBtn:1,videoMuteBtn:1,audioMuteBtn:1}");
        }
        // The layout must come before the member list and the join, because cards are matched to
        // members and users by role.
        room.js("1001", "布局", JSON.parseObject(cards + "]}"));
        // Member 33 is the host with its video muted, which later decides the picture shown on the
        // host card.
        room.js("1002", "成员", JSON.parseObject("{list:[{uid:11,userName:'Me',userRole:'normal'},"
                + "{uid:33,userName:'T',userRole:'host',videoMuted:true}]}"));
        return room;
    }

    private ClassRoom joined(boolean grant) {
        ClassRoom room = room(grant);
        room.js("1003", "加入频道", JSON.parseObject(JOIN));
        return room;
    }

    /**
     * Throws NullPointerException when no answer of that type exists, so call it only after an
     * answer is certain.
     */
    private static JSONObject data(ClassRoom room, String type) {
        return room.answer(type).getJSONObject("data");
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not at its superclasses, and
     * setAccessible opens private fields.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * A freed card is back to its idle state: not playing, user id 0, and the card view invisible.
     */
    private static void assertFree(PlayerView card) {
        assertFalse(card.isPlaying());
        assertEquals(0, card.getUserId());
        assertEquals(View.INVISIBLE, card.getCardView().getVisibility());
    }

    @Test
    public void cardsLaidOutAndJoinAnswers2003OnlyOnSuccessWithSubChannelApart() throws Exception {
        ClassRoom room = room(false);
        ViewGroup grid = room.activity.findViewById(R.id.live_video_grid_layout2);
        assertEquals(3, grid.getChildCount());
        // Layout converts percentages of the maximum width with ceil; with maxWidth 1000, v3's
        // width is ceil(20 * 1000 * 0.01) = 200 and its left margin is ceil(60 * 1000 * 0.01) =
        // 600.
        double mw = room.activity.getMaxWidth();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) grid.getChildAt(2).getLayoutParams();
        assertEquals((int) Math.ceil(20 * mw * 0.01), lp.width);
        assertEquals((int) Math.ceil(60 * mw * 0.01), lp.leftMargin);
        // A card stays invisible until a user plays on it.
        assertEquals(View.INVISIBLE, grid.getChildAt(0).getVisibility());

        // stream actions before the join are dropped
        room.js("1005", "推流", JSON.parseObject("{uid:11,video:true,audio:true}"));
        // No 3003 means the push was dropped before it reached the permission check.
        assertNull(room.answer("3003"));

        // a join the engine refuses (no appId) gives no 2003, and a later join still goes through
        room.js("1003", "加入频道", JSON.parseObject(JOIN.replace("'a'", "''")));
        // The engine refuses the empty appId, so no 2003 is sent, and the screen stays able to
        // join again.
        assertNull(room.answer("2003"));
        room.js("1003", "加入频道", JSON.parseObject(JOIN));
        List<JSONObject> answers = room.answers();
        // A successful join answers 2020 just before 2003, so the order of the last two answers is
        // checked.
        assertEquals("2003", answers.get(answers.size() - 1).getString("type"));
        assertEquals("2020", answers.get(answers.size() - 2).getString("type"));
        assertEquals(11, data(room, "2003").getIntValue("uid"));
        assertEquals("Agora", data(room, "2003").getString("rtcType"));
        // RtcEngine.instance() is a static singleton; it is non-null while joined and null after
        // the leave.
        RtcEngine engine = RtcEngine.instance();
        assertNotNull(engine);

        // another name joins the sub-channel on the same engine, not the main channel again
        room.js("1003", "加入子频道", JSON.parseObject(JOIN.replace("c1", "s1")));
        // The sub-channel is a private object inside the screen's RTC engine wrapper, read by
        // reflection.
        Object sub = field(XdyClassEngine.getInstance().getRtcEngine(), "mRtcSubChannel");
        assertEquals("s1", field(sub, "mChannelId"));
        assertEquals(true, field(sub, "mJoined"));
        assertSame(engine, RtcEngine.instance());
        // Joining the sub-channel sends no second 2003.
        assertEquals(1, room.answers().stream().filter(a -> "2003".equals(a.getString("type"))).count());

        // pushing without camera and microphone only logs the check and does not publish
        int before = room.answers().size();
        room.js("1005", "推流", JSON.parseObject("{uid:11,video:true,audio:true}"));
        assertEquals("必要权限授权失败", data(room, "3003").getString("权限检查"));
        // The push without permissions adds exactly two answers, one of them the 3003 log of the
        // check, and no 2005.
        assertEquals(before + 2, room.answers().size());
        assertNull(room.answer("2005"));
        // With no publish, the role stays audience and no local canvas is set.
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole());
        assertNull(engine.localCanvas());
    }

    @Test
    public void selfPushesMutesCancelsAndLeaves() {
        // joined(true) grants both permissions, so this push succeeds.
        ClassRoom room = joined(true);
        // Index 1 is v2, the first normal card; member 11 is a normal user, so its own stream
        // lands there.
        PlayerView card = room.activity.getViewList().get(1);
        room.js("1005", "推流", JSON.parseObject("{uid:11,video:true,audio:true}"));
        JSONObject pushed = room.answer("2005");
        assertEquals(0, pushed.getIntValue("code"));
        // The answer echoes the request and adds setupVideo 0.
        assertEquals(JSON.parseObject("{uid:11,video:true,audio:true,setupVideo:0}"), pushed.getJSONObject("data"));
        RtcEngine engine = RtcEngine.instance();
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole());
        assertEquals(11, engine.localCanvas().uid);
        // The card hosts the local canvas view as the first child of its video parent.
        assertSame(engine.localCanvas().view, card.getVideoParentView().getChildAt(0));
        assertEquals(View.VISIBLE, card.getCardView().getVisibility());
        assertEquals("Me", card.getNameView().getText().toString());

        // 1002 renames a playing card
        room.js("1002", "成员", JSON.parseObject("{list:[{uid:11,userName:'Me2',userRole:'normal'}]}"));
        assertEquals("Me2", card.getNameView().getText().toString());

        room.js("1006", "关视频", JSON.parseObject("{uid:11,mute:true}"));
        assertTrue(data(room, "2006").getBooleanValue("mute"));
        // A video mute also reports the audio state, which is still unmuted here.
        assertFalse(data(room, "2007").getBooleanValue("mute"));
        assertEquals(View.VISIBLE, card.getCardView().getAudioPlayImgView().getVisibility());
        // muting one keeps the other as it was
        room.js("1007", "关麦", JSON.parseObject("{uid:11,mute:true}"));
        assertTrue(data(room, "2007").getBooleanValue("mute"));
        // The audio mute reports video as muted as well, because the earlier video mute still
        // holds.
        assertTrue(data(room, "2006").getBooleanValue("mute"));
        assertTrue(card.getAudioMuteBtn().isSelected());
        room.js("1006", "关视频", JSON.parseObject("{uid:11,mute:true}"));
        // Muting video again leaves the audio mute in place.
        assertTrue(data(room, "2007").getBooleanValue("mute"));

        room.js("1008", "取消推流", JSON.parseObject("{uid:11}"));
        // A cancelled push answers code 1, not 0.
        assertEquals(1, room.answer("2008").getIntValue("code"));
        assertEquals(11, data(room, "2008").getIntValue("uid"));
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole());
        // The local canvas stays set but loses its view, and the card drops its video child.
        assertNull(engine.localCanvas().view);
        assertEquals(0, card.getVideoParentView().getChildCount());
        assertFree(card);

        room.js("1004", "离开频道", JSON.parseObject("{uid:11,channelId:'c1',action:'leave'}"));
        // The self leave answers 2004 with an action field, unlike a remote user going offline.
        assertEquals(JSON.parseObject("{uid:11,action:'退出课堂'}"), data(room, "2004"));
        // Leaving destroys the engine singleton and removes every card from the list and the grid.
        assertNull(RtcEngine.instance());
        assertTrue(room.activity.getViewList().isEmpty());
        assertEquals(0, ((ViewGroup) room.activity.findViewById(R.id.live_video_grid_layout2)).getChildCount());
    }

    @Test
    public void destroyingTheJoinedScreenDropsItsReloadAndEngineEvents() throws Exception {
        // No permissions are needed here; only the join and the teardown matter.
        ClassRoom room = joined(false);
        room.online(false);   // reloads the page 1.5 s later
        // The screen is registered as a listener inside the engine's event handler list.
        List<?> handlers = (List<?>) field(field(XdyClassEngine.getInstance().getRtcEngine(), "mAgoraEventHandler"), "mHandlers");
        assertTrue(handlers.contains(room.activity));
        room.controller.pause().stop().destroy();
        // Destroy unregisters the screen, so later engine events no longer reach it.
        assertFalse(handlers.contains(room.activity));
        // Runs past the delayed reload; the test fails if that reload touches the destroyed screen
        // and throws.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void remoteUsersTakeFreeCardsAndLeaveThem() {
        ClassRoom room = joined(false);
        // Cards keep their layout order: index 0 is the host card v1, index 1 is v2.
        PlayerView host = room.activity.getViewList().get(0);
        PlayerView normal = room.activity.getViewList().get(1);

        room.activity.onFirstRemoteVideoDecoded(UserParam.create(22));
        // The callback posts to the main looper, so idle must run before the asserts.
        ClassRoom.idle();
        // User 22 is not in the member list and takes the first free normal card, v2; the self
        // card is free because no push was made.
        assertEquals(22, normal.getUserId());
        assertEquals(View.VISIBLE, normal.getCardView().getVisibility());
        assertEquals(22, RtcEngine.instance().remoteCanvas().uid);
        // The remote canvas view is placed as the first child of the chosen card's video parent.
        assertSame(RtcEngine.instance().remoteCanvas().view, normal.getVideoParentView().getChildAt(0));
        // a sending camera shows its video, not the audio picture
        assertEquals(View.VISIBLE, normal.getVideoParentView().getVisibility());
        assertEquals(View.GONE, normal.getCardView().getAudioPlayImgView().getVisibility());

        // a host member goes on the host card; with the camera off it shows the audio picture
        room.activity.onFirstRemoteVideoDecoded(UserParam.create(33));
        ClassRoom.idle();
        // Member 33 has role host, so it goes on the host card, even though another normal card is
        // still free.
        assertEquals(33, host.getUserId());
        assertEquals("T", host.getNameView().getText().toString());
        // 33 was listed with videoMuted true, so its card shows the audio picture.
        assertEquals(View.VISIBLE, host.getCardView().getAudioPlayImgView().getVisibility());

        // the page cancels a remote user's stream: the card is freed
        room.js("1008", "取消推流", JSON.parseObject("{uid:22}"));
        // Cancelling a remote stream clears the remote canvas view and frees the card.
        assertNull(RtcEngine.instance().remoteCanvas().view);
        assertFree(normal);

        room.activity.onUserOffline(UserParam.create(33), 0);
        ClassRoom.idle();
        // A remote user going offline answers 2004 with only the uid.
        assertEquals(JSON.parseObject("{uid:33}"), data(room, "2004"));
        assertFree(host);
    }

    @Test
    public void pageQueriesAndVolumeGainAreAnswered() {
        ClassRoom room = joined(false);
        room.js("1000", "加载webview", new JSONObject());
        // 1000 and 1010 are queries answered from the device, with os "android" and a positive
        // screen width.
        assertEquals("android", data(room, "2000").getString("os"));
        room.js("1010", "设备信息", new JSONObject());
        assertTrue(data(room, "2010").getIntValue("screenWidth") > 0);

        room.js("1020", "声音增益", JSON.parseObject("{value:150}"));
        JSONObject gain = room.answer("2020");
        assertEquals("开启声音增益", gain.getString("name"));
        // A gain of 150 answers code 0, with the joined uid 11 in data.
        assertEquals(0, gain.getIntValue("code"));
        assertEquals(11, gain.getJSONObject("data").getIntValue("uid"));
        room.js("1009", "系统信息", new JSONObject());
        // 2009 reports the stored gain back to the page.
        assertEquals(150, data(room, "2009").getIntValue("volumeGain"));
        assertEquals("android", data(room, "2009").getString("os"));

        room.js("1020", "声音增益", JSON.parseObject("{value:80}"));
        // A value of 80 answers under a different name than 150 does.
        assertEquals("关闭声音增益", room.answer("2020").getString("name"));
        // The default of -1 shows that the value was actually written to the preferences.
        assertEquals(80, room.activity.getSharedPreferences("sp_volumeValue", 0).getInt("volumeValue", -1));
    }

    @Test
    public void statsAndLostConnectionReachThePage() {
        ClassRoom room = joined(false);
        // Only the fields asserted below are pinned: 500 comes back as sentBitrate, 640 as
        // encodedFrameWidth, and 22 and 30 as the remote uid and networkTransportDelay.
        room.activity.onVideoStats(new LocalVideoStats(500, 15, 640, 360, 2), null);
        room.activity.onAudioStats(null, new RemoteAudioStats(22, 1, 30, 4, 48));
        ClassRoom.idle();
        // Local stats answer 3001 with the joined uid, and remote stats answer 3002 with the
        // sender's uid.
        JSONObject local = data(room, "3001");
        assertEquals(11, local.getIntValue("uid"));
        assertEquals(500, local.getJSONObject("videoStats").getIntValue("sentBitrate"));
        assertEquals(640, local.getJSONObject("videoStats").getIntValue("encodedFrameWidth"));
        JSONObject remote = data(room, "3002");
        assertEquals(22, remote.getIntValue("uid"));
        assertEquals(30, remote.getJSONObject("audioStats").getIntValue("networkTransportDelay"));

        int n = room.answers().size();
        room.activity.onConnStateChange(ConnStateType.RECONNECTING);
        ClassRoom.idle();
        // RECONNECTING sends nothing to the page.
        assertEquals(n, room.answers().size());
        room.activity.onConnStateChange(ConnStateType.DISCONNECTED);
        ClassRoom.idle();
        // DISCONNECTED logs a 3003 to the page.
        assertEquals("RTC断线", room.answer("3003").getString("name"));
    }
}
