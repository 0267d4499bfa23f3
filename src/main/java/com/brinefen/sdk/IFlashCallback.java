/*
 * Two-outcome callback: onSuccess gets text data, onFailed an integer code.
 */
package com.brinefen.sdk;

public interface IFlashCallback {
    void onSuccess(String data);

    void onFailed(int code);
}
