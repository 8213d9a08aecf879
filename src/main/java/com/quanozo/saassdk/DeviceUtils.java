/*
 * Reads the system ANDROID_ID as the device identifier.
 */
package com.quanozo.saassdk;

import android.content.Context;
import android.provider.Settings;

class DeviceUtils {
    /**
     * 设备码: 系统的 ANDROID_ID
     */
    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
