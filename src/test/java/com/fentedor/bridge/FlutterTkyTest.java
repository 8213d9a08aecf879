/*
 * Tests the flutter_tky channel. joinTkyRoom and tkyViewBack parse their JSON string into
 * RoomClient's room map and answer 0. When that room ends, through leaveRoom or the meeting
 * notify's onRoomDestroy, the app sends exitTkyRoom on flutter_tky, naming the method that joined.
 * startApp builds a fresh MainActivity for each test, and stopApp tears it down.
 */
package com.fentedor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentedor.MainActivity;
import com.zalnotra.interfaces.MeetingNotify;
import com.zalnotra.room.RoomClient;
import com.zalnotra.tools.FunctionSetManage;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlutterTkyTest {
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void stopApp() {
        // afterClearNothingReachesDart destroys the activity itself, and destroying it a second
        // time would fail the controller.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void assertExitSent(String startedBy) {
        List<DartExecutor.Invocation> sent = dart.invocations();
        // Earlier calls may already be in the list, so only the newest one is checked; an empty
        // list throws here.
        DartExecutor.Invocation last = sent.get(sent.size() - 1);
        assertEquals("flutter_tky", last.channel);
        assertEquals("exitTkyRoom", last.method);
        assertEquals(startedBy, last.arguments);
    }

    @Test
    public void joinTkyRoomJoinsWithTheJsonObjectAndLeavingSendsExit() {
        assertEquals(0, dart.callMethod("flutter_tky", "joinTkyRoom", "{\"serial\":\"1001\",\"nickname\":\"kim\"}"));
        RoomClient room = RoomClient.getInstance();
        assertEquals("1001", room.getRoomMap().get("serial"));
        assertEquals("kim", room.getRoomMap().get("nickname"));

        room.leaveRoom();
        assertExitSent("joinTkyRoom");
    }

    @Test
    public void tkyViewBackJoinsPlaybackAndRoomDestroySendsExit() {
        assertEquals(0, dart.callMethod("flutter_tky", "tkyViewBack", "{\"serial\":\"2002\",\"recordtitle\":\"r1\"}"));
        RoomClient room = RoomClient.getInstance();
        assertTrue(room.isPlayBack());
        assertEquals("r1", room.getRoomMap().get("recordtitle"));
        // Playback hides the view flipper, which is why the live join below must turn it back on.
        assertTrue(FunctionSetManage.getInstance().isHideViewFlipper());

        room.getMeetingNotify().onRoomDestroy();
        assertExitSent("tkyViewBack");
        // a live room after the playback shows its view flipper again
        dart.callMethod("flutter_tky", "joinTkyRoom", "{\"serial\":\"1001\"}");
        assertFalse(FunctionSetManage.getInstance().isHideViewFlipper());
    }

    @Test
    public void afterClearNothingReachesDart() {
        dart.callMethod("flutter_tky", "joinTkyRoom", "{\"serial\":\"1001\"}");
        MeetingNotify notify = RoomClient.getInstance().getMeetingNotify();
        // Taken before destroy, so that any message sent after teardown would raise the count.
        int before = dart.invocations().size();

        controller.pause().stop().destroy();
        // The notify object was captured while the activity was alive and still fires after
        // destroy, yet it must add no invocation.
        notify.onLeftRoomComplete();
        assertEquals(before, dart.invocations().size());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // leaveTkyRoom is not one of the handled names, so even a valid JSON argument gets
        // NOT_IMPLEMENTED.
        assertEquals(DartExecutor.NOT_IMPLEMENTED, dart.callMethod("flutter_tky", "leaveTkyRoom", "{}"));
    }
}
