/*
 * Provides one lazily created, process-wide share domain. The no-argument initShare hands fixed
 * constants to the two-argument version, and onRelease drops the stored share context.
 */
package com.obnovex.functiondomain.Share;

import android.content.Context;
import android.content.Intent;

public class TkShareDomain {
    /**
     * volatile makes sure a thread that sees a non-null instance also sees it fully constructed,
     * which the double-checked locking in getInstance relies on.
     */
    private static volatile TkShareDomain mInstance;
    private Context shareContext;

    private TkShareDomain() {
        // Creating a second instance, for example through reflection after getInstance has run,
        // throws instead.
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    public static TkShareDomain getInstance() {
        if (mInstance == null) {
            synchronized (TkShareDomain.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (mInstance == null) {
                    mInstance = new TkShareDomain();
                }
            }
        }
        return mInstance;
    }

    public void initShare() {
        initShare("YOUR_WECHAT_APP_ID","YOUR_WECHAT_APP_SECRET");
    }

    public void initShare(String appId, String appSecret) {
    }

    /**
     * 释放方法
     */
    public void onRelease() {
        if (shareContext != null) {
            shareContext = null;
        }
    }



    public void onShare(Context mContext ,String ShareTitile  ,String ShareText ,String ShareImageUrl,String ShareImageH5Url, final TkShareApi.CallBack callBack) {
    }

    public void onUmengActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
