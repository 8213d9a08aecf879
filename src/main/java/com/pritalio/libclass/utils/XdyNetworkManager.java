/*
 * Listens for Wi-Fi state and connectivity broadcasts and passes connectivity changes to one
 * optional callback. onReceive only logs Wi-Fi state changes. For connectivity changes it reads
 * the attached NetworkInfo and calls the listener with true or false. setListener replaces the
 * single callback, and with none set the broadcasts are still handled but nothing is reported.
 */
package com.pritalio.libclass.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class XdyNetworkManager extends BroadcastReceiver {

    private onNetworkState listener;
    public interface onNetworkState{
        void OnNetworkState(boolean isconnected);
    }
    public void setListener(onNetworkState listener) {
        this.listener = listener;
    }
    /**
     * Any type other than TYPE_MOBILE and TYPE_WIFI yields an empty string.
     */
    private String getConnectionType(int type) {
        String connType = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "3G网络数据";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // The default 0 is used when the broadcast carries no state extra.
            int wifiState = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE, 0);
            Log.e("TAG", "wifiState:" + wifiState);
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A connectivity broadcast without network info reports nothing.
            if (networkInfo != null) {
                // True needs a network that is connected, available, and of Wi-Fi or mobile type.
                // A connected, available network of any other type reports nothing. Any state
                // other than connected, or an unavailable network, reports false whatever the
                // type.
                if(NetworkInfo.State.CONNECTED==(networkInfo.getState())&& networkInfo.isAvailable()){
                    if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI ||networkInfo.getType()==ConnectivityManager.TYPE_MOBILE){
                        //已连接到wifi或移动网络
                        if(listener!=null){
                            listener.OnNetworkState(true);
                        }
                    }
                }else{
                    //网络不可用
                    if(listener!=null){
                        listener.OnNetworkState(false);
                    }
                }
            }
        }
    }

}
