/*
 * Forwards sharing calls to the TkShareDomain singleton, but only while the static
 * SHARE_PLUGIN_TYPE equals 1. The constructor stores an app id and secret, and initShare uses them
 * to choose which domain initializer runs.
 */
package com.obnovex.functiondomain.Share;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class TkShareApiImp implements TkShareApi{

    /**
     * Public, static and not final, so any caller can change it for the whole process. Every
     * forwarding method below skips its work unless the value is 1.
     */
    public static  int SHARE_PLUGIN_TYPE=1;
    private  String appId;
    private  String appSecret;
    public TkShareApiImp(String appId,String  appSecret) {
        this.appId=appId;
        this.appSecret=appSecret;
    }

    /**
     * 是否显示分享按钮
     * @return
     */
    @Override
    public  boolean isShowShareButton(Context mContext){
        // Returns false for any context.
        return false;
    }

    //初始化
    @Override
    public void initShare(Context mainActivity){
        if (SHARE_PLUGIN_TYPE==1){
            // TextUtils.isEmpty is true for null or "", so if either credential is missing (for
            // example, appId "abc" with appSecret null), the no-argument initializer is used.
            if (TextUtils.isEmpty(appId)||TextUtils.isEmpty(appSecret)) {
                TkShareDomain.getInstance().initShare();
            }else {
                TkShareDomain.getInstance().initShare(appId, appSecret);
            }
        }
    }

    //分享
    @Override
    public void onShare(Context context,String shareText, String shareContentWeiXin, String shareMedio, String image, final CallBack callBack){

        if (SHARE_PLUGIN_TYPE==1){
            // Arguments are passed by position: shareText goes to ShareTitile, shareContentWeiXin
            // to ShareText, shareMedio to ShareImageUrl and image to ShareImageH5Url.
            TkShareDomain.getInstance().onShare(context, shareText, shareContentWeiXin,
                    shareMedio, image, callBack);
        }
    }



    /** 友盟分享的时候需要 */
    @Override
    public void onUmengActivityResult(int requestCode, int resultCode, Intent data){
        if (SHARE_PLUGIN_TYPE==1){
            TkShareDomain.getInstance().onUmengActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    public void onRelease(){
        if (SHARE_PLUGIN_TYPE==1){
            TkShareDomain.getInstance().onRelease();
        }
    }

}
