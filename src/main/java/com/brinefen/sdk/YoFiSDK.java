/*
 * Decides the screen orientation code from two local sources and fetches it from the server on
 * demand. getOriention reads a saved value first, then the app's manifest meta-data, and falls
 * back to 0; saveOrientation writes the value that later reads prefer. getOrientation turns the
 * server's JSON answer into an IFlashCallback call and stores nothing itself.
 */
package com.brinefen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.web.WebAPICallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen orientation: 0 portrait, 1 landscape, 2 ask the server. The app sets it with the
 * YOFI_ORIENTATION meta-data; an answer saved from the server takes its place.
 */
public class YoFiSDK {
    private static final String PREFS = "YoFiOrientation";
    private static final String ORIENTATION = "YOFI_ORIENTATION";

    public static int getOriention(Context context) {
        SharedPreferences saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A saved key wins even when it holds 0, so a saved portrait answer overrides landscape
        // meta-data.
        if (saved.contains(ORIENTATION)) {
            return saved.getInt(ORIENTATION, 0);
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // A meta-data bundle without the key also gives 0.
                return info.metaData.getInt(ORIENTATION, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void saveOrientation(int orientation, Context context) {
        // commit finishes the disk write before returning.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(ORIENTATION, orientation).commit();
    }

    /**
     * Hands the server's orientation number to onSuccess as text.
     */
    public static void getOrientation(Activity activity, final IFlashCallback cb) {
        WebAPI.getOrientation(activity, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int code = json.getInt("code");
                    // Only code 0 counts as success; for example {code:0, data:{orientation:1}}
                    // gives onSuccess("1"), and any other code goes to onFailed unchanged.
                    if (code == 0) {
                        cb.onSuccess(String.valueOf(json.getJSONObject("data").getInt("orientation")));
                    } else {
                        cb.onFailed(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed answer, such as one without a data object, is reported as code
                    // 1.
                    cb.onFailed(1);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                cb.onFailed(code);
            }
        });
    }
}
