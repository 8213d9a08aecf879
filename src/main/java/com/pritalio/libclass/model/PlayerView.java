/*
 * Holds one video window: the card view and its video container, the per-user state tracked for
 * it, and the wiring that turns button taps into touchCallBack calls tagged with the window's
 * userId. setCardView must run before any other view method, because the button getters read
 * through cardView. The three button flags must be set before setSelf reads them.
 */
package com.pritalio.libclass.model;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritalio.libclass.view.XdyCardView;

/**
 * 一个视频窗口：卡片、视频容器、名字和按钮，以及窗口上用户的状态
 */
public class PlayerView {
    // 网页窗口 id
    public String vid;
    // 自己推流时显示的按钮：下麦、关视频、关麦
    public boolean videoAudioBtnBool;
    /**
     * Like videoAudioBtnBool, read only inside setSelf, so a change shows at the next setSelf
     * call.
     */
    public boolean videoMuteBtnBool;
    public boolean audioMuteBtnBool;
    public TextView nameView;

    private XdyCardView cardView;
    private FrameLayout videoParentView;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * The field and the interface share the name touchCallBack; in an expression the bare name
     * means the field.
     */
    private touchCallBack touchCallBack;
    private String userRole = "";
    private String channelId = "";
    private int userId;
    private int upUserId;
    private int radius;
    private int webVolumeState;
    private int webZoomState;
    private boolean playing;
    private boolean setupVideo;
    /**
     * Set from the page's 0/1 state by setViewState, or directly through the setters. Neither
     * changes any button's selected state.
     */
    private boolean videoMuted;
    private boolean audioMuted;
    private boolean self;

    public interface touchCallBack {
        void cardViewCallBack(View cardView, int userId);

        void soundCallBack(boolean muted, int userId);

        void zoomCallBack(boolean zoomed, int userId);

        void unpulishCallBack(int userId);

        void audioMuteCallBack(boolean audioMuted, int userId);

        void videoMuteCallBack(boolean videoMuted, int userId);
    }

    public void setCardView(XdyCardView cardView) {
        this.cardView = cardView;
        nameView = cardView.getNameTextView();
        // The lambda reads touchCallBack and userId when the card is touched, so values set later
        // take effect without rewiring.
        cardView.setTouchCallBack(view -> {
            if (touchCallBack != null) touchCallBack.cardViewCallBack(view, userId);
        });
        // 按钮选中状态即关闭/放大状态
        View.OnClickListener toggle = v -> {
            // The selection flips before the callback check, so a tap toggles the button even when
            // no callback is attached.
            v.setSelected(!v.isSelected());
            if (touchCallBack == null) return;
            // on is the new state. For example, the first tap on an unselected sound button
            // reports muted=true.
            boolean on = v.isSelected();
            // Buttons are matched by identity against the card's current buttons; any other view
            // is treated as the video mute button.
            if (v == getSoundBtn()) touchCallBack.soundCallBack(on, userId);
            else if (v == getZoomBtn()) touchCallBack.zoomCallBack(on, userId);
            else if (v == getAudioMuteBtn()) touchCallBack.audioMuteCallBack(on, userId);
            else touchCallBack.videoMuteCallBack(on, userId);
        };
        getSoundBtn().setOnClickListener(toggle);
        getZoomBtn().setOnClickListener(toggle);
        getAudioMuteBtn().setOnClickListener(toggle);
        getVideoMuteBtn().setOnClickListener(toggle);
        cardView.getmUnpulshBtn().setOnClickListener(v -> {
            if (touchCallBack != null) touchCallBack.unpulishCallBack(userId);
        });
        // Hides the unpublish and mute buttons by default; the caller calls setSelf(true) for its
        // own window.
        setSelf(false);
    }

    public XdyCardView getCardView() {
        return cardView;
    }

    /**
     * The video container comes from the card, so setCardView must have run first. uid and
     * channelId replace any earlier values.
     */
    public void createVideoView(Context context, int uid, String channelId) {
        videoParentView = cardView.getVideoParentView();
        this.userId = uid;
        this.channelId = channelId;
    }

    public FrameLayout getVideoParentView() {
        return videoParentView;
    }

    public TextView getNameView() {
        return nameView;
    }

    public ImageButton getSoundBtn() {
        return cardView.getSoundBtn();
    }

    public ImageButton getZoomBtn() {
        return cardView.getZoomBtn();
    }

    public ImageButton getAudioMuteBtn() {
        return cardView.getmAudioMuteBtn();
    }

    public ImageButton getVideoMuteBtn() {
        return cardView.getmVideoMuteBtn();
    }

    public void setTouchCallBack(touchCallBack touchCallBack) {
        this.touchCallBack = touchCallBack;
    }

    /**
     * 只有声音时显示音频图片，隐藏视频
     */
    public void setOnlySound(boolean onlySound) {
        // INVISIBLE keeps the video container's layout space, while the audio image is GONE and
        // takes no space when hidden.
        cardView.getAudioPlayImgView().setVisibility(onlySound ? View.VISIBLE : View.GONE);
        cardView.getVideoParentView().setVisibility(onlySound ? View.INVISIBLE : View.VISIBLE);
    }

    public void soundBtnHidden(int volumeBtn) {
        // Only 1 shows the button; 0, 2 or any other value hides it.
        getSoundBtn().setVisibility(volumeBtn == 1 ? View.VISIBLE : View.GONE);
    }

    public void zoomBtnHidden(int zoomBtn) {
        getZoomBtn().setVisibility(zoomBtn == 1 ? View.VISIBLE : View.GONE);
    }

    public void setWebVolumeState(int webVolumeState) {
        this.webVolumeState = webVolumeState;
    }

    public int getWebVolumeState() {
        return webVolumeState;
    }

    public void setWebZoomState(int webZoomState) {
        this.webZoomState = webZoomState;
    }

    /**
     * 视频、音频状态，0 为关闭
     */
    public void setViewState(int video, int audio) {
        // 0 means off; any other value, such as 1 or 2, counts as on.
        videoMuted = video == 0;
        audioMuted = audio == 0;
    }

    /**
     * 自己的窗口才显示下麦和开关音视频按钮
     */
    public void setSelf(boolean self) {
        this.self = self;
        // A button shows only on the user's own window when its flag is true. For example,
        // self=true with videoMuteBtnBool=false still hides the video mute button.
        cardView.getmUnpulshBtn().setVisibility(self && videoAudioBtnBool ? View.VISIBLE : View.GONE);
        getVideoMuteBtn().setVisibility(self && videoMuteBtnBool ? View.VISIBLE : View.GONE);
        getAudioMuteBtn().setVisibility(self && audioMuteBtnBool ? View.VISIBLE : View.GONE);
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUpUserId() {
        return upUserId;
    }

    public void setUpUserId(int upUserId) {
        this.upUserId = upUserId;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setSetupVideo(boolean setupVideo) {
        this.setupVideo = setupVideo;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public void setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public void destroy() {
        touchCallBack = null;
        cardView.destroy();
    }
}
