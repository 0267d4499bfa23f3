/*
 * Implements the SDK interface as one process-wide object, reached through instance(), whose calls
 * share state: the stored activity, the access token, the settings preferences, the callbacks and
 * two order maps. initialize must run first: it copies manifest meta-data into the "YoFiSdk"
 * preferences, connects Google Play Billing, starts Firebase, Facebook and AppsFlyer reporting,
 * and asks the server whether an update is needed before login may proceed. A payment moves from
 * server order creation through the SKU query and billing flow to the purchase listener, then to
 * server validation, and ends with consume or acknowledge. Results reach the callbacks stored by
 * initialize, login, pay and switchAccount from asynchronous listeners. Customer chat uses a
 * self-rescheduling session poll and locally stored messages.
 */
package com.brinefen.sdk.imp.middle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.OnQuerySkuDetailsCallback;
import com.brinefen.sdk.OnSwitchCallback;
import com.brinefen.sdk.PayCallback;
import com.brinefen.sdk.SDKInitCallback;
import com.brinefen.sdk.activity.AdaContainerActivity;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.imp.middle.data.Order;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.ISDKApi;
import com.brinefen.sdk.utils.AdvertisingIdClient;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.web.WebAPICallback;
import com.brinefen.sdk.web.WebResult;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor stores each new object in the static field, so instance() returns the most
 * recently built one. Every anonymous callback below goes through either instance() or
 * YoFiSdkImp.this, which only agree while a single object exists.
 */
public class YoFiSdkImp implements ISDKApi {
    /**
     * Written only by the constructor and read by instance(); it is null until the first
     * construction.
     */
    private static YoFiSdkImp imp;
    /**
     * Stays null until getServerState or initialize opens the "YoFiSdk" private preferences.
     * Getters such as getAppId and getAFKey dereference it directly, so they must not be called
     * before one of those two runs.
     */
    private SharedPreferences settings = null;
    /**
     * Only initializeAnway sets this to true. login refuses to run while it is false, and
     * initialize returns 0 straight away once it is true.
     */
    private boolean initialized = false;
    /**
     * Set by initializeAnway to a "YoFi Created/" folder inside the app-private "tmp" directory.
     */
    private String externalStorageDirectory = "";
    /**
     * Orders whose billing flow has started, keyed by server order id. doBilling keeps at most one
     * entry per SKU. An entry is removed when a validation response names its order id. The map is
     * recreated by the first successful pass of initialize.
     */
    private Map<String, Order> orderMap;
    /**
     * Orders that validateMissedOrders resends on every successful billing setup. addOrder and
     * doBilling fill it. initialize creates it only when it is null, so orders added through
     * addOrder before initialize are kept.
     */
    private Map<String, Order> historyOrderMap;
    /**
     * Time in milliseconds of the last pay call that was let through; 0 means pay has not run yet.
     */
    private long lastClickTime;
    private long currentTime;
    /**
     * Key under which chat messages are stored and queried locally in showContact.
     */
    private String uuid;
    private String userId = "";
    /**
     * Filled on a background thread started by initialize. It reads as "" until that lookup
     * finishes, and stays "" if the lookup throws.
     */
    private String GAID = "";
    public void setUserId(String id){
        userId = id;
    }
    public String getUserId() {
        return  userId;
    }
    public void setGAID(String gaid){
        GAID = gaid;
    }
    public String getGAID() {
        return GAID;
    }

    /**
     * Reads the value that getServerState or initialize copied from the manifest, or "" when none
     * was stored.
     */
    @Override
    public String getAppId() {return settings.getString(Constants.YOFI_APPID, "");}
    @Override
    public String getAppKey() {return settings.getString(Constants.YOFI_APPKEY, "");}
    /**
     * The bind flags are ints, and only the value 1 counts as bound. Any other value, including
     * the initial 0, reads as false.
     */
    @Override
    public Boolean getIsBindEmail() {return bindEmail == 1;}
    @Override
    public Boolean getIsBindGoogle() {return bindGoogle == 1;}
    @Override
    public Boolean getIsBindFacebook() {return bindFacebook == 1;}
    @Override
    public Boolean getIsBind() {
        return (bindFacebook == 1) || (bindGoogle == 1) || (bindEmail == 1);
    }
    /**
     * Replaced by every pay call. The purchase listener, doBilling and doValidate report to
     * whichever callback was stored last, even when the purchase belongs to an earlier pay call.
     */
    private PayCallback payCallback = null;
    private OnSwitchCallback switchCallback = null;
    private SDKInitCallback initCallback = null;
    private OnLoginCallback loginCallback = null;
    /**
     * True while an update prompt is pending. login returns immediately, without calling its
     * callback, while this is set.
     */
    private boolean isCheckUpdate = false;
    public Boolean getIsDebug() {return isDebug;}
    /**
     * Read from manifest meta-data on every initialize call, and before the already-initialized
     * check, so a repeated call refreshes it.
     */
    private boolean isDebug = false;
    /**
     * Set first thing in initialize. Most later calls use it for UI, resources and analytics
     * contexts, so they need initialize to have run.
     */
    private Activity mainActivity = null;
    public void setBindEmail(int bindEmail) {this.bindEmail = bindEmail;}
    public int getBindEmail() {return bindEmail;}
    @Override
    public String getAppPrivateKey() {return settings.getString(Constants.YOFI_PRIVATEKEY, "");}
    @Override
    public int getAppChannel() {return settings.getInt(Constants.YOFI_CHANNEL, 0);}
    public String getAFKey() { return settings.getString(Constants.YOFI_AF_DEV_KEY, ""); }
    @Override
    public String getImei() {return settings.getString(Constants.YOFI_IMEI, "");}
    /**
     * Returns the package name saved by initialize, not the live Context value. Before initialize
     * commits, it is "".
     */
    public String getPackageName() {return settings.getString(Constants.YOFI_PACKAGENAME, "");}
    @Override
    public String getModel() {return Build.MODEL;}
    public void setUuid(String id){
        uuid = id;
    }
    public String getUuid() {
        return uuid;
    }
    @Override
    public String getOS() {return Build.VERSION.RELEASE;}
    /**
     * Cuts the "_#" script part off the Locale text. For example "zh_CN_#Hans" becomes "zh_CN".
     * Returns "" before initialize sets mainActivity.
     */
    public String getLanguage() {
        if(mainActivity!=null) {
            Locale locale = mainActivity.getResources().getConfiguration().locale;
            String language = locale.toString();
            // An index of exactly 0 is treated as not found, so a text that starts with "_#" is
            // returned whole.
            int index = language.indexOf("_#");
            if (index > 0) {
                return language.substring(0, index);
            } else {
                return locale.toString();
            }
        }else{
            return "";
        }
    }
    @Override
    public String getLanguage(Activity activity) {
        Locale locale = activity.getResources().getConfiguration().locale;
        String language = locale.toString();
        if(language.startsWith("zh_")){
            if(language.contains("#Hans") || language.equals("zh_CN")){
                return "zh_CN";
            }else{
                return "zh_TW";
            }
        }else {
            return locale.toString();
        }
    }

    public Activity getMainActivity() {
        return this.mainActivity;
    }
    private String nickname = "";
    private String accessToken = "";
    private int bindFacebook = 0;
    private int bindGoogle = 0;
    private int bindEmail = 0;
    public String getNickname() {
        return nickname;
    }
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public String getAccessToken() {
        return accessToken;
    }
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
    public int getBindFacebook() {
        return bindFacebook;
    }
    public void setBindFacebook(int bindFacebook) {
        this.bindFacebook = bindFacebook;
    }
    public int getBindGoogle() {
        return this.bindGoogle;
    }
    public void setBindGoogle(int bindGoogle) {
        this.bindGoogle = bindGoogle;
    }

