// Stand-in for the live-room SDK's MeetingNotify (a classroom service, not served): the room events
// the SDK reports to the app.
package com.zalnotra.interfaces;

public interface MeetingNotify {
    void onLeftRoomComplete();

    void onClassBegin();

    void onClassDismiss();

    void onWarning(int event);

    void joinRoomComplete();

    void onRoomDestroy();

    void onKickOut(int reason, String message);

    void onEnterRoomFailed(int reason, String message);

    void onCameraDidOpenError();
}
