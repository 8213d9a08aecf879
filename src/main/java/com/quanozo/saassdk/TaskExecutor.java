package com.quanozo.saassdk;

import com.blankj.utilcode.util.ThreadUtils;

/**
 * SDK 的线程: UI 线程(已在 UI 线程时直接执行), IO 线程, 后台线程
 */
class TaskExecutor {
    static void runOnUiThread(Runnable task) {
        ThreadUtils.runOnUiThread(task);
    }

    static void runOnIoThread(Runnable task) {
        ThreadUtils.getIoPool().execute(task);
    }

    static void runInBackground(Runnable task) {
        ThreadUtils.getCachedPool().execute(task);
    }
}
