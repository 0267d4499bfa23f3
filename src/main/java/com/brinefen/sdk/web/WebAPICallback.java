/*
 * Receives a web call's outcome: the parsed JSON, or an error code and message.
 */
package com.brinefen.sdk.web;

import org.json.JSONObject;

public interface WebAPICallback {
    void onSuccess(JSONObject json);

    void onFailure(int code, String msg);
}
