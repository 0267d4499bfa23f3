// Stand-in for the Facebook SDK's LoginManager: sign-in is not rebuilt. A sign-in signs in a
// stand-in user and posts a token made for it ("fb-" + user id) to the last registered callback
// on the main looper. The user stays signed in until logOut(); the next sign-in makes a new user.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static int userCounter = 0;
    private static String currentUserId = null;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String token;
        FacebookCallback<LoginResult> target;
        synchronized (this) {
            if (currentUserId == null) {
                userCounter++;
                currentUserId = userCounter + "-" + UUID.randomUUID().toString().substring(0, 8);
            }
            token = "fb-" + currentUserId;
            target = callback;
        }
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(new LoginResult(new AccessToken(token))));
    }

    public synchronized void logOut() {
        currentUserId = null;
    }
}
