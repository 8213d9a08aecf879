package com.quanozo.saassdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.ScreenUtils;

import java.io.File;

/**
 * Static helpers for the reader SDK: debug logging, geometry of books and screens, memory size,
 * the app signature hash, parsing viewer messages, and the viewer's start, release and refresh.
 * The aspect-ratio helpers feed getResolutionPolicy, which picks how a book is fitted to the
 * screen. startViewer must run its three viewer calls in order, and refreshReader starts again
 * from whatever ReaderLauncher.prepare last stored.
 */
public final class ReaderUtils {
    /**
     * Global switch for logInfo and for file logging in EllaLogFileUtils; it is off until setDebug
     * turns it on.
     */
    private static boolean debug = false;

    static void setDebug(boolean open) {
        debug = open;
    }

    public static boolean isDebug() {
        return debug;
    }

    static void logInfo(String tag, String message) {
        if (debug) {
            Log.i(tag, String.valueOf(message));
        }
    }

    static void logError(String tag, String message) {
        // Errors are logged even when debug is off. String.valueOf turns a null message into the
        // text "null", so Log gets a non-null string.
        Log.e(tag, String.valueOf(message));
    }

    /**
     * 本地书的宽高比, 由书的适配目录决定(Iphone1334: 750x1334, Iphone2208: 1242x2208); 没有这本书时为 0
     */
    static float getBookAspectRatio(String bookCode, File rootPath) {
        File book = new File(rootPath, bookCode);
        // Iphone1334 is checked first, so a book with both folders gives 1334/750 ≈ 1.779.
        // Iphone2208 alone gives 2208/1242 ≈ 1.778.
        if (new File(book, "Iphone1334").exists()) {
            return 1334f / 750f;
        }
        return new File(book, "Iphone2208").exists() ? 2208f / 1242f : 0;
    }

    /**
     * 屏幕长边/短边
     */
    static float getDeviceAspectRatio() {
        int[] size = getScreenSize();
        // Uses long side over short side, so orientation does not matter: 1080x2340 and 2340x1080
        // both give about 2.167.
        return (float) Math.max(size[0], size[1]) / Math.min(size[0], size[1]);
    }

    /**
     * 全面屏: 长宽比超过 16:9 (18:9, 19.5:9 ...)
     */
    static boolean isFullScreenPhone() {
        // For example, 1080x1920 gives about 1.78 and is not full screen, while 1080x2160 gives
        // 2.0 and is.
        return getDeviceAspectRatio() > 1.86f;
    }

    /**
     * 总内存, 单位 GB
     */
    static float getMemorySize() {
        ActivityManager am = (ActivityManager) EllaReaderApi.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes, so 4294967296 bytes gives 4.0.
        return info.totalMem / (1024f * 1024f * 1024f);
    }

    static int[] getScreenSize() {
        return new int[]{ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()};
    }

    /**
     * 书比屏幕更长时按高度适配, 否则按宽度适配
     */
    static String getResolutionPolicy(float aspectRatio) {
        // For example, a 1.779 book on a 2.167 phone gets FIXED_WIDTH, while on a 1.6 tablet it
        // gets FIXED_HEIGHT; a missing book has ratio 0 and always gets FIXED_WIDTH.
        return aspectRatio >= getDeviceAspectRatio() ? "FIXED_HEIGHT" : "FIXED_WIDTH";
    }

    /**
     * 应用签名的 SHA1, 没有签名时为空串
     */
    static String getAppSign() {
        Context context = EllaReaderApi.getInstance().getApplicationContext();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed, as an uppercase hex SHA1 string from
            // EncryptUtils.
            return signatures == null || signatures.length == 0 ? "" : EncryptUtils.encryptSHA1ToString(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * viewer 返回的 json 里的 message, 不是 json 时为空串
     */
    static String getReadableMessage(String message) {
        try {
            // Any RuntimeException while parsing or reading the field gives an empty string, so
            // callers can fall back to the raw message.
            String readable = JSON.parseObject(message).getString("message");
            return readable == null ? "" : readable;
        } catch (RuntimeException e) {
            return "";
        }
    }

    static void startViewer(Activity activity, BookViewerCallback callback, Bundle bundle) {
        // The library and JNI are set up on every start, before startViewer is handed the bundle
        // and callback.
        QuanoZoViewer.initLib(activity);
        QuanoZoViewer.initJNI(activity, activity.getAssets());
        QuanoZoViewer.startViewer(bundle, callback);
    }

    static void releaseViewer() {
        QuanoZoViewer.release();
    }

    /**
     * 正在阅读这本书时, 重新启动阅读器加载它
     */
    static void refreshReader(String bookCode) {
        ReaderLauncher launcher = ReaderLauncher.getInstance();
        // Restarts only when a launch was prepared and its bundle names the same book;
        // TextUtils.equals also treats two nulls as equal.
        if (launcher.bundle != null && TextUtils.equals(bookCode, launcher.bundle.getString("bookCode"))) {
            startViewer(launcher.activity, launcher, launcher.bundle);
        }
    }
}
