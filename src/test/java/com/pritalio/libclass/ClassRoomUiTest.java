/*
 * Covers MyClassActivity's UI reactions to page messages, engine callbacks, key events and web
 * view callbacks. The joined helper lays out the six cards in CARDS, lists members 11, 22 and 33,
 * and joins the main channel. remote() then puts remote users on cards. card() and params() find
 * cards by their vid. Several checks compare layout params by identity, because the screen moves a
 * card by handing it another card's params object.
 */
package com.pritalio.libclass;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.av.xrtc.params.UserParam;
import com.pritalio.libclass.model.PlayerView;
import com.pritalio.libclass.view.XdyCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassRoom.Page.class)
public class ClassRoomUiTest {
    /**
     * Six cards: v1 is the host card with its video and audio buttons, v2 has the volume and zoom
     * buttons, and v3 has none. z, s and ss carry the roles zoom, showstage and screenshare, whose
     * places and layouts other cards or media take over. All sizes are percentages that px()
     * converts.
     */
    private static final String CARDS = "{list:["
            + "{id:'v1',userRole:'host',width:20,height:15,left:0,top:0,videoAudioBtn:1,videoMuteBtn:1,audioMuteBtn:1},"
            + "{id:'v2',userRole:'normal',width:10,height:8,left:30,top:0,volumeBtn:1,zoomBtn:1},"
            + "{id:'v3',userRole:'normal',width:10,height:8,left:45,top:0},"
            + "{id:'z',userRole:'zoom',width:50,height:40,left:10,top:10},"
            + "{id:'s',userRole:'showstage',width:30,height:20,left:20,top:20},"
            + "{id:'ss',userRole:'screenshare',width:60,height:45,left:0,top:10}]}";
    /**
     * Each test sets this with joined() or ClassRoom.open before any helper uses it.
     */
    private ClassRoom room;

    @Test
    public void debugLogShowsOn1011WithItsSwitchAndReloadButton() {
        room = ClassRoom.open("https://h.example/c");
        room.online(true);
        View reload = room.activity.findViewById(R.id.reloadButton);
        assertEquals(VISIBLE, reload.getVisibility());
        reload.performClick();
        // A click on reload loads the first URL again, so the last URL equals the first.
        assertEquals(room.urls().get(0), room.urls().get(room.urls().size() - 1));

        TextView log = room.activity.findViewById(R.id.log_viewer);
        TextView btn = room.activity.findViewById(R.id.log_btn_switch);
        js("1011", "{open:1}");
        assertEquals(VISIBLE, log.getVisibility());
        assertEquals(VISIBLE, btn.getVisibility());
        js("1000", "{}");
        String text = log.getText().toString();
        // After 1011 opens the log, each answer is appended to it and ends with a newline after
        // the closing brace.
        assertTrue(text.contains("\"2000\"") && text.endsWith("}\n"));
        btn.performClick();
        assertEquals(INVISIBLE, log.getVisibility());
        // The switch hides only the log and changes its own label; a second click shows the log
        // again.
        assertEquals(room.activity.getString(R.string.show_log), btn.getText().toString());
        btn.performClick();
        assertEquals(VISIBLE, log.getVisibility());
        room.js("1003", "加入频道", JSON.parseObject("{appId:'a',channelId:'c1',uid:11,secretKey:'sk1',channelKey:'ck1',videoDynamicSubscribe:false}"));
        text = log.getText().toString();
        // The log masks secrets: channelKey shows as ***, and neither raw key appears.
        assertTrue(text.contains("\"channelKey\":\"***\"") && !text.contains("sk1") && !text.contains("ck1"));

        js("1011", "{open:0}");
        assertEquals(INVISIBLE, log.getVisibility());
        assertEquals(INVISIBLE, btn.getVisibility());
        text = log.getText().toString();
        js("1000", "{}");
        // With logging closed, later messages no longer append, so the text stays the same.
        assertEquals(text, log.getText().toString());
    }

