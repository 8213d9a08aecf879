/*
 * Relays viewer callbacks for a single book download to one bound IDownloadListener, always on the
 * main looper. EllaReaderApi.startDownload sets its downloading and requesting flags, binds the
 * book code and listener here, and starts the viewer with this object as its callback. Permission
 * notice 11 posts onStart and starts the transfer, and progress notices are forwarded as they
 * arrive. A finish, a failing state, a refusal or a stop ends the session: resetFlags clears the
 * shared flags at 490 ms, then at 500 ms the pair is detached and the saved listener gets its
 * final onFinish or onError. The static downloadInProgress flag decides how stopDownload behaves.
 */
package com.quanozo.saassdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

class BookDownloader implements BookViewerCallback {

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches this class, so
     * it is built once without explicit locking.
     */
    private static class DownloaderHolder {
        private final static BookDownloader instance = new BookDownloader();
    }

    static BookDownloader getInstance() {
        return DownloaderHolder.instance;
    }

    /**
     * Set by every onBookDownloadProgress and cleared only by the delayed task in resetFlags;
     * stopDownload reads it to choose between stopping the viewer and just reporting a pause.
     */
    private static volatile boolean downloadInProgress = false;
    /**
     * bookCode and listener form the current download's pair; bindListener writes both,
     * releaseListener clears both, and the posted tasks below read them on the main looper.
     */
    String bookCode;
    IDownloadListener listener;

    /**
     * Bound to the main looper, so every listener callback in this class runs on the UI thread in
     * the order it was posted.
     */
    private final Handler handler;


    private BookDownloader() {
        handler = new Handler(Looper.getMainLooper());
    }

    void bindListener(String bookCode, IDownloadListener listener) {
        this.bookCode = bookCode;
        this.listener = listener;
    }

    /**
     * Passing false also releases the viewer through ReaderUtils; onBookDownloadFinish passes
     * true, so after a successful download the viewer is left as it is.
     */
    void releaseListener(boolean releaseReader) {
        if (!releaseReader) {
            ReaderUtils.releaseViewer();
        }
        this.listener = null;
        this.bookCode = null;
    }

    @Override
    public void onStateCodeNotice(int state) {
        ReaderUtils.logInfo("EllaReaderDownload", "onStateCodeNotice, state=" + state);
        // Only states 8, 9 and 10 end the download, as errors 1020, 1024 and 1025; any other state
        // is only logged.
        switch (state) {
            case 8:
                showError(1020, "书籍下载失败");
                break;
            case 9:
                showError(1024, "获取签名密钥失败");
                break;
            case 10:
                showError(1025, "流量订单失败");
                break;
        }
    }

