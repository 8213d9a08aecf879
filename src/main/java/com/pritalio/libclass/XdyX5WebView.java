/*
 * Bridges a classroom web page and its native activity. Page script calls _js2native through the
 * "xdyAndroid" object, and each call is moved to the UI thread. The envelope is parsed as JSON
 * with a numeric "type" and dispatched to one handler per type. Most handlers extract fields and
 * call a matching method on the owning XdyClassActivity; 1000, 1009 and 1010 instead answer the
 * page through native2Js, which wraps a reply and runs _native2js in the page. Shared state links
 * the handlers: joinChanneled gates stream messages 1005 to 1008, and mChannlId, recorded on a
 * main-channel join, is reused when a stream is cancelled.
 */
package com.pritalio.libclass;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritalio.libclass.activities.XdyClassActivity;
import com.pritalio.libclass.model.DynamicSubscriber;
import com.pritalio.libclass.model.MemberModel;
import com.pritalio.libclass.model.UserCell;
import com.pritalio.libclass.model.ViewCell;
import com.pritalio.x5web.utils.X5WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XdyX5WebView extends X5WebView {

    // 是否加入了频道
    private boolean joinChanneled = false;
    /**
     * 主频道id
     */
    private String mChannlId;

    /**
     * The activity is both the Context handed to the underlying X5WebView and the target of every
     * forwarded message. Page script reaches _js2native as xdyAndroid._js2native through the
     * registered interface.
     */
    public XdyX5WebView(XdyClassActivity xdyClassActivity, AttributeSet attributeSet) {
        super(xdyClassActivity, attributeSet);
        this.xdyClassActivity = xdyClassActivity;
        //注入js接口
        addJavascriptInterface(this, "xdyAndroid");
    }

    /**
     * Page script invokes this off the UI thread, so the work is posted to the activity's UI
     * thread before any view or activity method is touched. type and data are final so the
     * Runnable can capture them, and when the activity is null the message is dropped.
     */
    @JavascriptInterface
    public void _js2native(final String type, final String data) {
        if (xdyClassActivity != null) {
            xdyClassActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onJs2Native(type, data);
                }
            });
        }
    }

    private void onJs2Native(String msgName, String data) {
        // Only the "nativeWebRtcAction" message name is handled; any other name is ignored without
        // logging.
        if (msgName.equals("nativeWebRtcAction")) {

            if (xdyClassActivity != null) {
                // secretKey / channelKey 的值不写入日志
                xdyClassActivity.logMessage(data.replaceAll("((secretKey|channelKey)\\\\?\"\\s*:\\s*\\\\?\")[^\"\\\\]*", "$1***"));
            }

            try {
                // The payload is an envelope {type, name, data}. data is read back as a string and
                // parsed again by the handler, so nested objects reach handlers as JSON text.
                JSONObject msgJson = JSON.parseObject(data);
                String type = msgJson.getString("type");
                String msgData = msgJson.getString("data");
                String msgJsonName = msgJson.getString("name");

                // type must be numeric: null or non-numeric text throws here and is swallowed by
                // the catch below. The gate uses the numeric value while the switch matches exact
                // strings, so "01006" passes parsing but matches no case.
                int msgType = Integer.parseInt(type);
                // Stream messages 1005 to 1008 are dropped until the channel is joined. For
                // example, type 1006 with joinChanneled false gives 1006 > 1004 and 1006 < 1009,
                // so it returns, while 1004 and 1009 lie outside the range and pass.
                if (msgType > 1004 && !isJoinChanneled() && msgType < 1009) {
                    return;
                }

                // Types with no case, such as 1016 or 1018, are ignored without any reply to the
                // page.
                switch (type) {
                    case "1000":
                        handleLoadWebView(msgData);
                        break;
                    case "1001":
                        handleUserView(msgData);
                        break;
                    case "1002":
                        handleUserList(msgData);
                        break;
                    case "1003":
                        handleJoinChannel(msgData, msgJsonName);
                        break;
                    case "1004":
                        handleLeaveChannel(msgData);
                        break;
                    case "1005":
                        handlePushStream(msgData);
                        break;
                    case "1006":
                        handleMuteVideo(msgData);
                        break;
                    case "1007":
                        handleMuteAudio(msgData);
                        break;
                    case "1008":
                        handleCancelStream(msgData);
                        break;
                    case "1009":
                        handleSysInfo(msgData);
                        break;
                    case "1010":
                        handleDeviceInfo(msgData);
                        break;
                    case "1011":
                        handleOpenDebug(msgData);
                        break;
                    case "1012":
                        handleScreenShare(msgData);
                        break;
                    case "1013":
                        handleZoomVideo(msgData);
                        break;
                    case "1040":
                        handleZoomSingleVideo(msgData);
                        break;
                    case "1014":
                        handleUpDownStage(msgData);
                        break;
                    case "1015":
                        handleSwitchCamera(msgData);
                        break;
                    case "1017":
                        handleDynamicSubscribe(msgData);
                        break;
                    case "1020":
                        handleVolume(msgData);
                        break;
                    case "1021":
                        handleGoUpLayoutUpdate(msgData);
                        break;
                    case "1030":
                        handleMediaType(msgData);
                        break;
                    case "1031":
                        handleShowFloatBox(msgData);
                        break;

                    case "3501":
                        handleInputContent(msgData);
                        break;
                    case "3502":
                        handleAdvisoryWindows(msgData);
                        break;
                    case "3503":
                        handleHideLoading();
                        break;

                    //弹出wifi网络设置
                    case "1050":
                        handleWifiSetting();
                        break;
                    case "1051":
                        handleWebDialog(msgData);
                        break;
                    case "1052":
                        handleClassInfo(msgData);
                        break;
                }
            } catch (Exception e) {
                // Parse failures and handler exceptions land here, including unboxing of a missing
                // integer or boolean field, so one bad message is printed and later messages are
                // still processed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Assigned in the constructor; while it is null, _js2native drops messages and the handlers
     * skip their activity calls.
     */
    private XdyClassActivity xdyClassActivity;


    private void handleAdvisoryWindows(String msgData) {
        Log.i("js2n", "3502 handleAdvisoryWindows msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);

        if (xdyClassActivity != null) {
            xdyClassActivity.showAdvisoryWindow(jsonObject);
        }
    }


    /**
     * wifi
     */
    private void handleWifiSetting() {
        if (xdyClassActivity != null) {
            // Message 1050 carries no payload that is used; the activity opens the Wi-Fi settings
            // on its own.
            xdyClassActivity.showWifiSetting();
        }
    }


    /**
     * 转发 webDialog 消息
     */
    private void handleWebDialog(String msgData) {
        if (xdyClassActivity != null) {
            // The message is re-sent under the fixed name "webDialog" with its data text
            // unchanged.
            xdyClassActivity.js2Native("webDialog", msgData);
        }
    }

    /**
     * 按 action 转发消息
     *
     * @param msgData
     */
    private void handleClassInfo(String msgData) {
        Log.i("rtclog", "1052 handleClassInfo msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        // The action field chooses the name under which the same unparsed msgData is forwarded. If
        // action is absent, getString yields null and that null becomes the name.
        String action = jsonObject.getString("action");
        if (xdyClassActivity != null) {
            xdyClassActivity.js2Native(action, msgData);
        }
    }

    private void handleHideLoading() {
        if (xdyClassActivity != null) {
            // Message 3503 has no data; it only hides the native loading view once the page
            // signals it.
            xdyClassActivity.hideLoadingView();
        }
    }

    private void handleShowFloatBox(String msgData) {
        Log.i("rtclog", "1031 handleShowFloatBox msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);

        if (xdyClassActivity != null) {
            xdyClassActivity.onShowFloatBox(jsonObject);
        }
    }

    private void handleMediaType(String msgData) {
        Log.i("rtclog", "1030 handleMediaType msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);

        if (xdyClassActivity != null) {
            xdyClassActivity.onMediaType(jsonObject);
        }
    }

    private void handleGoUpLayoutUpdate(String msgData) {
        Log.i("rtclog", "1021 handleGoUpLayoutUpdate msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);

        if (xdyClassActivity != null) {
            xdyClassActivity.onGoUpLayoutUpdate(jsonObject);
        }
    }

    private void handleVolume(String msgData) {
        Log.i("rtclog", "1020 handleVolume msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);

        if (xdyClassActivity != null) {
            xdyClassActivity.onPlayBackVolume(jsonObject);
        }
    }

    private void handleDynamicSubscribe(String msgData) {
        Log.i("rtclog", "1017 handleDynamicSubscribe msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        // Only each subscriber's nodeId is kept, in list order; for example, list
        // [{nodeId:3},{nodeId:8}] reaches the activity as [3, 8].
        List<DynamicSubscriber> ds = JSON.parseArray(jsonObject.getString("list"), DynamicSubscriber.class);
        List<Integer> ids = new ArrayList<>();
        for (DynamicSubscriber s : ds) {
            ids.add(s.nodeId);
        }

        if (xdyClassActivity != null) {
            xdyClassActivity.onDynamicSubscriber(ids);
        }
    }

    private void handleUpDownStage(String msgData) {
        Log.i("rtclog", "1014 handleUpDownStage msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        // Unlike 1013 and 1017, the full UserCell objects are passed rather than their node ids.
        List<UserCell> ds = JSON.parseArray(jsonObject.getString("list"), UserCell.class);

        if (xdyClassActivity != null) {
            xdyClassActivity.onUpDownStage(ds);
        }
    }

    private void handleZoomVideo(String msgData) {
        Log.i("rtclog", "1013 handleZoomVideo msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        List<UserCell> ds = JSON.parseArray(jsonObject.getString("list"), UserCell.class);
        // Node ids are collected in the order the page listed them, so the activity receives that
        // same order.
        List<Integer> ids = new ArrayList<>();
        for (UserCell s : ds) {
            ids.add(s.nodeId);
        }
        if (xdyClassActivity != null) {
            xdyClassActivity.onZoomVideo(ids);
        }
    }

    private void handleZoomSingleVideo(String msgData) {
        Log.i("rtclog", "1040 handleZoomSingleVideo msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        // The list holds plain numbers, and only the first is used: [7, 9] gives 7, and an empty
        // list sends 0.
        JSONArray ds = JSON.parseArray(jsonObject.getString("list"));
        int nodeId = 0;
        if (ds.size() > 0) nodeId = ds.getIntValue(0);
        if (xdyClassActivity != null) {
            xdyClassActivity.onZoomSingleVideo(nodeId);
        }
    }

    private void handleScreenShare(String msgData) {
        // Screen-share messages are only logged; nothing is forwarded.
        Log.i("rtclog", "1012 handleScreenShare msgData:" + msgData);
    }

    private void handleInputContent(String msgData) {
        JSONObject jsonObject = JSON.parseObject(msgData);
        // value and warnMsg are forwarded as-is; either one is null when the page omits it.
        String inputValue = jsonObject.getString("value");
        String warnmsg = jsonObject.getString("warnMsg");
        if (xdyClassActivity != null) {
            xdyClassActivity.onInputContent(inputValue, warnmsg);
        }
    }

    private void handleSwitchCamera(String msgData) {
        Log.i("rtclog", "1015 handleSwitchCamera msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        String deviceId = jsonObject.getString("deviceId");
        String label = jsonObject.getString("label");
        if (xdyClassActivity != null) {
            xdyClassActivity.onSwitchCamera(deviceId, label);
        }
    }


    private void handleLoadWebView(String msgData) {
        Log.i("rtclog", "1000 handleLoadWebView msgData:" + msgData);

        // msgData is only logged. The reply is type 2000 with code 0 and data {"os":"android"},
        // which tells the page the native side is Android.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("os", "android");
        native2Js("2000", 0, "加载webview", jsonObject);
    }

    /**
     * Set when the page sends the view layout (1001) and cleared on leave (1004); this class
     * writes it but does not read it.
     */
    boolean userViewInited = false;

    private void handleUserView(String msgData) {
        Log.i("rtclog", "1001 handleUserView msgData:" + msgData);
        userViewInited = true;
        JSONObject jsonObject = JSON.parseObject(msgData);
        // The ViewCell list is handed to the activity in the order the page sent it.
        List<ViewCell> ds = JSON.parseArray(jsonObject.getString("list"), ViewCell.class);
        if (xdyClassActivity != null) {
            xdyClassActivity.layoutUserView(ds);
        }
    }

    private void handleUserList(String msgData) {
        Log.i("rtclog", "1002 handleUserList msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);
        List<MemberModel> ds = JSON.parseArray(jsonObject.getString("list"), MemberModel.class);

        if (xdyClassActivity != null) {
            xdyClassActivity.setMemberList(ds);
        }
    }

    public boolean isExplorer = false;

    /**
     * 进入频道
     */
    private void handleJoinChannel(String msgData, String msgName) {
        // msgData 含 secretKey / channelKey，不写入日志
        Log.i("rtclog", "1003 handleJoinChannel msgName:" + msgName);
        // uid and videoDynamicSubscribe are unboxed to primitives, so a missing field throws and
        // the whole join is abandoned before the page hears anything.
        JSONObject jsonObject = JSON.parseObject(msgData);

        String appId = jsonObject.getString("appId");
        String domain = jsonObject.getString("domain");
        String secretKey = jsonObject.getString("secretKey");
        String sdkType = jsonObject.getString("sdkType");
        String channelId = jsonObject.getString("channelId");
        int uid = jsonObject.getInteger("uid");
        String channelMode = jsonObject.getString("channelMode");
        String channelKey = jsonObject.getString("channelKey");
        String videoProfile = jsonObject.getString("videoProfile");
        boolean videoDynamicSubscribe = jsonObject.getBoolean("videoDynamicSubscribe");

        if (xdyClassActivity != null) {
            //将 uid 传给web
            JSONObject data = new JSONObject();
            // The page is first sent {"uid":..., "type":"1003"} under the name "join", before the
            // RTC join begins.
            data.put("uid", uid);
            data.put("type", "1003");
            String json = data.toJSONString();
            xdyClassActivity.js2Native("join", json);

            // The envelope name chooses the path. "加入频道" joins the main channel with all
            // parameters and records its id for later cancelStream calls. Any other name joins a
            // sub channel with only the id, uid, appId and key, leaving mChannlId unchanged.
            if (msgName.equals("加入频道")) {
                mChannlId = channelId;
                //加入rtc频道
                xdyClassActivity.joinChannel(channelId, uid, appId, domain, secretKey, sdkType, channelMode, channelKey, videoProfile, videoDynamicSubscribe);
            } else {
                //加入rtc子频道
                xdyClassActivity.joinSubChannel(channelId, uid, appId, channelKey);
            }
        }
    }

    /**
     * 离开频道
     */
    private void handleLeaveChannel(String msgData) {
        Log.i("rtclog", "1004 handleLeaveChannel msgData:" + msgData);
        //设置channeled 为false
        joinChanneled = false;
        // Both flags are reset before parsing, so even a malformed leave message makes 1005 to
        // 1008 drop until the join flag is set again.
        userViewInited = false;
        JSONObject jsonObject = JSON.parseObject(msgData);

        // A missing uid throws here, before the try block, so in that case neither the page notice
        // nor handelWebLeaveChannel runs.
        int uid = jsonObject.getInteger("uid");
        String channelId = jsonObject.getString("channelId");
        String action = jsonObject.getString("action");
        // The finally block runs handelWebLeaveChannel even when forwarding the notice throws;
        // that exception is discarded.
        try {
            if (xdyClassActivity != null) {
                //将 离开频道传给web
                xdyClassActivity.js2Native(action, msgData);
            }
        } catch (Exception e) {

        } finally {
            if (xdyClassActivity != null) {
                xdyClassActivity.handelWebLeaveChannel();
            }
        }
    }

    /**
     * 推流
     */
    private void handlePushStream(String msgData) {
        Log.i("rtclog", "1005 handlePushStream msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);

        int uid = jsonObject.getInteger("uid");
        String userRole = jsonObject.getString("userRole");
        String userName = jsonObject.getString("userName");
        boolean enableVideo = jsonObject.getBoolean("video");
        boolean enableAudio = jsonObject.getBoolean("audio");

        if (xdyClassActivity != null) {
            // Only uid and the video and audio flags are used; the last two arguments are fixed at
            // false and an empty string.
            xdyClassActivity.pushStream(uid, enableVideo, enableAudio, false, "");
        }
    }

    /**
     * 关闭摄像头
     */
    private void handleMuteVideo(String msgData) {
        Log.i("rtclog", "1006 handleMuteVideo msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);

        // A missing mute or uid throws on unboxing, and the caller's catch skips the message.
        boolean mute = jsonObject.getBoolean("mute");
        int uid = jsonObject.getInteger("uid");

        if (xdyClassActivity != null) {
            xdyClassActivity.handleWebMuteVideo(uid, mute);
        }
    }


    /**
     * 关闭mic
     */
    private void handleMuteAudio(String msgData) {
        Log.i("rtclog", "1007 handleMuteAudio msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);

        boolean mute = jsonObject.getBoolean("mute");
        int uid = jsonObject.getInteger("uid");


        if (xdyClassActivity != null) {
            xdyClassActivity.handleWebMuteAudio(uid, mute);
        }
    }

    /**
     * 清除流
     */
    private void handleCancelStream(String msgData) {
        Log.i("rtclog", "1008 handleCancelStream msgData:" + msgData);
        JSONObject jsonObject = JSON.parseObject(msgData);

        int uid = jsonObject.getInteger("uid");

        if (xdyClassActivity != null) {
            // The channel id is the one recorded by the last main-channel join; it is still null
            // if no such join has happened.
            xdyClassActivity.cancelStream(uid, mChannlId);
        }
    }

    private void handleSysInfo(String msgData) {
        // The stored volume gain defaults to 0 when none is saved. It is added to the system-info
        // map and returned to the page as type 2009 with code 0.
        int volumGain = xdyClassActivity.getSharedPreferences("sp_volumeValue", Context.MODE_PRIVATE).getInt("volumeValue", 0);
        Map<String, Object> map = DeviceHelper.systemInfo();
        map.put("volumeGain", volumGain);
        native2Js("2009", 0, "系统信息", new JSONObject(map));
    }

    private void handleDeviceInfo(String msgData) {
        // msgData is ignored; the reply is type 2010, built from the application context and the
        // activity.
        native2Js("2010", 0, "设备信息", new JSONObject(DeviceHelper.deviceInfo(XdyClassEngine.getInstance().getApplicationContext(), xdyClassActivity)));
    }

    private void handleOpenDebug(String msgData) {
        JSONObject jsonObject = JSON.parseObject(msgData);
        // open is passed through unchanged as an int, and a missing value throws on unboxing.
        int open = jsonObject.getInteger("open");

        if (xdyClassActivity != null) {
            xdyClassActivity.openDebugView(open);
        }
    }


    /**
     * Read by the gate in onJs2Native, set through setJoinChanneled and cleared by
     * handleLeaveChannel.
     */
    public boolean isJoinChanneled() {
        return joinChanneled;
    }

    public void setJoinChanneled(boolean joinChanneled) {
        this.joinChanneled = joinChanneled;
    }

    /**
     * @param data 直接拼入 js 调用的参数
     */
    public void native2Js(String data) {
        // data is inserted without quoting or escaping, so it must already be a valid JavaScript
        // expression such as a JSON literal.
        loadUrl("javascript:_native2js(\"nativeWebRtcAction\"," + data + ")");
    }

    /**
     * @param type 消息类型
     * @param code 消息状态码
     * @param msg  消息描述
     * @param data 数据
     */
    public void native2Js(String type, int code, String msg, JSONObject data) {
        // The reply envelope mirrors the incoming one: type, name (the description), code and
        // data.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("name", msg);
        jsonObject.put("code", code);
        // For the two video-data names, the inner "data" field is sent instead of the whole
        // object, which removes one level of nesting, so data must not be null there.
        if ((msg != null && msg.equals("推流视频数据")) || (msg != null && msg.equals("远端视频数据"))) {
            //这里需要定制
            jsonObject.put("data", data.get("data"));
        } else {
            jsonObject.put("data", data);
        }

        String json = jsonObject.toJSONString();
        // 转义后放入 js 单引号字符串，避免数据中的 ' 或 \ 破坏语句
        String escapedJson = json.replace("\\", "\\\\").replace("'", "\\'");
        //调用js中的_native2js方法,传递消息通知给Html5
        String statement = "_native2js(\"nativeWebRtcAction\",'" + escapedJson + "')";
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would itself be doubled. For example, it's becomes it\'s, and
        // the page receives the whole envelope as a string, not an object.
        loadUrl("javascript:" + statement);
        if (xdyClassActivity != null) {
            // The logged text is the JSON before escaping, written after loadUrl has been called.
            xdyClassActivity.logMessage(json);
        }
    }

}