    @Test
    public void zoomPutsTheUsersCardOnTheZoomCardAndBack() {
        joined(false);
        remote(22);
        js("1013", "{list:[{nodeId:22}]}");
        // 1013 with nodeId 22 gives v2's card view the zoom card's own params object and records
        // 22 as z's up user.
        assertSame(card("z").getLayoutParams(), params("v2"));
        assertEquals(22, card("z").getUpUserId());
        js("1013", "{list:[]}");
        assertSame(card("v2").getLayoutParams(), params("v2"));
        // 1040 takes plain uids instead of nodeId objects and moves the card the same way.
        js("1040", "{list:[22]}");
        assertSame(card("z").getLayoutParams(), params("v2"));
        js("1040", "{list:[]}");
        assertSame(card("v2").getLayoutParams(), params("v2"));
    }

    @Test
    public void stageTakesListedUsersUpAndKeepsTheLayoutTheyWereMovedTo() {
        joined(false);
        remote(22);
        XdyCardView c = card("v2").getCardView();
        js("1014", "{list:[{nodeId:22}]}");
        // On stage, the card is marked up and takes the stage card's params.
        assertTrue(c.getIsUp());
        assertSame(card("s").getLayoutParams(), c.getLayoutParams());
        c.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ViewGroup grid = room.activity.findViewById(R.id.live_video_grid_layout2);
        // A touch down brings the card to the top, which is the last child of the grid.
        assertSame(c, grid.getChildAt(grid.getChildCount() - 1));

        js("1021", "{uid:22,layout:{width:12,height:9,left:40,top:20}}");
        // 1021 moves the card in percentages; px() gives the pixels the screen should have set.
        List<Integer> moved = Arrays.asList(px(12), px(9), px(40), px(20));
        assertEquals(moved, rect(c));
        js("1014", "{list:[]}");
        assertFalse(c.getIsUp());
        // Leaving the stage gives the card its own params back.
        assertSame(card("v2").getLayoutParams(), c.getLayoutParams());
        js("1014", "{list:[{nodeId:22}]}");
        // Going up again restores the layout the card was moved to, so that layout is kept per
        // user.
        assertEquals(moved, rect(c));
    }

    @Test
    public void dynamicSubscribeShowsEachListedUserOnOneCard() {
        joined(true);
        remote(22);
        // With dynamic subscribe on, a decoded video alone does not fill a card; the 1017 list
        // decides which users are shown.
        assertFalse(card("v2").isPlaying());
        js("1017", "{list:[{nodeId:22}]}");
        assertEquals(22, card("v2").getUserId());
        assertFalse(card("v3").isPlaying());
        js("1017", "{list:[]}");
        assertFalse(card("v2").isPlaying());

        js("1014", "{list:[{nodeId:22}]}");
        js("1017", "{list:[{nodeId:22},{nodeId:33}]}");
        assertTrue(card("v2").getCardView().getIsUp());
        // 22 stays on stage and keeps its card marked up, while 33 takes the next free normal
        // card, v3.
        assertEquals(33, card("v3").getUserId());
    }

    @Test
    public void mediaTypeDecidesWhetherTheMediaSoundTakesTheScreenShareCard() {
        joined(false);
        room.activity.onFirstRemoteAudioDecoded(UserParam.create(2020051200));
        ClassRoom.idle();
        // Without a media type, this media sound does not take the screenshare card.
        assertFalse(card("ss").isPlaying());
        js("1030", "{fileType:'mp4'}");
        room.activity.onFirstRemoteAudioDecoded(UserParam.create(2020051200));
        ClassRoom.idle();
        assertTrue(card("ss").isPlaying());
        // After 1030 with fileType mp4, the same callback puts it on ss.
        assertEquals(2020051200, card("ss").getUserId());
    }

    @Test
    public void floatBoxHidesListedCardsAlsoForUsersArrivingLater() {
        joined(false);
        remote(22);
        js("1031", "{list:['v2','v3']}");
        assertEquals(INVISIBLE, card("v2").getCardView().getVisibility());
        remote(33);
        assertEquals(33, card("v3").getUserId());
        // The 1031 list hides cards by vid, including one that a user fills later.
        assertEquals(INVISIBLE, card("v3").getCardView().getVisibility());
        js("1031", "{list:[]}");
        assertEquals(VISIBLE, card("v2").getCardView().getVisibility());
        // An empty list shows both cards again.
        assertEquals(VISIBLE, card("v3").getCardView().getVisibility());
    }

