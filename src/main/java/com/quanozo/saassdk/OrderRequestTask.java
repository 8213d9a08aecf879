/*
 * Carries out one order request synchronously inside run. It builds the parameters through the
 * api, sets requesting, sets up the viewer library with the api's link mode, sends the HTTPS
 * request, then releases the viewer and clears requesting. The reply is parsed, and onSuccess or
 * onError is posted to the api's main handler. Error codes reach the listener as strings.
 */
package com.quanozo.saassdk;

import android.text.TextUtils;

import cn.quanozo.QuanoZoViewer;

import org.json.JSONException;
import org.json.JSONObject;

class OrderRequestTask implements Runnable {
    final OrderRequest request;

    OrderRequestTask(OrderRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        String[] params = request.api.buildOrderParams(request.activity, request.sign);
        // Null means the JSON could not be built; requesting is not set on this path.
        if (params == null) {
            ReaderUtils.logError("EllaReaderApi", "request order failed, sign="+ request.sign);
            if (request.listener != null) {
                request.api.mainHandler.post(() -> request.listener.onError(request.bookCode, String.valueOf(1010), "request order failed"));
            }
            return;
        }

        // request.api and getInstance() refer to the same object, since EllaReaderApi's
        // constructor is private and only its holder class calls it.
        request.api.setRequesting(true);
        QuanoZoViewer.initLib(request.activity);
        QuanoZoViewer.initJNI(request.activity, request.activity.getAssets());
        QuanoZoViewer.setServerMode(request.api.linkMode);
        String ret = QuanoZoViewer.onPostHttpsRequest("/rest/api/service/cloudorder/order/rent/book", params[0], params[1]);

        // The viewer is released and requesting cleared before the reply is checked, so both
        // happen whatever the server returns.
        ReaderUtils.releaseViewer();

        EllaReaderApi.getInstance().setRequesting(false);

        if (request.listener != null) {
            // Any reply that does not start with "{", including an empty one, becomes 1010 with
            // the raw reply as its message.
            if (TextUtils.isEmpty(ret) || !ret.startsWith("{")) { // 非json字符串, 异常返回
                request.api.mainHandler.post(() -> request.listener.onError(request.bookCode, String.valueOf(1010), ret));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(ret);
                String status = jsonObject.optString("status");
                String code = jsonObject.optString("code");
                String message = jsonObject.optString("message");

                // status "1" and code 40001005 both count as success; any other reply forwards the
                // server's code and message, which optString turns into empty strings when they
                // are missing.
                if (TextUtils.equals("1", status)) {
                    request.api.mainHandler.post(() -> request.listener.onSuccess(request.bookCode));

                } else if (TextUtils.equals("40001005", code)) {
                    request.api.mainHandler.post(() -> request.listener.onSuccess(request.bookCode));

                } else {
                    request.api.mainHandler.post(() -> request.listener.onError(request.bookCode, code, message));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON that starts with "{" also ends as 1010 with the raw reply.
                request.api.mainHandler.post(() -> request.listener.onError(request.bookCode, String.valueOf(1010), ret));
            }

        }
    }

}
