/*
 * Singleton entry point for configuration (root path, launch logo, download domain, zip mode, link
 * mode), initialisation, order requests, downloads, decompression and reader launch. init must run
 * first, because startDownload and startReader throw while initialized is false. Downloads and
 * reading both start the viewer through ReaderUtils.startViewer with a bundle from
 * buildReaderBundle. A download uses BookDownloader as its callback, and reading uses
 * ReaderLauncher. The volatile downloading and requesting flags are shared with BookDownloader and
 * OrderRequestTask and keep these operations from overlapping. Listener results are delivered
 * through mainHandler or TaskExecutor.runOnUiThread.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.Utils.EllaLogFileUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class EllaReaderApi {

    /**
     * Defaults to 1. checkIsDownloaded treats 0 as needing unpacked index.json, page/page1 and
     * md5.json, and any other value as needing json.txt or a zip; the value is also passed to the
     * viewer bundle.
     */
    private byte downloadZipMode = 1;
    private File rootPath;
    // 是否可以启动阅读器,当前启动一本书的时候需要等待上一本书的阅读器退出,上一次启动的时间
    private long lastReaderStartTime = 0;
    /**
     * Written through setReaderActive; startReader refuses to launch while it is true.
     */
    private boolean readerActive = false;
    private String launchLogoPath;
    /**
     * Put in the viewer bundle as a Serializable under launchBackGroundColor; it stays null until
     * setLaunchLogoPath receives a non-empty path.
     */
    private EllaReaderApi.LaunchLogoMargins launchBackground;
    private String customDomainUrl;
    private Context appContext;
    private boolean initialized = false;
    /**
     * Volatile because they are written on the main looper and read from startReader's background
     * task. downloading makes startDownload reject with 1026; requesting makes startDownload and
     * startReader reject with 1012.
     */
    private volatile boolean downloading = false;
    volatile boolean requesting = false;
    /**
     * Passed to the viewer bundle and to QuanoZoViewer.setServerMode for order requests.
     */
    int linkMode = 0;

    void reset() {
    }

    void setReaderActive(boolean active) {
        readerActive = active;
    }

    void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Download calls pass isDownload true, readType 0 and page 0, so a download bundle always has
     * bookPlayMode 0 and the device aspect ratio.
     */
    private Bundle buildReaderBundle(Context context,
                                     String bookCode,
                                     File rootPath,
                                     String sign,
                                     boolean isDownload,
                                     int readType,
                                     int startPage) {
        // 只有自动模式(514)使用 1, 其余都为 0
        byte bookPlayMode = readType == IEllaReaderUse.ELLA_READ_MODE_MANUAL || readType != IEllaReaderUse.ELLA_READ_MODE_AUTO ? (byte) 0 : (byte) 1;
        // A result of 0 means no usable ratio was found for the local book. The final value also
        // picks resolutionPolicy below, so the two bundle entries always match.
        float adaptationVersion = ReaderUtils.getBookAspectRatio(bookCode, rootPath);
        if (adaptationVersion == 0 || isDownload) {
            // 本地没有目标书或者是下载时, 适配当前设备
            adaptationVersion = ReaderUtils.getDeviceAspectRatio();
        }
        Bundle bundle = new Bundle();
        // bookPath is rootPath/bookCode, the same folder in which checkIsDownloaded looks for
        // Iphone1334 or Iphone2208.
        bundle.putString("bookPath", new File(rootPath, bookCode).getAbsolutePath());
        bundle.putByte("bookPlayMode", bookPlayMode);
        bundle.putString("launchLogoPath", launchLogoPath);
        bundle.putSerializable("launchBackGroundColor", launchBackground);
        bundle.putString("bookCode", bookCode);
        bundle.putInt("page", startPage);
        bundle.putFloat("memorySize", ReaderUtils.getMemorySize());
        // Read as a pair: index 0 is the width and index 1 the height.
        int[] sizes = ReaderUtils.getScreenSize();
        bundle.putInt("width", sizes[0]);
        bundle.putInt("height", sizes[1]);
        bundle.putFloat("aspectRatio", adaptationVersion);
        bundle.putString("resolutionPolicy", ReaderUtils.getResolutionPolicy(adaptationVersion));
        bundle.putByte("preloadMode", (byte) 0);
        bundle.putInt("linkMode", linkMode);
        bundle.putByte("downloadZipMode", downloadZipMode);

        // userInfo is JSON text built by string formatting from the package name, the app
        // signature and sign; sign is also stored under its own key.
        String readerUserInfo = String.format("{\"appPackage\":\"%s\", \"appSign\":\"%s\", \"sign\":\"%s\"}",
                context.getPackageName(),
                ReaderUtils.getAppSign(),
                sign);
        bundle.putString("userInfo", readerUserInfo);
        bundle.putString("sign", sign);
        bundle.putString("downloadDomainUrl", customDomainUrl);
        return bundle;
    }

    /**
     * 获取request order接口需要的参数, 第一个是 json 参数, 第二个是 key=value 形式的参数
     */
    final String[] buildOrderParams(Context context, String sign) {
        JSONObject jsonObject;
        try {
            // Both forms below carry the same four values; deviceCode comes from DeviceUtils, the
            // same source getDeviceId uses.
            String appPackage = context.getPackageName();
            String appSign = ReaderUtils.getAppSign();

            String deviceId = DeviceUtils.getDeviceId(context);
            jsonObject = new JSONObject();
            jsonObject.put("appPackage", appPackage);
            jsonObject.put("appSign", appSign);
            jsonObject.put("deviceCode", deviceId);
            jsonObject.put("sign", sign);

            return new String[]{
                    jsonObject.toString(),
                    String.format("appPackage=%s&appSign=%s&deviceCode=%s&sign=%s", appPackage, appSign, deviceId, sign)
            };
        } catch (JSONException e) {
            e.printStackTrace();

            // On null, OrderRequestTask logs and reports error 1010 to its listener.
            return null;
        }
    }

    public static EllaReaderApi getInstance() {
        return EllaReaderApi.InstanceHolder.instance;
    }

    private EllaReaderApi() {
    }

    /**
     * @param open 测试时: true, 上线时: false
     **/
    public static void isDebug(boolean open) {
        ReaderUtils.setDebug(open);
    }

    public static boolean isFullScreenPhone() {
        return ReaderUtils.isFullScreenPhone();
    }

    /**
     * Throws until init has stored the application context.
     */
    public Context getApplicationContext() {
        if (appContext == null) {
            throw new RuntimeException("please init sdk first!");
        }
        return appContext;
    }

    /**
     * Set the domain name used for the download link of the book.
     */
    public EllaReaderApi setCustomDomainUrl(String customUrl) {
        this.customDomainUrl = customUrl;
        return this;
    }

    public String getCustomDomainUrl() {
        return customDomainUrl;
    }

    public String getDeviceId(Context context) {
        return DeviceUtils.getDeviceId(context);
    }

    /**
     * @param downloadMode a flag to define the zip file which be download.
     */
    public EllaReaderApi setDownloadZipMode(int downloadMode) {
        this.downloadZipMode = (byte) downloadMode;
        return this;
    }

    public byte getDownloadZipMode() {
        return downloadZipMode;
    }

    /**
     * attention:call before start download method and start read method
     *
     * @param rootPath path of file to store data
     * @return this
     */
    public EllaReaderApi setRootPath(String rootPath) {
        // A null or empty path is ignored and the earlier root, or init's default, stays;
        // otherwise the directory is created when it is missing.
        if (TextUtils.isEmpty(rootPath)) return this;

        File file = new File(rootPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        this.rootPath = file;
        return this;
    }

    public File getRootPath() {
        return rootPath;
    }

    /**
     * @param launchLogoPath 用于读取启动页读图的图片地址
     */
    public EllaReaderApi setLaunchLogoPath(String launchLogoPath, float marginLeft, float marginTop, float marginRight, float marginBottom) {
        // The margins are stored only with a non-empty path, so an empty path leaves the logo path
        // and margins as they were.
        if (TextUtils.isEmpty(launchLogoPath)) {
            return this;
        }
        launchBackground = new LaunchLogoMargins(marginLeft, marginTop, marginRight, marginBottom);
        this.launchLogoPath = launchLogoPath;
        return this;
    }

    public String getLaunchPath() {
        return launchLogoPath;
    }

    /**
     * 设置服务器模式
     *
     * @param linkMode 链接模式
     * @return this
     */
    public EllaReaderApi setLinkMode(int linkMode) {
        // Read when a viewer bundle is built and by OrderRequestTask for setServerMode, so it must
        // be set before those calls.
        this.linkMode = linkMode;
        return this;
    }

    public int getLinkMode() {
        return linkMode;
    }

    /**
     * call on application onCreate
     *
     * @param context at least application context
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("EllaReaderApi init error: context should not be null");
        }

        // Only the application context is kept, so an Activity passed in is not stored.
        appContext = context.getApplicationContext();
        if (rootPath == null) {
            // Default root is <filesDir>/quanozo. It is used only when no non-empty path was set
            // before init.
            rootPath = new File(appContext.getFilesDir(), "quanozo");
        }
        if (!rootPath.exists()) {
            rootPath.mkdirs();
        }

        initialized = true;
    }

    /**
     * 提交订单
     *
     * @param activity activity
     * @param bookCode bookCode
     * @param sign     sign
     * @param listener 回调
     */
    public void requestOrder(final Activity activity, final String bookCode, final String sign, final IRequestListener listener) {
        // Posted to the main looper; OrderRequest receives this instance with the listener,
        // bookCode, activity and sign.
        mainHandler.post(new OrderRequest(this, listener, bookCode, activity, sign));
    }

    /**
     * start download book
     *
     * @param bookCode  code of book
     * @param sign      code of user
     * @param listener  listener used to propagate result of download
     */
    public void startDownload(final Activity activity,
                              final String bookCode,
                              final String sign,
                              final IDownloadListener listener) {
        // The checks run on the UI thread in this order: already downloaded (onFinish), empty
        // bookCode or sign (1023), download running (1026), request running (1012). Because the
        // downloaded check comes first, a book already on disk reports onFinish even while another
        // download is active.
        TaskExecutor.runOnUiThread(() -> {
            if (!initialized) {
                throw new RuntimeException("please init sdk first!");
            }
            //如果本地有 直接返回
            if (checkIsDownloaded(bookCode, downloadZipMode)) {
                mainHandler.post(() -> listener.onFinish(bookCode));
                ReaderUtils.logError("EllaReaderApi", "this book is download already");
                return;
            }

            if (TextUtils.isEmpty(bookCode) || TextUtils.isEmpty(sign)) {
                mainHandler.post(() -> listener.onError(bookCode, 1023, "bookCode and sign should not be null"));
                ReaderUtils.logError("EllaReaderApi", "bookCode, sign should not be null");
                return;
            }

            if (downloading) {
                mainHandler.post(() -> listener.onError(bookCode, 1026, "book is being downloaded"));
                ReaderUtils.logError("EllaReaderApi", "book is being downloaded");
                return;
            }

            if (requesting) {
                TaskExecutor.runOnUiThread(() -> {
                    listener.onError(bookCode, 1012, "The request is in progress,please try again later");
                    ReaderUtils.logError("EllaReaderApi", "The request is in progress,please try again later");
                });
                return;
            }

            // Both flags are set together here; BookDownloader.resetFlags clears them 490 ms
            // before its final callback.
            downloading = true;
            requesting = true;
            BookDownloader downloader = BookDownloader.getInstance();
            // 提前配绑监听,回调结果预先响应处理
            downloader.bindListener(bookCode, listener);
            // The listener is bound on the line above, so callbacks that arrive during startViewer
            // already reach it.
            Bundle bundle = buildReaderBundle(appContext, bookCode, rootPath, sign, true, 0, 0);
            ReaderUtils.startViewer(activity, downloader, bundle);
        });
    }

    /**
     * stop download
     */
    public void stopDownload() {
        // The 1022 paused callback comes from BookDownloader.stopDownload.
        BookDownloader.getInstance().stopDownload();
    }

    /**
     * check whether the book has been downloaded
     *
     * @param bookCode code of book
     * @return true or false
     */
    public boolean checkIsDownloaded(String bookCode, int downloadMode) {
        // The path is built from rootPath's string form. Iphone1334 is tried first and Iphone2208
        // only when Iphone1334 is absent; the checks below use whichever path was chosen, even if
        // neither exists.
        File testBookPath = new File(rootPath + File.separator + bookCode + File.separator + "Iphone1334");
        if (!testBookPath.exists()) {
            testBookPath = new File(rootPath + File.separator + bookCode + File.separator + "Iphone2208");
        }
        // Mode 0 needs all three files. Any other mode accepts json.txt in the chosen folder or
        // bookCode.zip directly under rootPath; for example, mode 1 with only root/B1.zip present
        // returns true for B1.
        if (downloadMode == 0) {
            File indexJsonFile = new File(testBookPath, "index.json");
            File page1File = new File(testBookPath, "page" + File.separator + "page1");
            File md5JsonFile = new File(testBookPath, "md5.json");
            return indexJsonFile.exists() && page1File.exists() && md5JsonFile.exists();

        } else {
            File zipFile = new File(rootPath, bookCode + ".zip");
            File jsonFile = new File(testBookPath, "json.txt");
            return jsonFile.exists() || zipFile.exists();
        }
    }


    /**
     * Shared with OrderRequestTask, which posts its listener results through this handler.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param compressKey 压缩密钥
     * @param srcPath     压缩包路径
     */
    public void decompressionQuanoZo(final Activity activity,
                                      final String srcPath,
                                      final String compressKey,
                                      final IDecompressionListener listener) {
        // Runs on the IO thread and posts each outcome to the main looper: 1030 for bad arguments,
        // 1031 for a missing archive, 1032 for a non-zero result. Decompression still runs when
        // listener is null.
        TaskExecutor.runOnIoThread(() -> {
            if (activity == null || TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(compressKey)) {
                if (listener != null) {
                    mainHandler.post(() -> listener.onFail(compressKey, "参数错误,context/srcPath/compressKey不能为空", 1030));
                }
                return;
            }

            File file = new File(srcPath);
            if (!file.exists()) {
                if (listener != null) {
                    mainHandler.post(() -> listener.onFail(compressKey, "压缩包[" + srcPath + "]不存在", 1031));
                }
                return;
            }
            // The library is set up just for this call and released right after decompressFile,
            // whatever its result.
            QuanoZoViewer.initLib(activity);
            QuanoZoViewer.initJNI(activity, activity.getAssets());
            int ret = QuanoZoViewer.decompressFile(srcPath, compressKey);
            ReaderUtils.releaseViewer();
            if (listener != null) {
                ReaderUtils.logInfo("EllaReaderApi", "decompression ret=" + ret);
                if (0 == ret) {
                    // The output path is the archive path without its last extension; for example,
                    // /data/books/B1.zip gives /data/books/B1. The existence check is only logged,
                    // and success is reported either way.
                    String destPath = srcPath.substring(0, srcPath.lastIndexOf("."));
                    ReaderUtils.logInfo("EllaReaderApi", "decompression dest=" + destPath + ",file exist=" + new File(destPath).exists());
                    mainHandler.post(() -> listener.onSuccess(compressKey, srcPath, new File(destPath)));
                } else {
                    mainHandler.post(() -> listener.onFail(compressKey, "解压缩出错", 1032));
                }
            }
        });
    }

    /**
     * @param listener 播放状态回调
     */
    public void startReader(final Activity activity,
                            final String bookCode,
                            final String sign,
                            final int readType,
                            final int startPage,
                            final IEllaReaderUse listener) {
        // Validation runs in the background in this order, each rejection posted to the UI thread:
        // null listener (logged, no callback), null activity, empty bookCode, empty sign (these
        // three 1042), book not downloaded (1043), start within 1000 ms of the last stamp (1047),
        // reader active (1042), request in progress (1012).
        TaskExecutor.runInBackground(() -> {
            if (!initialized) {
                throw new RuntimeException("please init sdk first!");
            }
            if (listener == null) {
                Log.e("EllaReaderApi", "IEllaReaderUse should not be null");
                ReaderUtils.logError("EllaReaderApi", "IEllaReaderUse should not be null");
                return;
            }
            if (activity == null) {
                TaskExecutor.runOnUiThread(() -> {
                    listener.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "context should not be null");
                    ReaderUtils.logError("EllaReaderApi", "context should not be null");
                });
                return;
            }
            if (TextUtils.isEmpty(bookCode)) {
                TaskExecutor.runOnUiThread(() -> {
                    listener.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "bookCode should not be null");
                    ReaderUtils.logError("EllaReaderApi", "bookCode should not be null");
                });
                return;
            }

            if (TextUtils.isEmpty(sign)) {
                TaskExecutor.runOnUiThread(() -> {
                    listener.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "sign should not be null");
                    ReaderUtils.logError("EllaReaderApi", "sign should not be null");
                });
                return;
            }

            if (!checkIsDownloaded(bookCode, downloadZipMode)) {
                TaskExecutor.runOnUiThread(() -> {
                    listener.onError(IEllaReaderUse.ELLA_ERROR_NOT_DOWNLOAD, "the book:[" + bookCode + "] is not download, please download first");
                    ReaderUtils.logError("EllaReaderApi", "the book:[" + bookCode + "] is not download, please download first");
                });
                return;
            }

            long nowStartTime = System.currentTimeMillis();
            // For example, a start at 5000 ms sets the stamp; a call at 5600 ms gets 1047, and one
            // at 6000 ms passes this check.
            if (nowStartTime - lastReaderStartTime < 1000) {
                TaskExecutor.runOnUiThread(() -> {
                    listener.onError(IEllaReaderUse.ELLA_ERROR_START_INTERVAL_TOO_SHORT, "EllaReaderActivity start interval time too short");
                    ReaderUtils.logError("EllaReaderApi", "EllaReaderActivity start interval time too short");
                });
                return;
            }
            // The stamp is updated before the readerActive and requesting checks, so a call those
            // checks reject still restarts the 1000 ms window.
            lastReaderStartTime = nowStartTime;
            if (readerActive) {
                TaskExecutor.runOnUiThread(() -> {
                    listener.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "EllaReaderActivity is active, should exit first...");
                    ReaderUtils.logError("EllaReaderApi", "EllaReaderActivity is active, should exit first...");
                });

                return;
            }

            //防止阻塞播放
            BookDownloader.getInstance().stopDownload();

            // Checked after any download is stopped; a pending order request or reader start still
            // rejects with 1012.
            if (requesting) {
                TaskExecutor.runOnUiThread(() -> {
                    listener.onError(1012, "The request is in progress,please try again later");
                    ReaderUtils.logError("EllaReaderApi", "The request is in progress,please try again later");
                });
                return;
            }

            //方便调试
            EllaLogFileUtils.print2File("EllaReaderApi", EllaLogFileUtils.DEVICE_INFO);
            EllaLogFileUtils.print2File("EllaReaderApi", "EllaReaderActivity start Read...");
            ReaderUtils.logInfo("EllaReaderApi", "EllaReaderActivity start Read...");

            TaskExecutor.runOnUiThread(() -> {
                // Set on the UI thread just before the viewer starts, so a second startReader or
                // startDownload made in the meantime gets 1012.
                requesting = true;
                Bundle bundle = buildReaderBundle(appContext, bookCode, rootPath, sign, false, readType, startPage);
                //将IEllaReaderUse和启动参数交给ReaderLauncher实例
                ReaderLauncher.getInstance().prepare(activity, listener, bundle);
                // ReaderLauncher receives the listener and bundle in prepare before the viewer
                // starts, and it is also the viewer's callback.
                ReaderUtils.startViewer(activity, ReaderLauncher.getInstance(), bundle);
            });
        });
    }

    public void startReader(final Activity activity,
                            final String bookCode,
                            final String sign,
                            final int readType,
                            final IEllaReaderUse listener) {
        // Starts at page 1.
        startReader(activity, bookCode, sign, readType, 1, listener);
    }

    public void startReader(final Activity activity,
                            final String bookCode,
                            final String sign,
                            final IEllaReaderUse listener) {
        // Uses manual mode, so bookPlayMode is 0, and starts at page 1.
        startReader(activity, bookCode, sign, IEllaReaderUse.ELLA_READ_MODE_MANUAL, 1, listener);
    }

    public void refreshReader(String bookCode) {
        ReaderUtils.refreshReader(bookCode);
    }

    public String getSdkVersion() {
        return "2.0.4";
    }

    // save the instance
    private static class InstanceHolder {
        private static final EllaReaderApi instance = new EllaReaderApi();
    }


    /**
     * Serializable so buildReaderBundle can store it with putSerializable; the four margins are
     * public and mutable.
     */
    static class LaunchLogoMargins implements Serializable {
        public float marginLeft;
        public float marginTop;
        public float marginRight;
        public float marginBottom;

        public LaunchLogoMargins(float marginLeft, float marginTop, float marginRight, float marginBottom) {
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
        }
    }

}