    /**
     * Creates the history map if needed. An order whose id is already present replaces the earlier
     * entry, so each id is revalidated only once per billing setup.
     */
    public void addOrder(Order order) {
        if (this.historyOrderMap == null) {
            this.historyOrderMap = new HashMap<String, Order>();
        }
        historyOrderMap.put(order.getOrderId(), order);
    }

    public void setIsCheckUpdate(boolean check){
        isCheckUpdate = check;
    }

    public OnSwitchCallback getSwitchCallback() {
        return switchCallback;
    }

    public PayCallback getPayCallback() {
        return payCallback;
    }
    public OnLoginCallback getLoginCallback() {
        return loginCallback;
    }
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Looks up text stored in the settings preferences under the given code as key, and returns ""
     * when nothing is stored. settings must already be open.
     */
    public String getError(String errorCode) {
        return settings.getString(errorCode, "");
    }

    private boolean isGuest = false;
    public boolean getIsGuest() {return isGuest;}
    public void setIsGuest(boolean isGuest) { this.isGuest = isGuest;}
    @Override
    public void getServerState(Activity activity, final IFlashCallback cb) {
        CommonUtils.instance().init(activity);
        if (!CommonUtils.instance().isNetWorkActive()) {
            Log.v("YoFiSdkImp", "network is bad");
            cb.onFailed(WebResult.NETWORK_NOT_ALLOWED.code);
            return;
        }

        if (settings == null) {
            this.settings = activity.getSharedPreferences("YoFiSdk",
                    Activity.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = settings.edit();

        String name = activity.getPackageName();
        // Stays 0 when the manifest has no meta-data or the package lookup fails, and the request
        // is still sent.
        int channel = 0;
        String appVersionName = CommonUtils.instance().getAppVersionName(activity);
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = activity.getPackageManager().getApplicationInfo(name,
                    PackageManager.GET_META_DATA);
            // Without manifest meta-data the request goes out with channel 0. With meta-data,
            // YOFI_APPID must be there, or its trim throws before commit.
            if (applicationInfo.metaData != null) {
                channel = applicationInfo.metaData.getInt(Constants.YOFI_CHANNEL);
                editor.putString(Constants.YOFI_APPID, applicationInfo.metaData.getString(Constants.YOFI_APPID).trim());
                editor.putString(Constants.YOFI_APPKEY, applicationInfo.metaData.getString(Constants.YOFI_APPKEY));
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        WebAPI.getServerState(name, channel, appVersionName, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // If "data" or "state" is missing, the JSONException leaves _json holding only
                // what was put before the failing key, and that partial object is still passed to
                // onSuccess.
                JSONObject _json = new JSONObject();
                try {
                    JSONObject data = json.getJSONObject("data");
                    _json.put("code",0);
                    _json.put("state", data.getInt("state"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cb.onSuccess(_json.toString());
            }
            @Override
            public void onFailure(int code, String msg) {
                JSONObject json = new JSONObject();
                try {
                    json.put("code",0);
                    json.put("state", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cb.onSuccess(json.toString());
            }
        });
    }

    /**
     * The next three fields hold values from getInitParams. They keep 0 or null until a response
     * carries them.
     */
    private int chatIntervalSecond;
    public int getChatIntervalSecond() { return chatIntervalSecond; }
    private int wsHeartbeatIntervalSecond;
    public int getWsHeartbeatIntervalSecond() { return wsHeartbeatIntervalSecond; }
    private String socketUrl;
    public String getSocketUrl() { return socketUrl; }
    /**
     * Relies on CommonUtils having been initialized by getServerState or initialize, because it
     * checks the network through it. Each of the three keys is optional, and a missing key leaves
     * the earlier value in place. A failed request still calls onSuccess, passing {"code":0}.
     */
    public void getInitParams(final IFlashCallback cb) {

        if (!CommonUtils.instance().isNetWorkActive()) {
            Log.v("YoFiSdkImp", "network is bad");
            cb.onFailed(WebResult.NETWORK_NOT_ALLOWED.code);
            return;
        }

        WebAPI.getInitParams(new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    if(data.has("wsUrl")) {
                        YoFiSdkImp.this.socketUrl = data.getString("wsUrl");
                    }
                    if(data.has("wsHeartbeatIntervalSecond")) {
                        YoFiSdkImp.this.wsHeartbeatIntervalSecond = data.getInt("wsHeartbeatIntervalSecond");
                    }
                    if(data.has("chatIntervalSecond")) {
                        YoFiSdkImp.this.chatIntervalSecond = data.getInt("chatIntervalSecond");
                    }
                    cb.onSuccess("");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int code, String msg) {
                JSONObject json = new JSONObject();
                try {
                    json.put("code",0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cb.onSuccess(json.toString());
            }
        });
    }

    /**
     * Kept across poll rounds. If parsing fails, the previous round's value decides whether the
     * new-message callback fires again.
     */
    private int readFlag;
    /**
     * Runs only while an access token is set, and checks this again on every round. Each response,
     * success or failure, posts the next call after chatIntervalSecond seconds, so one call starts
     * a loop that stops only once the token becomes empty. The no-argument Handler binds to the
     * Looper of the thread running the callback.
     */
    public void querySession(final String userId) {
        if(accessToken != null && accessToken.length() > 0) {

            WebAPI.querySession(accessToken, userId, new WebAPICallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        json.getInt("code");
                        json.getString("msg");

                        JSONObject data = json.getJSONObject("data");
                        readFlag = data.getInt("readFlag");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Needs login to have stored a login callback, because getLoginCallback() is
                    // dereferenced directly.
                    if (readFlag == 0) { //有新消息
                        Log.e("readFlag = ", "0");
                        YoFiSdkImp.instance().getLoginCallback().onHaveNewMessages();
                    }
                    // The delay is chatIntervalSecond times 1000 milliseconds, so 10 gives 10000
                    // ms. While getInitParams has not set the interval, it is 0 and the next poll
                    // is posted without delay.
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    Log.e("readFlag = ", "1");
                                    YoFiSdkImp.instance().querySession(userId);
                                }
                            }
                            , YoFiSdkImp.instance().getChatIntervalSecond() * 1000);
                }

                @Override
                public void onFailure(int code, String msg) {
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    YoFiSdkImp.instance().querySession(userId);
                                }
                            }
                            , YoFiSdkImp.instance().getChatIntervalSecond() * 1000);
                }
            });

        }
    }

    @Override
    public int initialize(final Activity activity, SDKInitCallback initCallback) {
        mainActivity = activity;
        // The advertising id is looked up on a separate single-thread executor. GAID is therefore
        // filled some time after initialize returns, and an exception there is only printed.
        Runnable r = new Runnable() {
            public void run() {
                try {
                     String googleAdId = AdvertisingIdClient.getGoogleAdId(mainActivity.getApplicationContext());
                     setGAID(googleAdId);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // shutdown lets the task finish, then ends the executor's thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(r);
        executor.shutdown();

        ApplicationInfo applicationInfo;
        String name = activity.getPackageName();
        try {
            applicationInfo = activity.getPackageManager().getApplicationInfo(name,
                    PackageManager.GET_META_DATA);
            if (applicationInfo == null) return 64534;
            if (applicationInfo.metaData == null) return 64533;
            this.isDebug = applicationInfo.metaData.getBoolean(Constants.YOFI_IS_DEBUG);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            return 64532;
        }

        // A repeat call stops here and returns 0. The debug flag has been refreshed by now, but
        // orderMap, billing and analytics are not set up again.
        if(initialized) return 0;
        this.orderMap = new HashMap<String, Order>();
        if (this.historyOrderMap == null) {
            this.historyOrderMap = new HashMap<String, Order>();
        }
        // These helpers are bound to the activity before the network check, because
        // isNetWorkActive below goes through CommonUtils.
        UserManager.instance().init(activity);
        SQLFunction.initTable(activity);
        CommonUtils.instance().init(activity);

        Log.v("YoFiSdkImp", "init start");
        if (!CommonUtils.instance().isNetWorkActive()) {
            return WebResult.NETWORK_NOT_ALLOWED.code;
        }

        if (settings == null) {
            this.settings = activity.getSharedPreferences("YoFiSdk",
                    Activity.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = settings.edit();

        try {
            applicationInfo = activity.getPackageManager().getApplicationInfo(name,
                    PackageManager.GET_META_DATA);
            if (applicationInfo == null) return 64534;
            if (applicationInfo.metaData == null) return 64533;

            // YOFI_APPID must be present in the meta-data, or trim throws a NullPointerException.
            // Only NameNotFoundException is caught here.
            editor.putString(Constants.YOFI_APPID, applicationInfo.metaData.getString(Constants.YOFI_APPID).trim());
            editor.putString(Constants.YOFI_APPKEY, applicationInfo.metaData.getString(Constants.YOFI_APPKEY));
            editor.putInt(Constants.YOFI_CHANNEL, applicationInfo.metaData.getInt(Constants.YOFI_CHANNEL));
            editor.putString(Constants.YOFI_AF_DEV_KEY, applicationInfo.metaData.getString(Constants.YOFI_AF_DEV_KEY));

            // Bundle.getBoolean returns a primitive false when the key is missing. The boxed value
            // is therefore never null, and FORCE_AUTHEN is always written.
            Boolean forceAuthen = applicationInfo.metaData.getBoolean(Constants.FORCE_AUTHEN);
            if (forceAuthen != null)
                editor.putBoolean(Constants.FORCE_AUTHEN, forceAuthen);

            // The unique device id is stored under the IMEI key. The AppsFlyer setup below reads
            // it back through getImei for several identifiers.
            String imei = CommonUtils.instance().getUniqueID(activity);
            if (imei != null) {
                editor.putString(Constants.YOFI_IMEI, imei);
            }
            editor.putString(Constants.YOFI_PACKAGENAME, name);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            return 64532;
        }
        // commit writes synchronously, so getAFKey and getImei further down already see the new
        // values.
        editor.commit();
        this.initCallback = initCallback;
        // The app must define a string array resource named "promotional_packages". If it is
        // missing, getIdentifier returns 0 and getStringArray throws Resources.NotFoundException.
        promotional_packages = activity.getResources().getStringArray(activity.getResources().getIdentifier("promotional_packages","array",activity.getPackageName()));
        // Billing connects before initialized is set, so the purchase and setup listeners can fire
        // while initialize is still running. initCallback is stored just above, for the
        // promotional-package report.
        this.initGoogleBilling(activity);

        // 获取分析实例
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        Log.d("YoFiSdkImp", "start_appFlyer");
        AppEventsLogger.activateApp(activity.getApplication());

        // Every callback of this listener only writes to the log; attribution data does not change
        // any SDK state.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));

            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        // AppsFlyer is initialized with the developer key from the manifest, and the same stored
        // device id is passed as IMEI, Android id and customer user id.
        String afKey = this.getAFKey();
        AppsFlyerLib.getInstance().init(afKey, conversionListener, this.mainActivity.getApplicationContext());
        AppsFlyerLib.getInstance().setImeiData(this.getImei());
        AppsFlyerLib.getInstance().setAndroidIdData(this.getImei());
        AppsFlyerLib.getInstance().setCustomerUserId(this.getImei());
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(this.getImei(), activity);
        Log.d("YoFiSdkImp", "end_appFlyer");

        // Any exception while starting AppsFlyer tracking is swallowed, so initialize still goes
        // on to initializeAnway.
        try {
            Log.d("YoFiSdkImp", "startTracking");
            AppsFlyerLib.getInstance().start(activity.getApplication());
        } catch (Exception e) {
            // if anything goes wrong
        }


        Log.d("YoFiSdkImp", "endTracking");

        LittleApiImp.deviceModel();
        return this.initializeAnway(activity, true);
    }

    /**
     * Used only inside log text. It returns "" while no activity is stored.
     */
    private String getDeviceId() {
        if(mainActivity != null) {
            return CommonUtils.instance().getUniqueID(mainActivity);
        }else{
            return "";
        }
    }

    /**
     * SKUs from the resource array. A purchase of one of them is reported through
     * initCallback.onPromotionalPackages, using the resource's own spelling.
     */
    private String[] promotional_packages;
    /**
     * Builds the client around one purchase listener and connects it. The state listener is kept
     * in a field so that the disconnect handler and doBilling can reconnect with it. Every
     * successful setup, including each reconnection, consumes or acknowledges history and
     * revalidates historyOrderMap.
     */
    public void initGoogleBilling(Activity activity) {
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.d("YoFiPay", "onPurchasesUpdatedStart");
                if (purchases != null) {
                    Log.d("YoFiPay", "purchases != nil");
                } else {
                    Log.d("YoFiPay", "purchases == nil");
                }
                // Only an OK result that carries at least one purchase is processed. An OK result
                // with a null or empty list falls through to the error branch below.
                if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
                    ArrayList<String> packages = new ArrayList<String>();
                    for (Purchase purchase : purchases) {
                        // Matching ignores case and stops at the first hit, so a purchase adds at
                        // most one entry. For example, a purchase with SKU "GIFT_A" and a resource
                        // entry "gift_a" adds "gift_a".
                        if(promotional_packages !=null&&promotional_packages.length>0){
                            for(String promotional:promotional_packages){
                                if(purchase.getSku().equalsIgnoreCase(promotional)){
                                    packages.add(promotional);
                                    break;
                                }
                            }
                        }
                        Log.d("YoFiPay", "purchases: " + purchase.getOrderId());
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            Log.i("yofisdk", "Purchase success");
                            LittleApiImp.clientLog("initGoogleBilling 验证成功,开始服务器验证。| deviceId:" + getDeviceId(), null);

                            // doBilling keeps one open order per SKU, the one of the latest
                            // billing flow, so the purchase is matched with that order. A
                            // purchase with no matching order is neither validated nor consumed
                            // here; the history query on the next successful billing setup
                            // consumes it.
                            for (Order order : orderMap.values()) {
                                if (order.getSku().equals(purchase.getSku())) {
                                    // The signature and receipt are kept on the order so that
                                    // validateMissedOrders can resend them if this validation
                                    // fails.
                                    order.setSignature(purchase.getSignature());
                                    order.setOriginalJson(purchase.getOriginalJson());
                                    Object[] objs = new Object[]{order.getOrderId(),
                                            order.getSku(),
                                            order.getPayType(),
                                            order.getCpOrderId(),
                                            purchase.getSignature(),
                                            purchase.getOriginalJson()};
                                    // The order row is saved locally before the server call.
                                    // doValidate deletes it once a response names the order id.
                                    SQLFunction.insertOrder(mainActivity, objs);
                                    doValidate(order.getOrderId(), purchase.getSignature(),
                                            purchase.getOriginalJson(), purchase.getSku(),
                                            order.getCpOrderId(), purchase.getOriginalJson());
                                    LittleApiImp.clientLog("服务器验证orderId:" + order.getOrderId() + " | deviceId:" + getDeviceId(), null);

                                    if (order.getPayType().equals(SkuType.INAPP)) {
                                        // In-app items are consumed 2 seconds later in the
                                        // consumeDelay mode, which allows one retry when Google
                                        // reports a server error.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                consumePuchase(purchase, consumeDelay);
                                            }
                                        }, 2000);
                                    } else if (order.getPayType().equals(SkuType.SUBS)) {
                                        // 订阅商品，需要acknowledge
                                        if (!purchase.isAcknowledged()) {
                                            acknowledgePurchase(purchase);
                                        }
                                    }
                                    // Once the matching order is found, the search stops, so each
                                    // purchase validates only one order.
                                    break;
                                }
                            }
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            Log.i("yofisdk", "Purchase pending,need to check");
                        }
                    }
                    Log.d("promotional:",promotional_packages.toString());
                    Log.d("packages:",packages.toString());
                    // This runs only after at least one purchased SKU matched the promotional
                    // list. initCallback is the callback stored by initialize.
                    if(packages.size()>0) {
                        initCallback.onPromotionalPackages(packages);
                    }
                } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                    Log.i("yofisdk", "Purchase cancel");
                    if (payCallback != null) {
                        payCallback.onFailed(0, "取消购买");
                    }
                    LittleApiImp.clientLog("用户取消了购买 deviceId:" + getDeviceId(), null);
                } else {
                    Log.i("yofisdk", "Pay result error,code=" + billingResult.getResponseCode() + "\nerrorMsg=" + billingResult.getDebugMessage());
                    if (payCallback != null) {
                        payCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }

                // Every result other than OK and user cancellation is also sent to the server log.
                if (billingResult.getResponseCode() != BillingResponseCode.OK && billingResult.getResponseCode() != BillingResponseCode.USER_CANCELED) {
                    LittleApiImp.clientLog("支付错误 code:" + billingResult.getResponseCode() + " | errorMsg=" + billingResult.getDebugMessage() + " | deviceId:" + getDeviceId(), null);
                }
            }
        }).build();

        billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("yofisdk", "billingResult Code=" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Log.i("yofisdk", "Init success,The BillingClient is ready");
                    // Both steps run on every successful setup, so unconsumed items and
                    // unvalidated orders are retried after each reconnection.
                    queryAndConsumePurchase();
                    validateMissedOrders();
                } else {
                    Log.i("yofisdk", "Init failed,The BillingClient is not ready,code=" + billingResult.getResponseCode() + "\nMsg=" + billingResult.getDebugMessage());
                    LittleApiImp.clientLog("onBillingSetupFinished failed code:" + billingResult.getResponseCode() + "| msg=" + billingResult.getDebugMessage() + " | deviceId:" + getDeviceId(), null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("yofisdk", "Init failed,Billing Service Disconnected,The BillingClient is not ready");
                LittleApiImp.clientLog("onBillingServiceDisconnected deviceId:" + getDeviceId(), null);
                // Reconnects at once with the same listener, so a later successful setup runs the
                // recovery steps again.
                billingClient.startConnection(billingClientStateListener);
            }
        };
        billingClient.startConnection(billingClientStateListener);
    }

    //查询消耗未消耗的消费物品
    private void queryAndConsumePurchase() {
        queryAndConsumePurchase(SkuType.INAPP);
        queryAndConsumePurchase(SkuType.SUBS);
    }

    /**
     * Rebuilds each history record as a Purchase from its receipt and signature. A purchased
     * in-app item is consumed in the consumeImmediately mode, which never retries, and a purchased
     * subscription is acknowledged only if it is not yet acknowledged. A record that fails to
     * parse is skipped, and the loop goes on.
     */
    private void queryAndConsumePurchase(final String payType) {
        billingClient.queryPurchaseHistoryAsync(payType, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                    for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                        try {
                            Purchase purchase = new Purchase(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getSignature());
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                if (payType.equals(SkuType.INAPP)) {
                                    consumePuchase(purchase, consumeImmediately);
                                } else if (payType.equals(SkuType.SUBS)) {
                                    if (!purchase.isAcknowledged()) {
                                        acknowledgePurchase(purchase);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Resends every order in historyOrderMap. Orders whose billing flow started but whose purchase
     * never arrived still hold the empty signature and receipt set in doBilling. An order leaves
     * the map only when a validation response names its id.
     */
    private void validateMissedOrders() {
        for (Order order : historyOrderMap.values()) {
            doValidate(order.getOrderId(), order.getSignature(),
                    order.getOriginalJson(), order.getSku(),
                    order.getCpOrderId(), order.getOriginalJson());
        }
    }

    /**
     * code starts at 1, so a response whose "code" cannot be read takes the failure path. The
     * local order is removed whenever the response data carries a non-empty orderId, whatever the
     * code is. A failure after the removal leaves it removed.
     */
    private void doValidate(String orderId, String signture, String signtureData, String sku, String cpOrderId, String originalJson) {
        WebAPI.validate(accessToken, orderId, signture, signtureData, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = null;
                int code = 1;
                try {
                    code = json.getInt("code");
                    String msg = json.getString("msg");

                    // The maps and the stored row are cleared using the id the server returned,
                    // which need not be the orderId this request sent.
                    data = json.getJSONObject("data");
                    if (data.has("orderId")) {
                        String tmpOrderId = data.getString("orderId");
                        if (tmpOrderId.length() > 0) {
                            orderMap.remove(tmpOrderId);
                            historyOrderMap.remove(tmpOrderId);
                            Object[] obj = {tmpOrderId};
                            SQLFunction.deleteOrder(mainActivity, obj);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // On success the pay callback receives the signature, receipt, product id and game
                // order id as JSON. After that, the goods fields from the response feed a purchase
                // analytics event.
                if (code == 0) {
                    try {
                        JSONObject tmpJson = new JSONObject();
                        tmpJson.put("signture", signture);
                        tmpJson.put("signtureData", signtureData);
                        tmpJson.put("productId", sku);
                        tmpJson.put("cpOrderId", cpOrderId);
                        tmpJson.put("originalJson", originalJson);
                        if (payCallback != null) {
                            payCallback.onSuccess(tmpJson.toString());
                        }
                        // Any of the four goods keys missing throws here, after onSuccess has
                        // already fired, so only the analytics event is lost. eventRecord picks
                        // its branch by comparing the literal "Purchase" against
                        // Constants.YoFiEventName values.
                        String goodsId = data.getString("goodsId");
                        String goodsName = data.getString("goodsName");
                        String goodsAmount = data.getString("goodsAmount");
                        String currencyCode = data.getString("currencyCode");
                        Bundle parms = new Bundle();
                        parms.putString("content", goodsName);
                        parms.putString("content_id", goodsId);
                        parms.putString("revenue", goodsAmount);
                        parms.putString("currency", currencyCode);
                        eventRecord("Purchase", parms);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else { // 发送订单验证回调
                    try {
                        JSONObject tmpJson = new JSONObject();
                        tmpJson.put("signture", signture);
                        tmpJson.put("signtureData", signtureData);
                        tmpJson.put("productId", sku);
                        tmpJson.put("cpOrderId", cpOrderId);
                        tmpJson.put("originalJson", originalJson);
                        if (payCallback != null) {
                            payCallback.onFailed(code, tmpJson.toString());
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                LittleApiImp.clientLog("服务器验证失败回调orderId:" + orderId + " | code:" + code + " | msg:" + msg + " | deviceId:" + getDeviceId(), null);

                try {
                    JSONObject tmpJson = new JSONObject();
                    tmpJson.put("signture", signture);
                    tmpJson.put("signtureData", signtureData);
                    tmpJson.put("productId", sku);
                    tmpJson.put("cpOrderId", cpOrderId);
                    tmpJson.put("originalJson", originalJson);
                    if (payCallback != null) {
                        payCallback.onFailed(code, tmpJson.toString());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String errorText = CommonUtils.instance().getErrorText(mainActivity, code);
                ToastUtils.show(mainActivity, errorText);
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object. All
     * delayed consumes and retries are posted there.
     */
    private Handler handler = new Handler();
    /**
     * Consume modes. consumeDelay allows one retry after a Google server error; consumeImmediately
     * does not retry.
     */
    private final int consumeImmediately = 0;
    private final int consumeDelay = 1;
    /**
     * A failed consume in consumeDelay mode whose debug message contains the server-error text
     * queries in-app history again after 5000 ms. That query consumes in consumeImmediately mode,
     * so each purchase gets at most one such retry from this path.
     */
    private void consumePuchase(Purchase purchase, final int state) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.i("yofisdk", "onConsumeResponse, code=" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Log.i("yofisdk", "onConsumeResponse,code=BillingResponseCode.OK");
                } else {
                    Log.i("yofisdk","onConsumeResponse=getDebugMessage==" + billingResult.getDebugMessage());
                    if (state == consumeDelay) {
                        if(billingResult.getDebugMessage().contains("Server error, please try again")) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryAndConsumePurchase(SkuType.INAPP);
                                }
                            }, 5000);
                        }
                    }
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    // 确认订阅商品
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Log.i("yofisdk", "Acknowledge purchase success");
                } else {
                    Log.i("yofisdk", "Acknowledge purchase failed,code=" + billingResult.getResponseCode() + ",\nerrorMsg=" + billingResult.getDebugMessage());
                }
            }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    private BillingClient billingClient;
    private BillingClientStateListener billingClientStateListener;

    /**
     * Creates the private "YoFi Created" folder; getDir has already made its parent. initialized
     * becomes true before checkUpdate's response arrives, so login is blocked only once the server
     * reports that an update is needed.
     */
    private int initializeAnway(Activity activity, boolean result) {
        this.externalStorageDirectory = activity.getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath() + "/YoFi Created/";
        File dirResource = new File(this.externalStorageDirectory);
        if (!dirResource.exists()) {
            dirResource.mkdir();
        }
        Log.v("YoFiSdkImp", "resource init 1");
        initialized = true;
        Log.v("YoFiSdkImp", "resource init success");
        checkUpdate(activity);
        return 0;
    }

    protected void uploadInstall() {
        try {
            JSONObject tmpJson = new JSONObject();
            tmpJson.put("app_id", YoFiSdkImp.this.getAppId());
            tmpJson.put("imei", YoFiSdkImp.this.getImei());
            tmpJson.put("channel", YoFiSdkImp.this.getAppChannel());
            tmpJson.put("model", Build.MODEL);
            tmpJson.put("os", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void uploadUninstall() {
        try {
            JSONObject json = new JSONObject();
            json.put("app_id", YoFiSdkImp.this.getAppId());
            json.put("imei", YoFiSdkImp.this.getImei());
            json.put("channel", YoFiSdkImp.this.getAppChannel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each construction overwrites the shared instance, and the field handler is bound to the
     * constructing thread's Looper.
     */
    public YoFiSdkImp() {
        imp = this;
    }

    /**
     * Returns null before any object is constructed.
     */
    public static YoFiSdkImp instance() {
        return imp;
    }

    @Override
    public void login(Activity activity, OnLoginCallback cb) {
        if(isCheckUpdate) return;

        if(!initialized) {
            cb.onLoginFailed(64532);
            return;
        }

        this.loginCallback = cb;
        Log.d("test:", CommonUtils.instance().getIMEI());
        Intent intent = new Intent();
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_LOGIN);
        intent.putExtras(dataBundle);
        intent.setClass(activity, AdaContainerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void eventRecord(String eventName){
        AppEventsLogger logger = AppEventsLogger.newLogger(this.mainActivity);

        logger.logEvent(eventName);
        Map<String, Object> parms = new HashMap<String, Object>();


        Log.d("eventRecord", "start_eventRecord");
        AppsFlyerLib.getInstance().logEvent(this.mainActivity.getApplicationContext(), eventName, parms);
    }
    @Override
    public void eventRecord(String eventName, Bundle parms) {
        if (eventName == null || eventName.length() == 0) return;

        String firebaseName = null;
        String fbName = null;
        String afName = null;
        if (eventName.equals(Constants.YoFiEventName.FirstOpen)) {
            firebaseName = "app_open";
            fbName = "fb_mobile_activate_app";
            afName = "af_login";
        } else if (eventName.equals(Constants.YoFiEventName.ResFinish)) {

        }else if (eventName.equals(Constants.YoFiEventName.Complete_Registration)) {
            firebaseName = "complete_registration";
            fbName = "fb_mobile_complete_registration";
            afName = "af_complete_registration";
        } else if (eventName.equals(Constants.YoFiEventName.Tutorials_begin)) {

        } else if (eventName.equals(Constants.YoFiEventName.Tutorial_Complete)) {

        }else if (eventName.equals(Constants.YoFiEventName.Purchase)) {
            // Needs parms with "content", "revenue" and "currency". For example, revenue "4.99"
            // with currency "USD" logs value 4.99 to Firebase, 4.99 USD to Facebook's purchase
            // log, and af_revenue "4.99" with quantity "1" to AppsFlyer.
            Bundle gParms = new Bundle();
            gParms.putString("content", parms.getString("content"));
            gParms.putDouble("value", Double.valueOf(parms.getString("revenue")));
            gParms.putString("currency", parms.getString("currency"));

            mFirebaseAnalytics.logEvent("purchase", gParms);

            // "currency" must be a valid ISO 4217 code, because Currency.getInstance throws
            // otherwise. "revenue" must parse as a number, because Double.valueOf and
            // new BigDecimal throw NumberFormatException otherwise.
            Currency currency = Currency.getInstance(parms.getString("currency"));
            String amountStr = parms.getString("revenue");
            AppEventsLogger logger = AppEventsLogger.newLogger(this.mainActivity);
            logger.logPurchase(new BigDecimal(amountStr), currency);

            Map<String, Object> afParms = new HashMap<String, Object>();
            afParms.put("af_content_id", parms.getString("content_id"));
            afParms.put("af_revenue", parms.getString("revenue"));
            afParms.put("af_quantity", "1");
            afParms.put("af_validated", true);
            afParms.put("af_currency", currency);
            AppsFlyerLib.getInstance().logEvent(this.mainActivity.getApplicationContext(), "af_purchase", afParms);
            return;
        } else if (eventName.equals(Constants.YoFiEventName.CompleteNormal)) {
        } else if (eventName.equals(Constants.YoFiEventName.CompleteElite)) {
        } else if (eventName.equals(Constants.YoFiEventName.D2)) {
        } else if (eventName.equals(Constants.YoFiEventName.D7)) {
        } else if (eventName.equals(Constants.YoFiEventName.RoleUpgrade)) {
            firebaseName = "level_up";
            fbName = "fb_mobile_level_achieved";
            afName = "af_tutorial_completion";
        }

        // Unmapped or empty-branch names fall back to the caller's name for Facebook and
        // AppsFlyer, and to its lowercase form for Firebase.
        if (fbName == null) fbName = eventName;
        if (afName == null) afName = eventName;
        if (firebaseName == null) firebaseName = eventName.toLowerCase();
        mFirebaseAnalytics.logEvent(firebaseName, parms);

        AppEventsLogger logger = AppEventsLogger.newLogger(this.mainActivity);
        logger.logEvent(fbName, parms);

        Map<String, Object> afParms = new HashMap<String, Object>();
        // The generic path needs a non-null Bundle. Each value is read with getString, so
        // non-String values arrive in the AppsFlyer map as null.
        for (String key : parms.keySet()) {
            afParms.put(key, parms.getString(key));
            Log.i("AppEventsLogger", "key:" + key + ",  value:" + parms.getString(key));
        }
        AppsFlyerLib.getInstance().logEvent(this.mainActivity.getApplicationContext(), afName, afParms);
    }

    @Override
    public void switchAccount(OnSwitchCallback cb) {
        this.switchCallback = cb;
        Intent intent = new Intent();
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_MENU);
        intent.putExtras(dataBundle);
        intent.setClass(this.mainActivity, ContainerActivity.class);
        mainActivity.startActivity(intent);
        mainActivity.overridePendingTransition(0, 0);
    }

    @Override
    public void logout() {
        LittleApiImp.logout(YoFiSdkImp.this.accessToken, new IFlashCallback() {
            @Override
            public void onSuccess(String data) {
                LoginManager.getInstance().logOut();
                Resources res = YoFiSdkImp.this.mainActivity.getResources();
                String webClientId = YoFiSdkImp.this.mainActivity.getResources().getString(res.getIdentifier("google_client_id", "string", YoFiSdkImp.this.mainActivity.getPackageName()));
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(webClientId).requestEmail().build();
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(YoFiSdkImp.this.mainActivity, gso);
                mGoogleSignInClient.signOut();

                UserManager.instance().clearSession();
                YoFiSdkImp.this.loginCallback.onLogoutSuccess(data);
            }

            @Override
            public void onFailed(int errcode) {
            }
        });
    }

    /**
     * Passes the caller's token and callback straight through, with no local sign-out and no
     * session clearing.
     */
    public void logout(String token, IFlashCallback cb) {
        LittleApiImp.logout(token, cb);
    }

    @Override
    public void showContact(final String roleId, final String roleName, final String serverId) {
        long contentId = SQLFunction.getContentId(mainActivity);
        WebAPI.queryMessage(accessToken, contentId, SQLFunction.MAX_MSG_ID, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.d("showContact", "queryMessage success:" + json);
                JSONObject data = null;
                int closeFlag = 0;
                ArrayList<Message> msgs = null;
                try {
                    json.getInt("code");
                    json.getString("msg");

                    data = json.getJSONObject("data");
                    if (data.has("list")) {
                        JSONArray list = data.getJSONArray("list");

                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);

                            String content = obj.getString("content");
                            int originMsgType = obj.getInt("msgType");
                            long receiverId = obj.getLong("receiverId");
                            long createTime = obj.getLong("createTime");
                            long contentId = obj.getLong("contentId");
                            long id = obj.getLong("id");
                            Message message = new Message(content, Constants.MESSAGE_TYPE.RECEIVE.getValue(),
                                    originMsgType, 0, receiverId, createTime);
                            message.setMsgId(id);
                            message.setContentId(contentId);
                            SQLFunction.insert(mainActivity, message.toRow(YoFiSdkImp.this.uuid));
                            // MAX_MSG_ID tracks the largest id seen, so the next query starts
                            // after it. For example, ids 5, 9 and 7 arriving with MAX_MSG_ID at 4
                            // leave it at 9.
                            if (id > SQLFunction.MAX_MSG_ID) {
                                SQLFunction.MAX_MSG_ID = id;
                            }
                        }
                    }

                    String uuid = YoFiSdkImp.instance().getUuid();
                    msgs = SQLFunction.query(mainActivity, uuid);

                    Boolean existUnclosed = false;
                    // A conversation counts as open only if the last stored message is not an END
                    // marker, so a close flag for an already closed conversation adds nothing.
                    if ((msgs.size() > 0) && (msgs.get(msgs.size() - 1).getMsgType() != Constants.MESSAGE_CONTENT_TYPE.END.getValue())) {
                        existUnclosed = true;
                    }
                    if (data.has("closeFlag") && existUnclosed) {
                        closeFlag = data.getInt("closeFlag");

                        if (closeFlag == 1) {                                
                            // The END marker carries the current time in seconds. It is inserted
                            // after msgs was read, so it shows up only in the next query.
                            long time = System.currentTimeMillis()/1000;
                            String content = "";
                            Message message = new Message(content, Constants.MESSAGE_TYPE.RECEIVE.getValue(),
                            Constants.MESSAGE_CONTENT_TYPE.END.getValue(), 0, 0, time);
                            SQLFunction.insert(mainActivity, message.toRow(uuid));
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // An empty local history opens the contact screen. Any stored message
                // leads to the chat screen instead.
                if ((msgs == null) || (msgs.size() == 0)) {
                    // msgs stays null when parsing fails before the local query, so such a
                    // response also opens the contact form.
                    Intent addIntent = new Intent();
                    Bundle dataBundle = new Bundle();
                    dataBundle.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_CONTACT);
                    if (roleName != null) {
                        dataBundle.putString("roleName", roleName);
                    }
                    if (serverId != null) {
                        dataBundle.putString("serverId", serverId);
                    }
                    if (roleId != null) {
                        dataBundle.putString("roleId", roleId);
                    }
                    addIntent.putExtras(dataBundle);
                    addIntent.setClass(mainActivity, ContainerActivity.class);
                    mainActivity.startActivity(addIntent);
                    mainActivity.overridePendingTransition(0, 0);
                } else {
                    YoFiSdkImp.this.showChat(closeFlag, roleId, roleName, serverId);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // Offline path: it routes on the local history alone, and always passes close flag
                // 0 to the chat screen.
                ArrayList<Message> dbMessages = SQLFunction.query(mainActivity, YoFiSdkImp.this.uuid);
                if (dbMessages == null || dbMessages.size() == 0) {
                    Intent addIntent = new Intent();
                    Bundle dataBundle = new Bundle();
                    dataBundle.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_CONTACT);
                    if (roleName != null) {
                        dataBundle.putString("roleName", roleName);
                    }
                    if (serverId != null) {
                        dataBundle.putString("serverId", serverId);
                    }
                    if (roleId != null) {
                        dataBundle.putString("roleId", roleId);
                    }
                    addIntent.putExtras(dataBundle);
                    addIntent.setClass(mainActivity, ContainerActivity.class);
                    mainActivity.startActivity(addIntent);
                    mainActivity.overridePendingTransition(0, 0);
                } else {
                    YoFiSdkImp.this.showChat(0, roleId, roleName, serverId);
                }
            }
        });
    }

    /**
     * Passes the close flag under CONTENT_CLOSED. Null role and server values are left out of the
     * extras rather than stored as null.
     */
    public void showChat(final int closeFlag, final String roleId, final String roleName, final String serverId) {
        Intent intent = new Intent();
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_CHAT);
        dataBundle.putInt(Constants.CONTENT_CLOSED, closeFlag);
        if (roleName != null) {
            dataBundle.putString("roleName", roleName);
        }
        if (serverId != null) {
            dataBundle.putString("serverId", serverId);
        }
        if (roleId != null) {
            dataBundle.putString("roleId", roleId);
        }
        intent.putExtras(dataBundle);
        intent.setClass(mainActivity, ContainerActivity.class);
        mainActivity.startActivity(intent);
        mainActivity.overridePendingTransition(0, 0);
    }

    @Override
    public void showChat(String roleId, String roleName, String serverId, String serverName) {
        Intent intent = new Intent();
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_CHAT);
        if (roleName != null) {
            dataBundle.putString("roleName", roleName);
        }
        if (serverId != null) {
            dataBundle.putString("serverId", serverId);
        }
        if (roleId != null) {
            dataBundle.putString("roleId", roleId);
        }
        if(serverName != null){
            dataBundle.putString("serverName",serverName);
        }
        intent.putExtras(dataBundle);
        intent.setClass(mainActivity, ContainerActivity.class);
        mainActivity.startActivity(intent);
        mainActivity.overridePendingTransition(0, 0);
    }

    @Override
    public void pay(final Context context, final PayInfo payInfo, final PayCallback cb) {
        this.payCallback = cb;

        if (lastClickTime > 0) {
            currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime < 500) {
                return;
            }
            lastClickTime = currentTime;
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        String appVersionName = CommonUtils.instance().getAppVersionName(context);

        LittleApiImp.createOrder(this.accessToken, payInfo, appVersionName,
            new WebAPICallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    Log.d("yofi_pay", "createOrder success:" + json.toString());
                    String orderId = "";
                    // When the server omits googleGoodsType, NORMAL is used. getPayType maps only
                    // GOOGLE_PAY_TYPE.NORMAL to INAPP and every other value to SUBS.
                    int googleGoodsType = Constants.GOOGLE_PAY_TYPE.NORMAL.getValue();
                    // code starts at 1, so an unreadable response is treated as a failure. A
                    // returned googleGoodsId is written into payInfo, and doBilling prefers it
                    // over the product id.
                    int code = 1;
                    try {
                        code = json.getInt("code");
                        JSONObject data = json.getJSONObject("data");
                        if (data.has("orderId")) {
                            orderId = data.getString("orderId");
                        }
                        if (data.has("googleGoodsId")) {
                            payInfo.setGoogleGoodsId(data.getString("googleGoodsId"));
                        }
                        if (data.has("googleGoodsType")) {
                            googleGoodsType = data.getInt("googleGoodsType");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only server code 0 continues to Google billing. Otherwise the server's "msg"
                    // goes to the callback, or a fixed message when "msg" is missing.
                    if (code == 0) {
                        String googlePayType = getPayType(googleGoodsType);
                        doBilling(payInfo, orderId, googlePayType);
                    } else {
                        try {
                            Log.d("yofi_pay", "createOrder failed:" + json.toString());
                            cb.onFailed(code, json.getString("msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("yofi_pay", "createOrder failed:" + json.toString());
                            cb.onFailed(code, "生成订单失败");
                        }
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    // A transport failure is logged with the role id and device id, and the code
                    // and message are forwarded as they are.
                    Log.d("yofi_pay", "createOrder failed:" + msg);
                    LittleApiImp.clientLog("生成订单失败 | 用户ID:" + payInfo.getRoleId() + " | code:" + code + " | msg:" + msg + " | deviceId:" + getDeviceId(), null);
                    cb.onFailed(code, msg);
                }
            }
        );
    }

    private void doBilling(final PayInfo payInfo, final String orderId, final String payType) {
        // Exactly one SKU is queried: the server's Google goods id when it is non-empty, otherwise
        // the game's product id.
        List<String> skuList = new ArrayList<>();
        if (payInfo.getGoogleGoodsId()!=null && payInfo.getGoogleGoodsId().length()>0) {
            skuList.add(payInfo.getGoogleGoodsId());
        } else {
            skuList.add(payInfo.getProductId());
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(payType);

        LittleApiImp.clientLog("开始支付orderId:" + orderId + " | payType:" + payType + " | deviceId:" + getDeviceId(), null);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // the list is null when the query fails
                        int skuCount = skuDetailsList == null ? 0 : skuDetailsList.size();
                        // The response code and list size are sent to the server log before any
                        // branch runs, so every query outcome is recorded with its order id.
                        Log.i("yofi_pay", "querySkuDetailsAsync=getResponseCode==" + billingResult.getResponseCode() + ",skuDetailsList.size=" + skuCount);
                        LittleApiImp.clientLog("google支付回调orderId:" + orderId + " | code:" + billingResult.getResponseCode() + " | skuDetailsList.size:" + skuCount + " | deviceId:" + getDeviceId(), null);

                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            // With OK the list is read without a null check. A flow is launched
                            // for each returned SKU, and only one was requested.
                            if (skuDetailsList.size() > 0) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    Log.i("yofi_pay", "Sku=" + sku
                                            + ",price=" + skuDetails.getPrice());
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    BillingResult result = billingClient.launchBillingFlow(mainActivity, billingFlowParams);
                                    int response = result.getResponseCode();
                                    if (response == BillingResponseCode.OK) {
                                        Log.i("yofi_pay", "成功启动google支付");
                                        // The new order starts with an empty signature and
                                        // receipt. The purchase listener fills them once Google
                                        // reports the purchase.
                                        Order order = new Order(orderId, sku, payType,
                                                payInfo.getCpOrderId(), "", "");
                                        // The latest flow's order replaces any open order of the
                                        // same SKU.
                                        Iterator<Order> open = orderMap.values().iterator();
                                        while (open.hasNext()) {
                                            if (open.next().getSku().equals(sku)) {
                                                open.remove();
                                            }
                                        }
                                        // The order goes into both maps, so validateMissedOrders
                                        // resends it on the next billing setup even if no purchase
                                        // ever arrives.
                                        orderMap.put(order.getOrderId(), order);
                                        historyOrderMap.put(order.getOrderId(), order);

                                        LittleApiImp.clientLog("成功启动google支付 orderId:" + orderId + " | deviceId:" + getDeviceId(), null);
                                    } else { //支付异常，支付失败
                                        // A failed launch reports the launch response code to the
                                        // last stored pay callback. No order is recorded.
                                        if (payCallback != null) {
                                            payCallback.onFailed(response, "启动google支付失败:" + response);
                                        }
                                        Log.i("yofi_pay", "LaunchBillingFlow Fail,code=" + response);
                                        LittleApiImp.clientLog("启动google支付失败 orderId:" + orderId + "LaunchBillingFlow Fail,code=" + response + " | deviceId:" + getDeviceId(), null);
                                    }
                                }
                            } else {
                                Log.i("yofi_pay", "skuDetailsList is empty." + billingResult.getResponseCode());
                            }
                        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                            if (payCallback != null) {
                                payCallback.onFailed(0, "取消购买");
                            }
                            LittleApiImp.clientLog("用户取消了购买 deviceId:" + getDeviceId(), null);
                        } else {
                            Log.i("yofi_pay", "Get SkuDetails Failed,Msg=" + billingResult.getDebugMessage());
                            LittleApiImp.clientLog("启动google支付失败2 orderId:" + orderId + "LaunchBillingFlow Fail,code=" + billingResult.getResponseCode() + " | msg:" + billingResult.getDebugMessage() + " | deviceId:" + getDeviceId(), null);
                            // The connection restarts when the client is not ready or the service
                            // is disconnected. The payment itself is not relaunched after
                            // reconnecting.
                            if (!billingClient.isReady()
                                     || billingResult.getResponseCode() == BillingResponseCode.SERVICE_DISCONNECTED) {
                                // The reconnect uses the stored state listener, so the successful
                                // setup that follows also runs history consumption and order
                                // revalidation.
                                LittleApiImp.clientLog("billingservice reconnect deviceId:" + getDeviceId(), null);
                                billingClient.startConnection(billingClientStateListener);
                            }
                        }
                    }
                }
        );
    }

    private String getPayType(int googleGoodsType) {
        if (googleGoodsType == Constants.GOOGLE_PAY_TYPE.NORMAL.getValue()) {
            return SkuType.INAPP;
        } else {
            return SkuType.SUBS;
        }
    }

    @Override
    public void submitGameData(GameData data, int submitType){
        if (submitType == Constants.SUBMIT_TYPE.CREATE.getValue()) {
            LittleApiImp.createRole(this.accessToken, data);
        } else if (submitType == Constants.SUBMIT_TYPE.LOGIN.getValue()) {
            LittleApiImp.roleLogin(this.accessToken, data);
        } else if (submitType == Constants.SUBMIT_TYPE.LEVELUP.getValue()) {
            LittleApiImp.roleLevel(this.accessToken, data);
        }
    }

    @Override
    public void gameStage(int stage){
        if(mainActivity == null) return;
        if(stage <= UserManager.instance().getGameStage()) return;

        LittleApiImp.gameStage(stage,  CommonUtils.instance().getAppVersionCode(this.mainActivity),
                CommonUtils.instance().getAppVersionName(this.mainActivity), this.getLanguage(this.mainActivity));
        UserManager.instance().setGameStage(stage);
    }
    /**
     * Same forward-only rule as gameStage, but against its own separately stored SDK stage.
     */
    public void sdkStage(int stage){

        if(mainActivity == null) return;
        if(stage <= UserManager.instance().getSdkStage()) return;

        LittleApiImp.sdkStage(stage,  CommonUtils.instance().getAppVersionCode(this.mainActivity),
                CommonUtils.instance().getAppVersionName(this.mainActivity), YoFiSdkImp.instance().getLanguage(this.mainActivity));
        UserManager.instance().setSdkStage(stage);
    }

    /**
     * Reads the title, message and button texts from string resources by name, so the app must
     * define "title_prompt", "new_version_found", "update_now" and "cancel". The URL from the
     * update check is opened in the browser or store by the positive button.
     */
    private void showUpdateAlertView(final int need, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(YoFiSdkImp.this.mainActivity);
        Resources res = this.mainActivity.getResources();
        String title = this.mainActivity.getResources().getString(res.getIdentifier("title_prompt", "string", this.mainActivity.getPackageName()));
        String content = this.mainActivity.getResources().getString(res.getIdentifier("new_version_found", "string", this.mainActivity.getPackageName()));
        String ok = this.mainActivity.getResources().getString(res.getIdentifier("update_now", "string", this.mainActivity.getPackageName()));
        String cancel = this.mainActivity.getResources().getString(res.getIdentifier("cancel", "string", this.mainActivity.getPackageName()));

        builder.setTitle(title + "：");
        builder.setMessage(content);
        // For POSSIBLE the dialog is shown again after each press and login stays blocked, so it
        // can be left only by going to the store.
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Pressing the update button clears the block for every update type except
                // POSSIBLE, which keeps it set.
                isCheckUpdate = need == Constants.UPDATE_TYPE.POSSIBLE.getValue();
                String appName = CommonUtils.getAppName(YoFiSdkImp.this.mainActivity);
                launchAppDetail(appName, "", url);
                if(need == Constants.UPDATE_TYPE.POSSIBLE.getValue()) {
                    YoFiSdkImp.this.showUpdateAlertView(need, url);
                }
            }
        });

        // Only NOTPOSSIBLE gets a cancel button, which clears the block and lets login run.
        if(need == Constants.UPDATE_TYPE.NOTPOSSIBLE.getValue()) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isCheckUpdate = false;
                }
            });
            if(need == Constants.UPDATE_TYPE.POSSIBLE.getValue()){
                YoFiSdkImp.this.showUpdateAlertView(need, url);
            }
        }
        AlertDialog alertDialog = builder.create();
        // The dialog-level setCancelable(false) runs last, so the back key cannot dismiss the
        // dialog. The builder call after create has no effect on a dialog that is already built.
        alertDialog.setCanceledOnTouchOutside(true);
        builder.setCancelable(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * A NONE answer lets login run. Any other answer shows the prompt with the returned URL and
     * blocks login. A request failure unblocks, while a malformed response leaves the flag
     * unchanged.
     */
    private void checkUpdate(Context context) {
        String appVersionName = CommonUtils.instance().getAppVersionName(this.mainActivity);

        WebAPI.checkUpdate(this.getAppChannel(), appVersionName, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    int need = data.getInt("need");

                    if(need == Constants.UPDATE_TYPE.NONE.getValue()) {
                        isCheckUpdate = false;
                    }else {
                        String url = data.getString("url");
                        YoFiSdkImp.this.showUpdateAlertView(need, url);
                        // Set after the dialog is shown, but before any button can be pressed, so
                        // a button press still decides the final value.
                        isCheckUpdate = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int code, String msg) {
                isCheckUpdate = false;
            }
        });
    }

    /**
     * Opens the URL with ACTION_VIEW in a new task, and restricts it to marketPkg only when that
     * is non-empty; callers here pass "". Failures, such as no app able to handle the URI, are
     * only printed.
     */
    public void launchAppDetail(String appPkg, String marketPkg, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void querySkuDetailsAsync(Activity activity, ArrayList<String> products, OnQuerySkuDetailsCallback finish) {
        WebAPI.getGoodsMapping(products, activity.getPackageName(), new WebAPICallback(){
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int code = json.getInt("code");
                    json.getString("msg");
                    JSONArray data = json.getJSONArray("data");
                    if(code == 0) {
                        ArrayList<String> skuList = new ArrayList<String>();
                        Map<String, String> maps = new HashMap<String, String>();
                        for (int i = 0; i < data.length(); i++)
                        {
                            String goodsId = data.getString(i);
                            skuList.add(goodsId);
                            maps.put(goodsId, products.get(i));
                        }
                        realQuerySkuDetailsAsync(skuList, maps, finish);

                    } else {
                        finish.OnQuerySkuDetailsSuccess("[]");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish.OnQuerySkuDetailsSuccess("[]");
                }
            }
            @Override
            public void onFailure(int code, String msg) {
                finish.OnQuerySkuDetailsSuccess("[]");
            }
        });
    }

    @Override
    public void getCurrencyCode(Activity activity, String skuId, IFlashCallback finish) {
        ArrayList<String> products = new ArrayList<String>();
        products.add(skuId);
        WebAPI.getGoodsMapping(products, activity.getPackageName(), new WebAPICallback(){
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int code = json.getInt("code");
                    json.getString("msg");
                    JSONArray data = json.getJSONArray("data");
                    if(code == 0) {
                        ArrayList<String> skuList = new ArrayList<String>();
                        Map<String, String> maps = new HashMap<String, String>();
                        if (data.length() > 0)
                        {
                            String goodsId = data.getString(0);
                            skuList.add(goodsId);
                        }
                        realGetCurrencyCode(skuList, maps, finish);
                    } else {
                        finish.onFailed(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish.onFailed(1);
                }
            }
            @Override
            public void onFailure(int code, String msg) {
                finish.onFailed(1);
            }
        });
    }

    /**
     * Queries in-app details only and reports the currency code of the first result. An OK
     * response with no results fails with code 1.
     */
    private void realGetCurrencyCode(ArrayList<String> skuList, Map<String, String> maps, IFlashCallback finish) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    if (skuDetailsList.size() > 0) {
                        SkuDetails skuDetails = skuDetailsList.get(0);

                        String currencyCode = skuDetails.getPriceCurrencyCode();
                        finish.onSuccess(currencyCode);
                    } else {
                        finish.onFailed(1);
                    }
                }
            }
        });
    }

    /**
     * Queries in-app details and returns a JSON array of productId, formatted price, numeric price
     * text and currency code. A SKU with no mapping keeps Google's id.
     */
    private void realQuerySkuDetailsAsync(ArrayList<String> skuList, Map<String, String> maps, OnQuerySkuDetailsCallback finish) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    if (skuDetailsList.size() > 0) {
                        try {
                            JSONArray productList = new JSONArray();

                            for (int i = 0; i < skuDetailsList.size(); i++)
                            {
                                SkuDetails skuDetails = skuDetailsList.get(i);

                                JSONObject object = new JSONObject();
                                String productId = skuDetails.getSku();
                                String productPrice = skuDetails.getPrice();
                                String currencyCode = skuDetails.getPriceCurrencyCode();

                                if (maps.get(productId) != null)
                                    object.put("productId", maps.get(productId));
                                else
                                    object.put("productId", productId);
                                object.put("price", productPrice);
                                // strip the leading currency symbol
                                while (productPrice.length() > 0){
                                    // Characters are dropped from the front until the text starts
                                    // with a digit. For example, "US$4.99" becomes "4.99" and "HK$
                                    // 38.00" becomes "38.00", while "4,99 €" stays as it is. A
                                    // price with no digit shrinks to "".
                                    if(productPrice.matches("^[0-9]+.*"))
                                        break;
                                    else
                                        productPrice = productPrice.substring(1, productPrice.length());
                                }
                                object.put("priceAmount", productPrice);
                                object.put("currencyCode", currencyCode);

                                productList.put(object);
                            }
                            finish.OnQuerySkuDetailsSuccess(productList.toString());
                        } catch (JSONException e) {
                            finish.OnQuerySkuDetailsSuccess("[]");
                        }
                    } else {
                        finish.OnQuerySkuDetailsSuccess("[]");
                    }
                }
            }
        });
    }

    public void release() {}

    @Override
    public void destory(Context context) { }

    @Override
    public String getVersion() {return  Constants.CLIENT_VERSION; }
}
