/*
 * Login callback: success, failure, logout and a new-message notice.
 */
package com.brinefen.sdk;

public interface OnLoginCallback {
    void onLoginSuccess(String data);

    void onLoginFailed(int code);

    void onLogoutSuccess(String data);

    void onHaveNewMessages();
}