    @Test
    public void switchCameraAnswers2015UnlessTheCameraIsOff() {
        joined(false);
        js("1015", "{deviceId:'d',label:'back'}");
        assertEquals(0, room.answer("2015").getIntValue("code"));
        assertEquals("back", room.answer("2015").getJSONObject("data").getString("label"));
        js("1006", "{uid:11,mute:true}");
        js("1015", "{deviceId:'d',label:'front'}");
        // With the camera off, switching sends no new 2015, so the newest 2015 still carries label
        // back.
        assertEquals("back", room.answer("2015").getJSONObject("data").getString("label"));
    }

    @Test
    public void inputBoxShowsTheTextOnlyAboveTheKeyboard() {
        room = ClassRoom.open("https://h.example/c");
        View box = room.activity.findViewById(R.id.input_box);
        js("3501", "{value:'abc',warnMsg:'too long'}");
        // The room is never put online here; the warnMsg shows as a toast, and the box stays
        // hidden while no keyboard is measured.
        assertEquals(INVISIBLE, box.getVisibility());
        assertEquals("too long", ShadowToast.getTextOfLatestToast());

        RuntimeEnvironment.setQualifiers("+h300dp");   // the keyboard takes 170 px of 470
        // Relayout makes the screen's layout listener measure the new height, and idle runs it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().requestLayout();
        ClassRoom.idle();
        js("3501", "{value:'abc'}");
        assertEquals(VISIBLE, box.getVisibility());
        // With the keyboard up, the text shows in the box; the close button hides the box again.
        assertEquals("abc", ((TextView) room.activity.findViewById(R.id.et_content)).getText().toString());
        room.activity.findViewById(R.id.iv_close).performClick();
        assertEquals(INVISIBLE, box.getVisibility());
    }

    @Test
    public void advisoryDialogShowsItsPageAndClosesWhenTheClassIsLeft() {
        room = ClassRoom.open("https://h.example/c");
        js("3502", "{url:'https://h.example/adv'}");
        DialogFragment f = (DialogFragment) room.activity.getFragmentManager().findFragmentByTag("WebViewDialogFragment");
        assertTrue(f.getDialog().isShowing());
        // 3502 shows the WebViewDialogFragment, whose web view loads the given URL.
        assertEquals("https://h.example/adv", shadowOf((WebView) f.getView()).getLastLoadedUrl());
        js("1004", "{uid:11,action:'退出课堂'}");
        // Leaving the class with 1004 removes the dialog.
        assertFalse(f.isAdded());
        // closed by the user before the class is left
        room = ClassRoom.open("https://h.example/c");
        js("3502", "{url:'https://h.example/adv'}");
        ((DialogFragment) room.activity.getFragmentManager().findFragmentByTag("WebViewDialogFragment")).dismiss();
        ClassRoom.idle();
        // Once the user has dismissed the dialog, leaving must still go through with no dialog
        // left; the test fails if it throws.
        room.activity.handelWebLeaveChannel();
    }

