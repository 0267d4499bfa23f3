/*
 * One screen serves two flows, chosen by FUNCTION_CODE: binding a sign-in method to the current
 * account, or logging in as another account. The Facebook result, the Google result and the e-mail
 * form each end in bind or switchAccount, picked by isBind. Both sign-in results arrive through
 * onResult. An e-mail bind first needs a code requested with the send button, whose countdown and
 * enabled state are changed on the UI thread. On success the code updates YoFiSdkImp and
 * UserManager, then finishes the activity.
 */
package com.brinefen.sdk.imp.middle.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.web.WebAPICallback;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds Facebook, Google or an e-mail to the guest account (FUNC_CODE_BIND), or switches to
 * another account with one of them (FUNC_CODE_SWITCH, without the verification code).
 */
public class SwitchView implements IContainerView {
    /**
     * Kept as a field so that the helpers and callbacks can reach resources and finish the screen
     * after the constructor returns.
     */
    private Activity containerActivity;
    /**
     * True only when FUNCTION_CODE equals FUNC_CODE_BIND; any other value selects the switch flow,
     * which hides the code field and the send button.
     */
    private boolean isBind;
    private TextView errorTextView;
    /**
     * A field because the countdown and changeButton update it long after the click that started
     * them.
     */
    private Button btnVerify;
    /**
     * Set at the end of the constructor; the Google button's listener reads it only when the
     * button is clicked.
     */
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Gets Facebook login results only when onResult forwards a request code other than RC_SIGN_IN
     * to it.
     */
    CallbackManager mCallbackManager;

