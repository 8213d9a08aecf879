/*
 * Connects a Flutter screen to the live-class room SDK: initTky registers this object as the
 * room's notification and join callback, sets display options on the shared FunctionSetManage
 * singleton, and opens the "flutter_tky" channel. Flutter calls joinTkyRoom or tkyViewBack with a
 * JSON string, and each handler records its method name in funcName, sets the view-flipper flag
 * and asks RoomClient to join. When the room reports a leave or a destroy, exitRoom sends
 * "exitTkyRoom" with that name back to Flutter. initTky must run before exitRoom can send
 * anything, and clear drops the channel again.
 */
package com.fentedor.bridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.classroomsdk.utils.TKLog;
import com.zalnotra.interfaces.JoinmeetingCallBack;
import com.zalnotra.interfaces.MeetingNotify;
import com.zalnotra.room.RoomClient;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.CrashHandler;
import com.zalnotra.tools.FunctionSetManage;
import com.llew.huawei.verifier.LoadedApkHuaWei;
import com.fentedor.R;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * 拓课云直播
 */
public class FlutterTky implements MeetingNotify, JoinmeetingCallBack {

    /**
     * Created in initTky; it is null before that and after clear, and exitRoom checks for null
     * before sending.
     */
    private MethodChannel methodChannel;
    public void initTky(FlutterActivity activity, BinaryMessenger binaryMessenger){
        TKLog.enableLog(false);
        LoadedApkHuaWei.hookHuaWeiVerifier(activity.getApplication());
        // Registering this object for both interfaces is what routes onLeftRoomComplete and
        // onRoomDestroy here, and from there on to Flutter.
        RoomClient.getInstance().regiestInterface(this, this);
        FunctionSetManage.getInstance().setAppName(R.string.main_app_name);
        FunctionSetManage.getInstance().setAppLogo(R.drawable.ic_launcher);
        FunctionSetManage.getInstance().setCarshEnterprise("ExampleEnterprise");
        FunctionSetManage.getInstance().setIsSkipDeviceTesting(activity.getContext(),false);
        FunctionSetManage.getInstance().setIsGuide(activity.getContext(),true);
        FunctionSetManage.getInstance().setHidePermissionDialog(true);
        new CrashHandler(activity.getActivity());
        methodChannel = new MethodChannel(binaryMessenger, "flutter_tky");
        // Each branch stores its method name in the static funcName before joining, so the later
        // exitTkyRoom event tells Flutter whether a live room or a playback was open.
        methodChannel.setMethodCallHandler((methodCall, result) -> {
            if(methodCall.method.equals("joinTkyRoom")){
                funcName = "joinTkyRoom";
                // The arguments are turned into text and parsed as JSON, so Flutter has to send a
                // JSON string; the reply is the 0 returned once the join is requested, not the
                // join's outcome.
                result.success(enterRoomTky(activity, methodCall.arguments().toString()));
            }else if(methodCall.method.equals("tkyViewBack")){
                funcName = "tkyViewBack";
                result.success(tkyViewBack(activity, methodCall.arguments().toString()));
            }else {
                result.notImplemented();
            }
        });
    }

    @Override
    public void onLeftRoomComplete() { // 退出教室
        System.out.println("退出拓课云教室============");
        // A normal leave and a room destroy both call exitRoom, so if the SDK reports both,
        // Flutter receives two exitTkyRoom events.
        exitRoom();
    }

    @Override
    public void onClassBegin() {

    }

    @Override
    public void onClassDismiss() {

    }

    @Override
    public void onWarning(int event) {

    }

    @Override
    public void joinRoomComplete() {

    }

    @Override
    public void onRoomDestroy() { // 停止直播
        System.out.println("退出拓课云教室onRoomDestroy============");
        exitRoom();
    }

    @Override
    public void onKickOut(int reason , String message) { // 踢出教室

    }

    @Override
    public void onEnterRoomFailed(int reason, String message) { // 进入教室失败

    }

    @Override
    public void onCameraDidOpenError() { // 打开相机失败

    }

    /**
     * Static, so it is shared by every FlutterTky instance; it stays empty until the first channel
     * call and then keeps the name of the latest one.
     */
    private static String funcName = "";
    private int enterRoomTky(FlutterActivity activity, String param){
        System.out.println("拓课云进入教室接收参数============" + param);
        // A live room shows the view flipper that an earlier playback hid.
        FunctionSetManage.getInstance().setHideViewFlipper(false);
        Map<String, Object> jsonMap = JSON.parseObject(param, Map.class);
        RoomClient.getInstance().joinRoom(activity.getActivity(), jsonMap);
        return 0;
    }

    private int tkyViewBack(FlutterActivity activity, String param){
        // The flag is set on the shared FunctionSetManage singleton before joining playback;
        // enterRoomTky sets it back for a live join.
        FunctionSetManage.getInstance().setHideViewFlipper(true);
        System.out.println("拓课云进入回放接收参数============" + param);
        Map<String, Object> jsonMap = JSON.parseObject(param, new TypeReference<Map<String, Object>>(){});
        System.out.println("拓课云进入回放接收参数============" + jsonMap);
        RoomClient.getInstance().joinPlayBackRoom(activity.getActivity(), jsonMap);
        return 0;
    }

    @Override
    public void callBack(int statusCode) { // 初始化回调

    }

    /**
     * 退出教室，通知flutter刷新
     */
    public void exitRoom(){
        if(methodChannel != null){
            // The recorded name goes along as the argument, for example "tkyViewBack" after a
            // playback join.
            methodChannel.invokeMethod("exitTkyRoom", funcName);
        }
    }

    public void clear(){
        RoomClient.getInstance().resetInstance();
        RoomSession.getInstance().resetInstance();
        // Only the reference is dropped, so exitRoom stops sending; the handler set on the
        // messenger in initTky is not removed here.
        methodChannel = null;
    }
}