    private void showError(final int errorCode, final String message) {
        // Flags clear at 490 ms and the callback runs at 500 ms on the same looper. The listener
        // therefore already sees both flags false, and the pair is released before it is called,
        // so it can start a new download from onError.
        resetFlags();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IDownloadListener failed = listener;
                String failedBookCode = bookCode;
                releaseListener(false);
                if (failed != null) {
                    failed.onError(failedBookCode, errorCode, message);
                }
            }
        }, 500);
    }

    /**
     * While these flags are set, EllaReaderApi.startDownload rejects new calls with 1026 or 1012,
     * and startReader with 1012 when requesting is set.
     */
    void resetFlags() {
        handler.postDelayed(() -> {
            downloadInProgress = false;
            EllaReaderApi.getInstance().setDownloading(false);
            EllaReaderApi.getInstance().setRequesting(false);
        }, 490);
    }

    /**
     * Reports a pause as error 1022, using the same 490 ms and 500 ms sequence as showError.
     */
    void cancelDownload() {
        resetFlags();
        handler.postDelayed(() -> {
            IDownloadListener paused = listener;
            String pausedBookCode = bookCode;
            releaseListener(false);
            if (paused != null) {
                paused.onError(pausedBookCode, 1022, "下载已暂停");
            }
        }, 500);
    }

    /**
     * Before the first progress notice, nothing is stopped in the viewer: the else branch only
     * detaches the listener and reports 1022.
     */
    void stopDownload() {
        if (downloadInProgress) {
            try {
                QuanoZoViewer.stopDownload();
                cancelDownload();
            } catch (Throwable e) {
                // If stopping throws, the pair is released at once and no onError is sent.
                releaseListener(false);
                ReaderUtils.logError("stopDownload", e.getMessage());
            }
        } else {
            // Unlike cancelDownload, this path keeps bookCode, the viewer and the flags as they
            // are. startReader calls stopDownload on every launch, so a download listener that has
            // had no progress yet is ended here.
            handler.post(() -> {
                IDownloadListener paused = listener;
                listener = null;
                if (paused != null) {
                    paused.onError(getInstance().bookCode, 1022, "下载已暂停");
                }
            });
        }
    }

    @Override
    public void onViewerReadPermissionNotice(final int status, final String message) {
        ReaderUtils.logInfo("MainActivity", "type=" + status + " onViewerReadPermissionNotice: " + message);
        // Status 11 posts onStart and starts the download right away on the calling thread. Status
        // 12 is a refusal, handled with the same 490 ms and 500 ms sequence as an error. Other
        // statuses are only logged.
        if (status == 11) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStart(bookCode);
                    }
                }
            });
            QuanoZoViewer.startDownload();
        } else if (status == 12) {
            resetFlags();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IDownloadListener refused = listener;
                    String refusedBookCode = bookCode;
                    releaseListener(false);
                    if (refused != null) {
                        final String readableMessage = ReaderUtils.getReadableMessage(message);
                        // A message equal to this timeout text is passed on unchanged as 1020, the
                        // same code as a failed download. Any other message becomes 1021, using
                        // ReaderUtils' readable text and falling back to the raw message when that
                        // is empty.
                        if (TextUtils.equals(message, "联网超时")) {
                            refused.onError(refusedBookCode, 1020, message);
                        } else {
                            refused.onError(refusedBookCode, 1021, TextUtils.isEmpty(readableMessage) ? message : readableMessage);
                        }
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onBookDownloadProgress(final float progress) {
        ReaderUtils.logInfo("TAG", "download progress:" + progress);
        // From here on, stopDownload goes through QuanoZoViewer.stopDownload and cancelDownload.
        downloadInProgress = true;
        // Each value gets its own post, so the listener sees the updates in order; posts that run
        // after release find listener null and are dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(bookCode, progress);
                }
            }
        });
    }

    @Override
    public void onBookDownloadFinish() {
        ReaderUtils.logInfo("TAG", "download finish");
        // Same ordering as showError, but releaseListener(true) keeps the viewer, unlike the
        // failure paths.
        resetFlags();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IDownloadListener finished = listener;
                String finishedBookCode = bookCode;
                releaseListener(true);
                if (finished != null) {
                    finished.onFinish(finishedBookCode);
                }
            }
        }, 500);
    }

    /**
     * Returns no HUD view. The callbacks below are empty; this class acts only on the state,
     * permission, progress and finish notices above.
     */
    @Override
    public View getHudView(ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void onMemoryOverflow() {
    }

    @Override
    public void onSubtitleDeacon(String s) {
    }

    @Override
    public void onClassModeResult(String[] strings) {
    }

    @Override
    public void onClassModeEnd() {
    }

    @Override
    public void onControllDeaconPlay() {
    }


    @Override
    public void onBookEnd() {
    }

    @Override
    public void onSubtitleSelect(Object[] objects) {
    }

    @Override
    public void onSubtitleSplit(int i, int i1, Object[] objects, String s) {
    }

    @Override
    public void onTipsEnable(boolean b) {
    }

    @Override
    public void onTipsShow(boolean b) {
    }

    @Override
    public void bookPageButtonVisible(boolean visible) {
    }


    @Override
    public void isViewerReady(boolean ready) {

    }

    @Override
    public void onViewerNotice(int i) {

    }

    @Override
    public void onPageStateNotice(int i, int i1) {

    }

}
