// Stand-in for the live-room SDK's FunctionSetManage (a classroom service, not served): it keeps the
// settings the app gives it.
package com.zalnotra.tools;

import android.content.Context;

public class FunctionSetManage {
    private static FunctionSetManage instance;

    private int appName;
    private int appLogo;
    private String carshEnterprise;
    private boolean skipDeviceTesting;
    private boolean guide;
    private boolean hidePermissionDialog;
    private boolean hideViewFlipper;

    public static synchronized FunctionSetManage getInstance() {
        if (instance == null) {
            instance = new FunctionSetManage();
        }
        return instance;
    }

    public void setAppName(int appName) {
        this.appName = appName;
    }

    public void setAppLogo(int appLogo) {
        this.appLogo = appLogo;
    }

    public void setCarshEnterprise(String carshEnterprise) {
        this.carshEnterprise = carshEnterprise;
    }

    public void setIsSkipDeviceTesting(Context context, boolean skip) {
        skipDeviceTesting = skip;
    }

    public void setIsGuide(Context context, boolean guide) {
        this.guide = guide;
    }

    public void setHidePermissionDialog(boolean hide) {
        hidePermissionDialog = hide;
    }

    public void setHideViewFlipper(boolean hide) {
        hideViewFlipper = hide;
    }

    public boolean isHideViewFlipper() {
        return hideViewFlipper;
    }
}
