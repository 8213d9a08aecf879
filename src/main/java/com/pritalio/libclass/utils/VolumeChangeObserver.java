/*
 * Reports media volume changes to one listener. registerReceiver listens for the system
 * volume-changed broadcast. For each broadcast about STREAM_MUSIC, it reads that stream's current
 * level from AudioManager and passes it on. unregisterReceiver removes the receiver; call it
 * before the context goes away.
 */
package com.pritalio.libclass.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * 监听媒体音量变化
 */
public class VolumeChangeObserver {
    /**
     * Broadcast action and extra key are written as literal strings, since the code refers to no
     * public constants for them.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    public interface VolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private VolumeChangeListener mListener;
    private BroadcastReceiver mReceiver;

    public VolumeChangeObserver(Context context) {
        mContext = context;
        // AudioManager comes from the application context, while the receiver is registered on the
        // context passed in.
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setVolumeChangeListener(VolumeChangeListener listener) {
        mListener = listener;
    }

    public void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other streams, such as ring or alarm, are ignored. A missing
                // stream extra reads as -1, so it never matches.
                if (VOLUME_CHANGED_ACTION.equals(intent.getAction())
                        && intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC
                        && mListener != null) {
                    // Sends the current volume level from AudioManager, not a value from the
                    // broadcast extras.
                    mListener.onVolumeChanged(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public void unregisterReceiver() {
        // Clearing mReceiver after unregistering means a second call, or a call without
        // registering first, does nothing.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
