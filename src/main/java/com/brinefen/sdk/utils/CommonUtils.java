/*
 * Keeps one process-wide instance, created on the first call to instance(). The application
 * context set by init serves the network and device-id methods, while the other methods use the
 * context passed to them. getSign builds the request signature from the parameters and the app key
 * of YoFiSdkImp, and md5 produces the digest.
 */
package com.brinefen.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Device, app and signing helpers. init must run before isNetWorkActive and getIMEI.
 */
public class CommonUtils {
    private static CommonUtils instance;
    private Context context;

    public static synchronized CommonUtils instance() {
        if (instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeping the application context instead of the caller's lets the singleton outlive an
        // activity without holding on to it.
        this.context = context.getApplicationContext();
    }

    /**
     * Throws NullPointerException when init has not run, since context is still null.
     */
    public boolean isNetWorkActive() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, reads as false.
        return info != null && info.isConnected();
    }

    /**
     * The Android id, or where there is none a random id kept in the app's preferences, so the
     * same device always gives the same id.
     */
    public String getUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An id of null or "" falls back to the id stored in preferences.
        if (id == null || id.length() == 0) {
            SharedPreferences prefs = context.getSharedPreferences("YoFiDevice", Context.MODE_PRIVATE);
            id = prefs.getString("uuid", null);
            if (id == null) {
                // Created once and written with the synchronous commit, so later calls read back
                // this same value instead of making a new one.
                id = UUID.randomUUID().toString();
                prefs.edit().putString("uuid", id).commit();
            }
        }
        return id;
    }

    /**
     * "" where the system gives no device id, as it does for apps from Android 10 on.
     */
    public String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei != null ? imei : "";
        } catch (Exception e) {
            return "";
        }
    }

    public String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public String getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // The int versionCode becomes text, e.g. 24 gives "24"; the result is "" when the package
        // info can't be read.
        return info != null ? String.valueOf(info.versionCode) : "";
    }

    /**
     * The text of a server error code: its error_code_<code> string, or error_code_other with the
     * code where the app has no string for that code.
     */
    public String getErrorText(Context context, int code) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no string of that name exists, e.g. code 9999 with no
        // error_code_9999 string.
        int id = res.getIdentifier("error_code_" + code, "string", context.getPackageName());
        if (id == 0) {
            // The code is the format argument of error_code_other.
            return res.getString(res.getIdentifier("error_code_other", "string", context.getPackageName()), code);
        }
        return res.getString(id);
    }

    private PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * md5 of the parameters sorted by name as "name=value" joined by "&", followed by the app key.
     */
    public String getSign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders the keys in String order and the sign key is skipped, so {b=2, sign=x,
        // a=1} becomes "a=1&b=2". The app key is then appended with no separator.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (entry.getKey().equals(Constants.SIGN_NAME)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return md5(sb + YoFiSdkImp.instance().getAppKey());
    }

    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as two lowercase hex digits of its unsigned value, so -1
                // gives "ff" and the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public boolean isEmailValid(String email) {
        // null is rejected before the text is matched against the platform's e-mail pattern.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
