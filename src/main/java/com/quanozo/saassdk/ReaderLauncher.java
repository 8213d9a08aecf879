/*
 * Single callback object that the reader viewer reports to. prepare stores the activity, listener
 * and launch bundle. Each viewer event is forwarded to the IEllaReaderUse listener. When the
 * viewer refuses to read, runs out of memory or sends any other notice, readerEnded clears the
 * active and requesting flags on EllaReaderApi and releases the viewer, so the next launch is not
 * refused. ReaderUtils.refreshReader reads the stored fields to start the same book again.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.quanozo.BookViewerCallback;

/**
 * 阅读器的 viewer 回调(单例): prepare 保存启动参数, viewer 的事件交给 IEllaReaderUse;
 * 阅读器被拒绝或退出时清掉 readerActive 和 requesting, 下一次启动才不会被拒绝
 */
class ReaderLauncher implements BookViewerCallback {
    private static final ReaderLauncher instance = new ReaderLauncher();

    /**
     * These three fields are set only by prepare and must be set before the viewer starts, since
     * the callbacks use them without null checks.
     */
    Activity activity;
    IEllaReaderUse listener;
    Bundle bundle;

    static ReaderLauncher getInstance() {
        return instance;
    }

    void prepare(Activity activity, IEllaReaderUse listener, Bundle bundle) {
        this.activity = activity;
        this.listener = listener;
        this.bundle = bundle;
    }

    /**
     * Resets both EllaReaderApi flags before releasing the viewer, so a launch attempted right
     * afterwards is accepted.
     */
    private void readerEnded() {
        EllaReaderApi.getInstance().setReaderActive(false);
        EllaReaderApi.getInstance().setRequesting(false);
        ReaderUtils.releaseViewer();
    }

    @Override
    public void onViewerReadPermissionNotice(int status, String message) {
        ReaderUtils.logInfo("ReaderLauncher", "type=" + status + " onViewerReadPermissionNotice: " + message);
        // Status 11 marks the reader active and reports start; status 12 ends the reader and
        // reports a permission error; other statuses are only logged.
        if (status == 11) {
            EllaReaderApi.getInstance().setReaderActive(true);
            listener.onStart();
        } else if (status == 12) {
            readerEnded();
            String readable = ReaderUtils.getReadableMessage(message);
            // Uses the "message" field from the viewer's JSON when there is one, and otherwise the
            // raw text.
            listener.onError(IEllaReaderUse.ELLA_ERROR_NO_PERMISSION, TextUtils.isEmpty(readable) ? message : readable);
        }
    }

    @Override
    public void isViewerReady(boolean ready) {
        // Only a ready signal clears the requesting flag and reports success; a false value is
        // ignored.
        if (ready) {
            EllaReaderApi.getInstance().setRequesting(false);
            listener.onSuccess();
        }
    }

    @Override
    public View getHudView(ViewGroup viewGroup) {
        return listener.genControlView(activity);
    }

    @Override
    public void onPageStateNotice(int page, int totalPages) {
        // The book code comes from the bundle given to prepare, so progress is always tagged with
        // the book last launched.
        listener.onProgressChanged(bundle.getString("bookCode"), page, totalPages);
    }

    @Override
    public void onBookEnd() {
        listener.onBookEnd();
    }

    @Override
    public void onMemoryOverflow() {
        readerEnded();
        listener.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "memory overflow");
    }

    @Override
    public void onViewerNotice(int notice) {
        // The notice value is not checked: every viewer notice is treated as an exit.
        readerEnded();
        listener.onExit();
    }
}
