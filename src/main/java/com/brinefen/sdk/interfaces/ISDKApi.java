/*
 * Declares the calls a game makes on the SDK. They cover start-up, login, logout and account
 * switch, payment and store queries, and reports of game data, stages and events. There are also
 * the contact and chat screens and getters for app, device and bind values.
 */
package com.brinefen.sdk.interfaces;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.OnQuerySkuDetailsCallback;
import com.brinefen.sdk.OnSwitchCallback;
import com.brinefen.sdk.PayCallback;
import com.brinefen.sdk.SDKInitCallback;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;

import java.util.ArrayList;

/**
 * What the game calls, through SDKLoader.instance().getSDK().
 */
public interface ISDKApi {
    int initialize(Activity activity, SDKInitCallback initCallback);

    void login(Activity activity, OnLoginCallback cb);

    void logout();

    void switchAccount(OnSwitchCallback cb);

    void pay(Context context, PayInfo payInfo, PayCallback cb);

    void querySkuDetailsAsync(Activity activity, ArrayList<String> products, OnQuerySkuDetailsCallback finish);

    void getCurrencyCode(Activity activity, String skuId, IFlashCallback finish);

    void getServerState(Activity activity, IFlashCallback cb);

    void submitGameData(GameData data, int submitType);

    void gameStage(int stage);

    void eventRecord(String eventName);

    void eventRecord(String eventName, Bundle parms);

    void showContact(String roleId, String roleName, String serverId);

    void showChat(String roleId, String roleName, String serverId, String serverName);

    String getAppId();

    String getAppKey();

    String getAppPrivateKey();

    int getAppChannel();

    String getImei();

    String getModel();

    String getOS();

    String getLanguage(Activity activity);

    /**
     * AccountTest expects these flags after a bind: an e-mail bind sets getIsBindEmail and
     * getIsBind, Facebook or Google sets only its own flag, and a Google switch clears the
     * Facebook flag.
     */
    Boolean getIsBind();

    Boolean getIsBindEmail();

    Boolean getIsBindGoogle();

    Boolean getIsBindFacebook();

    String getVersion();

    void destory(Context context);
}
