// Stand-in for the live-room SDK's CrashHandler (a classroom service, not served): it keeps the
// activity it is made for.
package com.zalnotra.tools;

import android.app.Activity;

public class CrashHandler {
    private final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }
}
