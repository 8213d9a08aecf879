// Stand-in for the live-room SDK's TKLog (a classroom service, not served): it keeps whether logging
// is on.
package com.classroomsdk.utils;

public class TKLog {
    private static boolean enabled;

    public static void enableLog(boolean enable) {
        enabled = enable;
    }
}
