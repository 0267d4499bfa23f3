package com.brinefen.sdk.imp.middle.common;

import okhttp3.Request;
import okhttp3.Response;

/**
 * HttpUtils' callback. Every method but onLoadingBefore runs on the main thread.
 */
public interface MyCallBack {
    void onLoadingBefore(Request request);

    void onSuccess(String result);

    void onFailure(Request request, Exception e);

    void onError(Response response);
}
