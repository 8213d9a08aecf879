// Stand-in for the live-room SDK's RoomSession (a classroom service, not served): the per-room
// session singleton, forgotten on reset.
package com.zalnotra.room;

public class RoomSession {
    private static RoomSession instance;

    public static synchronized RoomSession getInstance() {
        if (instance == null) {
            instance = new RoomSession();
        }
        return instance;
    }

    public void resetInstance() {
        synchronized (RoomSession.class) {
            instance = null;
        }
    }
}
