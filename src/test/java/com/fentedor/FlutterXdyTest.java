/*
 * Drives the flutter_xdy channel from the Dart side of MainActivity's engine. joinXdyRoom and
 * viewBack start MyClassActivity with the URL as class_url, the status bar methods answer 0, and
 * any other method is not implemented. A quit action sent by the classroom page finishes that
 * screen and sends exitRoom back to Dart, naming the method that opened the class.
 */
package com.fentedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.pritalio.libclass.ClassRoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassRoom.Page.class)
public class FlutterXdyTest {
    /**
     * Set by each dart() call, so getNextStartedActivity reads the activity that call just built.
     */
    private MainActivity host;

    /** Dart's side of flutter_xdy, as MainActivity joins it. */
    private DartExecutor dart() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        return host.getFlutterEngine().getDartExecutor();
    }

    @Test
    public void roomMethodsOpenTheClassWithItsUrl() {
        DartExecutor dart = dart();
        // Both method names take the same path; the query string shows that the URL reaches the
        // intent unchanged.
        for (String method : new String[]{"joinXdyRoom", "viewBack"}) {
            String url = "https://h.example/" + method + "?k=1";
            assertEquals(0, dart.callMethod("flutter_xdy", method, url));
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals(MyClassActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(url, started.getStringExtra("class_url"));
        }
        assertEquals(0, dart.callMethod("flutter_xdy", "showStatusBar", null));
        assertEquals(0, dart.callMethod("flutter_xdy", "hideStatusBar", null));
        // NOT_IMPLEMENTED is a shared marker object, so it is checked by identity.
        assertSame(DartExecutor.NOT_IMPLEMENTED, dart.callMethod("flutter_xdy", "other", null));
    }

    @Test
    public void quittingTheClassClosesItAndSendsExitRoom() {
        DartExecutor dart = dart();
        dart.callMethod("flutter_xdy", "viewBack", "https://h.example/c");
        // ClassRoom wraps the started intent so that the page's message reaches the new
        // MyClassActivity.
        ClassRoom room = ClassRoom.open(shadowOf(host).getNextStartedActivity());
        JSONObject quit = new JSONObject();
        quit.put("action", "quit");
        room.js("1052", "课堂信息", quit);

        assertTrue(room.activity.isFinishing());
        List<DartExecutor.Invocation> sent = dart.invocations();
        // Exactly one call reaches Dart, so opening the class sends nothing by itself.
        assertEquals(1, sent.size());
        assertEquals("exitRoom", sent.get(0).method);
        // The argument is the name of the method that opened the class, not its URL.
        assertEquals("viewBack", sent.get(0).arguments);
    }
}
