/*
 * Vendor-neutral audio scenarios, taken by XrtcEngine.setAudioProfileScenario.
 */
package com.av.xrtc.type;

/**
 * 音频场景
 * */
public enum AudioScenarioType {
    AUDIO_SCENARIO_DEFAULT,
    AUDIO_SCENARIO_CHATROOM,
    AUDIO_SCENARIO_MUSIC
}
