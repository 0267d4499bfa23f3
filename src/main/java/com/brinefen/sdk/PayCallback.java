/*
 * Payment result: text data on success, code and message otherwise.
 */
package com.brinefen.sdk;

public interface PayCallback {
    void onSuccess(String data);

    void onFailed(int code, String msg);
}
