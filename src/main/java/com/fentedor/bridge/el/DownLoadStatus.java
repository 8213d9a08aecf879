/*
 * Integer download states that FlutterEl keeps and sends to Flutter as the "status" value.
 */
package com.fentedor.bridge.el;

class DownLoadStatus {
    public static final int STOP = 0;
    public static final int DOWNLOADING = 1;
    public static final int FINISH = 2;
}
