package com.pritalio.libclass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fentedor.MyClassActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test harness for the classroom screen. A test class using it needs
 * {@code @Config(shadows = ClassRoom.Page.class)} so that every URL the web view loads is kept.
 * <pre>
 *   ClassRoom room = ClassRoom.open("https://h.example/c?x=1");   // MyClassActivity with class_url
 *   room.online(true);                        // connectivity broadcast -> page loads, 2050
 *   room.js("1000", "加载webview", new JSONObject());   // the page calls _js2native
 *   JSONObject a = room.answer("2000");      // last _native2js message of that type, or null
 * </pre>
 * Remote users: call the screen's IEngineEventHandler methods, e.g.
 * {@code room.activity.onFirstRemoteVideoDecoded(UserParam.create(7)); room.idle();}
 */
public class ClassRoom {
    public final ActivityController<MyClassActivity> controller;
    public final MyClassActivity activity;
    public final XdyX5WebView web;

    private ClassRoom(ActivityController<MyClassActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        web = (XdyX5WebView) ((FrameLayout) activity.findViewById(R.id.webView1)).getChildAt(0);
    }

    /** Opens MyClassActivity as XdyClassEngine.joinClass would (null: no class_url). */
    public static ClassRoom open(String classUrl) {
        Intent intent = new Intent().putExtra("class_url", classUrl);
        return open(intent);
    }

    public static ClassRoom open(Intent intent) {
        return new ClassRoom(Robolectric.buildActivity(MyClassActivity.class, intent).setup());
    }

    /** Sends the connectivity broadcast the network receiver listens to. */
    public void online(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    /** The page sends {type, name, data} through xdyAndroid._js2native("nativeWebRtcAction", ...). */
    public void js(String type, String name, Object data) {
        JSONObject msg = new JSONObject();
        msg.put("type", type);
        msg.put("name", name);
        msg.put("data", data);
        ((XdyX5WebView) shadowOf(web).getJavascriptInterface("xdyAndroid"))
                ._js2native("nativeWebRtcAction", msg.toJSONString());
        idle();
    }

    /** Every URL the classroom web view loaded, oldest first. */
    public List<String> urls() {
        return ((Page) Shadow.extract(web)).urls;
    }

    /** The messages the page got through _native2js, oldest first. */
    public List<JSONObject> answers() {
        List<JSONObject> list = new ArrayList<>();
        for (String url : urls()) {
            if (url.startsWith("javascript:_native2js(\"nativeWebRtcAction\",'")) {
                String json = url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\''));
                list.add(JSON.parseObject(json.replace("\\'", "'").replace("\\\\", "\\")));
            }
        }
        return list;
    }

    /** The last message of this type the page got, or null. */
    public JSONObject answer(String type) {
        JSONObject last = null;
        for (JSONObject a : answers()) {
            if (type.equals(a.getString("type"))) last = a;
        }
        return last;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps every URL a WebView loads. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }
}
