/*
 * Holds one lazily created, process-wide statistics domain. initStatistics stores the given
 * context, and the short form passes a fixed app key and channel name.
 */
package com.obnovex.functiondomain.Statistics;

import android.content.Context;

import java.util.HashMap;

public class TkStatisticsUmengDomain {
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private static volatile TkStatisticsUmengDomain mInstance;
    private Context mContext;
    private HashMap map;

    private TkStatisticsUmengDomain() {
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    public static TkStatisticsUmengDomain getInstance() {
        if (mInstance == null) {
            synchronized (TkStatisticsUmengDomain.class) {
                if (mInstance == null) {
                    mInstance = new TkStatisticsUmengDomain();
                }
            }
        }
        return mInstance;
    }

    public void initStatistics(Context context) {
        initStatistics(context,"YOUR_UMENG_APP_KEY","Umeng_Android");
    }

    public void initStatistics(Context context, String appKey, String channel) {
        // The reference is kept for as long as the singleton lives, and each call replaces the
        // context from the previous one.
        mContext = context;
    }

    public void onEventObject(String eventId, HashMap<String ,Object> map){
    }



}
