/*
 * Opens the "flutter_xdy" channel and routes class joins from Flutter into XdyClassEngine, which
 * is given MyClassActivity and the raw argument text. joinXdyRoom and viewBack take the same join
 * path and differ only in the name kept in funcName, which exitRoom later sends back with the
 * "exitRoom" event. All state is static, so a second initXdy replaces the channel and clear drops
 * it.
 */
package com.fentedor.bridge;

import com.fentedor.MyClassActivity;
import com.pritalio.libclass.XdyClassEngine;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class FlutterXdy {
    private final static String CHANNEL = "flutter_xdy";

    private static MethodChannel methodChannel;
    // 启动的教室
    private static String funcName = "";
    public static void initXdy(FlutterActivity activity, BinaryMessenger binaryMessenger){
        methodChannel = new MethodChannel(binaryMessenger, CHANNEL);
        methodChannel.setMethodCallHandler((methodCall, result) -> {
            if(methodCall.method.equals("joinXdyRoom")){
                funcName = "joinXdyRoom";
                result.success(enterRoomXdy(activity, methodCall.arguments().toString()));
            }else if(methodCall.method.equals("viewBack")){
                funcName = "viewBack";
                // Playback uses the same joinClass call as a live class; only the recorded
                // funcName differs.
                result.success(enterRoomXdy(activity, methodCall.arguments().toString()));
            } else if(methodCall.method.equals("showStatusBar")){
                result.success(showStatusBar(activity));
            } else if(methodCall.method.equals("hideStatusBar")){
                result.success(hideStatusBar(activity));
            } else {
                result.notImplemented();
            }
        });
    }

    /**
     * 进入教室
     */
    private static int enterRoomXdy(FlutterActivity activity, String param){
        System.out.println("学点云接受参数============" + param);
        // The argument text is passed on unparsed, and the int that joinClass returns becomes the
        // reply to Flutter.
        return XdyClassEngine.getInstance().joinClass(activity.getActivity(), MyClassActivity.class, param);
    }

    /**
     * 退出教室，flutter刷新
     */
    public static void exitRoom(){
        if(methodChannel != null){
            // The event is named "exitRoom", apart from the "exitTkyRoom" event of the other
            // bridge, and carries the last recorded method name.
            methodChannel.invokeMethod("exitRoom", funcName);
        }
    }

    public static int showStatusBar(FlutterActivity activity) {
        return 0;
    }

    public static int hideStatusBar(FlutterActivity activity) {
        return 0;
    }

    public static void clear(){
        methodChannel = null;
    }
}
