/*
 * Sends HTTP requests through one shared OkHttp client and returns results on the Android main
 * thread. The public methods build a GET with no headers, a form POST, an empty POST with headers
 * taken from an Activity, or a JSON POST. Every one of them ends in requestNetWork, which calls
 * onLoadingBefore on the caller's thread and enqueues the call. It then posts onFailure, onSuccess
 * or onError to a main-looper Handler. The form and JSON builders read the app id, language,
 * device id, channel and main activity from the YoFiSdkImp singleton each time they run.
 */
package com.brinefen.sdk.imp.middle.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.utils.CommonUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * PostWithJson bodies use this media type, with the charset declared as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient mOkHttpClient;
    /**
     * volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a partly built instance.
     */
    private static volatile HttpUtils instance;
    private Handler mHandler;

    private HttpUtils(){

        // Connect and read time out after 10 seconds and write after 30. A call that stalls past
        // these limits reaches the callback's onFailure with an IOException.
        mOkHttpClient = new OkHttpClient()
        .newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build();

        // Callbacks are posted to the main looper, so callers can touch views from them while the
        // network work stays on OkHttp's threads.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static HttpUtils getInstance(){

        if (instance == null){
            synchronized (HttpUtils.class){

                // The second check inside the lock stops two threads that both passed the first
                // check from building two clients.
                if (instance == null){
                    instance = new HttpUtils();
                }
            }
        }

        return instance;
    }

    //get
    public void Get(String url, final MyCallBack callBack){

        // Unlike the POST builders, a GET carries no client or language headers.
        Request request = bulidRequestForGet(url);
        requestNetWork(request, callBack);
    }

    public void PostWithFormData(String url, Map<String, String> form, final MyCallBack callBack){

        // Whether the accessToken header is added depends on whether the form holds a non-empty
        // accessToken entry.
        Request request = bulidRequestForPostByForm(url,form);
        requestNetWork(request, callBack);
    }

    /**
     * Takes the app id and channel from the Activity's meta-data instead of from YoFiSdkImp, and
     * posts an empty form body.
     */
    public void PostWithFromData(Activity activity, String url, final MyCallBack callBack){

        //语种
        Locale locale = activity.getResources().getConfiguration().locale;
        // Locale.toString appends a script as "_#Hans", for example zh_CN_#Hans, which is why the
        // check looks for that text. A bare "zh" with no country does not start with "zh_", so it
        // is sent unchanged.
        String language = locale.toString();
        // Chinese with the Hans script and zh_CN are sent as zh_CN, every other Chinese locale as
        // zh_TW. For example, zh_HK becomes zh_TW, while en_US is sent unchanged.
        if(language.startsWith("zh_")) {
            if(language.contains("#Hans")) {
                language = "zh_CN";
            }else if(language.equals("zh_CN")) {
                language = "zh_CN";
            }else {
                language = "zh_TW";
            }
        }else {
            language = locale.toString();
        }
        Bundle appInfoData = null;
        String yofiAppId = "";
        int yofiChannelId = 0;
        String packName = activity.getPackageName();
        try {
            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(packName, PackageManager.GET_META_DATA);
            // metaData is null when the app declares no meta-data. The empty Bundle then lets both
            // reads fall back to their defaults.
            appInfoData = appInfo.metaData != null ? appInfo.metaData : new Bundle();
            // A missing key gives 0 or "" here, sent as the yofiChannelId or clientId header.
            yofiChannelId = appInfoData.getInt(Constants.YOFI_CHANNEL);
            yofiAppId = appInfoData.getString(Constants.YOFI_APPID, "").trim();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String yofiDeviceId = "";
        try {
            // If reading the device id throws, the yofiDeviceId header is sent as an empty string.
            yofiDeviceId = CommonUtils.instance().getUniqueID(activity);
        }catch (Exception e){
            // 获取失败时使用空设备ID
        }

        // OkHttp needs a body for POST, so an empty form is supplied.
        FormBody body = new FormBody.Builder().build();

        Request request = new Request.Builder().url(url)
                .addHeader("clientId", yofiAppId) //clientId
                .addHeader("Accept-Language",language)
                .addHeader("yofiDeviceId", yofiDeviceId) //设备ID
                .addHeader("yofiSystem",Constants.SYSTEM_TYPE.ANDROID.getValue() + "") //操作系统类型
                .addHeader("yofiSdkVersion",Constants.CLIENT_VERSION) //SDK版本
                .addHeader("yofiVersion", CommonUtils.instance().getAppVersionName(activity)) //版本号
                .addHeader("yofiChannelId", yofiChannelId + "") //渠道ID
                .addHeader("yofiPackageName", activity.getPackageName()) //应用的包名
                .post(body)
                .build();

        requestNetWork(request, callBack);
    }

    //post json
    public void PostWithJson(String url, String json, final MyCallBack callBack) {

        Request request = bulidRequestForPostByJson(url, json);

        requestNetWork(request, callBack);
    }


    /**
     * Parses the body only to find a top-level accessToken and copy it into a header. The body is
     * sent unchanged in every branch. For example, {"accessToken":"abc"} adds the header
     * accessToken: abc.
     */
    private Request bulidRequestForPostByJson(String url, String json){

        RequestBody requestBody = RequestBody.create(JSON, json);

        String clientID = YoFiSdkImp.instance().getAppId();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.has("accessToken")){
                String access_token = jsonObject.getString("accessToken");
                return new Request.Builder().url(url)
                        .addHeader("clientId", clientID)
                        .addHeader("accessToken", access_token)
                        .addHeader("Accept-Language",YoFiSdkImp.instance().getLanguage())
                        .post(requestBody)
                        .build();
            }else {
                return new Request.Builder().url(url)
                        .addHeader("clientId", clientID)
                        .addHeader("Accept-Language",YoFiSdkImp.instance().getLanguage())
                        .post(requestBody)
                        .build();
            }
        } catch (JSONException e) {
            // If the text is not a JSON object, the request still goes out, with only the clientId
            // and language headers.
            return new Request.Builder().url(url)
                    .addHeader("clientId", clientID)
                    .addHeader("Accept-Language",YoFiSdkImp.instance().getLanguage())
                    .post(requestBody)
                    .build();
        }


    }

    /**
     * A null form gives an empty body and the headers without a token.
     */
    private Request bulidRequestForPostByForm(String url, Map<String, String> form){

        FormBody.Builder formBuilder = new FormBody.Builder();
        if (form != null){
            //遍历表单参数
            for (Map.Entry<String,String> entry : form.entrySet()) {
                formBuilder.add(entry.getKey(),entry.getValue());
            }
        }

        FormBody body = formBuilder.build();

        // A form of {accessToken=""} takes the branch without the token header, just as a form
        // with no accessToken key does.
        String accessToken = form != null ? form.get("accessToken") : null;
        if (accessToken != null && accessToken.length() > 0){

            return new Request.Builder().url(url)
                    .addHeader("clientId", YoFiSdkImp.instance().getAppId()) //clientId
                    .addHeader("accessToken", accessToken) //用户token
                    .addHeader("Accept-Language",YoFiSdkImp.instance().getLanguage())
                    .addHeader("yofiDeviceId", YoFiSdkImp.instance().getImei()) //设备ID
                    .addHeader("yofiSystem", Constants.SYSTEM_TYPE.ANDROID.getValue() + "") //操作系统类型
                    .addHeader("yofiSdkVersion", Constants.CLIENT_VERSION) //SDK版本
                    .addHeader("yofiVersion",  CommonUtils.instance().getAppVersionName(YoFiSdkImp.instance().getMainActivity())) //游戏版本号
                    .addHeader("yofiChannelId", YoFiSdkImp.instance().getAppChannel() + "") //渠道ID
                    .addHeader("yofiPackageName", YoFiSdkImp.instance().getMainActivity().getPackageName()) //应用的包名
                    .post(body)
                    .build();
        }else {
            // Sends the same headers as the token branch except accessToken. Only the order of
            // headers differs, which does not change their meaning.
            return new Request.Builder().url(url)
                    .addHeader("clientId", YoFiSdkImp.instance().getAppId()) //clientId
                    .addHeader("yofiDeviceId", YoFiSdkImp.instance().getImei()) //设备ID
                    .addHeader("yofiSystem", Constants.SYSTEM_TYPE.ANDROID.getValue() + "") //操作系统类型
                    .addHeader("yofiSdkVersion", Constants.CLIENT_VERSION) //SDK版本
                    .addHeader("yofiVersion",  CommonUtils.instance().getAppVersionName(YoFiSdkImp.instance().getMainActivity())) //游戏版本号
                    .addHeader("yofiChannelId", YoFiSdkImp.instance().getAppChannel() + "") //渠道ID
                    .addHeader("yofiPackageName", YoFiSdkImp.instance().getMainActivity().getPackageName()) //应用的包名
                    .addHeader("Accept-Language",YoFiSdkImp.instance().getLanguage())
                    .post(body)
                    .build();
        }
    }

    private Request bulidRequestForGet(String url){
        return new Request.Builder().url(url)
                .get()
                .build();
    }

    //request net work
    private void requestNetWork(Request request, final MyCallBack callBack){

        // This runs synchronously on the caller's thread before the call is queued.
        callBack.onLoadingBefore(request);

        Call call = mOkHttpClient.newCall(request);
        // enqueue runs the call on OkHttp's dispatcher threads, so this method returns before any
        // result arrives.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Gets the built request and the IOException, which covers timeouts and
                        // connection failures.
                        callBack.onFailure(request,e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // string() does blocking IO and consumes the body, so it is read here on the
                // background thread. onError later gets a Response whose body has already been
                // read.
                final String responseBody = response.body().string();
                // isSuccessful is true for status codes 200 to 299, so any other code goes to
                // onError.
                if (response.isSuccessful()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            callBack.onSuccess(responseBody);
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onError(response);
                        }
                    });
                }
            }
        });

    }
}
