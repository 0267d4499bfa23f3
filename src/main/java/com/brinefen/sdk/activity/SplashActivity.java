/*
 * Shows a splash image and obtains storage and phone-state permissions. It can also fetch the
 * screen orientation from YoFiSDK, then after a two-second delay it opens the activity class named
 * in this activity's manifest meta-data and finishes. Control runs from onCreate either to the
 * permission dialog and onRequestPermissionsResult or straight to setOrientation, then to
 * startTimer, whose worker thread posts message 0 to mHandler. The orientation field, read once at
 * creation, drives both the requested screen orientation and the bitmap shown. targetClassName is
 * read before any permission request, so it is set by the time the handler runs.
 */
package com.brinefen.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.YoFiSDK;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.notchlib.NotchScreenManager;
import com.brinefen.sdk.utils.ToastUtils;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private String targetClassName;
    private AssetManager assetManager=null;
    private static String[] PERMISSIONS_STORAGE = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    private ImageView iv;
    Bitmap portraitBitmap;//竖屏启动图片
    Bitmap landscapeBitmap;//横屏启动图片
    int orientation;//0 竖屏；1横屏；2从接口拿方向；
    /**
     * Bound to the looper of the thread that constructs the activity, and only message 0 is
     * handled. With no target configured it shows the check_splash string as a toast and stays on
     * screen; otherwise it starts the target class within this app's package and finishes.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Log.d(Constants.TAG,"targetClassName = "+targetClassName);
                    if(targetClassName.equals("empty")){
                        ToastUtils.show(SplashActivity.this,getResources().getString(getResources().getIdentifier("check_splash","string", getPackageName())));
                    }else{
                        Intent intent = new Intent();
                        intent.setClassName(SplashActivity.this, targetClassName);
                        startActivity(intent);
                        finish();
                    }

                    break;
            }
        }
    };



    /**
     * Returns the given activity's meta-data, or null if the component is not found; the bundle is
     * also null when the activity declares no meta-data.
     */
    private Bundle getActivityMetaDataBundle(PackageManager pm, ComponentName componentName) {
        ActivityInfo activityInfo;
        try {
            activityInfo = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            return activityInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getMetaDataBundle", e.getMessage(), e);
            return null;
        }
    }

    private String getMetaDataStringFromActivity(String key, String defaultValue) {
        Bundle metaDataBundle = getActivityMetaDataBundle(getPackageManager(), getComponentName());

        // Falls back to defaultValue when there is no bundle or the key is absent; the caller
        // passes "empty", which the handler treats as no target.
        if(metaDataBundle != null && metaDataBundle.containsKey(key)) {
            return metaDataBundle.getString(key);
        } else {
            return defaultValue;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientation=YoFiSDK.getOriention(this);
        if (orientation == 0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if (orientation == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(getResources().getIdentifier("splash","layout", getPackageName()));
        iv= findViewById(getResources().getIdentifier("splash_imageview","id", getPackageName()));
        assetManager= getAssets();
        // If the portrait asset fails to open, the landscape one is not loaded either, and the
        // null bitmaps leave the image view empty.
        try {
            InputStream portrait = assetManager.open("splash_image/splash.png");
            portraitBitmap = BitmapFactory.decodeStream(portrait);
            portrait.close();
            InputStream landscape = assetManager.open("splash_image/splash_land.jpg");
            landscapeBitmap = BitmapFactory.decodeStream(landscape);
            landscape.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        setBitmap();
        targetClassName= getMetaDataStringFromActivity(Constants.MAIN_ACTIVITY,"empty");
        // Runtime checks run only above API 21. If any of the three permissions is missing, all
        // three are requested together and the flow resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SplashActivity.this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
            } else {
                setOrientation();
            }
        }else{
            setOrientation();
        }

        NotchScreenManager.getInstance().setDisplayInNotch(this);
    }

    private void setOrientation() {
        // Value 2 defers to YoFiSDK.getOrientation; on success the returned string is parsed and
        // saved. The timer starts whether the call succeeds or fails, so the splash always
        // advances, and the screen orientation already requested is not changed here.
        if (orientation==2){
            YoFiSDK.getOrientation(this, new IFlashCallback(){

                @Override
                public void onSuccess(String data) {
                    YoFiSDK.saveOrientation(Integer.parseInt(data),SplashActivity.this);
                    startTimer();
                }

                @Override
                public void onFailed(int code) {
                    startTimer();
                }
            });
        }else {
            startTimer();
        }
    }

    private void startTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sleeps 2000 ms off the main thread, then hands control back through
                    // mHandler.
                    Thread.currentThread().sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        }).start();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    private static int REQUEST_PERMISSION_CODE = 1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Any single denial kills the whole process. An empty result array, which the platform
            // reports for a cancelled request, passes the loop and proceeds.
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    Log.d("YoFiSdk-log", "android.os.Process.killProcess");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
            }
            setOrientation();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is answered with false and never reaches super; other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    private void setBitmap(){
        // Same mapping as the requested orientation: only 0 shows the portrait image, so 2 also
        // uses the landscape one.
        if (orientation == 0){
            iv.setImageBitmap(portraitBitmap);
        }else if (orientation == 1){
            iv.setImageBitmap(landscapeBitmap);
        }else{
            iv.setImageBitmap(landscapeBitmap);
        }
    }
}
