/*
 * Base activity for classroom pages. It holds max width and height values set by callers, plus an
 * empty network-status hook for subclasses to override.
 */
package com.pritalio.libclass.activities;

import android.app.Activity;

/**
 * 教室页面的基类：网络状态回调和横屏下的最大宽高
 */
public class BaseActivity extends Activity {
    private int maxWidth;
    private int maxHeight;

    /**
     * 网络连上（true）或断开（false）
     */
    public void onNetWorkStatus(boolean connected) {
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
