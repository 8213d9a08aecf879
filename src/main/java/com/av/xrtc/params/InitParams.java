/*
 * Immutable holder for the Android context and vendor app id given to XrtcEngine.create, which
 * copies the context into mContext.
 */
package com.av.xrtc.params;

import android.content.Context;

/**
 * 引擎初始化参数
 * */
public class InitParams {
    private final Context context;
    private final String appId;

    public InitParams(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public Context context() {
        return context;
    }

    public String appId() {
        return appId;
    }
}
