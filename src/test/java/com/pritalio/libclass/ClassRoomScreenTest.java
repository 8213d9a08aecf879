/*
 * Covers the screen's first steps. With showLoading=true the loading view shows, and nothing loads
 * while offline. Going online loads the class URL and answers 2050 online true. A 3503 message
 * from the page hides the loading view.
 */
package com.pritalio.libclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassRoom.Page.class)
public class ClassRoomScreenTest {

    @Test
    public void opensLoadsWhenOnlineAndHidesLoadingOn3503() {
        ClassRoom room = ClassRoom.open("https://h.example/c?room=1&showLoading=true");
        View loading = room.activity.findViewById(R.id.loading_view);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Nothing loads until the connectivity broadcast says the device is online.
        assertTrue(room.urls().isEmpty());

        room.online(true);
        // mobileWeb and appVersion are appended after the original query, in that order.
        assertEquals("https://h.example/c?room=1&showLoading=true&mobileWeb=true&appVersion="
                + room.activity.getString(R.string.native_version), room.urls().get(0));
        assertEquals(Boolean.TRUE, room.answer("2050").getJSONObject("data").getBoolean("online"));

        room.js("3503", "隐藏loading", new JSONObject());
        assertEquals(View.GONE, loading.getVisibility());
    }
}
