/*
 * Named result codes, each carrying its number in the code field.
 */
package com.brinefen.sdk.web;

public enum WebResult {
    NETWORK_NOT_ALLOWED(64531);

    public final int code;

    WebResult(int code) {
        this.code = code;
    }
}
