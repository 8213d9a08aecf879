/*
 * Main-thread callback for an order request: success or error for a book code.
 */
package com.quanozo.saassdk;

/**
 * requestOrder 的结果, 在主线程回调
 */
public interface IRequestListener {
    void onSuccess(String bookCode);

    void onError(String bookCode, String errorCode, String errorMsg);
}
