package com.fentedor;

import com.zalnotra.room.RoomClient;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs MainActivity under Robolectric and plays the Dart side once on each channel.
 * Not a test (surefire skips the name); run it with
 * mvn -B -q test -Dtest=DartSideExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {

    @Test
    public void run() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = app.getFlutterEngine().getDartExecutor();
        call(dart, "flutter_tky", "joinTkyRoom", "{\"serial\":\"1001\",\"nickname\":\"Kim\",\"userrole\":2}");
        RoomClient.getInstance().leaveRoom(); // the live room ends: the app sends exitTkyRoom
        call(dart, "flutter_xdy", "joinXdyRoom", "https://class.example/room?id=42&showLoading=true");
        call(dart, "flutter_el", "init", "1");
        call(dart, "flutter_el", "checkIsDownloaded", "book001");
        call(dart, "flutter_el", "isFullScreenPhone", null);
        System.out.println("app -> dart: " + dart.invocations());
    }

    private static void call(DartExecutor dart, String channel, String method, Object arguments) {
        System.out.println("dart -> " + channel + "." + method + "(" + arguments + ") = "
                + dart.callMethod(channel, method, arguments));
    }
}
