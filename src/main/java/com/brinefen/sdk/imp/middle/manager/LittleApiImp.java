/*
 * Static bridge from SDK calls to the WebAPI layer. Each method reads the context it needs from
 * the YoFiSdkImp singleton (app channel, package name, the id from getImei and, for account calls,
 * the stored access token), fills the matching WebAPI request and returns. Most login, order and
 * account methods wrap the caller's callback in an anonymous WebAPICallback that forwards success
 * data or the failure code and message unchanged, sometimes logging first. logout instead turns
 * the response into IFlashCallback results. Role and stage reports take no callback, so their
 * outcome never reaches the caller.
 */
package com.brinefen.sdk.imp.middle.manager;

import android.util.Log;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.web.WebAPICallback;

import org.json.JSONObject;

public class LittleApiImp {

    /**
     * Tag for every Log.e call in this class, success messages included.
     */
    static final String LOG_TAG = "LittleApi";

    /**
     * cb must be non-null: the wrapper calls it on both outcomes without a check, so a null cb
     * fails only when the response arrives, not here.
     */
    public static void vistorLogin(String deviceid, String password, String version, final WebAPICallback cb) {
        // These three reads repeat in each login method and hit the singleton on every call, so
        // each request carries the values it holds at call time.
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String bundleIdentifier = YoFiSdkImp.instance().getPackageName();
        String imei = YoFiSdkImp.instance().getImei();
        // Visitor login puts deviceid and password in the first two identity slots. Every login
        // passes the app version in the same position.
        WebAPI.login(Constants.LOGIN_TYPE.VISITOR.getValue(), deviceid, password, null, null, appChannel, bundleIdentifier, version, imei, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject data) {
                cb.onSuccess(data);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    /**
     * Facebook login sends only the access token, in the third identity slot, and leaves both the
     * device slots and the email slot null.
     */
    public static void facebookLogin(String fb_access_token, String version, final WebAPICallback cb) {
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String bundleIdentifier = YoFiSdkImp.instance().getPackageName();
        String imei = YoFiSdkImp.instance().getImei();
        WebAPI.login(Constants.LOGIN_TYPE.FACEBOOK.getValue(), null, null, fb_access_token, null, appChannel, bundleIdentifier, version, imei, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject data) {
                cb.onSuccess(data);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    /**
     * Same slot layout as facebookLogin, so only the login type value tells the two requests
     * apart.
     */
    public static void googleLogin(String google_access_token, String version, final WebAPICallback cb) {
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String bundleIdentifier = YoFiSdkImp.instance().getPackageName();
        String imei = YoFiSdkImp.instance().getImei();
        WebAPI.login(Constants.LOGIN_TYPE.GOOGLE.getValue(), null, null, google_access_token, null, appChannel, bundleIdentifier, version, imei, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject data) {
                cb.onSuccess(data);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    /**
     * Parameters come as email then pwd, but the request puts pwd in the second slot and email in
     * the fifth.
     */
    public static void mailLogin(String email, String pwd, String version, final WebAPICallback cb) {
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String bundleIdentifier = YoFiSdkImp.instance().getPackageName();
        String imei = YoFiSdkImp.instance().getImei();
        // Email login puts pwd in the slot where visitor login puts its password. The email goes
        // in the fifth slot, which every other login leaves null.
        WebAPI.login(Constants.LOGIN_TYPE.EMAIL.getValue(), null, pwd, null, email, appChannel, bundleIdentifier, version, imei, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject data) {
                cb.onSuccess(data);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    /**
     * Re-authenticates with an issued token through WebAPI.tokenLogin, which takes no login type
     * and no identity slots.
     */
    public static void tokenLogin( String token, String version, final WebAPICallback cb) {
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String bundleIdentifier = YoFiSdkImp.instance().getPackageName();
        String imei = YoFiSdkImp.instance().getImei();
        WebAPI.tokenLogin(token, appChannel, bundleIdentifier, version, imei, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject data) {
                cb.onSuccess(data);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    /**
     * Takes no arguments and no callback, so nothing about its outcome comes back here.
     */
    public static void deviceModel() {
        WebAPI.deviceModel();
    }

    /**
     * Unlike the other wrappers, this one maps the response onto IFlashCallback instead of passing
     * the JSON on.
     */
    public static void logout(String token, final IFlashCallback cb) {
        WebAPI.logout(token, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // A response delivered as success but carrying an "error" key is still reported as
                // failure with the fixed code -1006. Only the key's presence is checked, not its
                // value: {"error":"x"} gives onFailed(-1006), while {} gives onSuccess("").
                if (data.has("error")) {
                    cb.onFailed(-1006);
                } else {
                    cb.onSuccess("");
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // Transport failures pass the WebAPI code through unchanged, so onFailed can
                // receive either -1006 or a network code.
                Log.e(LOG_TAG, "Logout Failed");
                cb.onFailed(code);
            }
        });
    }

    /**
     * payInfo is passed on without checks, and success data or failures reach cb unchanged after a
     * log line.
     */
    public static void createOrder(String token, final PayInfo payInfo, String version, final WebAPICallback cb) {
        // The device id is the one from getImei(). roleLogin, roleLevel, gameStage and sdkStage
        // send the same.
        String deviceId = YoFiSdkImp.instance().getImei();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        String bundleIdentifier = YoFiSdkImp.instance().getPackageName();
        WebAPI.createOrder(token, payInfo, deviceId, bundleIdentifier, appChannel, version, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.e(LOG_TAG, "Create Order Success");
                cb.onSuccess(data);
            }

            @Override
            public void onFailure(int code, String message) {
                Log.e(LOG_TAG, "Create Order Failed");
                cb.onFailure(code, message);
            }
        });
    }

    /**
     * Unlike roleLogin and roleLevel, no device id is sent here.
     */
    public static void createRole(String token, GameData gameData) {
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        WebAPI.createRole(token, gameData, appChannel);
    }

    /**
     * Reports a role login with the id from getImei and the app channel; there is no callback.
     */
    public static void roleLogin(String token, GameData gameData) {
        String deviceId = YoFiSdkImp.instance().getImei();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        WebAPI.roleLogin(token, gameData, deviceId, appChannel);
    }

    public static void roleLevel(String token, GameData gameData) {
        String deviceId = YoFiSdkImp.instance().getImei();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        WebAPI.roleLevel(token, gameData, deviceId, appChannel);
    }

    public static void gameStage(int stage, String appBuildVersion, String appVersion, String locale) {
        String deviceId = YoFiSdkImp.instance().getImei();
        String bundleId = YoFiSdkImp.instance().getPackageName();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        // The custom device id is always an empty string, and there is no callback.
        WebAPI.gameStage("", stage, appBuildVersion, appVersion, bundleId, deviceId, appChannel, locale);
    }

    /**
     * Takes the same arguments as gameStage, including the empty first argument; only the WebAPI
     * endpoint differs.
     */
    public static void sdkStage(int stage, String appBuildVersion, String appVersion, String locale) {
        String deviceId = YoFiSdkImp.instance().getImei();
        String bundleId = YoFiSdkImp.instance().getPackageName();
        int appChannel = YoFiSdkImp.instance().getAppChannel();
        WebAPI.sdkStage("", stage, appBuildVersion, appVersion, bundleId, deviceId, appChannel, locale);
    }

    /**
     * cb goes straight to WebAPI without a wrapper, so nothing is logged here.
     */
    public static void sendEmailCode(String email, int type, WebAPICallback cb) {
        WebAPI.sendEmailCode(email, type, cb);
    }

    /**
     * Attaches the SDK's own version from YoFiSdkImp, not one from the caller.
     */
    public static void clientLog(String content, WebAPICallback cb) {
        String version = YoFiSdkImp.instance().getVersion();
        WebAPI.clientLog(content, version, cb);
    }

    /**
     * Takes the access token from YoFiSdkImp, not from an argument, so the request carries
     * whatever token the singleton holds when this is called. isForce is passed through as an int.
     */
    public static void bindAccount(int loginType, String account, String email, String password, String verificationCode, int isForce, WebAPICallback callback) {
        String bundleId = YoFiSdkImp.instance().getPackageName();
        WebAPI.bindAccount(YoFiSdkImp.instance().getAccessToken(), loginType, account, bundleId, email, password, verificationCode, isForce, callback);
    }

    /**
     * Same token and bundle id source as bindAccount. Unlike bindAccount, it wraps the callback so
     * both outcomes are logged before being forwarded.
     */
    public static void switchAccount(int loginType, String account, String email, String password, final WebAPICallback cb) {
        String bundleId = YoFiSdkImp.instance().getPackageName();
        WebAPI.switchAccount(YoFiSdkImp.instance().getAccessToken(), loginType, account, bundleId, email, password, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.e(LOG_TAG, "switch Success");
                cb.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.e(LOG_TAG, "switch Failed");
                cb.onFailure(code, msg);
            }
        });
    }

    /**
     * Sends the singleton's access token and bundle id, logs either outcome, then forwards the
     * result unchanged.
     */
    public static void checkBind(int loginType, String account, final WebAPICallback callback) {
        String bundleId = YoFiSdkImp.instance().getPackageName();
        WebAPI.checkBind(YoFiSdkImp.instance().getAccessToken(), loginType, account, bundleId, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.e(LOG_TAG, "switch Success");
                callback.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.e(LOG_TAG, "switch Failed");
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * Sends no bundle id, only the access token and the email, and the callback passes through
     * unwrapped.
     */
    public static void checkEmail(String email, WebAPICallback callback) {
        WebAPI.checkEmail(YoFiSdkImp.instance().getAccessToken(), email, callback);
    }

}
