// Stand-in for the Agora RTC SDK's VideoCanvas (a cloud RTC service with camera, microphone and
// renderer; not served): the view a user's video is drawn in, and how.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
