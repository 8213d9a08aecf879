/*
 * Starts the system Wi-Fi settings screen.
 */
package com.pritalio.libclass.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class NetWorkUtils {

    /**
     * 打开系统 Wi-Fi 设置
     */
    public static void startWifiSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK lets this start from a non-Activity context, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
