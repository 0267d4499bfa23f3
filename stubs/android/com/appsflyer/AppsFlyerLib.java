// Stand-in for the AppsFlyer SDK's AppsFlyerLib: nothing is sent anywhere; each call writes one
// Log.i line with the tag "AppsFlyerStandIn".
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Every method only logs: init ignores its listener and context, so unlike the AppsFlyer SDK no
 * conversion or attribution callback ever arrives.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStandIn";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.i(TAG, "init " + devKey);
        return this;
    }

    public void setImeiData(String imei) {
        Log.i(TAG, "setImeiData " + imei);
    }

    public void setAndroidIdData(String androidId) {
        Log.i(TAG, "setAndroidIdData " + androidId);
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId " + id);
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        Log.i(TAG, "setCustomerIdAndLogSession " + id);
    }

    public void start(Context context) {
        Log.i(TAG, "start " + (context == null ? "null" : context.getPackageName()));
    }

    // Keys in sorted order, e.g. "logEvent af_purchase {af_currency=USD, af_revenue=0.99}".
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> sorted = new TreeMap<>();
        if (eventValues != null) {
            sorted.putAll(eventValues);
        }
        Log.i(TAG, "logEvent " + eventName + " " + sorted);
    }
}
