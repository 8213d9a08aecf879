/*
 * Share API type with an empty nested CallBack marker interface for share results.
 */
package com.obnovex.functiondomain.Share;

public interface TkShareApi {
    /** 分享结果回调 */
    interface CallBack {
    }
}
