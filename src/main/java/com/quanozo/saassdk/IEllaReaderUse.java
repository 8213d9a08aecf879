/*
 * Callback contract for a reading session started by EllaReaderApi.startReader, together with its
 * error codes and read modes. startReader rejects a call with no listener and reports validation
 * failures through onError with 1042, 1043, 1047 or 1012. The read mode given to startReader
 * decides the bundle's bookPlayMode: 514 gives 1 and every other value gives 0. The listener goes
 * to ReaderLauncher.prepare together with the bundle. It extends Serializable, so an
 * implementation has to be serializable.
 */
package com.quanozo.saassdk;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public interface IEllaReaderUse extends Serializable {
    /**
     * @param readMode 控制播放器播放模式: 手动播放(ELLA_READ_MODE_MANUAL) 或 自动播放(ELLA_READ_MODE_AUTO)
     */
    void onReaderModeChanged(int readMode);

    /**
     * 用于通知阅读器已经加载完毕
     */
    void onLoadComplete(View controlView);

    /**
     * @param controller 返回用于控制阅读器播放的接口
     */
    void onControllerReady(IEllaReaderControl controller);

    /**
     * @param isHide true  隐藏lib自带view
     *               false 显示lib自带view
     */
    void onViewerReady(boolean isHide);

    void onReaderSuccess();

    /**
     * The three loading hooks and genLoadingView have empty or null defaults, so an implementation
     * needs to override them only if it uses them.
     */
    default void loadingBook() {
    }

    default void loadingSuccess() {
    }

    default void loadingErr(int errCode) {
    }

    /**
     * 用于在阅读器启动后通知使用者阅读器已经加载完毕可以显示了
     */
    void onSuccess();

    /**
     * 销毁的时候调用
     */
    void onExit();

    /**
     * 页码更新
     */
    void onProgressChanged(String bookCode, int currentPage, int totalPages);

    /**
     * 发生了错误
     *
     * @param code {@link #ELLA_ERROR_NO_PERMISSION}...
     */
    void onError(int code, String message);

    /**
     * 当前阅读的最后一页
     */
    void onBookEnd();

    void onStop();

    /**
     * 暂停播放
     */
    void onPause();

    /**
     * 恢复播放
     */
    void onResume();

    void onStart();

    /**
     * 体验结束
     */
    void onTryEnd();

    /**
     * The default returns null, meaning no custom loading view is supplied.
     */
    default View genLoadingView(Context context) {
        return null;
    }

    View genControlView(Context context);

    int logoRightMargin();

    int logoTopMargin();

    //    权限不足
    int ELLA_ERROR_NO_PERMISSION = 1040;
    //    网络错误
    int ELLA_ERROR_NETWORK_ERROR = 1041;
    //    其他
    int ELLA_ERROR_OTHER = 1042;
    //    未下载
    int ELLA_ERROR_NOT_DOWNLOAD = 1043;
    //    加载解压缩错误
    int ELLA_ERROR_DECOMPRESS = 1044;
    //    数据校验错误
    int ELLA_ERROR_INVALID_MD5 = 1045;
    //    数据错误
    int ELLA_ERROR_DATA = 1046;
    // 启动间隔太短
    int ELLA_ERROR_START_INTERVAL_TOO_SHORT = 1047;
    //    第一页MD5缺失
    int ELLA_ERROR_PAGE1_MD5 = 1049;
    //    解析数据为空
    int ELLA_ERROR_ANALYSIS_EMPTY = 10410;
    // md5收集出错
    int ELLA_ERROR_MD5FILE_ERR = 1048;

    /**
     * 以手动模式启动播放器
     */
    int ELLA_READ_MODE_MANUAL = 513;

    /***
     *  以自动模式启动播放器
     */
    int ELLA_READ_MODE_AUTO = 514;

}