    public SwitchView(final ContainerActivity activity, Bundle bundle) {
        containerActivity = activity;
        isBind = bundle.getInt(Constants.FUNCTION_CODE) == Constants.FUNC_CODE_BIND;
        activity.setContentView(resId("yofi_switch_view", "layout"));
        TextView titleTextView = activity.findViewById(resId("title", "id"));
        errorTextView = activity.findViewById(resId("error_textview", "id"));
        final EditText emailEdit = activity.findViewById(resId("email_edit", "id"));
        final EditText codeEdit = activity.findViewById(resId("verification_code_edit", "id"));
        final EditText passwordEdit = activity.findViewById(resId("password_edit", "id"));
        btnVerify = activity.findViewById(resId("btn_sms_btn", "id"));
        // Switch mode asks for no verification code, which matches the form check that requires
        // the code only when binding.
        if (!isBind) {
            titleTextView.setText(getString("switch_account"));
            codeEdit.setVisibility(View.GONE);
            btnVerify.setVisibility(View.GONE);
        }

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEdit.getText().toString().trim();
                if (!CommonUtils.instance().isEmailValid(email)) {
                    errorTextView.setText(getString("please_enter_the_correct_email"));
                    return;
                }
                // The button is disabled before the request so repeated taps cannot send twice.
                // Every failure path enables it again, while success leaves it disabled until the
                // countdown ends.
                changeButton(false);
                final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
                dialog.show();
                LittleApiImp.sendEmailCode(email, 1, new WebAPICallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        dialog.dismiss();
                        int code = getCode(jsonObject);
                        if (code == 0) {
                            errorTextView.setText(getString("please_go_to_email"));
                            startCountdown();
                        } else {
                            changeButton(true);
                            showError(code);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        dialog.dismiss();
                        changeButton(true);
                        showError(code);
                    }
                });
            }
        });

        activity.findViewById(resId("btn_alert_ok", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEdit.getText().toString().trim();
                String verificationCode = codeEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                String error = null;
                // The checks run in order and only the first failure is shown: e-mail, then the
                // code when binding, then a trimmed password of 6 to 20 characters, so 5 or 21
                // characters fail and 6 or 20 pass. error holds a string resource name that is
                // resolved only when shown.
                if (!CommonUtils.instance().isEmailValid(email)) {
                    error = "please_enter_the_correct_email";
                } else if (isBind && verificationCode.length() == 0) {
                    error = "please_enter_the_duplicate_verification_code";
                } else if (password.length() < 6 || password.length() > 20) {
                    error = "please_enter_the_correct_password";
                }
                if (error != null) {
                    errorTextView.setText(getString(error));
                } else if (isBind) {
                    bind(Constants.BIND_TYPE.EMAIL.getValue(), null, email, password, verificationCode);
                } else {
                    switchAccount(Constants.LOGIN_TYPE.EMAIL.getValue(), null, email, password);
                }
            }
        });

        activity.findViewById(resId("btn_close", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        activity.findViewById(resId("facebook_button", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only public_profile is requested; the result reaches the callback registered
                // below through mCallbackManager.
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
            }
        });

        activity.findViewById(resId("google_button", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RC_SIGN_IN is the code onResult uses to tell a Google result from a Facebook
                // one.
                activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), Constants.RC_SIGN_IN);
            }
        });

        // requestIdToken is what lets account.getIdToken() in onResult return a token; the client
        // id comes from the google_client_id string resource.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString("google_client_id")).requestEmail().build());
        mCallbackManager = CallbackManager.Factory.create();
        // LoginManager is a shared singleton, so this registration ties Facebook results to this
        // screen's CallbackManager; a cancel or an error is only logged and leaves the screen as
        // it is.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token string is sent as the bind or login token; both type
                // constants are passed so that onSignIn can pick one.
                onSignIn(Constants.BIND_TYPE.FACEBOOK.getValue(), Constants.LOGIN_TYPE.FACEBOOK.getValue(), loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                Log.e(Constants.TAG, "facebook sign-in cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(Constants.TAG, "facebook sign-in failed");
            }
        });
    }

    /**
     * getIdentifier returns 0 for an unknown name, so a wrong name only shows up when the id is
     * used.
     */
    private int resId(String name, String type) {
        return containerActivity.getResources().getIdentifier(name, type, containerActivity.getPackageName());
    }

    private String getString(String name) {
        return containerActivity.getResources().getString(resId(name, "string"));
    }

    /**
     * Turns a server or request code into text through CommonUtils; every request failure path
     * here ends in this call.
     */
    private void showError(int code) {
        errorTextView.setText(CommonUtils.instance().getErrorText(containerActivity, code));
    }

    /**
     * A missing or non-int "code" counts as 1, a failed request, as RegisterView reads it.
     */
    private int getCode(JSONObject jsonObject) {
        try {
            return jsonObject.getInt("code");
        } catch (JSONException e) {
            return 1;
        }
    }

    /**
     * Shared by the Facebook callback and the Google result: isBind decides whether the token goes
     * to bind or to switchAccount, and only the matching type constant is used.
     */
    private void onSignIn(int bindType, int loginType, String token) {
        if (isBind) {
            bind(bindType, token, null, null, null);
        } else {
            switchAccount(loginType, token, null, null);
        }
    }

    /**
     * token is the Facebook or Google sign-in token; email, password (plain) and verificationCode
     * are set for an e-mail bind only. The account or e-mail is checked before the bind.
     */
    private void bind(final int bindType, final String token, final String email, final String password, final String verificationCode) {
        // One dialog covers both requests, the check and the bind. It is dismissed here only when
        // the check fails; otherwise bindCallback dismisses it after the second response.
        final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
        dialog.show();
        WebAPICallback checked = new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = getCode(jsonObject);
                if (code == 0) {
                    // The md5 hash is only for the request; the plain password is passed on to
                    // bindCallback for saving.
                    String hashedPassword = password == null ? null : CommonUtils.instance().md5(password);
                    LittleApiImp.bindAccount(bindType, token, email, hashedPassword, verificationCode, 0, bindCallback(dialog, bindType, email, password));
                } else {
                    dialog.dismiss();
                    showError(code);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                dialog.dismiss();
                showError(code);
            }
        };
        if (email == null) {
            LittleApiImp.checkBind(bindType, token, checked);
        } else {
            LittleApiImp.checkEmail(email, checked);
        }
    }

    /**
     * On success marks the bind of that kind, ends the guest state, saves an e-mail login and
     * closes the screen with result 100.
     */
    private WebAPICallback bindCallback(final LoadingDialog dialog, final int bindType, final String email, final String password) {
        return new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                dialog.dismiss();
                int code = getCode(jsonObject);
                if (code != 0) {
                    showError(code);
                    return;
                }
                // Any bind type other than Facebook or Google is treated as e-mail.
                if (bindType == Constants.BIND_TYPE.FACEBOOK.getValue()) {
                    YoFiSdkImp.instance().setBindFacebook(1);
                } else if (bindType == Constants.BIND_TYPE.GOOGLE.getValue()) {
                    YoFiSdkImp.instance().setBindGoogle(1);
                } else {
                    YoFiSdkImp.instance().setBindEmail(1);
                    // Saves the plain password as it was given to bind, together with the nickname
                    // YoFiSdkImp already holds.
                    UserManager.instance().saveUserInfo(email, password, YoFiSdkImp.instance().getNickname(), Constants.LOGIN_TYPE.EMAIL.getValue());
                }
                YoFiSdkImp.instance().setIsGuest(false);
                // 100 is the result code the caller sees for a completed bind; a switch reports
                // through the switch callback instead.
                containerActivity.setResult(100);
                containerActivity.finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                dialog.dismiss();
                showError(code);
            }
        };
    }

    /**
     * token is the Facebook or Google sign-in token; email and password (plain) are set for an
     * e-mail switch only.
     */
    private void switchAccount(final int loginType, String token, final String email, final String password) {
        final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
        dialog.show();
        // Only the request gets the md5 hash; UserManager later receives the plain password.
        String hashedPassword = password == null ? null : CommonUtils.instance().md5(password);
        LittleApiImp.switchAccount(loginType, token, email, hashedPassword, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                dialog.dismiss();
                // code starts at 1, so a response without a readable code is a failure. The fields
                // are read in order inside one try, so a JSONException stops the rest: with code 0
                // but no data object, the switch still goes ahead with every field left at its
                // empty or 0 default.
                int code = 1;
                String nickname = "";
                String accessToken = "";
                String uuid = "";
                String userId = "";
                int isBindFacebook = 0;
                int isBindGoogle = 0;
                int isBindEmail = 0;
                try {
                    code = jsonObject.getInt("code");
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("nickname")) {
                        nickname = data.getString("nickname");
                    }
                    if (data.has("accessToken")) {
                        accessToken = data.getString("accessToken");
                    }
                    if (data.has("uuid")) {
                        uuid = data.getString("uuid");
                    }
                    if (data.has("userId")) {
                        // userId is read as a number and stored as text, so 42 becomes "42"; a
                        // non-numeric value throws and ends the parse.
                        userId = "" + data.getLong("userId");
                    }
                    if (data.has("isBindFacebook")) {
                        isBindFacebook = data.getInt("isBindFacebook");
                    }
                    if (data.has("isBindGoogle")) {
                        isBindGoogle = data.getInt("isBindGoogle");
                    }
                    if (data.has("isBindEmail")) {
                        isBindEmail = data.getInt("isBindEmail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (code != 0) {
                    onSwitchFail(code);
                    return;
                }
                // Every session value is replaced, including the three bind flags, so flags from
                // the old account do not carry over.
                YoFiSdkImp.instance().setIsGuest(false);
                YoFiSdkImp.instance().setUuid(uuid);
                YoFiSdkImp.instance().setAccessToken(accessToken);
                YoFiSdkImp.instance().setNickname(nickname);
                YoFiSdkImp.instance().setBindFacebook(isBindFacebook);
                YoFiSdkImp.instance().setBindGoogle(isBindGoogle);
                YoFiSdkImp.instance().setBindEmail(isBindEmail);
                YoFiSdkImp.instance().setUserId(userId);
                // For Facebook and Google the saved token is the server's accessToken from the
                // response, not the sign-in token that was sent; any other login type saves the
                // e-mail and the plain password.
                if (loginType == Constants.LOGIN_TYPE.FACEBOOK.getValue()) {
                    UserManager.instance().saveFToken(accessToken, loginType, nickname);
                } else if (loginType == Constants.LOGIN_TYPE.GOOGLE.getValue()) {
                    UserManager.instance().saveGToken(accessToken, loginType, nickname);
                } else {
                    UserManager.instance().saveUserInfo(email, password, nickname, loginType);
                }
                // The success payload is built here rather than passed through, and it always
                // reports isGuest as false.
                JSONObject data = new JSONObject();
                try {
                    data.put("code", 0);
                    data.put("accessToken", accessToken);
                    data.put("msg", "ok");
                    data.put("isGuest", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The switch callback is told before the screen finishes.
                YoFiSdkImp.instance().getSwitchCallback().onSwitchSuccess(data.toString());
                containerActivity.finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                dialog.dismiss();
                onSwitchFail(code);
            }
        });
    }

    private void onSwitchFail(int code) {
        // Failures are reported to the switch callback as well as shown, and the screen stays open
        // for another try.
        YoFiSdkImp.instance().getSwitchCallback().onSwitchFailed(code);
        showError(code);
    }

    /**
     * Shows 60 down to 0 on the send button, one a second, then enables it again.
     */
    private void startCountdown() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            // Starts at 61 because each run decrements before showing, and the first run fires at
            // once: 60 shows at 0 s, 59 at 1 s, and 0 at 60 s.
            int ticker = 61;

            @Override
            public void run() {
                ticker--;
                final String text = String.valueOf(ticker);
                // A TimerTask runs on a background thread, so the view is only touched through
                // runOnUiThread.
                containerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnVerify.setText(text);
                    }
                });
                if (ticker == 0) {
                    timer.cancel();
                    // changeButton posts after the 0 text was posted, so the UI thread applies
                    // them in that order and the 0 is at once replaced by the send text.
                    changeButton(true);
                }
            }
        }, 0, 1000);
    }

    /**
     * Posts to the UI thread; enabling also restores the send_verifaication_code text.
     */
    private void changeButton(final boolean enable) {
        containerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    // Disabling keeps the current text, which lets the countdown numbers stay on a
                    // disabled button.
                    btnVerify.setText(getString("send_verifaication_code"));
                }
                btnVerify.setEnabled(enable);
            }
        });
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // A failed Google sign-in throws ApiException from getResult; it is only logged, so no
        // error text appears.
        if (requestCode == Constants.RC_SIGN_IN) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                onSignIn(Constants.BIND_TYPE.GOOGLE.getValue(), Constants.LOGIN_TYPE.GOOGLE.getValue(), account.getIdToken());
            } catch (ApiException e) {
                e.printStackTrace();
            }
        } else {
            // Every other request code goes to Facebook's CallbackManager.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestory() {

    }
}
