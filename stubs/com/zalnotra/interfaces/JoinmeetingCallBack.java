// Stand-in for the live-room SDK's JoinmeetingCallBack (a classroom service, not served): the answer
// to a join.
package com.zalnotra.interfaces;

public interface JoinmeetingCallBack {
    void callBack(int statusCode);
}
