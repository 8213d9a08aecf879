/*
 * Main-thread callbacks reporting a book download's start, progress, finish or error, each tagged
 * with the book code.
 */
package com.quanozo.saassdk;

/**
 * startDownload 的结果, 在主线程回调
 */
public interface IDownloadListener {
    void onStart(String bookCode);

    void onFinish(String bookCode);

    void onProgress(String bookCode, float progress);

    void onError(String bookCode, int errorCode, String message);
}
