/*
 * Builds string-keyed maps that describe the OS and the device for the web page. systemInfo needs
 * no arguments. deviceInfo needs an activity for the display metrics and a context for the app
 * version.
 */
package com.pritalio.libclass;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 给网页的系统信息（2009）和设备信息（2010）
 */
public class DeviceHelper {

    public static Map<String, Object> systemInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("os", "android");
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("sdkInt", Build.VERSION.SDK_INT);
        // Locale.toString gives forms such as zh_CN, not BCP-47 tags.
        map.put("language", Locale.getDefault().toString());
        return map;
    }

    public static Map<String, Object> deviceInfo(Context context, Activity activity) {
        Map<String, Object> map = new HashMap<>();
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("manufacturer", Build.MANUFACTURER);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the system bars, so width and height are the full screen in
        // pixels for the current rotation.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        map.put("screenWidth", dm.widthPixels);
        map.put("screenHeight", dm.heightPixels);
        map.put("density", dm.density);
        try {
            map.put("appVersion", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version string rather than a missing key.
            map.put("appVersion", "");
        }
        return map;
    }
}
