// Stand-in for the Facebook SDK's AppEventsLogger: app events are not sent anywhere; each call
// writes one Log.i line with the tag "FacebookStandIn".
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;
import java.util.TreeMap;

/**
 * newLogger ignores its context and returns a fresh logger holding no state, and logPurchase only
 * logs, unlike the Facebook SDK, which also validates the amount and currency.
 */
public class AppEventsLogger {
    private static final String TAG = "FacebookStandIn";

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + (application == null ? "null" : application.getPackageName()));
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + format(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        String amount = purchaseAmount == null ? "null" : purchaseAmount.toPlainString();
        String code = currency == null ? "null" : currency.getCurrencyCode();
        Log.i(TAG, "logPurchase " + amount + " " + code);
    }

    // Keys in sorted order, e.g. "{currency=USD, value=0.99}".
    @SuppressWarnings("deprecation")
    private static String format(Bundle bundle) {
        Map<String, Object> sorted = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sorted.put(key, bundle.get(key));
            }
        }
        return sorted.toString();
    }
}
