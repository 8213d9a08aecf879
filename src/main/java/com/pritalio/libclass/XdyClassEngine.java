/*
 * Process-wide singleton for classroom sessions. init keeps the application context, joinClass
 * starts a classroom activity with its URL, and joinChannel creates the RTC engine and joins the
 * main channel. The engine is held in mRtcEngine, which joinSubChannel and the handler methods
 * use, and each joinChannel call replaces it.
 */
package com.pritalio.libclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.av.xrtc.IEngineEventHandler;
import com.av.xrtc.XrtcEngine;
import com.av.xrtc.agora.AgoraEngine;
import com.av.xrtc.appui.UserConfig;
import com.av.xrtc.params.InitParams;
import com.av.xrtc.params.UserParam;

/**
 * 教室入口：打开教室页面，创建并管理 RTC 引擎
 */
public class XdyClassEngine {
    private static XdyClassEngine sInstance;

    private Context mContext;
    private XrtcEngine mRtcEngine;
    private boolean mVideoDynamicSubscribe;

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized XdyClassEngine getInstance() {
        if (sInstance == null) {
            sInstance = new XdyClassEngine();
        }
        return sInstance;
    }

    public void init(Context context) {
        // Keeps the application context, not the activity. getApplicationContext returns null
        // until init runs.
        mContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return mContext;
    }

    /**
     * 打开教室页面，classUrl 作为 "class_url" 传入
     */
    public int joinClass(Activity activity, Class<?> cls, String classUrl) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("class_url", classUrl);
        activity.startActivity(intent);
        // Always returns 0; a failure in startActivity surfaces as an exception, not as a code.
        return 0;
    }

    /**
     * 创建引擎并加入主频道，返回引擎的结果码（0 成功）
     */
    public int joinChannel(Activity activity, String channelId, int uid, String appId, String domain,
                           String secretKey, String sdkType, String channelMode, String channelKey,
                           String videoProfile, boolean videoDynamicSubscribe) {
        // The flag is stored before the engine is created, so it is set even when creation fails.
        mVideoDynamicSubscribe = videoDynamicSubscribe;
        // sdkType：目前只有声网（XrtcEngine.getRtcType()）
        XrtcEngine engine = new AgoraEngine();
        try {
            engine.create(new InitParams(activity.getApplicationContext(), appId));
        } catch (Exception e) {
            // On failure the previous engine reference is dropped, so the handler methods do
            // nothing until a later joinChannel succeeds.
            mRtcEngine = null;
            return -1;
        }
        mRtcEngine = engine;
        // channelKey is used as the join token.
        return mRtcEngine.joinChannel(new UserParam(uid), channelKey, channelId);
    }

    public int joinSubChannel(String subChannelId, int uid, String token) {
        // Needs a successful joinChannel first, because mRtcEngine is used here without a null
        // check.
        return mRtcEngine.joinSubChannel(new UserParam(uid), token, subChannelId);
    }

    public XrtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    public void registerEventHandler(IEngineEventHandler handler) {
        // Handlers registered before an engine exists are ignored, so register after joinChannel
        // succeeds.
        if (mRtcEngine != null) {
            mRtcEngine.addEventHandler(handler);
        }
    }

    public void removeEventHandler(IEngineEventHandler handler) {
        if (mRtcEngine != null) {
            mRtcEngine.removeEventHandler(handler);
        }
    }

    public boolean isVideoDynamicSubscribe() {
        return mVideoDynamicSubscribe;
    }

    /**
     * 是否禁止截屏
     */
    public boolean getScreenShotsState() {
        return UserConfig.isBanScreenShot();
    }
}
