/*
 * Measures soft keyboard height with an invisible PopupWindow that is 0 px wide and fills the
 * height. The window resizes when the keyboard opens. Each global layout compares the window's
 * visible bottom with the largest bottom seen so far and passes the difference to the listener.
 * Call init after construction so the window is shown, then set a listener to receive heights.
 */
package com.pritalio.libclass.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 软键盘高度：一个宽为 0、高铺满的 PopupWindow 随键盘调整大小，
 * 它的可见区域比屏幕矮出的部分就是键盘高度
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Activity mActivity;
    private final View rootView;
    private HeightListener listener;
    /**
     * Largest visible-frame bottom seen so far; it is taken as the height with no keyboard, so it
     * only ever grows.
     */
    private int heightMax;

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    public HeightProvider(Activity activity) {
        super(activity);
        mActivity = activity;
        rootView = new View(activity);
        setContentView(rootView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setBackgroundDrawable(new ColorDrawable(0));
        // Zero width keeps the popup from covering or catching touches on the activity while it
        // still tracks the full height.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // ADJUST_RESIZE together with INPUT_METHOD_NEEDED makes the popup shrink above the
        // keyboard, which is what shrinks the visible frame.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    public HeightProvider init() {
        if (!isShowing()) {
            final View view = mActivity.getWindow().getDecorView();
            // Showing is posted to the decor view so it runs after the view is attached. The
            // finishing and isShowing checks are repeated because the state can change before the
            // posted task runs.
            view.post(() -> {
                if (!mActivity.isFinishing() && !isShowing()) {
                    showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
                }
            });
        }
        return this;
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        if (rect.bottom > heightMax) {
            heightMax = rect.bottom;
        }
        // For example, with a visible bottom of 2340 before the keyboard and 1500 after, the
        // listener gets 840; when the keyboard closes, the bottom returns to 2340 and it gets 0.
        int keyboardHeight = heightMax - rect.bottom;
        if (listener != null) {
            listener.onHeightChanged(keyboardHeight);
        }
    }
}
