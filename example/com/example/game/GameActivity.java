/*
 * Example game screen that, on creation, initializes the SDK and then asks it to log in, printing
 * each callback's arguments to standard output. Both calls go to the one SDK object that SDKLoader
 * hands out, and initialize is called before login within the same onCreate.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.SDKInitCallback;
import com.brinefen.sdk.SDKLoader;

import java.util.ArrayList;

/**
 * The example game: SplashActivity starts it; it initializes the SDK and logs in, printing what
 * the SDK's callbacks get.
 */
public class GameActivity extends Activity {
    /**
     * Holds -1 until onCreate stores initialize's return value; being static, it outlives the
     * activity and can be read from outside it, as a test run would.
     */
    public static int initializeResult = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeResult = SDKLoader.instance().getSDK().initialize(this, new SDKInitCallback() {
            @Override
            public void onPromotionalPackages(ArrayList<String> packages) {
                System.out.println("game: promotional packages " + packages);
            }
        });
        System.out.println("game: initialize returned " + initializeResult);
        // Each callback method below only prints its arguments; none changes any state in this
        // activity.
        SDKLoader.instance().getSDK().login(this, new OnLoginCallback() {
            @Override
            public void onLoginSuccess(String data) {
                System.out.println("game: login success " + data);
            }

            @Override
            public void onLoginFailed(int code) {
                System.out.println("game: login failed " + code);
            }

            @Override
            public void onLogoutSuccess(String data) {
                System.out.println("game: logout");
            }

            @Override
            public void onHaveNewMessages() {
                System.out.println("game: new customer-service messages");
            }
        });
    }
}
