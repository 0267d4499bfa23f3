/*
 * Drives the SDK's account menu, logout, bind and switch screens under Robolectric. Each test
 * clicks views by name, then checks three things: the requests StandInServer recorded, what
 * UserManager and YoFiSdkImp keep, and the callbacks that fired. The helpers build on each other:
 * signIn drives the login form, openMenu calls switchAccount and keeps the opened menu in a field,
 * bindScreen goes through that menu, and bindEmail and sendCode fill the e-mail form. Switch
 * outcomes are stored as strings in switchEvents, while login and logout outcomes are counted from
 * the inherited loginEvents by prefix, always compared with a count taken before the action.
 */
package com.brinefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.utils.CommonUtils;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class AccountTest extends SdkTestBase {
    /**
     * Each switch callback appends "success <data>" or "failed <code>". Tests either parse the
     * JSON after the 8-character "success " prefix or compare the whole string, for example
     * "failed 1001".
     */
    private final List<String> switchEvents = new ArrayList<String>();
    private final OnSwitchCallback switchCallback = new OnSwitchCallback() {
        public void onSwitchSuccess(String data) { switchEvents.add("success " + data); }
        public void onSwitchFailed(int code) { switchEvents.add("failed " + code); }
    };
    /**
     * Set by openMenu to the menu it opened last. bindScreen reads it to find the bind screen
     * started from it, and tests pass screen results back to it to see whether it finishes.
     */
    private Activity menu;

    @Before
    public void signedOutStandIns() {
        // Both sign-ins are ended before every test, so a Facebook or Google sign-in starts from a
        // signed-out state instead of an account left over from the previous test.
        LoginManager.getInstance().logOut();
        GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    /**
     * Counts loginEvents entries that start with the prefix. Callers take a count before acting
     * and wait for it to grow, so an older event of the same kind cannot satisfy the wait: with 2
     * earlier successes, the wait needs a third.
     */
    private int events(String prefix) {
        int n = 0;
        for (String event : loginEvents) {
            n += event.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /** Clicks that button on the login form (handing back Google's sign-in) and waits for one more onLoginSuccess. */
    private Intent signIn(String button) throws Exception {
        // Counted before the click so the wait below needs a new onLoginSuccess, not one left from
        // an earlier sign-in in the same test.
        int before = events("success");
        Activity form = openLogin();
        click(form, button);
        // Only some buttons start another activity; for the Google button this is its sign-in
        // intent, which is handed back as its own result with RESULT_OK. For other buttons the
        // value is null and that step is skipped. The intent is returned so a test can later
        // replay the same Google account.
        Intent google = shadowOf(form).getNextStartedActivity();
        if (google != null) {
            shadowOf(form).receiveResult(google, Activity.RESULT_OK, google);
        }
        await(() -> events("success") > before);
        return google;
    }

    private void logout() throws Exception {
        int before = events("logout");
        sdk.logout();
        await(() -> events("logout") > before);
    }

    private Activity openMenu() throws Exception {
        // switchAccount opens the menu on top of the game activity. Keeping it in menu lets
        // bindScreen and the tests reach it again later.
        sdk.switchAccount(switchCallback);
        return menu = next(game);
    }

    /** Guest login, menu, btn_bind: the bind screen. */
    private Activity bindScreen() throws Exception {
        signIn("guest_button");
        click(openMenu(), "btn_bind");
        return next(menu);
    }

    private Activity switchScreen() throws Exception {
        openMenu();
        // The switch screen is built directly as a ContainerActivity with FUNCTION_CODE 1, opened
        // after openMenu has registered switchCallback. switchKeepsTheNewSessionAndReportsIt
        // checks that this screen shows the switch_account title.
        Intent intent = new Intent(game, ContainerActivity.class);
        intent.putExtra("FUNCTION_CODE", 1);
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /** Clicks the screen's Google button and hands back the sign-in intent (or an older one). */
    private static void google(Activity screen, Intent result) {
        click(screen, "google_button");
        Intent started = shadowOf(screen).getNextStartedActivity();
        // With no result given, the screen receives back the intent it started itself, so the
        // sign-in it asked for completes. Passing an older intent instead makes the screen receive
        // an account signed in earlier.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, result == null ? started : result);
    }

    private static void awaitError(final Activity screen, String name) throws Exception {
        // The expected text is read from the string resource once; the wait then passes only when
        // error_textview shows exactly that text.
        final String expected = string(screen, name);
        await(() -> text(screen, "error_textview").equals(expected));
    }

    private static void sendCode(Activity screen, String email) throws Exception {
        type(screen, "email_edit", email);
        click(screen, "btn_sms_btn");
        // Waiting for please_go_to_email makes sure the server has issued the code before
        // bindEmail reads it through StandInServer.lastCode.
        awaitError(screen, "please_go_to_email");
    }

    private static void bindEmail(Activity screen, String email, String password) throws Exception {
        sendCode(screen, email);
        type(screen, "verification_code_edit", StandInServer.lastCode(email));
        type(screen, "password_edit", password);
        click(screen, "btn_alert_ok");
    }

    private static String email() {
        // nanoTime makes each address new, so a bind or registration never meets an account
        // created by an earlier test.
        return "a" + System.nanoTime() + "@example.com";
    }

    private static int count(String path) {
        return StandInServer.requests(path).size();
    }

    private static String token() {
        return YoFiSdkImp.instance().getAccessToken();
    }

    private static String googleToken(Activity activity) {
        // Builds a new sign-in intent and reads its ID-token extra. Comparing this value before
        // and after logout shows whether the Google sign-in state changed.
        return GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent()
                .getStringExtra("standin.google.ID_TOKEN");
    }

    /** The menu: version, tips, bind for a guest, close; switch logs out and closes. */
    @Test
    public void menuShowsVersionTipsAndBindForAGuestAndItsButtonsWork() throws Exception {
        signIn("guest_button");
        Activity first = openMenu();
        // The menu shows the version string, both tips joined by a newline, and the bind button,
        // because the player is a guest.
        assertEquals("V1.0.24", text(first, "tv_version"));
        assertEquals(string(first, "menu_tips_1") + "\n" + string(first, "menu_tips_2"), text(first, "tv_tips_1"));
        assertEquals(View.VISIBLE, view(first, "btn_bind").getVisibility());
        click(first, "btn_close");
        assertTrue(first.isFinishing());

        // A second menu is opened because the first one finished on btn_close. btn_switch must
        // finish the menu and cause exactly one logout event, which holds because no logout
        // happened earlier in this test.
        Activity second = openMenu();
        click(second, "btn_switch");
        assertTrue(second.isFinishing());
        await(() -> events("logout") == 1);
    }

    /** Logout: the server ends the session, both sign-ins end, the saved login is forgotten. */
    @Test
    public void logoutEndsTheSessionSignsOutAndForgetsTheSavedLogin() throws Exception {
        signIn("facebook_button");
        // The code Facebook sent at login is kept. After logout, a new sign-in must send a
        // different code, which shows the saved login was forgotten rather than reused.
        String facebookCode = StandInServer.lastRequest("player/login").get("code");
        String session = token();
        String googleUser = googleToken(game);

        logout();
        // The logout request carries the session token held before logout. The Google token
        // differs afterwards, and the login type falls to -1.
        assertEquals(session, StandInServer.lastRequest("playerCenter/loginOut").get("accessToken"));
        assertNotEquals(googleUser, googleToken(game));
        assertEquals(-1, UserManager.instance().getLoginType());

        // layout_main being visible means the login form is shown, not a saved-login screen.
        assertEquals(View.VISIBLE, view(openLogin(), "layout_main").getVisibility());
        signIn("facebook_button");
        assertNotEquals(facebookCode, StandInServer.lastRequest("player/login").get("code"));
    }

    /** A refused logout changes nothing and reports nothing. */
    @Test
    public void refusedLogoutKeepsTheSession() throws Exception {
        signIn("facebook_button");
        awaitRequests(); // the sign-in's init params, read before the key goes wrong
        int before = count("playerCenter/loginOut");
        // A wrong appKey makes StandInServer refuse the logout. The finally block restores the key
        // so later tests and the remaining requests use the right one.
        StandInServer.setting("appKey", "wrong");
        try {
            sdk.logout();
            // First wait for the logout request to reach the server, then for all requests to
            // settle, so the refusal has been handled before the checks below.
            await(() -> count("playerCenter/loginOut") > before);
            awaitRequests();
        } finally {
            StandInServer.setting("appKey", "example-app-key");
        }
        assertEquals(0, events("logout"));
        // The login type stays 6, the Facebook value seen in the sign-in tests, and the Facebook
        // token is still stored.
        assertEquals(6, UserManager.instance().getLoginType());
        assertFalse(UserManager.instance().getFToken().isEmpty());
    }

    /** E-mail bind from the menu: code sent, md5 bind, guest ended, login saved, both screens close. */
    @Test
    public void emailBindFromTheMenuEndsTheGuestAndClosesWithResult100() throws Exception {
        Activity screen = bindScreen();
        String email = email();
        bindEmail(screen, email, "secret1");
        await(screen::isFinishing);
        // The code request for a bind carries type "1". The bind request carries loginType "4",
        // the e-mail, the md5 of the password rather than the password itself, and the code the
        // server issued.
        assertEquals("1", StandInServer.lastRequest("email/sendCode").get("type"));
        Map<String, String> bind = StandInServer.lastRequest("playerCenter/bindAccount");
        assertEquals("4", bind.get("loginType"));
        assertEquals(email, bind.get("email"));
        assertEquals(CommonUtils.instance().md5("secret1"), bind.get("password"));
        assertEquals(StandInServer.lastCode(email), bind.get("verificationCode"));
        assertTrue(sdk.getIsBindEmail() && sdk.getIsBind());
        assertFalse(sdk.getIsBindFacebook() || sdk.getIsBindGoogle());
        // After the bind, UserManager keeps the e-mail, the plain password and login type 8, so
        // the next launch signs in by e-mail.
        assertEquals(email, UserManager.instance().getDefaultUser());
        assertEquals("secret1", UserManager.instance().getPassword());
        assertEquals(8, UserManager.instance().getLoginType());

        // The bind screen's result is passed back to the menu. Result code 100 finishes the menu,
        // and a new menu hides btn_bind because the player is no longer a guest.
        returnResult(screen, menu, screen.getIntent());
        assertEquals(100, shadowOf(screen).getResultCode());
        assertTrue(menu.isFinishing());
        assertEquals(View.GONE, view(openMenu(), "btn_bind").getVisibility());
    }

    /** Facebook and Google binds check, then bind with their BIND_TYPE and set their own flag. */
    @Test
    public void facebookAndGoogleBindsSetTheirOwnFlag() throws Exception {
        Activity screen = bindScreen();
        click(screen, "facebook_button");
        await(screen::isFinishing);
        // A Facebook bind calls checkBind and then bindAccount, both with loginType "1". Only the
        // Facebook flag is set, and the player stops being a guest.
        assertEquals("1", StandInServer.lastRequest("playerCenter/checkBind").get("loginType"));
        assertEquals("1", StandInServer.lastRequest("playerCenter/bindAccount").get("loginType"));
        assertTrue(sdk.getIsBindFacebook());
        assertFalse(sdk.getIsBindGoogle() || sdk.getIsBindEmail());
        assertFalse(YoFiSdkImp.instance().getIsGuest());

        // Logging out and binding from a new guest gives the Google bind a fresh guest account.
        // The Google bind sends loginType "2" and a code starting with "g-".
        logout();
        final Activity second = bindScreen();
        google(second, null);
        await(second::isFinishing);
        Map<String, String> bind = StandInServer.lastRequest("playerCenter/bindAccount");
        assertEquals("2", StandInServer.lastRequest("playerCenter/checkBind").get("loginType"));
        assertEquals("2", bind.get("loginType"));
        assertTrue(bind.get("code").startsWith("g-"));
        assertTrue(sdk.getIsBindGoogle());
        assertEquals(100, shadowOf(second).getResultCode());
    }

    /** Bind: e-mail, code and password 6-20 are checked before any request. */
    @Test
    public void bindChecksTheFieldsBeforeSending() throws Exception {
        Activity screen = bindScreen();
        int sent = count("email/sendCode");
        int checked = count("playerCenter/checkEmail");
        // A malformed e-mail stops both the send-code button and the OK button with the same
        // error.
        type(screen, "email_edit", "not-an-email");
        click(screen, "btn_sms_btn");
        assertEquals(string(screen, "please_enter_the_correct_email"), text(screen, "error_textview"));
        click(screen, "btn_alert_ok");
        assertEquals(string(screen, "please_enter_the_correct_email"), text(screen, "error_textview"));

        type(screen, "email_edit", email());
        type(screen, "password_edit", "secret1");
        // With an e-mail and a password but no code, OK asks for the verification code before
        // anything else.
        click(screen, "btn_alert_ok");
        assertEquals(string(screen, "please_enter_the_duplicate_verification_code"), text(screen, "error_textview"));

        type(screen, "verification_code_edit", "123456");
        // 5 and 21 characters are both refused, which bounds the accepted password length at 6 to
        // 20.
        for (String password : new String[] {"12345", "123456789012345678901"}) {
            // The error text is cleared first, so each check reads text produced by that click and
            // not the previous one.
            type(screen, "error_textview", "");
            type(screen, "password_edit", password);
            click(screen, "btn_alert_ok");
            assertEquals(string(screen, "please_enter_the_correct_password"), text(screen, "error_textview"));
        }
        // The unchanged sendCode and checkEmail counts show that none of these refusals sent a
        // request.
        awaitRequests();
        assertEquals(sent, count("email/sendCode"));
        assertEquals(checked, count("playerCenter/checkEmail"));
    }

    /** Refused binds: an e-mail registered to another player (checkEmail) and a wrong code (bindAccount) show their error; close leaves the menu open. */
    @Test
    public void refusedEmailBindsShowTheirErrorAndLeaveTheGuest() throws Exception {
        // An account is registered through the register screen first, so that the e-mail is taken
        // when a guest later tries to bind it.
        Activity register = openLogin();
        click(register, "register_button");
        register = next(register);
        String taken = email();
        sendCode(register, taken);
        type(register, "verification_code_edit", StandInServer.lastCode(taken));
        type(register, "password_edit", "secret1");
        type(register, "repeat_password_edit", "secret1");
        int before = events("success");
        click(register, "btn_alert_ok");
        await(() -> events("success") > before);
        logout();

        Activity second = bindScreen();
        int binds = count("playerCenter/bindAccount");
        bindEmail(second, taken, "secret1");
        // A taken e-mail is refused with 1003 before the bind request: the bindAccount count does
        // not change.
        awaitError(second, "error_code_1003");
        assertEquals(binds, count("playerCenter/bindAccount"));

        sendCode(second, email());
        // A code of "x" gets past the form checks and is refused by bindAccount with 1002. The
        // screen stays open and the player is still an unbound guest.
        type(second, "verification_code_edit", "x");
        click(second, "btn_alert_ok");
        awaitError(second, "error_code_1002");
        assertFalse(second.isFinishing());
        assertTrue(YoFiSdkImp.instance().getIsGuest());
        assertFalse(sdk.getIsBindEmail());

        click(second, "btn_close");
        assertTrue(second.isFinishing());
        // Closing the bind screen hands back a result that leaves the menu open, unlike the result
        // sent after a successful bind.
        returnResult(second, menu, second.getIntent());
        assertFalse(menu.isFinishing());
    }

    /** A Google account that already has its own player is refused with 1004. */
    @Test
    public void googleAccountOfAnotherPlayerIsRefused() throws Exception {
        // The Google account signed in here belongs to its own player. Replaying its intent on a
        // guest's bind screen is refused with 1004, with no bind request sent and nothing changed.
        Intent otherPlayer = signIn("google_button");
        logout();

        Activity screen = bindScreen();
        int binds = count("playerCenter/bindAccount");
        google(screen, otherPlayer);
        awaitError(screen, "error_code_1004");
        assertEquals(binds, count("playerCenter/bindAccount"));
        assertFalse(sdk.getIsBindGoogle());
        assertTrue(YoFiSdkImp.instance().getIsGuest());
        assertFalse(screen.isFinishing());
    }

    /** Switching by Facebook, then Google, keeps each new session and reports it. */
    @Test
    public void switchKeepsTheNewSessionAndReportsIt() throws Exception {
        signIn("guest_button");
        String guestSession = token();
        Activity screen = switchScreen();
        assertEquals(string(screen, "switch_account"), text(screen, "title"));
        // The switch screen hides the code field and the send button, since switching signs in
        // with existing credentials.
        assertEquals(View.GONE, view(screen, "verification_code_edit").getVisibility());
        assertEquals(View.GONE, view(screen, "btn_sms_btn").getVisibility());
        click(screen, "facebook_button");
        await(() -> !switchEvents.isEmpty());
        // The JSON after "success " is parsed and checked: its accessToken is the new session and
        // its isGuest is false.
        JSONObject data = new JSONObject(switchEvents.get(0).substring("success ".length()));
        Map<String, String> change = StandInServer.lastRequest("playerCenter/changeAccount");
        // The change request sends loginType "6" together with the guest's old token. The new
        // token is then stored as the Facebook token, and the screen finishes.
        assertEquals("6", change.get("loginType"));
        assertEquals(guestSession, change.get("accessToken"));
        assertNotEquals(guestSession, token());
        assertEquals(token(), data.getString("accessToken"));
        assertFalse(data.getBoolean("isGuest") || YoFiSdkImp.instance().getIsGuest());
        assertTrue(sdk.getIsBindFacebook());
        assertEquals(6, UserManager.instance().getLoginType());
        assertEquals(token(), UserManager.instance().getFToken());
        assertTrue(screen.isFinishing());

        // A second switch, this time to Google, sends "7", sets only the Google flag and stores
        // the token as the Google token.
        Activity second = switchScreen();
        google(second, null);
        await(() -> switchEvents.size() == 2);
        assertTrue(switchEvents.get(1).startsWith("success "));
        assertEquals("7", StandInServer.lastRequest("playerCenter/changeAccount").get("loginType"));
        assertTrue(sdk.getIsBindGoogle() && !sdk.getIsBindFacebook());
        assertEquals(7, UserManager.instance().getLoginType());
        assertEquals(token(), UserManager.instance().getGToken());
    }

    /** Switching by e-mail: md5 password, no code, login saved; a wrong password is refused with 1001 and keeps the session. */
    @Test
    public void emailSwitchSendsMd5AndRefusesAWrongPassword() throws Exception {
        // An e-mail account is created by binding a guest. Logging out and signing in as a new
        // guest gives a session to switch away from.
        Activity bind = bindScreen();
        String email = email();
        bindEmail(bind, email, "secret1");
        await(bind::isFinishing);
        logout();
        signIn("guest_button");
        String session = token();

        Activity screen = switchScreen();
        type(screen, "email_edit", email);
        type(screen, "password_edit", "wrong-password");
        click(screen, "btn_alert_ok");
        // A wrong password is refused with 1001. It is reported as "failed 1001", the current
        // session is kept, and the screen stays open.
        awaitError(screen, "error_code_1001");
        assertEquals("failed 1001", last(switchEvents));
        assertEquals(session, token());
        assertFalse(screen.isFinishing());

        type(screen, "password_edit", "secret1");
        click(screen, "btn_alert_ok");
        await(screen::isFinishing);
        Map<String, String> change = StandInServer.lastRequest("playerCenter/changeAccount");
        assertEquals("8", change.get("loginType"));
        assertEquals(CommonUtils.instance().md5("secret1"), change.get("password"));
        // An e-mail switch sends the md5 of the password and no verification code. UserManager
        // then keeps the e-mail and login type 8.
        assertNull(change.get("verificationCode"));
        assertTrue(last(switchEvents).startsWith("success "));
        assertNotEquals(session, token());
        assertEquals(email, UserManager.instance().getDefaultUser());
        assertEquals(8, UserManager.instance().getLoginType());
    }
}
