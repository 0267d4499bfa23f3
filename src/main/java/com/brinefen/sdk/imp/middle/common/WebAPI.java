/*
 * Client calls for the SDK's HTTP endpoints. Each static method builds a flat map of string form
 * fields, adds the current epoch milliseconds, then adds a signature computed over the fields put
 * so far. It chooses the test or production host from the shared SDK instance's debug flag at call
 * time and posts the map as form data through the HttpUtils singleton. Methods that take a
 * WebAPICallback parse the reply into a JSONObject and forward it; any transport error, HTTP error
 * or parse error becomes onFailure with code 1. The role, stage and device reports discard the
 * reply, and no state is kept between calls.
 */
package com.brinefen.sdk.imp.middle.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.web.WebAPICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAPI {
    /**
     * Used only by the Log.d calls in the outer catch blocks of login and tokenLogin.
     */
    private static final String LOG_TAG = "WebAPI";

    /**
     * Every member is static, so an instance carries nothing and the class is used only through
     * its static methods.
     */
    public WebAPI() {
    }

    /**
     * Posts a credential login. loginName, password, code and email are optional and are added
     * only when non-null, so an empty string is still sent. deviceId, version and packageName are
     * always put, even when null. cb is called without a null check, so it must be non-null. Any
     * exception thrown while the request is built or handed off is caught below and only logged,
     * and cb then receives neither callback.
     */
    public static void login(int loginType, String loginName, String password, String code, String email, int channelId, String packageName, String version, String deviceId, final WebAPICallback cb) {
        try {
            // One reading of the clock feeds the timestamp field, which goes into the map before
            // signing so the signature covers it.
            long timeStamp = System.currentTimeMillis();
            final Map<String, String> map = new HashMap<>();
            map.put("loginType", String.valueOf(loginType));
            // A null check alone decides inclusion, unlike bindAccount, which also skips empty
            // strings.
            if (loginName != null) {
                map.put("loginName", loginName);
            }

            if (password != null) {
                map.put("password", password);
            }

            if (code != null) {
                map.put("code", code);
            }

            if (email != null) {
                map.put("email", email);
            }

            map.put("channelId", String.valueOf(channelId));
            map.put("timestamp", String.valueOf(timeStamp));
            // HashMap accepts null values, so a null deviceId or version is still put under its
            // key rather than left out.
            map.put("deviceId", deviceId);
            map.put("version", version);
            // realDeviceId comes from CommonUtils getIMEI and is separate from the deviceId
            // argument; both are sent.
            map.put("realDeviceId", CommonUtils.instance().getIMEI());
            map.put("packageName", packageName);
            // The Android enum value is sent as a decimal string; every endpoint here that sends a
            // system field uses this same value.
            map.put("system", String.valueOf(Constants.SYSTEM_TYPE.ANDROID.getValue()));

            // Signing must come after every other put. The signature is computed from the map as
            // it stands at this point, and it goes in under Constants.SIGN_NAME. A field added
            // after this line would be sent without having been part of that computation.
            map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

            String url;
            // The host is chosen anew on each call, so a change to the debug flag affects only
            // requests made afterwards; the path after the host is the same on both.
            if (YoFiSdkImp.instance().getIsDebug()) {
                //测试
                url = "https://test.api-host.example/sdk/api/v1/player/login";
            } else {
                url = "https://api-host.example/sdk/api/v1/player/login";
            }
            HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

                // Nothing is done before the request goes out, so cb gets no "started" notice.
                @Override
                public void onLoadingBefore(Request request) {

                }

                @Override
                public void onSuccess(String result) {

                    // Parsing and forwarding share one try block, so an exception thrown inside
                    // cb.onSuccess is also caught and reported as cb.onFailure(1, ...). A reply
                    // body that is not a JSON object, such as an HTML page, takes this path as
                    // well.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        cb.onSuccess(jsonObject);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                        cb.onFailure(1, exp.toString());
                    }
                }

                @Override
                public void onFailure(Request request, Exception e) {
                    // The message passed on is the exception's toString, which is its class name
                    // followed by its message.
                    cb.onFailure(1, e.toString());
                }

                @Override
                public void onError(Response response) {
                    // The Response is not read, so neither its status code nor its body reaches
                    // cb; the failure text is an empty string.
                    cb.onFailure(1, "");
                }
            });
        } catch (Exception exp) {
            // The failure is only printed and logged here. String.valueOf turns a null message
            // into the text "null", so Log.d is never given null.
            exp.printStackTrace();
            Log.d(LOG_TAG, String.valueOf(exp.getMessage()));
        }

    }

    /**
     * Follows the same flow as login but authenticates with a previously issued access token
     * instead of credentials. Every field, accessToken included, is put unconditionally, so null
     * arguments travel as null values. cb is used without a null check, and exceptions raised
     * while the request is built are only logged, as in login.
     */
    public static void tokenLogin(String accessToken, int channelId, String packageName, String version, String deviceId, final WebAPICallback cb) {
        try {
            long timeStamp = System.currentTimeMillis();
            final Map<String, String> map = new HashMap<>();
            map.put("accessToken", accessToken);
            map.put("channelId", String.valueOf(channelId));
            map.put("timestamp", String.valueOf(timeStamp));
            map.put("deviceId", deviceId);
            map.put("version", version);
            map.put("realDeviceId", CommonUtils.instance().getIMEI());
            map.put("packageName", packageName);
            map.put("system", String.valueOf(Constants.SYSTEM_TYPE.ANDROID.getValue()));

            map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

            String url;
            if (YoFiSdkImp.instance().getIsDebug()) {
                //测试
                url = "https://test.api-host.example/sdk/api/v1/player/tokenLogin";
            } else {
                url = "https://api-host.example/sdk/api/v1/player/tokenLogin";
            }

            // The callback below matches login's: a parse error or an exception inside
            // cb.onSuccess becomes onFailure(1, ...), and an HTTP error becomes onFailure(1, "").
            HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {
                @Override
                public void onLoadingBefore(Request request) {

                }

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        cb.onSuccess(jsonObject);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                        cb.onFailure(1, exp.toString());
                    }
                }

                @Override
                public void onFailure(Request request, Exception e) {
                    cb.onFailure(1, e.toString());
                }

                @Override
                public void onError(Response response) {
                    cb.onFailure(1, "");
                }
            });
        } catch (Exception exp) {
            exp.printStackTrace();
            Log.d(LOG_TAG, String.valueOf(exp.getMessage()));
        }
    }

    /**
     * Copies the top-level entries of a JSON object into a string map, turning each value into
     * text with getString. A key whose getString throws is still put, with a null value, so the
     * result always has one entry per key. The order comes from json.keys(), and HashMap keeps
     * none.
     */
    private static Map<String, String> JsonToMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> iterator = json.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = null;
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                // The exception is only printed; value is still null at this point, and the next
                // line stores that null.
                e.printStackTrace();
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Sends only the token and the timestamp. Unlike login and tokenLogin, there is no outer try,
     * so an exception while the map is built or the request is handed off reaches the caller. cb
     * is called without a null check, so it must be non-null.
     */
    public static void logout(String accessToken, final WebAPICallback cb) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("timestamp", "" + System.currentTimeMillis());
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/playerCenter/loginOut";
        } else {
            url = "https://api-host.example/sdk/api/v1/playerCenter/loginOut";
        }
        // The failure mapping matches login's: parse errors, transport errors and HTTP errors all
        // reach cb.onFailure with code 1.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    cb.onSuccess(jsonObject);
                } catch (Exception exp) {
                    exp.printStackTrace();
                    cb.onFailure(1, exp.toString());
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                cb.onFailure(1, e.toString());
            }

            @Override
            public void onError(Response response) {
                cb.onFailure(1, "");
            }
        });
    }

    /**
     * Sends a text report with the SDK version. cb may be null here: every forward is guarded, so
     * passing null turns this into a send-and-ignore report. No token or device id is attached,
     * only content, sdkVersion and the timestamp.
     */
    public static void clientLog(String content, String sdkVersion, final WebAPICallback cb) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("content", content);
        map.put("timestamp", "" + System.currentTimeMillis());
        map.put("sdkVersion", sdkVersion);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/report/clientLog";
        } else {
            url = "https://api-host.example/sdk/api/v1/report/clientLog";
        }

        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The guard covers only the callback. A reply that fails to parse is still
                    // printed below even when no callback was given.
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }

        });
    }

    //创建订单
    public static void createOrder(String accessToken, PayInfo payData, String deviceId, String packageName, int channelId, String version, final WebAPICallback cb) {
        // Builds an order from PayInfo. payData must be non-null, because its getters are called
        // without a check. currencyCode is the only optional field and is left out entirely when
        // null; every other PayInfo value is put even if null.
        long timeStamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("amount", payData.getAmount());
        map.put("timestamp", "" + timeStamp);
        map.put("cpOrderId", payData.getCpOrderId());
        map.put("deviceId", deviceId);
        map.put("extraParam", payData.getExtraParam());
        map.put("goodsId", payData.getProductId());
        map.put("goodsName", payData.getProductName());
        map.put("roleId", payData.getRoleId());
        map.put("roleName", payData.getRoleName());
        // Leaving the key out means a null currency code is also absent from the signed set,
        // rather than being signed as a null entry.
        if (payData.getCurrencyCode() != null) {
            map.put("currencyCode", payData.getCurrencyCode());
        }
        // Concatenation turns the role level into text, so a level of 12 is sent as "12".
        map.put("level", "" + payData.getRoleLevel());
        map.put("packageName", packageName);
        map.put("serverId", payData.getServerId());
        map.put("serverName", payData.getServerName());
        map.put("channelId", "" + channelId);
        map.put("version", version);
        // Unlike the PayInfo fields above, deviceId, packageName, channelId and version come from
        // the caller's arguments.
        map.put("system", "" + Constants.SYSTEM_TYPE.ANDROID.getValue());
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/pay/createOrder";
        } else {
            url = "https://api-host.example/sdk/api/v1/pay/createOrder";
        }

        // The reply is handed to cb as parsed JSON without checks, so reading any order id out of
        // it is left to the caller.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    /**
     * 服务接口验证google是否支付成功
     *
     * @param accessToken   准入ID
     * @param orderId       订单Id
     * @param signture      google支付签名
     * @param signtureData  google支付签名数据
     */
    public static void validate(String accessToken, String orderId, String signture, String signtureData, final WebAPICallback cb) {
        // Sends the order id with the purchase signature and signed data for a server check, and
        // it logs the submitted fields before posting. The parameter names are used as the field
        // names unchanged, so the form keys are spelled signture and signtureData.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("timestamp", "" + utc_timestamp);
        map.put("orderId", orderId);
        map.put("signture", signture);
        map.put("signtureData", signtureData);
        // The sign is computed before logMap is copied, so the logged copy also contains the sign
        // value.
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        // the access token is kept out of the reported log
        Map<String, String> logMap = new HashMap<String, String>(map);
        // logMap is a separate copy, so removing the token here changes neither the posted map nor
        // its signature. The logged text still includes the order id, both signature fields and
        // the sign.
        logMap.remove("accessToken");
        // The report is made before the validation request and with a null callback, so its
        // outcome is not observed and does not delay the request.
        LittleApiImp.clientLog("服务器验证提交数据:" + logMap, null);

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/pay/google/validate";
        } else {
            url = "https://api-host.example/sdk/api/v1/pay/google/validate";
        }

        // cb may be null; the parsed reply is passed on without checks, so deciding whether the
        // purchase passed is left to the caller.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    /**
     * 角色激活上报 ： channelId
     */
    public static void createRole(String accessToken, GameData gameData, int channelId) {
        // Reports a role creation. gameData must be non-null. Numeric values such as create time,
        // battle point, role level and vip level are turned into text by concatenation. No
        // deviceId is sent here, unlike roleLevel and roleLogin.
        final Map<String, String> map = new HashMap<>();
        map.put("accessToken", accessToken);
        map.put("roleCreateTime", "" + gameData.getRoleCreateTime());
        map.put("roleId", gameData.getRoleId());
        map.put("roleName", gameData.getRoleName());
        map.put("serverId", gameData.getServerId());
        map.put("serverName", gameData.getServerName());
        map.put("score", "" + gameData.getBattlePoint());
        map.put("roleLevel", "" + gameData.getRoleLevel());
        map.put("vipLevel", "" + gameData.getVipLevel());
        map.put("channelId", "" + channelId);
        map.put("timestamp", "" + System.currentTimeMillis());
        // The channel and the timestamp are the last fields put before signing, so the sign covers
        // all role data.
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/report/createRole";
        } else {
            url = "https://api-host.example/sdk/api/v1/report/createRole";
        }

        // Every callback below is empty, so success, HTTP errors and transport errors are dropped,
        // and the caller cannot learn whether the report arrived.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {


            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure(Request request, Exception e) {

            }

            @Override
            public void onError(Response response) {

            }
        });
    }

    /**
     * 角色升级 ： channelId
     */
    public static void roleLevel(String accessToken, GameData gameData, String deviceId, int channelId) {
        // Sends the same role fields as createRole, plus the deviceId argument, to the level
        // report path. gameData must be non-null, and the reply is ignored.
        final Map<String, String> map = new HashMap<>();
        map.put("accessToken", accessToken);
        map.put("deviceId", deviceId);
        // Concatenation turns the create time into decimal text whatever its numeric type, so a
        // value of 1500 is sent as "1500".
        map.put("roleCreateTime", "" + gameData.getRoleCreateTime());
        map.put("roleId", gameData.getRoleId());
        map.put("roleName", gameData.getRoleName());
        map.put("serverId", gameData.getServerId());
        map.put("serverName", gameData.getServerName());
        map.put("score", "" + gameData.getBattlePoint());
        map.put("roleLevel", "" + gameData.getRoleLevel());
        map.put("vipLevel", "" + gameData.getVipLevel());
        map.put("channelId", "" + channelId);
        map.put("timestamp", "" + System.currentTimeMillis());
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/report/roleLevel";
        } else {
            url = "https://api-host.example/sdk/api/v1/report/roleLevel";
        }

        // The callbacks are empty, so a failed report leaves no trace on the caller's side.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {


            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure(Request request, Exception e) {

            }

            @Override
            public void onError(Response response) {

            }
        });
    }

    /**
     * 角色登录
     */
    public static void roleLogin(String accessToken, GameData gameData, String deviceId, int channelId) {
        // Sends the same field set as roleLevel, deviceId included, to the role login report path.
        // No result reaches the caller.
        final Map<String, String> map = new HashMap<>();
        map.put("accessToken", accessToken);
        map.put("deviceId", deviceId);
        map.put("roleCreateTime", "" + gameData.getRoleCreateTime());
        map.put("roleId", gameData.getRoleId());
        map.put("roleName", gameData.getRoleName());
        map.put("serverId", gameData.getServerId());
        map.put("serverName", gameData.getServerName());
        map.put("score", "" + gameData.getBattlePoint());
        map.put("roleLevel", "" + gameData.getRoleLevel());
        map.put("vipLevel", "" + gameData.getVipLevel());
        map.put("channelId", "" + channelId);
        map.put("timestamp", "" + System.currentTimeMillis());
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/report/roleLogin";
        } else {
            url = "https://api-host.example/sdk/api/v1/report/roleLogin";
        }

        // As in the other role reports, the callbacks do nothing, so the response is discarded.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {


            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(Request request, Exception e) {
            }

            @Override
            public void onError(Response response) {
            }
        });
    }

    /**
     * Reports a stage number with app build, version, bundle id, locale and channel. Three
     * separate identifiers are sent: customDeviceId, deviceId and the CommonUtils getIMEI value.
     * None of the string arguments is checked, so nulls are put as null values. There is no
     * callback parameter, and the reply is ignored.
     */
    public static void gameStage(String customDeviceId, int stage, String appBuildVersion, String appVersion, String bundleId, String deviceId, int channelId, String locale) {
        final Map<String, String> map = new HashMap<>();
        map.put("customDeviceId", customDeviceId);
        // The stage int is sent as decimal text, so stage 3 becomes "3"; this code gives the
        // number no meaning of its own.
        map.put("stage", "" + stage);
        map.put("deviceId", deviceId);
        map.put("appBuildVersion", appBuildVersion);
        map.put("appVersion", appVersion);
        map.put("bundleId", bundleId);
        map.put("channelId", "" + channelId);
        map.put("system", "" + Constants.SYSTEM_TYPE.ANDROID.getValue());
        map.put("timestamp", "" + System.currentTimeMillis());
        map.put("realDeviceId", CommonUtils.instance().getIMEI());
        map.put("locale", locale);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/report/gameStage";
        } else {
            url = "https://api-host.example/sdk/api/v1/report/gameStage";
        }

        // The callback methods are in a different order here than in most methods, which makes no
        // difference: all four are empty.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure(Request request, Exception e) {
            }

            @Override
            public void onError(Response response) {
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    /**
     * Takes no arguments. It reads the device model, brand and OS release from android.os.Build
     * and reports them with the Android system value. The reply is ignored.
     */
    public static void deviceModel() {
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String systemVersion = Build.VERSION.RELEASE;

        final Map<String, String> map = new HashMap<>();
        map.put("model", model);
        map.put("brand", brand);
        map.put("systemVersion", systemVersion);
        map.put("system", "" + Constants.SYSTEM_TYPE.ANDROID.getValue());
        map.put("timestamp", "" + System.currentTimeMillis());
        // deviceId here comes from the SDK instance's getImei, not from CommonUtils getIMEI, which
        // supplies realDeviceId in the other methods.
        map.put("deviceId", YoFiSdkImp.instance().getImei());
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/report/deviceModel";
        } else {
            url = "https://api-host.example/sdk/api/v1/report/deviceModel";
        }

        // The callbacks are empty, so the report gets no retry and no signal of failure.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure(Request request, Exception e) {
            }

            @Override
            public void onError(Response response) {
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    /**
     * Sends exactly the field set of gameStage, built in the same order; only the endpoint path
     * differs, so a change to one method's fields usually calls for the same change in the other.
     */
    public static void sdkStage(String customDeviceId, int stage, String appBuildVersion, String appVersion, String bundleId, String deviceId, int channelId, String locale) {
        final Map<String, String> map = new HashMap<>();
        map.put("customDeviceId", customDeviceId);
        map.put("stage", "" + stage);
        map.put("deviceId", deviceId);
        map.put("appBuildVersion", appBuildVersion);
        map.put("appVersion", appVersion);
        map.put("bundleId", bundleId);
        map.put("channelId", "" + channelId);
        map.put("system", "" + Constants.SYSTEM_TYPE.ANDROID.getValue());
        map.put("timestamp", "" + System.currentTimeMillis());
        map.put("realDeviceId", CommonUtils.instance().getIMEI());
        map.put("locale", locale);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/report/sdkStage";
        } else {
            url = "https://api-host.example/sdk/api/v1/report/sdkStage";
        }

        // The reply is ignored here as in gameStage.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure(Request request, Exception e) {
            }

            @Override
            public void onError(Response response) {
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    //获取游戏维护状态 - channelId , version
    public static void getServerState(String packageName, int channelId, String version, final WebAPICallback cb) {
        // Asks for the state of a package, channel and version, with the system value. cb may be
        // null. The parsed reply is passed on unread, so interpreting the state is left to the
        // caller.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", "" + utc_timestamp);
        map.put("packageName", packageName);
        map.put("channelId", "" + channelId);
        map.put("version", version);
        map.put("system", "" + Constants.SYSTEM_TYPE.ANDROID.getValue());
        // Only five fields are signed: timestamp, packageName, channelId, version and system.
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/gameConfig/getState";
        } else {
            url = "https://api-host.example/sdk/api/v1/gameConfig/getState";
        }

        // A parse failure is reported as onFailure(1, ...) with the exception text, so the caller
        // cannot tell it from a network failure by its code.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //获取游戏版本更新信息- channelId , version
    public static void checkUpdate(int channelId, String version, final WebAPICallback cb) {
        // Unlike getServerState, no packageName is sent; the request carries only timestamp,
        // channel, version and system.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", "" + utc_timestamp);
        map.put("channelId", "" + channelId);
        map.put("version", version);
        map.put("system", "" + Constants.SYSTEM_TYPE.ANDROID.getValue());
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/gameConfig/update";
        } else {
            url = "https://api-host.example/sdk/api/v1/gameConfig/update";
        }
        // cb may be null; the update information is passed on as raw JSON for the caller to read.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //玩家留言 - accessToken, content, name, mail, problemType, roleId, roleName, serverId
    public static void createMessage(String accessToken, String content, String name, String mail, int problemType, String roleId, String roleName, String serverId, final WebAPICallback cb) {
        // Sends a player message with contact details and role data. sdkVersion comes from the SDK
        // instance rather than from an argument. problemType is sent as decimal text, so 2 becomes
        // "2". All string arguments are put as given, nulls included.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("content", content);
        map.put("name", name);
        map.put("sdkVersion", YoFiSdkImp.instance().getVersion());
        map.put("timestamp", "" + utc_timestamp);
        map.put("mail", mail);
        map.put("problemType", "" + problemType);
        map.put("roleId", roleId);
        map.put("roleName", roleName);
        map.put("serverId", serverId);
        // Every field above, token and sdkVersion included, goes into the signature because
        // signing is the last put.
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/playerCenter/message/personalData";
        } else {
            url = "https://api-host.example/sdk/api/v1/playerCenter/message/personalData";
        }

        // The reply is forwarded whole; a null cb makes this a send-and-ignore call.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });

    }

    //客户端商品和页游商品id对映关系
    public static void getGoodsMapping(ArrayList<String> goodsIds, String packageName, final WebAPICallback cb) {
        // goodsIds must be non-null, because size() is called on it. The whole list is sent as one
        // JSON array string: ids "a" and "b" become the single field value ["a","b"], and an empty
        // list becomes "[]".
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("packageName", packageName);
        JSONArray goodsIdsArray = new JSONArray();
        // The list's order is kept and duplicates are not removed, so ["a","a"] is sent as given.
        for (int i=0; i< goodsIds.size(); i++) {
            goodsIdsArray.put(goodsIds.get(i));
        }
        // The array is turned into text before signing, so the signature covers the serialized
        // string exactly as it will be sent.
        map.put("goodsIds", goodsIdsArray.toString());
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/gameConfig/getGoodsMapping";
        } else {
            url = "https://api-host.example/sdk/api/v1/gameConfig/getGoodsMapping";
        }

        // The mapping returned is not turned into a Java map here; cb receives the raw JSONObject.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }

            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }


    //拉取聊天记录 - accessToken, contentId, maxId(最新一条聊天的id)
    public static void queryMessage(String accessToken, long contentId, long maxId, final WebAPICallback cb) {
        // contentId and maxId are longs sent as decimal strings, so a maxId of 0 is sent as "0".
        // Only the token, these two ids and the timestamp are signed.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("contentId", "" + contentId);
        map.put("maxId", "" + maxId);
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/playerCenter/message/query";
        } else {
            url = "https://api-host.example/sdk/api/v1/playerCenter/message/query";
        }

        // cb may be null; messages in the reply are passed on without parsing beyond the top-level
        // JSON object.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //聊天 - accessToken, content, contentId, msgType
    public static void sendMessage(String accessToken, String content, long contentId, int msgType, final WebAPICallback cb) {
        // Sends one chat message. msgType is an int sent as decimal text, and sdkVersion is read
        // from the SDK instance, as in createMessage and sendEmailCode.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("content", content);
        map.put("contentId", "" + contentId);
        map.put("msgType", "" + msgType);
        map.put("sdkVersion", YoFiSdkImp.instance().getVersion());
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));


        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/playerCenter/message/send";
        } else {
            url = "https://api-host.example/sdk/api/v1/playerCenter/message/send";
        }


        // The failure mapping is the common one: any error or a reply that cannot be parsed
        // becomes onFailure with code 1.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    /**
     * 绑定账号
     *
     * @param accessToken      ID
     * @param loginType        账号类型
     * @param code             账号的唯一标识
     * @param packageName      包名
     * @param email            邮件
     * @param password         密码
     * @param verificationCode 验证码
     * @param isForce          是否强制绑定
     */
    public static void bindAccount(String accessToken, int loginType, String code, String packageName, String email, String password, String verificationCode, int isForce, final WebAPICallback cb) {
        // code, email, password and verificationCode are optional. Each is sent only when non-null
        // and non-empty, so an empty string is treated like null here, whereas login skips only
        // null. isForce is sent as its int value, so 1 becomes "1". The password is sent as given,
        // with no md5 step.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("loginType", "" + loginType);
        // A skipped field is absent from the signed set as well as from the request, which is
        // different from signing it with an empty value.
        if (code != null && code.length() > 0) {
            map.put("code", code);
        }
        if (email != null && email.length() > 0) {
            map.put("email", email);
        }
        if (password != null && password.length() > 0) {
            map.put("password", password);
        }
        if (verificationCode != null && verificationCode.length() > 0) {
            map.put("verificationCode", verificationCode);
        }
        map.put("packageName", packageName);
        map.put("isForce", "" + isForce);
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/playerCenter/bindAccount";
        } else {
            url = "https://api-host.example/sdk/api/v1/playerCenter/bindAccount";
        }


        // The callback here behaves differently from the other methods in this class, as noted on
        // the catch inside onSuccess.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                // Only JSONException is caught here, whereas the other methods catch Exception. A
                // runtime exception thrown inside cb.onSuccess is therefore not turned into
                // onFailure and propagates out of this callback.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (JSONException exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //切换帐号功能 accessToken, loginType, code, packageName, email, password
    public static void switchAccount(String accessToken, int loginType, String code, String packageName, String email, String password, final WebAPICallback cb) {
        // Uses the same optional-field rule as bindAccount (non-null and non-empty) for code,
        // email and password, but sends no verificationCode or isForce. The password is sent as
        // given.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("loginType", "" + loginType);
        if (code != null && code.length() > 0) {
            map.put("code", code);
        }
        if (email != null && email.length() > 0) {
            map.put("email", email);
        }
        if (password != null && password.length() > 0) {
            map.put("password", password);
        }
        map.put("packageName", packageName);
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));


        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/playerCenter/changeAccount";
        } else {
            url = "https://api-host.example/sdk/api/v1/playerCenter/changeAccount";
        }

        // The reply is forwarded unread; a null cb drops it.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //验证账号是否绑定 accessToken, loginType, code, packageName
    public static void checkBind(String accessToken, int loginType, String code, String packageName, final WebAPICallback cb) {
        // Unlike bindAccount, code is put unconditionally, so a null or empty code is still sent
        // under its key and signed.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("loginType", "" + loginType);
        map.put("code", code);
        map.put("packageName", packageName);
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));


        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/playerCenter/checkBind";
        } else {
            url = "https://api-host.example/sdk/api/v1/playerCenter/checkBind";
        }

        // cb may be null; the bind status is left inside the raw JSON for the caller.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //验证邮箱是否绑定
    public static void checkEmail(String accessToken, String email, final WebAPICallback cb) {
        // Only the token, the email and the timestamp are sent and signed; the email is put even
        // when null.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("accessToken", accessToken);
        map.put("email", email);
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));


        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/playerCenter/checkEmail";
        } else {
            url = "https://api-host.example/sdk/api/v1/playerCenter/checkEmail";
        }

        // The callback follows the shared pattern: the parsed reply goes to onSuccess, and every
        // failure goes to onFailure(1, ...).
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //注册/找回密码 发送邮箱验证码
    public static void sendEmailCode(String email, int type, final WebAPICallback cb) {
        // Needs no access token. type is sent as decimal text, and this code attaches no meaning
        // to its value. sdkVersion comes from the SDK instance.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("email", email);
        map.put("type", "" + type);
        map.put("sdkVersion", YoFiSdkImp.instance().getVersion());
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));


        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/email/sendCode";
        } else {
            url = "https://api-host.example/sdk/api/v1/email/sendCode";
        }

        // Whether a code was actually sent is known only from the forwarded JSON; this method does
        // not inspect it.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //注册 邮箱\密码\验证码
    public static void register(String email, String password, String verificationCode, String version, final WebAPICallback cb) {
        // Unlike login, deviceId, realDeviceId, packageName and channelId are read here from the
        // SDK instance and CommonUtils rather than passed in, so they reflect that state at call
        // time.
        long utc_timestamp = System.currentTimeMillis();
        String imei = YoFiSdkImp.instance().getImei();
        String realDeviceId = CommonUtils.instance().getIMEI();
        String packageName = YoFiSdkImp.instance().getPackageName();
        int channelId = YoFiSdkImp.instance().getAppChannel();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("email", email);
        map.put("channelId", "" + channelId);
        // The password field carries the result of CommonUtils md5 applied to the argument, not
        // the argument itself; login, bindAccount and switchAccount send their password argument
        // unchanged.
        map.put("password", CommonUtils.instance().md5(password));
        map.put("version", version);
        map.put("deviceId", imei);
        map.put("realDeviceId", realDeviceId);
        map.put("packageName", packageName);
        map.put("verificationCode", verificationCode);
        map.put("sdkVersion", YoFiSdkImp.instance().getVersion());
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/player/register";
        } else {
            url = "https://api-host.example/sdk/api/v1/player/register";
        }

        // cb may be null; a successful reply is forwarded as parsed JSON without checks on its
        // contents.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });

    }

    //找回密码 邮箱\密码\验证码
    public static void retrievePass(String email, String password, String verificationCode, String version, final WebAPICallback cb) {
        // Builds exactly the field set of register, reading from the same sources, and posts to
        // the password retrieval path. The new password goes through the same md5 call.
        long utc_timestamp = System.currentTimeMillis();
        String imei = YoFiSdkImp.instance().getImei();
        String realDeviceId = CommonUtils.instance().getIMEI();
        String packageName = YoFiSdkImp.instance().getPackageName();
        int channelId = YoFiSdkImp.instance().getAppChannel();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("email", email);
        map.put("channelId", "" + channelId);
        // The hash is computed before signing, so the signature covers the hashed value that is
        // actually sent.
        map.put("password", CommonUtils.instance().md5(password));
        map.put("version", version);
        map.put("deviceId", imei);
        map.put("realDeviceId", realDeviceId);
        map.put("packageName", packageName);
        map.put("verificationCode", verificationCode);
        map.put("sdkVersion", YoFiSdkImp.instance().getVersion());
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/player/retrievePass";
        } else {
            url = "https://api-host.example/sdk/api/v1/player/retrievePass";
        }

        // Failures are reported through onFailure with code 1, as in register.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //初始化
    public static void getInitParams(final WebAPICallback cb) {
        // The signed map holds only the timestamp, so the request carries no token, device,
        // channel or package fields.
        long utc_timestamp = System.currentTimeMillis();

        final Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", "" + utc_timestamp);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/gameConfig/init";
        } else {
            url = "https://api-host.example/sdk/api/v1/gameConfig/init";
        }

        // The init parameters reach cb as a raw JSONObject; nothing is stored here.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }

            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //查询当前会话JSON格式
    public static void querySession(String accessToken, String userId, final WebAPICallback cb) {
        // Sends the token, the timestamp and userId. userId is put even when null, and cb may be
        // null.
        final Map<String, String> map = new HashMap<>();
        map.put("accessToken", accessToken);
        map.put("timestamp", "" + System.currentTimeMillis());
        map.put("userId", userId);
        map.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(map));

        String url;
        if (YoFiSdkImp.instance().getIsDebug()) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/playerCenter/chat/querySession";
        } else {
            url = "https://api-host.example/sdk/api/v1/playerCenter/chat/querySession";
        }

        // The session reply is forwarded without changes.
        HttpUtils.getInstance().PostWithFormData(url, map, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }

    //获取屏幕方向
    public static void getOrientation(Activity activity, final WebAPICallback cb) {

        // isDebug starts false and stays false if the manifest lookup throws or carries no
        // meta-data, so the production host is the default.
        boolean isDebug = false;

        ApplicationInfo applicationInfo;
        try {
            // GET_META_DATA is required for metaData to be filled. The lookup uses the Activity's
            // own package name, so activity must be non-null.
            applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // The flag is read from this app's manifest meta-data under Constants.YOFI_IS_DEBUG
            // rather than from the SDK instance's getIsDebug, so this method does not depend on
            // that instance. Bundle.getBoolean returns false for a missing key.
            isDebug = applicationInfo.metaData != null && applicationInfo.metaData.getBoolean(Constants.YOFI_IS_DEBUG);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package only prints the stack trace, and the request still goes to the
            // production host.
            e.printStackTrace();
        }

        String url;
        if (isDebug) {
            //测试
            url = "https://test.api-host.example/sdk/api/v1/gameConfig/getOrientation";
        } else {
            url = "https://api-host.example/sdk/api/v1/gameConfig/getOrientation";
        }

        // Calls PostWithFromData with the Activity and no field map. Unlike every other method
        // here, it builds no timestamp and no signature.
        HttpUtils.getInstance().PostWithFromData(activity, url, new MyCallBack() {

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    // Parse failures and callback exceptions are handled as elsewhere: both end in
                    // cb.onFailure(1, ...) when cb is non-null.
                    JSONObject jsonObject = new JSONObject(result);
                    if (cb != null) {
                        cb.onSuccess(jsonObject);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (cb != null) {
                        cb.onFailure(1, exp.toString());
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (cb != null) {
                    cb.onFailure(1, e.toString());
                }
            }

            @Override
            public void onError(Response response) {
                // The HTTP error path again sends an empty message, so a caller can tell it from a
                // transport failure only by that empty string.
                if (cb != null) {
                    cb.onFailure(1, "");
                }
            }
        });
    }
}
