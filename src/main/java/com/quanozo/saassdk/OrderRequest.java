/*
 * Carries the arguments of one order request. Running it does not do the request itself: it hands
 * an OrderRequestTask built from these fields to the IO thread pool. So this Runnable can be run
 * from any thread.
 */
package com.quanozo.saassdk;

import android.app.Activity;

/**
 * requestOrder 的参数; 在 IO 线程上执行 OrderRequestTask
 */
class OrderRequest implements Runnable {
    final EllaReaderApi api;
    final IRequestListener listener;
    final String bookCode;
    final Activity activity;
    final String sign;

    OrderRequest(EllaReaderApi api, IRequestListener listener, String bookCode, Activity activity, String sign) {
        this.api = api;
        this.listener = listener;
        this.bookCode = bookCode;
        this.activity = activity;
        this.sign = sign;
    }

    @Override
    public void run() {
        // Passes itself to the task, so the task reads api, listener, bookCode, activity and sign
        // from these fields.
        TaskExecutor.runOnIoThread(new OrderRequestTask(this));
    }
}
