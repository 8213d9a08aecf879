/*
 * Main-thread callback for decompression, reporting the key with either the source path and target
 * folder or an error.
 */
package com.quanozo.saassdk;

import java.io.File;

/**
 * decompressionQuanoZo 的结果, 在主线程回调
 */
public interface IDecompressionListener {
    void onSuccess(String compressKey, String srcPath, File destDir);

    void onFail(String compressKey, String message, int errorCode);
}
