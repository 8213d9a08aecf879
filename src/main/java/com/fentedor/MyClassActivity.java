/*
 * Classroom activity that passes each web-to-native call to its parent. On quit it also closes
 * itself and tells the Flutter side through FlutterXdy.exitRoom.
 */
package com.fentedor;

import com.fentedor.bridge.FlutterXdy;
import com.pritalio.libclass.activities.XdyClassActivity;

/**
 * Flutter 打开的教室：网页退出课堂时关闭页面并通知 Flutter
 */
public class MyClassActivity extends XdyClassActivity {

    @Override
    public void js2Native(String functionName, String fillString) {
        super.js2Native(functionName, fillString);
        if ("quit".equals(functionName)) {
            finish();
            FlutterXdy.exitRoom();
        }
    }
}
