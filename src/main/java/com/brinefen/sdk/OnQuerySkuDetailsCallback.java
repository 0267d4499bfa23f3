/*
 * Receives the queried product list as one string on success.
 */
package com.brinefen.sdk;

public interface OnQuerySkuDetailsCallback {
    void OnQuerySkuDetailsSuccess(String productList);
}
