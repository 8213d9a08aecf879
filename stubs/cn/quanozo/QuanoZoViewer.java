// Stand-in for the native book viewer library cn.quanozo.QuanoZoViewer (a renderer, book downloader,
// licence and order client; its services are not served). Its licence (read permission) check always
// refuses (status 12); the order service answers unpaid unless a test's own call marks the sign paid
// (markPaid, the test hook); decompressFile really unzips; startDownload, reached only behind the
// licence check, really fetches <downloadDomainUrl>/<bookCode>.zip into the root folder.
package cn.quanozo;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class QuanoZoViewer {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Set<String> paidSigns = ConcurrentHashMap.newKeySet();
    // the book the viewer was last started for, and who gets its events
    private static Bundle book;
    private static BookViewerCallback callback;
    private static Call download;

    // no native library to load, no server to choose and nothing held to free in the stand-in
    public static void initLib(Context c) {
    }

    public static void initJNI(Context c, AssetManager assets) {
    }

    public static void setServerMode(int mode) {
    }

    /** The last book stays known to the downloader. */
    public static void release() {
    }

    /** Opens the viewer for the bundle's book; first it asks the licence service, which refuses. */
    public static synchronized void startViewer(Bundle bundle, BookViewerCallback viewerCallback) {
        book = bundle;
        callback = viewerCallback;
        JSONObject answer = new JSONObject();
        answer.put("code", 12);
        answer.put("message", "no read permission for book " + bundle.getString("bookCode"));
        new Handler(Looper.getMainLooper()).post(() -> viewerCallback.onViewerReadPermissionNotice(12, answer.toJSONString()));
    }

    /** Test hook: the order service counts this sign as paid. */
    public static void markPaid(String sign) {
        paidSigns.add(sign);
    }

    public static String onPostHttpsRequest(String path, String json, String form) {
        boolean paid = paidSigns.contains(JSON.parseObject(json).getString("sign"));
        JSONObject answer = new JSONObject();
        answer.put("status", paid ? "1" : "0");
        answer.put("code", paid ? "0" : "40001004");
        answer.put("message", paid ? "paid" : "order not paid");
        return answer.toJSONString();
    }

    /** Unzips srcPath into the folder named after it: 0, or -1 for a broken archive. */
    public static int decompressFile(String srcPath, String key) {
        try {
            ZipUtils.unzipFile(new File(srcPath), new File(srcPath.substring(0, srcPath.lastIndexOf('.'))));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static synchronized void startDownload() {
        BookViewerCallback cb = callback;
        String bookCode = book.getString("bookCode");
        File zip = new File(new File(book.getString("bookPath")).getParentFile(), bookCode + ".zip");
        Call call;
        try {
            call = client.newCall(new Request.Builder().url(book.getString("downloadDomainUrl") + "/" + bookCode + ".zip").build());
        } catch (RuntimeException e) { // no or bad domain
            cb.onStateCodeNotice(8);
            return;
        }
        download = call;
        new Thread(() -> fetch(call, zip, cb), "quanozo-download").start();
    }

    public static synchronized void stopDownload() {
        if (download != null) {
            download.cancel();
        }
    }

    private static void fetch(Call call, File zip, BookViewerCallback cb) {
        File part = new File(zip.getPath() + ".part");
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            long total = response.body().contentLength();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n, percent = -1;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0 && done * 100 / total != percent) { // once per whole percent
                        percent = (int) (done * 100 / total);
                        cb.onBookDownloadProgress(percent);
                    }
                }
            }
            if (!part.renameTo(zip)) {
                throw new IOException("cannot move " + part);
            }
            cb.onBookDownloadFinish();
        } catch (IOException e) {
            part.delete();
            if (!call.isCanceled()) { // a stopped download is reported by whoever stopped it
                cb.onStateCodeNotice(8);
            }
        }
    }
}
