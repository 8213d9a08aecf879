/*
 * Bridges a book reader SDK to Flutter over the "flutter_el" channel. The handler turns each
 * call's arguments into text and dispatches on the method name: payOrder, downloadBook, openBook
 * and decompression reply "success" at once and report their real outcome later by invoking a
 * channel method of the same name with a result map, while checkIsDownloaded, deleteBook and
 * isFullScreenPhone answer directly. The activity and the single downloadStatus field are shared
 * by all commands, so initSDK must run before any of them, and clear only releases the activity.
 */
package com.fentedor.bridge.el;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ResourceUtils;
import com.quanozo.saassdk.EllaReaderApi;
import com.quanozo.saassdk.IDecompressionListener;
import com.quanozo.saassdk.IDownloadListener;
import com.quanozo.saassdk.IRequestListener;
import com.fentedor.bridge.el.ella.EllaReaderUseImpl;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FlutterEl {
    /**
     * One value for the whole object, not one per book; it starts at STOP and is changed only by
     * the download listener callbacks.
     */
    private int downloadStatus = DownLoadStatus.STOP;
    private MethodChannel methodChannel;
    private Activity activity;
    public void initSDK(Activity activity, BinaryMessenger binaryMessenger){
        this.activity = activity;
        methodChannel = new MethodChannel(binaryMessenger, "flutter_el");
        methodChannel.setMethodCallHandler((call, result) -> {
            // Absent arguments become an empty string, so each command receives text, either a
            // JSON object or a plain book code.
            String arg = "";
            if(call.arguments() != null){
                arg = call.arguments().toString();
            }
            switch (call.method){
                case "init": // 初始化
                    init(arg);
                    // "success" here only means the command was handled; SDK results come back
                    // later as separate channel calls.
                    result.success("success");
                    break;
                case "payOrder":
                    payOrder(arg);
                    result.success("success");
                    break;
                case "downloadBook":
                    downloadBook(arg);
                    result.success("success");
                    break;
                case "pauseDownload":
                    pauseDownload();
                    result.success("success");
                    break;
                case "checkIsDownloaded":
                    // Answered directly with the boolean from the SDK check.
                    result.success(checkIsDownloaded(arg));
                    break;
                case "openBook": // 打开书籍
                    openBook(arg);
                    result.success("success");
                    break;
                case "deleteBook": // 删除书籍
                    result.success(delBook(arg));
                    break;
                case "decompression":
                    decompression(arg);
                    result.success("success");
                    break;
                case "isFullScreenPhone":
                    result.success(EllaReaderApi.isFullScreenPhone());
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }
    // 初始化ella
    private void init(String sLinkMode) {
        // The argument is the link mode as decimal text, for example "1" gives 1; text that is not
        // a number throws NumberFormatException out of the handler.
        int linkMode = Integer.parseInt(sLinkMode);
        // 调用EllaReaderApi的getInstance() 静态方法，获取EllaReaderApi唯一对象
        // 调用SDK初始化init方法，传入ella reader所需要Context参数。
        EllaReaderApi.getInstance().setDownloadZipMode(1);
        EllaReaderApi.getInstance().setLinkMode(linkMode);
        // Both modes are set before the SDK's init call, which receives the activity as its
        // context.
        EllaReaderApi.getInstance().init(activity);
        Log.d("ELLA SDK VERSION", EllaReaderApi.getInstance().getSdkVersion());
        Log.d("ELLA LINK MODE", String.valueOf(linkMode));
        // The logo is copied from the app assets into the files directory, for example
        // <filesDir>/logo_center.png, and that file path is what the SDK receives.
        String launchLogoPath = this.activity.getFilesDir() + File.separator + "logo_center.png";
        ResourceUtils.copyFileFromAssets("logo_center.png", launchLogoPath);
        EllaReaderApi.getInstance().setLaunchLogoPath(launchLogoPath, 255f, 255f, 255f, 255f);
    }

    private void payOrder(String param){
        // Expects a JSON object such as {"bookCode":"B1","sign":"s"}; requireNonNull throws a
        // NullPointerException if either key is missing.
        Map orderMap = JSON.parseObject(param, Map.class);
        String bookCode = Objects.requireNonNull(orderMap.get("bookCode")).toString();
        String sign = Objects.requireNonNull(orderMap.get("sign")).toString();
        // The listener reports back as a "payOrder" event: result true with the bookCode, or
        // result false with errorCode and msg added.
        EllaReaderApi.getInstance().requestOrder(this.activity, bookCode, sign, new IRequestListener() {
            @Override
            public void onSuccess(String bookCode) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("result", true);
                resultMap.put("bookCode", bookCode);
                methodChannel.invokeMethod("payOrder", resultMap);
            }

            @Override
            public void onError(String bookCode, String errorCode, String errorMsg) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("result", false);
                resultMap.put("bookCode", bookCode);
                resultMap.put("errorCode", errorCode);
                resultMap.put("msg", errorMsg);
                methodChannel.invokeMethod("payOrder", resultMap);
            }
        });
    }

    // 下载
    private void downloadBook(String param){
        Map downloadMap = JSON.parseObject(param,Map.class);
        // Uses the same bookCode and sign keys as payOrder, with the same null checks.
        String bookCode = Objects.requireNonNull(downloadMap.get("bookCode")).toString();
        String sign = Objects.requireNonNull(downloadMap.get("sign")).toString();
        EllaReaderApi.getInstance().startDownload(this.activity, bookCode, sign, new IDownloadListener() {
            @Override
            public void onStart(String bookCode) {
                // onStart and onFinish each send an event only on a state change; onError always
                // sends. onProgress always sends and forces DOWNLOADING, so an onStart after
                // progress is suppressed.
                if(downloadStatus != DownLoadStatus.DOWNLOADING){
                    downloadStatus = DownLoadStatus.DOWNLOADING;
                    Map<String, Object> downloadMap = new HashMap<>();
                    downloadMap.put("bookCode", bookCode);
                    downloadMap.put("status", downloadStatus);
                    methodChannel.invokeMethod("downloadBook", downloadMap);
                }
            }
            @Override
            public void onFinish(String bookCode) {
                // A repeated finish sends nothing; a later download starts from FINISH, so its
                // first onStart sends again.
                if(downloadStatus != DownLoadStatus.FINISH){
                    downloadStatus = DownLoadStatus.FINISH;
                    Map<String, Object> downloadMap = new HashMap<>();
                    downloadMap.put("bookCode", bookCode);
                    downloadMap.put("status", downloadStatus);
                    methodChannel.invokeMethod("downloadBook", downloadMap);
                }
            }
            @Override
            public void onProgress(String bookCode, float progress) {
                // Each progress report is sent with the float progress exactly as the SDK gives
                // it, alongside the status.
                downloadStatus = DownLoadStatus.DOWNLOADING;
                Map<String, Object> downloadMap = new HashMap<>();
                downloadMap.put("bookCode", bookCode);
                downloadMap.put("progress", progress);
                downloadMap.put("status", downloadStatus);
                methodChannel.invokeMethod("downloadBook", downloadMap);
            }
            @Override
            public void onError(String bookCode, int errorCode, String message) {
                // Every error is forwarded, also one reported before any start or progress.
                downloadStatus = DownLoadStatus.STOP;
                Map<String, Object> downloadMap = new HashMap<>();
                downloadMap.put("bookCode", bookCode);
                downloadMap.put("errorCode", errorCode);
                downloadMap.put("msg", message);
                downloadMap.put("status", downloadStatus);
                methodChannel.invokeMethod("downloadBook", downloadMap);
            }
        });
    }

    // 暂停下载
    private void pauseDownload(){
        // downloadStatus is left unchanged here, so after a pause it stays DOWNLOADING and an
        // onStart for a resumed download sends nothing.
        EllaReaderApi.getInstance().stopDownload();
    }

    // 检测是否下载完成
    private boolean checkIsDownloaded(String bookCode){
        // The argument is the plain book code, not JSON.
        return EllaReaderApi.getInstance().checkIsDownloaded(bookCode, 1);
    }
    // 打开书籍
    private void openBook(String param){
        Map bookMap = JSON.parseObject(param,Map.class);
        String bookCode = Objects.requireNonNull(bookMap.get("bookCode")).toString();
        String sign = Objects.requireNonNull(bookMap.get("sign")).toString();
        // bookCode is captured by the anonymous subclass, so the "openBook" event names the book
        // that was opened.
        EllaReaderApi.getInstance().startReader(this.activity, bookCode, sign, new EllaReaderUseImpl(this.activity, bookCode) {
            @Override
            public void onSuccess() {
                // The base class handling runs first, and only then is Flutter notified.
                super.onSuccess();
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("bookCode", bookCode);
                resultMap.put("result", true);
                methodChannel.invokeMethod("openBook", resultMap);
            }
            @Override
            public void onError(int code, String msg) {
                super.onError(code, msg);
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("bookCode", bookCode);
                resultMap.put("result", false);
                resultMap.put("errorCode", code);
                resultMap.put("msg", msg);
                methodChannel.invokeMethod("openBook", resultMap);
            }
        });
    }
    // 删除书籍
    private Map<String, Object> delBook(String param){
        // Books live under files/quanozo as either <bookCode>.zip or an extracted <bookCode>
        // directory. If the zip exists, only the zip is deleted and any extracted directory is
        // left in place.
        File filesDir = new File(this.activity.getFilesDir(), "quanozo");
        // The argument is the plain book code, for example "B1" gives files/quanozo/B1.zip.
        File bookZip = new File(filesDir, param + ".zip");
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("bookCode", param);
        if(bookZip.exists()){
            // 删除zip包
            if(bookZip.delete()){
                resultMap.put("result", true);
            } else {
                // A failed zip delete reports false without a msg.
                resultMap.put("result", false);
            }
        }else {
            File bookFile = new File(filesDir, param);
            if(bookFile.exists()&&bookFile.isDirectory()){
                if(deleteDir(bookFile)){
                    resultMap.put("result", true);
                } else {
                    resultMap.put("result", false);
                }
            } else {
                // Only this branch adds a msg, when neither the zip nor the directory exists.
                resultMap.put("result", false);
                resultMap.put("msg", "图书资源不存在");
            }
        }
        return resultMap;
    }

    /**
     * Deletes recursively, files first and then subdirectories; it returns true whenever dir is an
     * existing directory, whatever the single delete calls return, and false for null or a
     * non-directory.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteDir(file); // 递规的方式删除文件夹
                }
            }
            // The directory is removed last because File.delete can only remove an empty
            // directory.
            dir.delete();// 删除目录本身
            return true;
        } else {
            return false;
        }
    }

    /**
     * The argument is the plain book code; if its zip is absent nothing is called and no
     * "decompression" event follows the "success" reply.
     */
    public void decompression(String bookCode){
        File filesDir = new File(this.activity.getFilesDir(), "quanozo");
        File bookZip = new File(filesDir, bookCode + ".zip");
        if(bookZip.exists()){
            // The SDK unpacks the zip and reports back, and each outcome is sent to Flutter as a
            // "decompression" event with result true or false.
            EllaReaderApi.getInstance().decompressionQuanoZo(this.activity, bookZip.getAbsolutePath(), bookCode, new IDecompressionListener() {
                @Override
                public void onSuccess(String compressKey, String srcPath, File destDir) {
                    System.out.println("原生onSuccess");
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("bookCode", bookCode);
                    resultMap.put("result", true);
                    methodChannel.invokeMethod("decompression", resultMap);
                }

                @Override
                public void onFail(String compressKey, String message, int errorCode) {
                    System.out.println("原生onFail");
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("bookCode", bookCode);
                    resultMap.put("result", false);
                    resultMap.put("errorCode", errorCode);
                    resultMap.put("msg", message);
                    methodChannel.invokeMethod("decompression", resultMap);
                }
            });
        }
    }

    public void clear(){
        // Only the activity is released; the channel and its handler remain, so commands that use
        // the activity need initSDK to run again.
        activity = null;
    }
}
