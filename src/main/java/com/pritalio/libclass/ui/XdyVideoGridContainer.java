/*
 * RelativeLayout that holds the video windows; XdyCardView children are placed by their
 * RelativeLayout.LayoutParams.
 */
package com.pritalio.libclass.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 视频窗口容器，XdyCardView 按 RelativeLayout.LayoutParams 摆放在里面
 */
public class XdyVideoGridContainer extends RelativeLayout {

    public XdyVideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
