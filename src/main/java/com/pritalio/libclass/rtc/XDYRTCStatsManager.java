/*
 * Keeps the latest audio and video stats for the local user and for each remote uid, and returns a
 * merged map for each update. Each stats object is converted with fastjson and stored under a
 * caller-given key, next to the uid. The page gets these maps as 3001 (local) and 3002 (remote).
 * initLocalManager must run before any local call, since the local map starts out null.
 */
package com.pritalio.libclass.rtc;

import com.alibaba.fastjson.JSON;
import com.av.xrtc.params.RemoteAudioStats;
import com.av.xrtc.params.RemoteVideoStats;

import java.util.HashMap;

/**
 * 记下自己和每个远端用户最新的音视频统计，给网页 3001（本地）和 3002（远端）
 */
public class XDYRTCStatsManager {
    private static final XDYRTCStatsManager sInstance = new XDYRTCStatsManager();

    /**
     * Stays null until initLocalManager runs, so setLocalStats or resetLocalManager called before
     * that throws NullPointerException.
     */
    private HashMap<String, Object> localStats;
    /**
     * Keyed by remote uid; each inner map holds "uid" plus whichever stats keys have arrived for
     * that user.
     */
    private final HashMap<Integer, HashMap<String, Object>> remoteStats = new HashMap<>();

    public static XDYRTCStatsManager getInstance() {
        return sInstance;
    }

    public synchronized void initLocalManager() {
        if (localStats == null) {
            localStats = new HashMap<>();
        }
    }

    public synchronized void resetLocalManager() {
        localStats.clear();
    }

    public synchronized void resetRemoteManager() {
        remoteStats.clear();
    }

    /**
     * @param key "videoStats" 或 "audioStats"
     * @return 自己的全部统计：uid、videoStats、audioStats
     */
    public synchronized HashMap<String, Object> setLocalStats(int uid, Object stats, String key) {
        localStats.put("uid", uid);
        // A later call with the same key replaces the earlier stats, so only the newest video and
        // newest audio entries are kept.
        localStats.put(key, JSON.toJSON(stats));
        // Returns a shallow copy, so the caller can hold or send it while later updates change the
        // stored map.
        return new HashMap<>(localStats);
    }

    public HashMap<String, Object> setRemoteStats(RemoteVideoStats stats, String key) {
        return putRemote(stats.getUid(), stats, key);
    }

    public HashMap<String, Object> setRemoteStats(RemoteAudioStats stats, String key) {
        return putRemote(stats.getUid(), stats, key);
    }

    /**
     * @return 这个远端用户的全部统计：uid、videoStats、audioStats
     */
    private synchronized HashMap<String, Object> putRemote(int uid, Object stats, String key) {
        HashMap<String, Object> userStats = remoteStats.get(uid);
        // The first stats for a uid create its map and store the uid once; after that, only the
        // stats key is overwritten.
        if (userStats == null) {
            userStats = new HashMap<>();
            userStats.put("uid", uid);
            remoteStats.put(uid, userStats);
        }
        userStats.put(key, JSON.toJSON(stats));
        return new HashMap<>(userStats);
    }
}
