/*
 * Reader callbacks for a single book. They log open, error and close events with the book code and
 * show the error message as a short toast; every other callback does nothing. genControlView
 * returns null, and both logo margins return 0.
 */
package com.fentedor.bridge.el.ella;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quanozo.saassdk.IEllaReaderControl;
import com.quanozo.saassdk.IEllaReaderUse;

/**
 * openBook 的阅读器回调: 记录阅读器的状态, 出错时提示
 */
public class EllaReaderUseImpl implements IEllaReaderUse {
    private static final String TAG = "EllaReaderUse";
    /**
     * transient leaves the activity out of Java serialization of this callback.
     */
    private final transient Activity activity;
    private final String bookCode;

    public EllaReaderUseImpl(Activity activity, String bookCode) {
        this.activity = activity;
        this.bookCode = bookCode;
    }

    @Override
    public void onSuccess() {
        Log.i(TAG, bookCode + " opened");
    }

    @Override
    public void onError(int code, String message) {
        Log.e(TAG, bookCode + " error " + code + ": " + message);
        // Toast.makeText needs a thread with a Looper, so this must be called on such a thread,
        // normally the main one.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExit() {
        Log.i(TAG, bookCode + " closed");
    }

    @Override
    public void onReaderModeChanged(int readMode) {
    }

    @Override
    public void onLoadComplete(View controlView) {
    }

    @Override
    public void onControllerReady(IEllaReaderControl controller) {
    }

    @Override
    public void onViewerReady(boolean isHide) {
    }

    @Override
    public void onReaderSuccess() {
    }

    /**
     * The bookCode parameter shadows the field. Inside this method it names the book that the
     * reader reports.
     */
    @Override
    public void onProgressChanged(String bookCode, int currentPage, int totalPages) {
    }

    @Override
    public void onBookEnd() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onTryEnd() {
    }

    @Override
    public View genControlView(Context context) {
        // null means no custom control view is supplied.
        return null;
    }

    @Override
    public int logoRightMargin() {
        return 0;
    }

    @Override
    public int logoTopMargin() {
        return 0;
    }
}
