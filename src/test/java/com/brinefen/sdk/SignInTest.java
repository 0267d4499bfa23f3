/*
 * Drives login, registration, password reset, saved-login sign-in and the session poll. Tests fill
 * the login form and its follow-on screens by view name, then check login outcomes in the
 * inherited loginEvents, requests recorded by StandInServer, and what UserManager keeps. relaunch
 * models the next start: it builds a new YoFiSdkImp, reloads sdk from SDKLoader and initializes
 * again. autoLogin walks the saved-login path, where the LogingView screen finishes with 1801 and
 * its result is handed back to the login screen. register and recorder create accounts through
 * WebAPI directly, so form tests can begin with an existing account.
 */
package com.brinefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.web.WebAPICallback;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

public class SignInTest extends SdkTestBase {

    /** Login before initialize is refused with 64532 and opens nothing. */
    @Test
    public void loginBeforeInitializeIsRefused() {
        // Without initialize, login fails at once with 64532 and starts no activity.
        sdk.login(game, loginCallback);
        assertEquals("failed 64532", last(loginEvents));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** A registered e-mail signs in, is kept encrypted, and the form closes. */
    @Test
    public void emailLoginSignsInAndKeepsCredentials() throws Exception {
        initialize();
        // The account is created through WebAPI, so this test exercises only the login form.
        String email = register("e" + System.nanoTime() + "@example.com", "secret1");
        Activity login = openLogin();
        assertEquals(View.VISIBLE, view(login, "layout_main").getVisibility());
        type(login, "email_edit", email);
        type(login, "password_edit", "secret1");
        click(login, "login_button");
        JSONObject data = success();
        assertEquals(0, data.getInt("code"));
        assertFalse(data.getBoolean("isGuest"));
        // The welcome toast uses the part of the e-mail before '@'.
        assertEquals("Welcome back, " + email.substring(0, email.indexOf('@')), ShadowToast.getTextOfLatestToast());
        assertEquals(email, UserManager.instance().getDefaultUser());
        assertEquals("secret1", UserManager.instance().getPassword());
        // The LittleSDKUser preferences hold neither the e-mail nor the password as plain text,
        // while UserManager still returns both.
        String stored = game.getSharedPreferences("LittleSDKUser", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains(email) || stored.contains("secret1"));
        assertTrue(login.isFinishing());
    }

    /** A bad e-mail or a short password is shown and never reaches the server. */
    @Test
    public void loginFormChecksInputBeforeTheServer() throws Exception {
        Activity login = openLogin();
        // The count is taken before the bad inputs; it must be unchanged after both refusals.
        int sent = StandInServer.requests("player/login").size();
        type(login, "email_edit", "not-an-email");
        type(login, "password_edit", "secret1");
        click(login, "login_button");
        assertEquals(string(login, "please_enter_the_correct_email"), text(login, "error_textview"));
        type(login, "email_edit", "a@example.com");
        type(login, "password_edit", "12345");
        click(login, "login_button");
        // A short password's error adds the enter_6_to_20 text in parentheses.
        assertEquals(string(login, "please_enter_the_correct_password") + "(" + string(login, "enter_6_to_20") + ")",
                text(login, "error_textview"));
        assertEquals(sent, StandInServer.requests("player/login").size());
        assertFalse(login.isFinishing());
    }

    /** A code the app has no text for, or a reply without a code, fails the login. */
    @Test
    public void unknownOrMissingReplyCodeFailsTheLoginWithItsText() throws Exception {
        Activity login = openLogin();
        type(login, "email_edit", "u@example.com");
        type(login, "password_edit", "secret1");
        // With the server answering this body, an unknown code 4321 fails the login with 4321. The
        // form shows error_code_other formatted with that code.
        answering("{\"code\":4321,\"msg\":\"banned\",\"data\":{}}", () -> {
            click(login, "login_button");
            assertEquals("failed 4321", awaitLogin("failed"));
        });
        assertEquals(String.format(string(login, "error_code_other"), 4321), text(login, "error_textview"));
        loginEvents.clear();
        // A reply without a code fails with code 1 and shows error_code_1.
        answering("{\"msg\":\"ok\",\"data\":{\"accessToken\":\"t\"}}", () -> {
            click(login, "login_button");
            assertEquals("failed 1", awaitLogin("failed"));
        });
        assertEquals(string(login, "error_code_1"), text(login, "error_textview"));
    }

    /** A saved e-mail without its password shows the form, not the auto-login. */
    @Test
    public void savedEmailWithoutPasswordShowsTheForm() throws Exception {
        initialize();
        // An e-mail saved with an empty password shows the form with the e-mail filled in and
        // starts no saved-login screen.
        UserManager.instance().saveUserInfo("s@example.com", "", "s", Constants.LOGIN_TYPE.EMAIL.getValue());
        sdk.login(game, loginCallback);
        Activity login = next(game);
        assertEquals(View.VISIBLE, view(login, "layout_main").getVisibility());
        assertEquals("s@example.com", text(login, "email_edit"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** put keeps a record under that name in the login file, its password encrypted. */
    @Test
    public void putKeepsARecordPerName() throws Exception {
        initialize();
        // put stores a JSON record under the given name, with a positive logintime and without the
        // plain password.
        UserManager.instance().put("k@example.com", "secret1");
        String record = game.getSharedPreferences("LittleSDKUser", Context.MODE_PRIVATE).getString("k@example.com", "{}");
        assertTrue(new JSONObject(record).getLong("logintime") > 0);
        assertFalse(record.contains("secret1"));
    }

    /** The guest button shows unless IS_SHOW_GUEST is false. */
    @Test
    public void guestButtonHiddenOnlyWhenTurnedOff() throws Exception {
        assertEquals(View.VISIBLE, view(openLogin(), "guest_layout").getVisibility());
        // Setting IS_SHOW_GUEST to false in the package metadata hides guest_layout on the next
        // login form.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putBoolean("IS_SHOW_GUEST", false);
        sdk.login(game, loginCallback);
        assertEquals(View.GONE, view(next(game), "guest_layout").getVisibility());
    }

    /** A guest signs in by device id and the same device gets the same account next time. */
    @Test
    public void guestSignsInByDeviceAndGetsTheSameAccountAgain() throws Exception {
        signInAsGuest();
        assertTrue(success().getBoolean("isGuest"));
        String welcome = ShadowToast.getTextOfLatestToast();
        // After a new start the guest signs in again. The same welcome toast shows that the device
        // got the same account.
        relaunch();
        sdk.login(game, loginCallback);
        click(next(game), "guest_button");
        assertTrue(success().getBoolean("isGuest"));
        assertEquals(welcome, ShadowToast.getTextOfLatestToast());
    }

    /** Facebook signs in through the stand-in, then the next launch uses its saved token. */
    @Test
    public void facebookSignsInAndNextLaunchUsesTheSavedToken() throws Exception {
        click(openLogin(), "facebook_button");
        JSONObject first = success();
        // Facebook login sends loginType "6", and the returned access token is saved as the
        // Facebook token.
        assertEquals("6", StandInServer.lastRequest("player/login").get("loginType"));
        assertEquals(first.getString("accessToken"), UserManager.instance().getFToken());
        int logins = StandInServer.requests("player/login").size();
        int tokenLogins = StandInServer.requests("player/tokenLogin").size();

        // On the next start the saved token is used: one more tokenLogin request and no new
        // player/login request.
        relaunch();
        autoLogin();
        assertEquals(success().getString("accessToken"), UserManager.instance().getFToken());
        assertEquals(tokenLogins + 1, StandInServer.requests("player/tokenLogin").size());
        assertEquals(logins, StandInServer.requests("player/login").size());
    }

    /** Google signs in through the sign-in intent; from the form a saved token uses tokenLogin. */
    @Test
    public void googleSignsInThroughTheIntentThenByTheSavedToken() throws Exception {
        Activity login = openLogin();
        click(login, "google_button");
        // The Google sign-in is started for result with request code 100. Receiving it back with
        // RESULT_OK completes the login with loginType "7".
        IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(100, signIn.requestCode);
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        assertEquals(success().getString("accessToken"), UserManager.instance().getGToken());
        assertEquals("7", StandInServer.lastRequest("player/login").get("loginType"));
        int logins = StandInServer.requests("player/login").size();
        int tokenLogins = StandInServer.requests("player/tokenLogin").size();

        relaunch();
        sdk.login(game, loginCallback);
        login = next(game);
        // The intent is peeked before next consumes it, so returnResult can hand LogingView's
        // result back under that intent.
        Intent started = shadowOf(login).peekNextStartedActivity();
        Activity loging = next(login);
        click(loging, "btn_switch");
        // btn_switch on LogingView finishes with result 21. Once the result reaches the login
        // screen, the form shows, and the Google button then signs in with the saved token through
        // tokenLogin.
        assertEquals(21, shadowOf(loging).getResultCode());
        returnResult(loging, login, started);
        assertEquals(View.VISIBLE, view(login, "layout_main").getVisibility());
        click(login, "google_button");
        assertEquals(success().getString("accessToken"), UserManager.instance().getGToken());
        assertEquals(tokenLogins + 1, StandInServer.requests("player/tokenLogin").size());
        assertEquals(logins, StandInServer.requests("player/login").size());
    }

    /** A saved e-mail login shows LogingView (long names cut) and signs in again after 2 s. */
    @Test
    public void savedEmailLoginSignsInAgainOnNextLaunch() throws Exception {
        initialize();
        String email = register("abcdefghijk" + System.nanoTime() + "@example.com", "secret1");
        Activity login = openLogin();
        type(login, "email_edit", email);
        type(login, "password_edit", "secret1");
        click(login, "login_button");
        success();

        relaunch();
        autoLogin();
        // The nickname keeps 10 characters and adds "...": "abcdefghijk…" becomes "abcdefghij...".
        assertEquals("abcdefghij...", text(loging, "tv_nickname"));
        assertFalse(success().getBoolean("isGuest"));
        assertEquals(email, StandInServer.lastRequest("player/login").get("email"));
    }

    /** Saved-token rule: a token the server refuses falls back to the provider's own sign-in. */
    @Test
    public void refusedSavedTokenFallsBackToProviderSignIn() throws Exception {
        initialize();
        int tokenLogins = StandInServer.requests("player/tokenLogin").size();
        // The server refuses an expired Facebook token. The login then falls back to the Facebook
        // sign-in, sending player/login with "6", and saves the new token.
        UserManager.instance().saveFToken("expired", 6, "Old");
        autoLogin();
        assertEquals(success().getString("accessToken"), UserManager.instance().getFToken());
        assertEquals("6", StandInServer.lastRequest("player/login").get("loginType"));
        assertEquals(tokenLogins + 1, StandInServer.requests("player/tokenLogin").size());

        relaunch();
        // The server also refuses an expired Google token. The fallback here starts the sign-in
        // intent with request code 100 and reports no login until that intent returns.
        UserManager.instance().saveGToken("expired", 7, "Old");
        final Activity login = autoLogin();
        await(new Callable<Boolean>() {
            public Boolean call() {
                IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
                return started != null && started.requestCode == 100;
            }
        });
        assertEquals(tokenLogins + 2, StandInServer.requests("player/tokenLogin").size());
        assertTrue(loginEvents.isEmpty());
    }

    /** Register sends a code, counts down, registers and signs in. */
    @Test
    public void registerSendsCodeAndSignsIn() throws Exception {
        final Activity reg = openRegister();
        final String email = "r" + System.nanoTime() + "@example.com";
        type(reg, "email_edit", email);
        click(reg, "btn_sms_btn");
        // After a code is sent, the button counts down from 60 and stays disabled.
        await(new Callable<Boolean>() {
            public Boolean call() { return text(reg, "btn_sms_btn").equals("60"); }
        });
        assertEquals(string(reg, "please_go_to_email"), text(reg, "error_textview"));
        assertFalse(view(reg, "btn_sms_btn").isEnabled());
        type(reg, "verification_code_edit", StandInServer.lastCode(email));
        type(reg, "password_edit", "secret1");
        type(reg, "repeat_password_edit", "secret1");
        click(reg, "btn_alert_ok");
        assertFalse(success().getBoolean("isGuest"));
        assertEquals(email, StandInServer.lastRequest("player/register").get("email"));
        assertEquals(email, UserManager.instance().getDefaultUser());
        assertTrue(reg.isFinishing());
    }

    /** Register checks in order, a bad e-mail sends no code, a wrong code fails, cancel goes back. */
    @Test
    public void registerChecksFieldsInOrderAndCancelGoesBack() throws Exception {
        final Activity reg = openRegister();
        int codes = StandInServer.requests("email/sendCode").size();
        type(reg, "email_edit", "bad");
        click(reg, "btn_sms_btn");
        assertEquals(string(reg, "please_enter_the_correct_email"), text(reg, "error_textview"));
        assertEquals(codes, StandInServer.requests("email/sendCode").size());
        assertTrue(view(reg, "btn_sms_btn").isEnabled());

        // Each row holds an e-mail, code, password, repeat and the expected string's name. Every
        // row has at least one bad field, so the error shown is the first field that fails, in
        // form order.
        String[][] cases = {
                {"bad", "", "", "", "please_enter_the_correct_email"},
                {"x@example.com", "", "secret1", "secret1", "please_enter_the_duplicate_verification_code"},
                {"x@example.com", "1", "12345", "12345", "please_enter_the_correct_password"},
                {"x@example.com", "1", "123456789012345678901", "123456789012345678901", "please_enter_the_correct_password"},
                {"x@example.com", "1", "secret1", "secret2", "please_enter_the_same_password"}};
        int registers = StandInServer.requests("player/register").size();
        for (String[] c : cases) {
            fill(reg, c[0], c[1], c[2], c[3]);
            click(reg, "btn_alert_ok");
            // The row's string name is the assertion message, so a failure names the case.
            assertEquals(c[4], string(reg, c[4]), text(reg, "error_textview"));
        }
        assertEquals(registers, StandInServer.requests("player/register").size());

        // A code of 000000 passes the form but is refused by the server with 1002.
        fill(reg, "w" + System.nanoTime() + "@example.com", "000000", "secret1", "secret1");
        click(reg, "btn_alert_ok");
        assertEquals("failed 1002", awaitLogin("failed"));
        assertEquals(string(reg, "error_code_1002"), text(reg, "error_textview"));

        // Cancel starts the login screen with FUNCTION_CODE 18, which shows the form, and finishes
        // the register screen.
        click(reg, "btn_alert_cancel");
        Activity back = next(reg);
        assertEquals(18, back.getIntent().getIntExtra("FUNCTION_CODE", 0));
        assertEquals(View.VISIBLE, view(back, "layout_main").getVisibility());
        assertTrue(reg.isFinishing());
    }

    /** A failed or refused code request lets the user ask again at once. */
    @Test
    public void failedOrRefusedCodeRequestEnablesSendAgain() throws Exception {
        Activity reg = openRegister();
        // The same send-code behaviour is checked on the register screen and on the
        // forgot-password screen.
        askCodeAgainAfterFailures(reg);
        click(reg, "btn_alert_cancel");
        Activity login = next(reg);
        click(login, "forget_button");
        askCodeAgainAfterFailures(next(login));
    }

    /** A reset code sets the new password and signs in; only the new password signs in later. */
    @Test
    public void passwordResetSetsTheNewPassword() throws Exception {
        initialize();
        // The modulo keeps the name at most 9 characters, so it shows uncut on LogingView: only
        // longer names are shortened.
        String name = "p" + (System.nanoTime() % 100000000);
        final String email = register(name + "@example.com", "oldpass1");
        Activity login = openLogin();
        click(login, "forget_button");
        final Activity reset = next(login);
        assertEquals(string(reset, "forget_password"), text(reset, "title"));
        assertEquals(string(reset, "please_enter_the_new_password"), ((TextView) view(reset, "password_edit")).getHint().toString());
        assertEquals(string(reset, "please_enter_the_duplicate_new_password"),
                ((TextView) view(reset, "repeat_password_edit")).getHint().toString());
        type(reset, "email_edit", email);
        click(reset, "btn_sms_btn");
        await(new Callable<Boolean>() {
            public Boolean call() { return text(reset, "error_textview").equals(string(reset, "please_go_to_email")); }
        });
        fill(reset, email, StandInServer.lastCode(email), "newpass2", "newpass2");
        click(reset, "btn_alert_ok");
        success();
        assertTrue(reset.isFinishing());

        relaunch();
        sdk.login(game, loginCallback);
        login = next(game);
        // Going back from LogingView shows the form with the newly saved password filled in. The
        // old password is refused with 1001, and the new one signs in.
        Intent started = shadowOf(login).peekNextStartedActivity();
        Activity loging = next(login);
        assertEquals(name, text(loging, "tv_nickname"));
        click(loging, "btn_switch");
        returnResult(loging, login, started);
        assertEquals("newpass2", text(login, "password_edit"));
        type(login, "password_edit", "oldpass1");
        click(login, "login_button");
        assertEquals("failed 1001", awaitLogin("failed"));
        assertEquals(string(login, "error_code_1001"), text(login, "error_textview"));
        type(login, "password_edit", "newpass2");
        click(login, "login_button");
        success();
    }

    /** After sign-in the session poll reports an agent's reply through onHaveNewMessages. */
    @Test
    public void sessionPollReportsUnreadReplies() throws Exception {
        // A 1-second interval makes the session poll run often. The finally block puts back 5 for
        // later tests.
        StandInServer.setting("chatIntervalSecond", "1");
        try {
            signInAsGuest();
            String token = success().getString("accessToken");
            final JSONObject[] answer = new JSONObject[1];
            // Creating a message gives the contentId that agentReply needs.
            WebAPI.createMessage(token, "help", "n", "n@example.com", 1, "r1", "role", "s1", recorder(answer));
            await(new Callable<Boolean>() {
                public Boolean call() { return answer[0] != null; }
            });
            long contentId = answer[0].getJSONObject("data").getLong("contentId");
            final int polls = StandInServer.requests("playerCenter/chat/querySession").size();
            // Two more polls with no reply must not report messages. After the agent replies, a
            // later poll adds "messages" to loginEvents.
            pollUntil(new Callable<Boolean>() {
                public Boolean call() { return StandInServer.requests("playerCenter/chat/querySession").size() > polls + 1; }
            });
            assertFalse(loginEvents.contains("messages"));
            StandInServer.agentReply(contentId, "hello");
            pollUntil(new Callable<Boolean>() {
                public Boolean call() { return last(loginEvents).equals("messages"); }
            });
            answer[0] = null;
            WebAPI.queryMessage(token, contentId, 0, recorder(answer));
            await(new Callable<Boolean>() {
                public Boolean call() { return answer[0] != null; }
            });
            YoFiSdkImp.instance().setAccessToken("");
        } finally {
            StandInServer.setting("chatIntervalSecond", "5");
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Waits while letting the main looper's clock run, as delayed posts need. */
    private static void pollUntil(final Callable<Boolean> condition) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each check moves the main looper clock on by 500 ms, so delayed posts such as
                // the next poll run between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return condition.call();
            }
        });
    }

    private JSONObject success() throws Exception {
        return new JSONObject(awaitLogin("success").substring("success ".length()));
    }

    /** The next launch: a new SDK object, initialized again on the same game. */
    private void relaunch() {
        // Clearing events lets success() and the empty-events checks see only this start's
        // results.
        loginEvents.clear();
        new YoFiSdkImp();
        sdk = SDKLoader.instance().getSDK();
        initialize();
    }

    /**
     * Set by autoLogin to the LogingView screen, so a test can read its nickname after it
     * finishes.
     */
    private Activity loging;

    /** login with a saved login: LogingView's 1801 handed back to LoginView; returns LoginView. */
    private Activity autoLogin() throws Exception {
        sdk.login(game, loginCallback);
        Activity login = next(game);
        // The login screen starts LogingView with FUNCTION_CODE 21. The intent is peeked so it
        // stays available for next and for returnResult.
        Intent started = shadowOf(login).peekNextStartedActivity();
        assertEquals(21, started.getIntExtra("FUNCTION_CODE", 0));
        loging = next(login);
        await(new Callable<Boolean>() {
            public Boolean call() { return loging.isFinishing(); }
        });
        // LogingView finishes by itself with 1801. Handing that result to the login screen
        // continues the saved login.
        assertEquals(1801, shadowOf(loging).getResultCode());
        returnResult(loging, login, started);
        return login;
    }

    private Activity openRegister() throws Exception {
        Activity login = openLogin();
        click(login, "register_button");
        return next(login);
    }

    private static void askCodeAgainAfterFailures(Activity screen) throws Exception {
        type(screen, "email_edit", "c" + System.nanoTime() + "@example.com");
        // With no network, sending a code fails: the button comes back enabled and error_code_1
        // shows.
        offline(() -> {
            click(screen, "btn_sms_btn");
            await(() -> view(screen, "btn_sms_btn").isEnabled());
        });
        assertEquals(string(screen, "error_code_1"), text(screen, "error_textview"));
        // A 1007 refusal also re-enables the button at once, shows error_code_1007, and restores
        // the button text instead of a countdown.
        answering("{\"code\":1007,\"msg\":\"bad sign\",\"data\":{}}", () -> {
            click(screen, "btn_sms_btn");
            await(() -> view(screen, "btn_sms_btn").isEnabled());
        });
        assertEquals(string(screen, "error_code_1007"), text(screen, "error_textview"));
        assertEquals(string(screen, "send_verifaication_code"), text(screen, "btn_sms_btn"));
    }

    private static void fill(Activity a, String email, String code, String password, String repeat) {
        type(a, "email_edit", email);
        type(a, "verification_code_edit", code);
        type(a, "password_edit", password);
        type(a, "repeat_password_edit", repeat);
    }

    /** Registers an account on the server through the SDK's WebAPI; returns its e-mail. */
    private static String register(final String email, String password) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        // A code of type 1 is requested first. Its value, read through StandInServer.lastCode, is
        // needed by register, and the reply must have code 0.
        WebAPI.sendEmailCode(email, 1, recorder(answer));
        await(new Callable<Boolean>() {
            public Boolean call() { return answer[0] != null; }
        });
        answer[0] = null;
        WebAPI.register(email, password, StandInServer.lastCode(email), "1.0", recorder(answer));
        await(new Callable<Boolean>() {
            public Boolean call() { return answer[0] != null; }
        });
        assertEquals(0, answer[0].getInt("code"));
        return email;
    }

    private static WebAPICallback recorder(final JSONObject[] answer) {
        return new WebAPICallback() {
            public void onSuccess(JSONObject json) { answer[0] = json; }
            // A failed call throws instead of recording, so answer stays null and the caller's
            // wait never sees a reply.
            public void onFailure(int code, String msg) { throw new AssertionError(code + " " + msg); }
        };
    }
}
