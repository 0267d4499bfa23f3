/*
 * Robolectric tests of SDK start-up. They cover the splash screen's orientation choice, its
 * permission handling and its hand-off to the game, and initialize with its one-time setup. They
 * also cover the update prompts that hold login back, the server-state and init-parameter answers,
 * the language sent with requests, and the update and pop screens hosted by ContainerActivity.
 * Server answers are switched with StandInServer.setting, and each test that changes one restores
 * it in a finally block so later tests see the default. The splash helper delivers a chosen
 * permission result by hand, and container builds a ContainerActivity from function-code extras.
 */
package com.brinefen.sdk;

import static standin.StandInServer.lastRequest;
import static standin.StandInServer.requests;
import static standin.StandInServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import com.brinefen.sdk.activity.AdaContainerActivity;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.activity.SplashActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.web.WebResult;
import com.example.game.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public class LaunchTest extends SdkTestBase {

    /** Splash: granted, it keeps the server's orientation and starts the game. */
    @Test
    public void splashTakesTheServersOrientationAndStartsTheGame() throws Exception {
        // Orientation 0 from the server; the finally block below restores 1.
        setting("orientation", "0");
        try {
            int asked = requests("gameConfig/getOrientation").size();
            Activity splash = splash(PackageManager.PERMISSION_GRANTED);
            assertEquals(160, imageWidth(splash));
            // Once permissions are granted, the splash starts the game activity and finishes.
            assertTrue(next(splash) instanceof GameActivity);
            assertTrue(splash.isFinishing());
            // Exactly one orientation request was made for this start.
            assertEquals(asked + 1, requests("gameConfig/getOrientation").size());
            // The server's value is kept: a container opened afterwards requests portrait.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, container(Constants.FUNC_CODE_POP, 0, null).getRequestedOrientation());
        } finally {
            setting("orientation", "1");
        }
    }

    /** Portrait: no server ask; no game path: toast, and the splash stays. */
    @Test
    public void portraitSplashWithoutGamePathShowsCheckSplashAndStays() throws Exception {
        // The mutable package info lets the test rewrite manifest meta-data before the splash
        // reads it.
        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        // Manifest orientation 0, so the splash chooses portrait without asking the server.
        info.applicationInfo.metaData.putInt("YOFI_ORIENTATION", 0);
        for (ActivityInfo activity : info.activities) {
            if (activity.name.equals(SplashActivity.class.getName())) {
                // Without the main-activity entry on the splash, the SDK has no game activity to
                // start.
                activity.metaData.remove(Constants.MAIN_ACTIVITY);
            }
        }
        int asked = requests("gameConfig/getOrientation").size();
        Activity splash = splash(PackageManager.PERMISSION_GRANTED);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        assertEquals(90, imageWidth(splash));
        // The check_splash toast is the only outcome: the splash does not finish and starts
        // nothing.
        await(() -> string(splash, "check_splash").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(asked, requests("gameConfig/getOrientation").size());
    }

    /** Without manifest meta-data, a saved "ask the server" still asks and starts the game. */
    @Test
    public void splashWithoutMetaDataAsksTheServerAndStartsTheGame() throws Exception {
        // Saved orientation 2 with all application meta-data removed; the splash still asks the
        // server.
        YoFiSDK.saveOrientation(2, game);
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;
        int asked = requests("gameConfig/getOrientation").size();
        Activity splash = splash(PackageManager.PERMISSION_GRANTED);
        assertTrue(next(splash) instanceof GameActivity);
        assertEquals(asked + 1, requests("gameConfig/getOrientation").size());
    }

    /** Refusing a permission ends the process. */
    @Test
    public void refusedPermissionKillsTheProcess() throws Exception {
        // Denied results are delivered without granting anything.
        splash(PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** initialize keeps the settings and sets everything up. */
    @Test
    public void initializeSetsUpTheSdk() throws Exception {
        // Baselines for the reports. They are sent in the background after initialize returns, so
        // the test waits for the counts to grow.
        int models = requests("report/deviceModel").size();
        int updates = requests("gameConfig/update").size();
        assertEquals(0, initialize());
        assertEquals("example-app", sdk.getAppId());
        assertEquals("example-app-key", sdk.getAppKey());
        assertEquals(1, sdk.getAppChannel());
        assertEquals(game.getPackageName(), YoFiSdkImp.instance().getPackageName());
        // initialize creates the chat database.
        assertTrue(game.getDatabasePath("chat.db").exists());
        await(() -> requests("report/deviceModel").size() > models
                && requests("gameConfig/update").size() > updates);
        assertEquals(Build.MODEL, lastRequest("report/deviceModel").get("model"));
        assertEquals(sdk.getImei(), lastRequest("report/deviceModel").get("deviceId"));
        // Each setup writes a line under its own log tag; these lines show that billing, app
        // activation and the attribution start all ran.
        assertTrue(logs("yofisdk").contains("Init success,The BillingClient is ready"));
        assertTrue(logs("FacebookStandIn").contains("activateApp " + game.getPackageName()));
        assertTrue(logs("AppsFlyerStandIn").containsAll(Arrays.asList("init example-af-dev-key", "start " + game.getPackageName())));
    }

    /** Offline initialize fails and can be retried; later calls set up nothing. */
    @Test
    public void offlineInitializeCanBeRetriedAndSetsUpOnce() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, initialize returns the NETWORK_NOT_ALLOWED code.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(WebResult.NETWORK_NOT_ALLOWED.code, initialize());
        // Login after the failed initialize fails at once instead of opening the login screen.
        sdk.login(game, loginCallback);
        assertEquals("failed 64532", last(loginEvents));
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, a retry returns 0. A second call also returns 0 but sets up
        // nothing more, so the activation line is logged only once.
        assertEquals(0, initialize());
        assertEquals(0, initialize());
        assertEquals(1, logs("FacebookStandIn").size());
        sdk.login(game, loginCallback);
        // Login now opens the login container.
        assertTrue(next(game) instanceof AdaContainerActivity);
    }

    /** need 1: login waits for the prompt; cancel lets it through. */
    @Test
    public void optionalUpdatePromptBlocksLoginUntilCancelled() throws Exception {
        // update.need 1 shows a prompt whose positive button reads update_now.
        AlertDialog dialog = prompt("1");
        assertEquals(string(game, "update_now"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // While the prompt is showing, login starts nothing and reports nothing.
        sdk.login(game, loginCallback);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(loginEvents.isEmpty());
        // Cancelling dismisses the prompt once the looper has run; login then goes ahead.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        sdk.login(game, loginCallback);
        assertTrue(next(game) instanceof AdaContainerActivity);
    }

    /** need 2: update now opens the url; the prompt comes back, login waits. */
    @Test
    public void forcedUpdatePromptComesBackAfterUpdateNow() throws Exception {
        AlertDialog dialog = prompt("2");
        // update.need 2 hides the cancel button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Update now sends an ACTION_VIEW intent for the download URL.
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(URL, store.getDataString());
        // A new dialog replaces the old one and is showing, so the prompt cannot be left and login
        // stays blocked.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        sdk.login(game, loginCallback);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** getServerState gives the server's state. */
    @Test
    public void serverStateIsTheServers() throws Exception {
        // State 3 on the server; the finally block restores 1.
        setting("state", "3");
        try {
            initialize();
            // The answer is a success carrying the server's JSON with its state.
            assertEquals("success {\"code\":0,\"state\":3}", serverState());
        } finally {
            setting("state", "1");
        }
    }

    /** A failed state request gives state 0. */
    @Test
    public void failedServerStateRequestGivesStateZero() throws Exception {
        initialize();
        // When the request itself fails, the answer is still a success, with state 0.
        offline(() -> assertEquals("success {\"code\":0,\"state\":0}", serverState()));
    }

    /** With the network down, getServerState and getInitParams answer once, with the failure. */
    @Test
    public void networkDownStateAndInitParamsFailOnce() throws Exception {
        initialize();
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives onFailed with the NETWORK_NOT_ALLOWED code instead of the
        // state-0 success.
        shadowOf(cm).setActiveNetworkInfo(null);
        String failed = "failed " + WebResult.NETWORK_NOT_ALLOWED.code;
        assertEquals(failed, serverState());
        List<String> got = new ArrayList<>();
        YoFiSdkImp.instance().getInitParams(flash(got));
        awaitRequests();
        // Exactly one failure is answered, with nothing further after it.
        assertEquals(Arrays.asList(failed), got);
    }

    /** Chinese locales are sent as zh_CN (Hans, zh_CN) or zh_TW. */
    @Test
    public void chineseLocalesAreSentAsZhCnOrZhTw() throws Exception {
        // Simplified Chinese for China, written with the script subtag.
        RuntimeEnvironment.setQualifiers("b+zh+Hans+CN");
        int models = requests("report/deviceModel").size();
        initialize();
        await(() -> requests("report/deviceModel").size() > models);
        // The device report and the orientation request both carry zh_CN.
        assertEquals("zh_CN", lastRequest("report/deviceModel").get("Accept-Language"));
        assertEquals("zh_CN", orientationLanguage());
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("zh_CN", orientationLanguage());
        RuntimeEnvironment.setQualifiers("zh-rHK");
        // Chinese for Hong Kong is sent as zh_TW.
        assertEquals("zh_TW", orientationLanguage());
    }

    /** CheckUpdateView, NOTPOSSIBLE: update now opens the url, cancel closes. */
    @Test
    public void checkUpdateViewOpensTheUrlOrCloses() throws Exception {
        initialize();
        // Update type NOTPOSSIBLE, with the download URL.
        Activity view = container(Constants.FUNC_CODE_CHECK_UPDATE, Constants.UPDATE_TYPE.NOTPOSSIBLE.getValue(), URL);
        assertEquals(string(view, "title_prompt"), text(view, "tv_title"));
        assertEquals(string(view, "new_version_found"), text(view, "tv_content"));
        assertEquals(string(view, "update_now"), text(view, "btn_update"));
        click(view, "btn_update");
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(URL, store.getDataString());
        // Update now leaves the view open; only cancel finishes it.
        assertFalse(view.isFinishing());
        click(view, "btn_cancel");
        assertTrue(view.isFinishing());
    }

    /** CheckUpdateView, POSSIBLE: no cancel, back stays. */
    @Test
    public void forcedCheckUpdateViewCannotBeLeft() throws Exception {
        // Update type POSSIBLE hides cancel, and back does not finish the view.
        Activity view = container(Constants.FUNC_CODE_CHECK_UPDATE, Constants.UPDATE_TYPE.POSSIBLE.getValue(), URL);
        assertEquals(View.GONE, view(view, "btn_cancel").getVisibility());
        view.onBackPressed();
        assertFalse(view.isFinishing());
    }

    /** PopView's close button finishes it. */
    @Test
    public void popViewClosesOnItsButton() throws Exception {
        Activity pop = container(Constants.FUNC_CODE_POP, 0, null);
        click(pop, "btn_close");
        assertTrue(pop.isFinishing());
    }

    /**
     * Download URL given to the update screens and expected in their ACTION_VIEW intents.
     */
    private static final String URL = "https://play.google.com/store/apps/details?id=com.example.game";

    /**
     * Builds the splash, takes the permission request it made on creation, and answers every
     * requested permission with result. For a grant, the permissions are also granted on the
     * application, so later permission checks agree with the delivered result.
     */
    private Activity splash(int result) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Drops any intent started during setup, so next(splash) sees only what follows the
        // permission result.
        shadowOf(splash).getNextStartedActivity();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return splash;
    }

    private static int imageWidth(Activity splash) {
        // Width of the bitmap the splash image view shows; the splash tests compare it to tell
        // which image was set.
        return ((BitmapDrawable) ((ImageView) view(splash, "splash_imageview")).getDrawable()).getBitmap().getWidth();
    }

    /**
     * Builds a ContainerActivity with the function code, update type and URL extras it reads.
     */
    private ContainerActivity container(int code, int updateType, String url) {
        Intent intent = new Intent(game, ContainerActivity.class).putExtra(Constants.FUNCTION_CODE, code)
                .putExtra(Constants.UPDATE_TYPE_KEY, updateType).putExtra(Constants.DOWNLOAD_URL, url);
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /**
     * Initializes with the given update.need and waits for the update dialog. The setting goes
     * back to 0 before returning, even if the wait throws.
     */
    private AlertDialog prompt(String need) throws Exception {
        setting("update.need", need);
        try {
            initialize();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            setting("update.need", "0");
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What getServerState answers, every answer joined by " | ". */
    private String serverState() throws Exception {
        // Joining with " | " makes a second answer visible in the compared string.
        List<String> got = new ArrayList<>();
        sdk.getServerState(game, flash(got));
        await(() -> !got.isEmpty());
        awaitRequests();
        return String.join(" | ", got);
    }

    private String orientationLanguage() throws Exception {
        int asked = requests("gameConfig/getOrientation").size();
        // The callback ignores the answer; only the request's Accept-Language field is read.
        YoFiSDK.getOrientation(game, new IFlashCallback() {
            public void onSuccess(String data) { }
            public void onFailed(int code) { }
        });
        await(() -> requests("gameConfig/getOrientation").size() > asked);
        return lastRequest("gameConfig/getOrientation").get("Accept-Language");
    }
}