    @Test
    public void cameraAndMicrophoneGoOnlyToTheClassPage() {
        room = ClassRoom.open("https://h.example/c");
        List<String> answers = new ArrayList<>();
        for (String origin : new String[]{"https://h.example/", "https://other.example/"}) {
            shadowOf(room.web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant " + origin); }
                public void deny() { answers.add("deny " + origin); }
            });
        }
        // Only an origin matching the class page's host is granted; any other origin is denied.
        assertEquals(Arrays.asList("grant https://h.example/", "deny https://other.example/"), answers);
    }

    @Test
    public void wifiSettingsAndActionMessagesReachTheirHandlers() {
        room = ClassRoom.open("https://h.example/c");
        js("1050", "{}");
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        js("1001", CARDS);
        js("1051", "{action:'quit'}");   // goes on as "webDialog", not as its action
        assertFalse(room.activity.isFinishing());
        // The six cards laid out by 1001 survive the 1051 message.
        assertEquals(6, room.activity.getViewList().size());
        js("1052", "{action:'refresh'}");
        assertTrue(room.activity.getViewList().isEmpty());
        // 1052 with refresh clears every card from the list and from the grid.
        assertEquals(0, ((ViewGroup) room.activity.findViewById(R.id.live_video_grid_layout2)).getChildCount());
    }

    @Test
    public void fileChooserPicksAnImageAndHandsItsUriToThePage() {
        room = ClassRoom.open("https://h.example/c");
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> page = got::add;
        assertTrue(shadowOf(room.web).getWebChromeClient().onShowFileChooser(room.web, page, null));
        Intent chooser = shadowOf(room.activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The chooser wraps a GET_CONTENT intent that asks for images.
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("file:///sdcard/a.png");
        shadowOf(room.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        // An OK result hands the picked URI to the page's callback.
        assertEquals(image, got.get(0)[0]);

        shadowOf(room.web).getWebChromeClient().onShowFileChooser(room.web, page, null);
        chooser = shadowOf(room.activity).getNextStartedActivityForResult().intent;
        shadowOf(room.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled pick hands null, so the page's callback is never left waiting.
        assertNull(got.get(1));
    }

    @Test
    public void volumeKeysStepTheVolumeAndBackGoesToThePage() {
        room = ClassRoom.open("https://h.example/c");
        AudioManager am = (AudioManager) room.activity.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        // Volume up raises the music stream one step, from 5 to 6; down only has to lower it.
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) < 6);
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertEquals(204, room.answer("2051").getJSONObject("data").getIntValue("keyCode"));
        // Back is consumed and sent to the page as 2051 with keyCode 204, and the activity stays
        // open.
        assertFalse(room.activity.isFinishing());
    }

    @Test
    public void cardButtonsDriveTheClass() {
        joined(false);
        js("1005", "{uid:11,video:true,audio:true}");
        remote(22);
        PlayerView self = card("v1"), other = card("v2");
        other.getSoundBtn().performClick();
        // The sound button on another user's card turns that user's sound off and logs it with
        // 3003.
        assertEquals("点击音量按钮->关闭", room.answer("3003").getJSONObject("data").getString("name"));
        other.getZoomBtn().performClick();
        assertSame(card("z").getLayoutParams(), params("v2"));
        other.getZoomBtn().performClick();
        // A second zoom click returns v2's card view to the card's own params.
        assertSame(other.getLayoutParams(), params("v2"));
        self.getVideoMuteBtn().performClick();
        assertTrue(room.answer("2006").getJSONObject("data").getBooleanValue("mute"));
        self.getCardView().getmUnpulshBtn().performClick();
        assertEquals(11, room.answer("2008").getJSONObject("data").getIntValue("uid"));
        // The self card's unpublish button cancels the push, answers 2008 and frees the card.
        assertFalse(self.isPlaying());
    }

    /**
     * Sends only the down event, and returns whether the screen consumed it.
     */
    private boolean key(int code) {
        return room.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Mirrors the screen's layout formula: ceil(percent * maxWidth * 0.01); with maxWidth 1080, 12
     * gives ceil(129.6) = 130.
     */
    private int px(double percent) {
        return (int) Math.ceil(percent * room.activity.getMaxWidth() * 0.01);
    }

    private static List<Integer> rect(View v) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        return Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin);
    }

    private void js(String type, String data) {
        // Every message goes under the name "msg"; the data is lenient JSON text.
        room.js(type, "msg", JSON.parseObject(data));
    }

    /** Cards laid out, members 11 (self, host), 22 and 33 listed, main channel joined. */
    private void joined(boolean dynamicSubscribe) {
        // Granted before the screen opens, so a later push passes the permission check.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        room = ClassRoom.open("https://h.example/c");
        room.online(true);
        js("1001", CARDS);
        js("1002", "{list:[{uid:11,userName:'T',userRole:'host',openCamera:1},{uid:22,userName:'S',userRole:'normal',openCamera:1},{uid:33,userName:'R',userRole:'normal',openCamera:1}]}");
        // The boolean is concatenated as the literal true or false inside the JSON text.
        room.js("1003", "加入频道", JSON.parseObject("{appId:'a',channelId:'c1',uid:11,channelKey:'k',videoDynamicSubscribe:" + dynamicSubscribe + "}"));
    }

    private void remote(int uid) {
        room.activity.onFirstRemoteVideoDecoded(UserParam.create(uid));
        // The engine callback posts to the main looper, so idle must run before the card can be
        // read.
        ClassRoom.idle();
    }

    private PlayerView card(String vid) {
        // Returns null for an unknown vid, and callers then fail with NullPointerException.
        for (PlayerView p : room.activity.getViewList()) if (vid.equals(p.vid)) return p;
        return null;
    }

    private Object params(String vid) {
        // The card view's params object itself, which the tests compare by identity to follow
        // moves.
        return card(vid).getCardView().getLayoutParams();
    }
}
