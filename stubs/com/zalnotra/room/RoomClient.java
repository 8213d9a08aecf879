// Stand-in for the live-room SDK's RoomClient (a classroom service, not served). It keeps the
// registered listeners and the map of the room joined; a join is reported back as started (status 0)
// and complete, and leaving the room reports onLeftRoomComplete.
package com.zalnotra.room;

import android.app.Activity;

import com.zalnotra.interfaces.JoinmeetingCallBack;
import com.zalnotra.interfaces.MeetingNotify;

import java.util.Map;

public class RoomClient {
    private static RoomClient instance;

    private MeetingNotify meetingNotify;
    private JoinmeetingCallBack joinmeetingCallBack;
    private Map<String, Object> roomMap;
    private boolean playBack;

    public static synchronized RoomClient getInstance() {
        if (instance == null) {
            instance = new RoomClient();
        }
        return instance;
    }

    public void regiestInterface(MeetingNotify notify, JoinmeetingCallBack callBack) {
        meetingNotify = notify;
        joinmeetingCallBack = callBack;
    }

    public void joinRoom(Activity activity, Map<String, Object> map) {
        join(map, false);
    }

    public void joinPlayBackRoom(Activity activity, Map<String, Object> map) {
        join(map, true);
    }

    private void join(Map<String, Object> map, boolean playBack) {
        roomMap = map;
        this.playBack = playBack;
        if (joinmeetingCallBack != null) {
            joinmeetingCallBack.callBack(0);
        }
        if (meetingNotify != null) {
            meetingNotify.joinRoomComplete();
        }
    }

    public void leaveRoom() {
        roomMap = null;
        if (meetingNotify != null) {
            meetingNotify.onLeftRoomComplete();
        }
    }

    public Map<String, Object> getRoomMap() {
        return roomMap;
    }

    public boolean isPlayBack() {
        return playBack;
    }

    public MeetingNotify getMeetingNotify() {
        return meetingNotify;
    }

    public void resetInstance() {
        synchronized (RoomClient.class) {
            instance = null;
        }
    }
}
