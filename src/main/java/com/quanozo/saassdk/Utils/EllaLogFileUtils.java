/*
 * Appends timestamped log lines to ella_log.txt in the app's files folder, but only while
 * ReaderUtils debug mode is on. DEVICE_INFO gives a one-line device description built from Build
 * fields.
 */
package com.quanozo.saassdk.Utils;

import android.os.Build;

import com.blankj.utilcode.util.FileIOUtils;
import com.quanozo.saassdk.EllaReaderApi;
import com.quanozo.saassdk.ReaderUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试模式下把日志追加到 files/ella_log.txt
 */
public class EllaLogFileUtils {
    /**
     * Built once, when the class loads.
     */
    public static final String DEVICE_INFO = "device: " + Build.MANUFACTURER + " " + Build.MODEL
            + ", android " + Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")";

    public static void print2File(String tag, String message) {
        if (!ReaderUtils.isDebug()) {
            return;
        }
        File file = new File(EllaReaderApi.getInstance().getApplicationContext().getFilesDir(), "ella_log.txt");
        // A new SimpleDateFormat is made on every call, so calls from several threads share no
        // formatter state.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // true appends, so the file keeps growing across calls and launches.
        FileIOUtils.writeFileFromString(file, time + " " + tag + ": " + message + "\n", true);
    }
}
