// Stand-in for LoadedApkHuaWei, a work-around for a receiver limit on some Huawei devices (not
// served): off those devices there is nothing to do.
package com.llew.huawei.verifier;

import android.app.Application;

public class LoadedApkHuaWei {
    public static void hookHuaWeiVerifier(Application application) {
    }
}
