/*
 * Account switch result: text data on success, integer code otherwise.
 */
package com.brinefen.sdk;

public interface OnSwitchCallback {
    void onSwitchSuccess(String data);

    void onSwitchFailed(int code);
}
