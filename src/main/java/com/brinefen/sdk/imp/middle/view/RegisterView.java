/*
 * Runs an email sign-up screen inside the container activity. It loads a layout by resource name,
 * wires three buttons and shows every problem in one error text view. The verify button checks the
 * email and asks the server to send a code. On success it counts itself down before changeButton
 * turns it back on. The confirm button checks the email, the code and the two passwords, then
 * posts the registration. If the server accepts it, the code stores the account, copies the token
 * and bind flags into the SDK singleton, tells the host the login worked and closes the screen.
 * The cancel button reopens the container on the login function. The constructor's listeners, the
 * countdown task and changeButton all share btnVerify and containerActivity.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinefen.sdk.activity.AdaContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.Content;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.web.WebAPICallback;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds all of its behaviour in the constructor. The IContainerView hooks at the end of the class
 * add nothing to it.
 */
public class RegisterView implements IContainerView {

    /**
     * Set once in the constructor. changeButton and the network callbacks use it to reach
     * resources and the UI thread.
     */
    private AdaContainerActivity containerActivity;
    /**
     * Kept as a field rather than a local because changeButton and the countdown task change its
     * text and enabled state after the constructor returns.
     */
    private Button btnVerify;

    public RegisterView(final AdaContainerActivity activity, Bundle bundle) {
        containerActivity = activity;
        // getIdentifier returns 0 for a name it cannot find, so the layout, every id and every
        // string named in this class must exist in the host app's package.
        activity.setContentView(activity.getResources().getIdentifier("yofi_register_view", "layout",
                activity.getPackageName()));
        final TextView titleTextView = activity.findViewById(activity.getResources().getIdentifier("title", "id",
                activity.getPackageName()));
        final TextView errorTextView = activity.findViewById(activity.getResources().getIdentifier("error_textview", "id",
                activity.getPackageName()));
        final EditText emailEditText = activity.findViewById(activity.getResources().getIdentifier("email_edit", "id",
                activity.getPackageName()));
        final EditText smsEditText = activity.findViewById(activity.getResources().getIdentifier("verification_code_edit", "id",
                activity.getPackageName()));
        final EditText passwordEditText = activity.findViewById(activity.getResources().getIdentifier("password_edit",
                "id", activity.getPackageName()));
        final EditText repeatPasswordEditText = activity.findViewById(activity.getResources().getIdentifier("repeat_password_edit",
                "id", activity.getPackageName()));

        btnVerify = activity.findViewById(activity.getResources().getIdentifier("btn_sms_btn", "id", activity.getPackageName()));
        btnVerify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String email = emailEditText.getText().toString();
                // The email is checked here without trimming, while the confirm handler trims it
                // first. Leading or trailing spaces can therefore fail this check but pass that
                // one.
                if (email == null || !CommonUtils.instance().isEmailValid(email)) {
                    String tip = String.format(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("please_enter_the_correct_email", "string",
                            containerActivity.getPackageName())));
                    errorTextView.setText(tip);
                } else {
                    // The button is disabled before the request goes out, so repeated taps cannot
                    // send more codes while one is pending. A refused or failed request enables it
                    // again at once.
                    changeButton(false);
                    // Shown while the request is pending. Both callbacks dismiss it before they
                    // touch the UI.
                    final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
                    dialog.show();
                    WebAPI.sendEmailCode(email, 1, new WebAPICallback() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            dialog.dismiss();
                            // If "code" is missing or not an int, it stays 1 and the response is
                            // handled as a failed request.
                            int code = 1;
                            try {
                                code = object.getInt("code");
                            } catch (JSONException e) {
                            }
                            if (code == 0) {
                                String tip = String.format(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("please_go_to_email", "string",
                                        containerActivity.getPackageName())));
                                errorTextView.setText(tip);
                                // Each accepted request creates its own Timer. Its task runs on
                                // the timer's background thread, so every change to the button is
                                // posted to the UI thread.
                                final Timer timer = new Timer();
                                // counts the resend button down once per second before enabling it again
                                TimerTask timerTask = new TimerTask() {
                                    // Starts at 61 and is decremented before it is shown. The
                                    // first tick, at delay 0, therefore shows 60, and the button
                                    // reaches 0 sixty seconds later.
                                    int ticker = 61;
                                    @Override
                                    public void run() {
                                        ticker--;
                                        containerActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                btnVerify.setText(String.valueOf(ticker));
                                            }
                                        });
                                        // At 0 the task first posts the text "0" and then calls
                                        // changeButton(true). Both are queued on the UI thread in
                                        // that order, so the restored label is the text that
                                        // stays.
                                        if (ticker == 0) {
                                            // Cancelling from inside the running task stops any
                                            // further ticks, so ticker never goes below 0.
                                            timer.cancel();
                                            changeButton(true);
                                        }
                                    }
                                };
                                // Zero initial delay, then a one-second period.
                                timer.schedule(timerTask, 0, 1000);
                            } else {
                                // The message resource is chosen by the server code. For example,
                                // code 1002 reads the string "error_code_1002"; a code with no
                                // matching string reads "error_code_other".
                                String error = CommonUtils.instance().getErrorText(activity, code);
                                // The button is enabled again at once, so the user can ask for a
                                // new code without waiting for any countdown.
                                errorTextView.setText(error);
                                changeButton(true);
                            }
                        }
                        @Override
                        public void onFailure(int code, String message) {
                            // A transport or server failure takes the same path as a refused code:
                            // the dialog closes, the message is shown and the button is enabled
                            // again.
                            dialog.dismiss();
                            String error = CommonUtils.instance().getErrorText(activity, code);
                            errorTextView.setText(error);
                            changeButton(true);
                        }
                    });
                }
            }
        });

        activity.findViewById(activity.getResources().getIdentifier("btn_alert_cancel", "id", activity.getPackageName()))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // Restarts the container with the login screen and finishes this screen.
                        // The zero-duration transition makes the swap look like it happens in
                        // place.
                        bundle.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_LOGIN);
                        intent.putExtras(bundle);
                        intent.setClass(activity, AdaContainerActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(0, 0);
                        activity.finish();
                    }
                });

        activity.findViewById(activity.getResources().getIdentifier("btn_alert_ok", "id", activity.getPackageName()))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // All four inputs are trimmed, so a password with surrounding spaces is
                        // checked and sent without those spaces.
                        String email = emailEditText.getText().toString().trim();
                        String smsCode = smsEditText.getText().toString().trim();
                        String password = passwordEditText.getText().toString().trim();
                        String repeat_password = repeatPasswordEditText.getText().toString().trim();

                        // The checks run in order and only the first one that fails sets a
                        // message. For example, password "abc12" fails the 6 to 20 length rule.
                        // "abcdef" with repeat "abcdeg" passes the length rule and fails only the
                        // match check.
                        String error = null;
                        if (email == null || !CommonUtils.instance().isEmailValid(email)) {
                            error = String.format(activity.getResources().getString(
                                    activity.getResources().getIdentifier("please_enter_the_correct_email", "string",
                                            activity.getPackageName())));
                        } else if (smsCode == null || smsCode.length() <= 0) {
                            error = String.format(activity.getResources().getString(
                                    activity.getResources().getIdentifier("please_enter_the_duplicate_verification_code", "string",
                                            activity.getPackageName())));
                        } else if (password == null || password.length() < 6 || password.length() > 20) {
                            // Accepts a password length from 6 to 20 characters inclusive.
                            error = String.format(activity.getResources().getString(
                                    activity.getResources().getIdentifier("please_enter_the_correct_password", "string",
                                            activity.getPackageName())));
                        } else if (repeat_password == null || !password.equals(repeat_password)) {
                            error = String.format(activity.getResources().getString(
                                    activity.getResources().getIdentifier("please_enter_the_same_password", "string",
                                            activity.getPackageName())));
                        }
                        // Any message from the checks stops here. The request only goes out when
                        // every check passed.
                        if (error != null && error.length() > 0) {
                            errorTextView.setText(error);
                        } else {
                            // The app's version name is sent with the registration, after the
                            // email, password and code.
                            String version_name = CommonUtils.instance().getAppVersionName(activity);
                            titleTextView.setText("EMAIL");

                            final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
                            dialog.show();
                            WebAPI.register(email, password, smsCode, version_name, new WebAPICallback() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    dialog.dismiss();
                                    // Defaults used when a key is missing. A code that cannot be
                                    // read stays 1 and is treated as a failure.
                                    int code = 1;
                                    String nickname = "";
                                    String accessToken = "";
                                    int isBindFacebook = 0;
                                    String uuid = "";
                                    int isBindGoogle = 0;
                                    int isBindEmail = 0;
                                    // A JSONException stops parsing at the first bad step, and
                                    // fields read before it keep their values. If "code" is 0 but
                                    // "msg" or "data" is missing, the success path still runs with
                                    // an empty token and nickname.
                                    try {
                                        code = result.getInt("code");
                                        // The value is not kept, but a missing "msg" throws here,
                                        // which skips reading "data".
                                        result.getString("msg");
                                        JSONObject data = result.getJSONObject("data");

                                        // Each field in data is optional, and a key that is absent
                                        // keeps its default from above.
                                        if (data.has("nickname")) {
                                            nickname = data.getString("nickname");
                                        }
                                        if (data.has("accessToken")) {
                                            accessToken = data.getString("accessToken");
                                        }
                                        if (data.has("isBindFacebook")) {
                                            isBindFacebook = data.getInt("isBindFacebook");
                                        }
                                        if (data.has("isBindGoogle")) {
                                            isBindGoogle = data.getInt("isBindGoogle");
                                        }
                                        if (data.has("uuid")) {
                                            uuid = data.getString("uuid");
                                        }
                                        if (data.has("isBindEmail")) {
                                            isBindEmail = data.getInt("isBindEmail");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (code == 0) {
                                        // Stores the credentials the user typed, together with the
                                        // server nickname, under the EMAIL login type.
                                        UserManager.instance().saveUserInfo(email, password, nickname,
                                                Constants.LOGIN_TYPE.EMAIL.getValue());
                                        // Stage 30 is reported before the SDK state is filled in.
                                        // Stage 80 comes after the success payload is built and
                                        // just before the host callback.
                                        YoFiSdkImp.instance().sdkStage(30);
                                        YoFiSdkImp.instance().setUuid(uuid);
                                        // The welcome_back string takes the nickname as its format
                                        // argument. It is empty when the server sent none.
                                        String welcome = String.format(activity.getResources().getString(activity.getResources().getIdentifier("welcome_back", "string",
                                                activity.getPackageName())), nickname);
                                        Toast toast = Toast.makeText(activity, welcome,
                                                Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                        toast.show();

                                        YoFiSdkImp.instance().setAccessToken(accessToken);
                                        YoFiSdkImp.instance().setNickname(nickname);
                                        YoFiSdkImp.instance().setBindFacebook(isBindFacebook);
                                        YoFiSdkImp.instance().setBindGoogle(isBindGoogle);
                                        YoFiSdkImp.instance().setBindEmail(isBindEmail);

                                        // Payload passed to the host: code 0, the access token,
                                        // msg "ok" and isGuest false.
                                        JSONObject success = new JSONObject();
                                        try {
                                            success.put("code", 0);
                                            success.put("accessToken", accessToken);
                                            success.put("msg", "ok");
                                            success.put("isGuest", false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        YoFiSdkImp.instance().sdkStage(80);
                                        // The host is told about the login before the message
                                        // query starts and before the activity finishes.
                                        YoFiSdkImp.instance().getLoginCallback().onLoginSuccess(success.toString());
                                        long contentId = 0;
                                        // Creates the shared Content the first time, otherwise
                                        // updates its id. Either way, contentId ends up as the
                                        // value from getContentId.
                                        if (SQLFunction.content == null){
                                            SQLFunction.content=new Content(SQLFunction.getContentId(activity));
                                            contentId = SQLFunction.getContentId(activity);
                                        }
                                        else {
                                            contentId = SQLFunction.getContentId(activity);
                                            SQLFunction.content.setId(contentId);
                                        }

                                        // Sets SQLFunction.MAX_MSG_ID, which the query below
                                        // reads.
                                        SQLFunction.getMaxMsgId(activity);
                                        // The message query is only made when a nonzero content id
                                        // was found.
                                        if (contentId != 0) {
                                            WebAPI.queryMessage(accessToken, contentId, SQLFunction.MAX_MSG_ID, new WebAPICallback() {
                                                @Override
                                                public void onSuccess(JSONObject json) {
                                                    try {
                                                        json.getInt("code");
                                                        json.getString("msg");
                                                        JSONObject data = json.getJSONObject("data");
                                                        if (data.has("list")) {
                                                            data.getJSONArray("list");
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int errCode, String errMsg) {
                                                    // A failed query is only logged and has no effect on
                                                    // the finished login.
                                                    Log.d("error", errMsg);
                                                }
                                            });
                                        }
                                        // The screen closes right after the query is started,
                                        // without waiting for its callback.
                                        activity.finish();

                                    } else {
                                        // On a refused registration the host is told it failed
                                        // with the server code. The screen stays open with the
                                        // message so the user can try again.
                                        YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
                                        String error = CommonUtils.instance().getErrorText(activity, code);
                                        errorTextView.setText(error);
                                    }
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                    dialog.dismiss();
                                    // A transport failure is reported to the host and to the user
                                    // the same way as a refused registration.
                                    YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
                                    String error = CommonUtils.instance().getErrorText(activity, code);
                                    errorTextView.setText(error);
                                }
                            });
                        }
                    }
                });

    }

    /**
     * Posts to the UI thread, so it can be called from the countdown's Timer thread as well as
     * from network callbacks. Enabling also restores the button's original label. Disabling leaves
     * the current text for the countdown to replace.
     */
    private void changeButton(final boolean enable) {
        containerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    btnVerify.setText(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("send_verifaication_code", "string",
                            containerActivity.getPackageName())));
                }
                btnVerify.setEnabled(enable);
            }
        });
    }

    /**
     * These hooks do nothing here, and the three that return a boolean return false for every
     * input.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestory() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

}
