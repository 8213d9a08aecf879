/*
 * Process-wide static UI settings: the screenshot ban flag, which
 * XdyClassEngine.getScreenShotsState reads, and the maximum screen width and height, which stay 0
 * until their setters are called.
 */
package com.av.xrtc.appui;

/**
 * 界面配置: 禁止截屏, 屏幕最大宽高 (横屏)
 * */
public class UserConfig {
    private static boolean banScreenShot = false;
    private static int maxScreenWidth;
    private static int maxScreenHeight;

    public static boolean isBanScreenShot() {
        return banScreenShot;
    }

    public static int getMaxScreenWidth() {
        return maxScreenWidth;
    }

    public static void setMaxScreenWidth(int width) {
        maxScreenWidth = width;
    }

    public static int getMaxScreenHeight() {
        return maxScreenHeight;
    }

    public static void setMaxScreenHeight(int height) {
        maxScreenHeight = height;
    }
}
