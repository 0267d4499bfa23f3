/*
 * Builds the login screen shown inside an AdaContainerActivity and runs email, guest, Facebook and
 * Google sign-in against the backend. The constructor binds views by resource name, fills in saved
 * credentials, wires the buttons and prepares the Google and Facebook clients. It then either
 * shows the form or, when a saved login type qualifies, starts a separate container activity for
 * an automatic login. That activity's result, the Google sign-in intent's result and Facebook's
 * result all come back through onResult, so the host must forward activity results there. A
 * successful backend reply ends in onLoginSuccess, which fills the YoFiSdkImp singleton, tells the
 * host's login callback and finishes the activity.
 */
package com.brinefen.sdk.imp.middle.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.tasks.Task;
import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.activity.AdaContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.Content;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.imp.middle.manager.LittleApiImp;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.web.WebAPICallback;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the content of an AdaContainerActivity; of the IContainerView hooks, only onResult
 * does real work here, and the rest are empty or return false.
 */
public class LoginView implements IContainerView {
    private Activity containerActivity;
    private EditText emailEdit;
    private EditText passwordEdit;
    private RelativeLayout  mainLayout;
    private TextView errorTextView;
    /**
     * Built at the end of the constructor with an ID-token request; onGoogleLogin uses it to get
     * the interactive sign-in intent.
     */
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Facebook's login result reaches the callback registered in the constructor only when
     * onResult passes unmatched activity results to this manager.
     */
    CallbackManager mCallbackManager;

    public LoginView(final AdaContainerActivity activity, Bundle savedInstanceState) {
        containerActivity = activity;
        // Every layout, id and string is looked up by name through getIdentifier, so these
        // resources must exist in the host app's package under exactly these names.
        activity.setContentView(activity.getResources().getIdentifier("yofi_login_view", "layout", activity.getPackageName()));
        mainLayout=activity.findViewById(activity.getResources().getIdentifier("layout_main", "id", activity.getPackageName()));
        // The form stays hidden until the saved-login check at the end of the constructor decides
        // whether it is needed.
        mainLayout.setVisibility(View.GONE);
        Button loginButton=activity.findViewById(activity.getResources().getIdentifier("login_button", "id", activity.getPackageName()));
        Button registerButton=activity.findViewById(activity.getResources().getIdentifier("register_button", "id", activity.getPackageName()));
        TextView forgetButton=activity.findViewById(activity.getResources().getIdentifier("forget_button", "id", activity.getPackageName()));
        Button guestButton=activity.findViewById(activity.getResources().getIdentifier("guest_button", "id", activity.getPackageName()));
        RelativeLayout guestLayout=activity.findViewById(activity.getResources().getIdentifier("guest_layout", "id", activity.getPackageName()));
        Button facebookButton=activity.findViewById(activity.getResources().getIdentifier("facebook_button", "id", activity.getPackageName()));
        Button googleButton=activity.findViewById(activity.getResources().getIdentifier("google_button", "id", activity.getPackageName()));
        emailEdit=activity.findViewById(activity.getResources().getIdentifier("email_edit", "id", activity.getPackageName()));
        passwordEdit=activity.findViewById(activity.getResources().getIdentifier("password_edit", "id", activity.getPackageName()));
        errorTextView=activity.findViewById(activity.getResources().getIdentifier("error_textview", "id", activity.getPackageName()));
        // The prefilled fields matter beyond convenience: the EMAIL auto-login branch below, and
        // emailLogin when it is re-run from onResult, read their text.
        String userName=UserManager.instance().getDefaultUser();
        if(userName!=null){
            emailEdit.setText(userName);
        }
        String password=UserManager.instance().getPassword();
        if(password!=null){
            passwordEdit.setText(password);
        }

        try {
            ApplicationInfo info = containerActivity.getPackageManager().getApplicationInfo(containerActivity.getPackageName(), PackageManager.GET_META_DATA);
            // The guest row's visibility comes from the manifest meta-data flag
            // Constants.YOFI_IS_GUEST and defaults to shown when the key is absent.
            boolean isShowGuest=info.metaData.getBoolean(Constants.YOFI_IS_GUEST,true);
            if(isShowGuest){
                guestLayout.setVisibility(View.VISIBLE);
            }else{
                guestLayout.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the guest row keeps whatever visibility the layout XML
            // gives it.
            e.printStackTrace();
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailLogin();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration replaces this screen: a new container is started with
                // FUNC_CODE_REGISTER, the transition animation is suppressed and this activity
                // finishes, so the swap looks like an in-place change.
                Intent intent = new Intent();
                Bundle bd = new Bundle();
                bd.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_REGISTER);
                intent.putExtras(bd);
                intent.setClass(activity, AdaContainerActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                activity.finish();
            }
        });

        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same in-place swap as registration, but the new container gets
                // FUNC_CODE_CHANGE_PASSWORD.
                Intent intent = new Intent();
                Bundle bd = new Bundle();
                bd.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_CHANGE_PASSWORD);
                intent.putExtras(bd);
                intent.setClass(activity, AdaContainerActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                activity.finish();
            }
        });
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vistorLogin();

            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogin();
            }
        });
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleLogin();
            }
        });

        // The Google client ID comes from the string resource google_client_id; passing it to
        // requestIdToken is what lets handleSignInResult read account.getIdToken() and send it to
        // the backend.
        String webClientId=containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("google_client_id", "string", containerActivity.getPackageName()));
        mGoogleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(webClientId).requestEmail().build());

        // The callback manager is created first because registerCallback below needs it.
        mCallbackManager = CallbackManager.Factory.create();

// Callback registration
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e(Constants.TAG,"登录成功: ");
                // Interactive Facebook login succeeded: the Facebook access token is exchanged
                // with the backend, and the loading dialog stays up until either backend callback
                // dismisses it.
                String accessToken = loginResult.getAccessToken().getToken();
                String appVersion = CommonUtils.instance().getAppVersionName(containerActivity);
                final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
                dialog.show();
                LittleApiImp.facebookLogin(accessToken, appVersion, new WebAPICallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        dialog.dismiss();
                        // Each field keeps its default when its key is absent. code stays 1 only
                        // if reading code itself throws, so a reply with code 0 and no data object
                        // still reaches onLoginSuccess with empty values.
                        int code = 1;
                        String nickname = "";
                        String faceBookToken="";
                        String uuid="";
                        int isbindFaceBook=0;
                        int isBindGoogle=0;
                        String userId="";
                        int isBindEmail=0;
                        try {
                            code = jsonObject.getInt("code");
                            // The msg value is discarded; reading it only makes a reply without
                            // msg throw and skip the data parsing.
                            jsonObject.getString("msg");
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data.has("nickname")) {
                                nickname = data.getString("nickname");
                            }
                            if(data.has("accessToken")){
                                faceBookToken=data.getString("accessToken");
                            }
                            if(data.has("isBindFacebook")){
                                isbindFaceBook=data.getInt("isBindFacebook");
                            }
                             if(data.has("isBindGoogle")){
                                isBindGoogle=data.getInt("isBindGoogle");
                            }
                             if(data.has("uuid")){
                                uuid=data.getString("uuid");
                            }
                             if(data.has("isBindEmail")){
                                isBindEmail=data.getInt("isBindEmail");
                            }
                            if(data.has("userId")){
                                // userId arrives as a number and is kept as its decimal string,
                                // e.g. 1024 becomes "1024".
                                userId=""+data.getLong("userId");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (code == 0) {
                            // The backend's token, not Facebook's, is saved with saveFToken;
                            // facebookLogin reads it back through getFToken to try a silent token
                            // login next time.
                            UserManager.instance().saveFToken(faceBookToken,Constants.LOGIN_TYPE.FACEBOOK.getValue(),nickname);
                            onLoginSuccess(null,null,nickname,uuid,faceBookToken,isbindFaceBook,isBindGoogle,isBindEmail,false,userId,Constants.LOGIN_TYPE.FACEBOOK.getValue());

                        } else {
                            onLoginFail(code);

                        }
                    }

                    @Override
                    public void onFailure(int code, String errMsg) {
                        dialog.dismiss();
                        // A transport failure only reaches the host callback; unlike onLoginFail,
                        // errorTextView is left unchanged.
                        YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
                    }
                });
            }

            @Override
            public void onCancel() {
              // Cancel and error are only logged, so the user stays on the form and can try again.
              Log.e(Constants.TAG,"登录取消");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(Constants.TAG,"登录错误");
            }
        });
        // The saved login type picks the first screen; the comment below covers -1, meaning no
        // earlier login.
        int loginType = UserManager.instance().getLoginType();
        if (loginType == -1) { // 如果上次启动没有登录过，则显示渲染登录界面
            mainLayout.setVisibility(View.VISIBLE);
        }  else if (loginType == Constants.LOGIN_TYPE.VISITOR.getValue() || loginType == Constants.LOGIN_TYPE.GOOGLE.getValue() || loginType == Constants.LOGIN_TYPE.FACEBOOK.getValue()) {
            // Guest, Google and Facebook logins resume through a separate container started for a
            // result; onResult then runs the matching login method or shows the form.
            startLogingActivity(loginType);
        } else if (loginType == Constants.LOGIN_TYPE.EMAIL.getValue()) {
            // An email auto-login needs both prefilled fields non-empty; otherwise the form is
            // shown so the user can type them.
            String email = emailEdit.getText().toString();
            String passwordText = passwordEdit.getText().toString();
            if (email.length() != 0 && passwordText.length()!=0) {
                startLogingActivity(loginType);
            } else {
                mainLayout.setVisibility(View.VISIBLE);
            }
        }else{
            // Any unrecognised saved type falls back to showing the form.
            mainLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Guest login uses the device's unique ID as the user name and its MD5 hash as the password,
     * so the same device always sends the same pair.
     */
    private void vistorLogin(){
        String uuid = CommonUtils.instance().getUniqueID(containerActivity);
        String password = CommonUtils.instance().md5(uuid);
        String appVersion = CommonUtils.instance().getAppVersionName(containerActivity);
        final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
        dialog.show();
        LittleApiImp.vistorLogin(uuid, password, appVersion, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                dialog.dismiss();
                int code = 1;
                String nickname = "";
                String token="";
                String uuid="";
                int isbindFaceBook=0;
                int isBindGoogle=0;
                String userId="";
                int isBindEmail=0;
                try {
                    code = jsonObject.getInt("code");
                    jsonObject.getString("msg");
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("nickname")) {
                        nickname = data.getString("nickname");
                    }
                    if(data.has("accessToken")){
                        token=data.getString("accessToken");
                    }
                    if(data.has("isBindFacebook")){
                        isbindFaceBook=data.getInt("isBindFacebook");
                    }
                    if(data.has("isBindGoogle")){
                        isBindGoogle=data.getInt("isBindGoogle");
                    }
                    if(data.has("uuid")){
                        uuid=data.getString("uuid");
                    }
                    if(data.has("isBindEmail")){
                        isBindEmail=data.getInt("isBindEmail");
                    }
                    if(data.has("userId")){
                        userId=""+data.getLong("userId");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (code == 0) {
                    // Guest success passes isGuest true and null email and password, so
                    // onLoginSuccess skips saveUserInfo.
                    onLoginSuccess(null,null,nickname,uuid,token,isbindFaceBook,isBindGoogle,isBindEmail,true,userId,Constants.LOGIN_TYPE.VISITOR.getValue());

                } else {
                    onLoginFail(code);
                }
            }
            @Override
            public void onFailure(int code, String errMsg) {
                dialog.dismiss();
                YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
            }
        });
    }
    /**
     * Tries a silent login with the backend token saved after an earlier Facebook login, and opens
     * Facebook's login dialog only when there is no token or it is rejected.
     */
    private void facebookLogin(){
        //先检查本地有在线的facebook TOKEN,如果有，提示正在登录，如果没要弹出facebook登录框
        String faceBookToken=UserManager.instance().getFToken();
        // getFToken must not return null here, because its length is read directly; an empty
        // string means no saved token.
        if(faceBookToken.length()>0){

            String appVersion = CommonUtils.instance().getAppVersionName(containerActivity);
            final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
            dialog.show();
            LittleApiImp.tokenLogin(faceBookToken, appVersion, new WebAPICallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    dialog.dismiss();
                    int code = 1;
                    String nickname = "";
                    String faceBookToken="";
                    String uuid="";
                    int isbindFaceBook=0;
                    int isBindGoogle=0;
                    String userId="";
                    int isBindEmail=0;
                    try {
                        code = jsonObject.getInt("code");
                        jsonObject.getString("msg");
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("nickname")) {
                            nickname = data.getString("nickname");
                        }
                        if(data.has("accessToken")){
                            faceBookToken=data.getString("accessToken");
                        }
                        if(data.has("isBindFacebook")){
                            isbindFaceBook=data.getInt("isBindFacebook");
                        }
                        if(data.has("isBindGoogle")){
                            isBindGoogle=data.getInt("isBindGoogle");
                        }
                        if(data.has("uuid")){
                            uuid=data.getString("uuid");
                        }
                        if(data.has("isBindEmail")){
                            isBindEmail=data.getInt("isBindEmail");
                        }
                        if(data.has("userId")){
                            userId=""+data.getLong("userId");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code == 0) {
                        // Saving again replaces the stored token with the fresh one from this
                        // reply.
                        UserManager.instance().saveFToken(faceBookToken,Constants.LOGIN_TYPE.FACEBOOK.getValue(),nickname);
                        onLoginSuccess(null,null,nickname,uuid,faceBookToken,isbindFaceBook,isBindGoogle,isBindEmail,false,userId,Constants.LOGIN_TYPE.FACEBOOK.getValue());

                    } else {
                        // A rejected token falls back to interactive Facebook login, whose result
                        // arrives through mCallbackManager and the callback registered in the
                        // constructor.
                        onFacebookLogin();
                    }
                }
                @Override
                public void onFailure(int code, String errMsg) {
                    dialog.dismiss();
                    // A network failure also falls back to the Facebook dialog rather than
                    // reporting failure to the host.
                    onFacebookLogin();
                }
            });
        }else{
            onFacebookLogin();
        }
    }
    private void emailLogin(){
        String email = emailEdit.getText().toString();
        // Input errors are shown inline and return before any network call or loading dialog.
        if (!CommonUtils.instance().isEmailValid(email)) {
            String tip = String.format(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("please_enter_the_correct_email", "string", containerActivity.getPackageName())));
            errorTextView.setText(tip);
            return;
        }
        String password = passwordEdit.getText().toString().trim();
        // Passwords shorter than 6 characters after trimming are rejected; for example, " 12345 "
        // trims to 5 characters and fails.
        if (password == null || password.length() < 6) {
            String tip = String.format(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("please_enter_the_correct_password", "string", containerActivity.getPackageName())));
            String rule = String.format(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("enter_6_to_20", "string", containerActivity.getPackageName())));
            errorTextView.setText(tip + "(" + rule + ")");
            return;
        }
        // Only the MD5 hash goes to the server, but the trimmed plain password is what
        // onLoginSuccess later passes to saveUserInfo.
        String hashedPassword = CommonUtils.instance().md5(password);
        String appVersion = CommonUtils.instance().getAppVersionName(containerActivity);
        final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
        dialog.show();
        LittleApiImp.mailLogin(email, hashedPassword, appVersion, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                dialog.dismiss();
                int code = 1;
                String nickname = "";
                String token="";
                String uuid="";
                int isbindFaceBook=0;
                int isBindGoogle=0;
                String userId="";
                int isBindEmail=0;
                try {
                    code = jsonObject.getInt("code");
                    jsonObject.getString("msg");
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("nickname")) {
                        nickname = data.getString("nickname");
                    }
                    if(data.has("accessToken")){
                        token=data.getString("accessToken");
                    }
                    if(data.has("isBindFacebook")){
                        isbindFaceBook=data.getInt("isBindFacebook");
                    }
                    if(data.has("isBindGoogle")){
                        isBindGoogle=data.getInt("isBindGoogle");
                    }
                    if(data.has("uuid")){
                        uuid=data.getString("uuid");
                    }
                    if(data.has("isBindEmail")){
                        isBindEmail=data.getInt("isBindEmail");
                    }
                    if(data.has("userId")){
                        userId=""+data.getLong("userId");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (code == 0) {
                    // This is the only caller that passes non-null email and password, so only
                    // email logins are stored with saveUserInfo.
                    onLoginSuccess(email,password,nickname,uuid,token,isbindFaceBook,isBindGoogle,isBindEmail,false,userId,Constants.LOGIN_TYPE.EMAIL.getValue());
                } else {
                    onLoginFail(code);
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                dialog.dismiss();
                // Transport failures go to the host callback without any inline message.
                YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
            }
        });
    }
    /**
     * Mirrors facebookLogin: it tries a silent login with the saved backend token from getGToken,
     * then falls back to the Google sign-in intent.
     */
    private void googleLogin(){
        //先检查本地有在线的google TOKEN,如果有，提示正在登录，如果没要弹出google登录框
        String gToken=UserManager.instance().getGToken();
        // As with Facebook, getGToken must not return null; an empty string means no saved token.
        if(gToken.length()>0){

            String appVersion = CommonUtils.instance().getAppVersionName(containerActivity);
            final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
            dialog.show();
            LittleApiImp.tokenLogin(gToken, appVersion, new WebAPICallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    dialog.dismiss();
                    int code = 1;
                    String nickname = "";
                    String token="";
                    String uuid="";
                    int isbindFaceBook=0;
                    int isBindGoogle=0;
                    String userId="";
                    int isBindEmail=0;
                    try {
                        code = jsonObject.getInt("code");
                        jsonObject.getString("msg");
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("nickname")) {
                            nickname = data.getString("nickname");
                        }
                        if(data.has("accessToken")){
                            token=data.getString("accessToken");
                        }
                        if(data.has("isBindFacebook")){
                            isbindFaceBook=data.getInt("isBindFacebook");
                        }
                        if(data.has("isBindGoogle")){
                            isBindGoogle=data.getInt("isBindGoogle");
                        }
                        if(data.has("uuid")){
                            uuid=data.getString("uuid");
                        }
                        if(data.has("isBindEmail")){
                            isBindEmail=data.getInt("isBindEmail");
                        }
                        if(data.has("userId")){
                            userId=""+data.getLong("userId");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code == 0) {
                        // The token from this reply replaces the stored one for the next silent
                        // attempt.
                        UserManager.instance().saveGToken(token,Constants.LOGIN_TYPE.GOOGLE.getValue(),nickname);
                        onLoginSuccess(null,null,nickname,uuid,token,isbindFaceBook,isBindGoogle,isBindEmail,false,userId,Constants.LOGIN_TYPE.GOOGLE.getValue());

                    } else {
                        // A rejected token falls back to the interactive Google sign-in, whose
                        // result returns through onResult with RC_SIGN_IN.
                        onGoogleLogin();
                    }
                }

                @Override
                public void onFailure(int code, String errMsg) {
                    dialog.dismiss();
                    // A network failure also falls back to interactive sign-in.
                    onGoogleLogin();
                }
            });
        }else{
            onGoogleLogin();
        }

    }
    /**
     * Starts a new container with FUNC_CODE_LOGING as both function code and request code and
     * passes the login type along. This activity is not finished, so onResult can receive the
     * outcome.
     */
    private void startLogingActivity(int loginType) {
        Intent intent = new Intent();
        Bundle bd = new Bundle();
        bd.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_LOGING);
        bd.putInt(Constants.LOGIN_TYPE_KEY, loginType);
        intent.putExtras(bd);
        intent.setClass(containerActivity, AdaContainerActivity.class);
        containerActivity.startActivityForResult(intent, Constants.FUNC_CODE_LOGING);
    }

    private void onFacebookLogin() {
        // Asks only for the public_profile permission; the result returns through onResult to
        // mCallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(containerActivity, Arrays.asList("public_profile"));
    }

    private void onGoogleLogin() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result is read in onResult under RC_SIGN_IN and handed to handleSignInResult.
        containerActivity.startActivityForResult(signInIntent, Constants.RC_SIGN_IN);
    }

    /**
     * Common success path. It records the session in YoFiSdkImp, notifies the host between the
     * sdkStage(30) and sdkStage(80) calls, starts the message and init-parameter requests, and
     * finishes the activity. The param spelled tocken is the backend access token.
     */
    private void onLoginSuccess(String email, String password, String nickname, String uuid, String tocken, int isbindFaceBook, int isBindGoogle, int isBindEmail, boolean isGuest,String userId,int loginType){
        // The guest flag is set first so it is already in place for the later calls on YoFiSdkImp.
        YoFiSdkImp.instance().setIsGuest(isGuest);
        // Only the email path gives both values, so other login types never overwrite the stored
        // email credentials here.
        if(email!=null&&password!=null){
            UserManager.instance().saveUserInfo(email, password, nickname,loginType);
        }
        YoFiSdkImp.instance().sdkStage(30);
        YoFiSdkImp.instance().setUuid(uuid);
        // The welcome_back string is used as a format with the nickname as its only argument,
        // shown briefly at the top centre.
        Toast toast = Toast.makeText(containerActivity, String.format(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("welcome_back", "string", containerActivity.getPackageName())),nickname), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
        YoFiSdkImp.instance().setAccessToken(tocken);
        YoFiSdkImp.instance().setNickname(nickname);
        YoFiSdkImp.instance().setBindFacebook(isbindFaceBook);
        YoFiSdkImp.instance().setBindGoogle(isBindGoogle);
        YoFiSdkImp.instance().setBindEmail(isBindEmail);
        YoFiSdkImp.instance().setUserId(userId);
        // The host receives a JSON string such as
        // {"code":0,"accessToken":"abc","msg":"ok","isGuest":false}; if put throws, the parts
        // already added are still sent.
        JSONObject data = new JSONObject();
        try {
            data.put("code", 0);
            data.put("accessToken", tocken);
            data.put("msg", "ok");
            data.put("isGuest", isGuest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        YoFiSdkImp.instance().sdkStage(80);
        // The host callback fires before the message query, the init-parameter request and finish,
        // so the host sees success while those are still starting.
        YoFiSdkImp.instance().getLoginCallback().onLoginSuccess(data.toString());

        // SQLFunction.content is shared static state. On the first login it is created with the
        // current content id, later logins update its id, and both branches leave maxChatId equal
        // to getContentId.
        long maxChatId = 0L;
        if (SQLFunction.content != null) {
            maxChatId = SQLFunction.getContentId(containerActivity);
            SQLFunction.content.setId(maxChatId);
        } else {
            SQLFunction.content=new Content(SQLFunction.getContentId(containerActivity));
            maxChatId=SQLFunction.getContentId(containerActivity);
        }
        // The return value is not used; the query below reads the static SQLFunction.MAX_MSG_ID
        // instead.
        SQLFunction.getMaxMsgId(containerActivity);
            /**
             * 查询列表信息
             */
            if(maxChatId!=0) {
                // The message query runs only when maxChatId is non-zero. Its reply is parsed but
                // nothing is kept, and a failure is only logged.
                WebAPI.queryMessage(tocken, maxChatId, SQLFunction.MAX_MSG_ID, new WebAPICallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            jsonObject.getInt("code");
                            jsonObject.getString("msg");
                            JSONObject object = jsonObject.getJSONObject("data");
                            if (object.has("list")) {
                                object.getJSONArray("list").length();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.d("error", msg);
                    }
                });
            }
        // The session query is made only after getInitParams reports success and uses this login's
        // userId; on failure nothing happens.
        YoFiSdkImp.instance().getInitParams(new IFlashCallback() {
            @Override
            public void onSuccess(String message) {
                YoFiSdkImp.instance().querySession(userId);

            }

            @Override
            public void onFailed(int code) {

            }
        });
        // Finishes right after starting these requests, so their callbacks run after this screen
        // has closed.
        containerActivity.finish();
    }
    private void onLoginFail(int code){
        // The host is told first; then the code is turned into localized text with getErrorText
        // and shown inline.
        YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
        String tip = CommonUtils.instance().getErrorText(containerActivity, code);
        errorTextView.setText(tip);
    }
    @Override
    public void onResume() {

    }

    /**
     * Key, touch and back events are not consumed here; each of these hooks returns false.
     */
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

    /**
     * Routes activity results: RC_SIGN_IN goes to the Google handler, FUNC_CODE_LOGING to the
     * auto-login outcome, and everything else to Facebook's callback manager.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==Constants.RC_SIGN_IN){
            // getSignedInAccountFromIntent wraps both success and failure in the task;
            // handleSignInResult unpacks it.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode==Constants.FUNC_CODE_LOGING) {
            // On FUNC_CODE_LOGING_NOTCANCEL, the login type is read from the result (default 0)
            // and the matching login method runs; an unmatched type does nothing. A result code of
            // FUNC_CODE_LOGING shows the form instead.
            if(resultCode==Constants.FUNC_CODE_LOGING_NOTCANCEL){
                int loginType = data.getIntExtra(Constants.LOGIN_TYPE_KEY, 0);
                if (loginType == Constants.LOGIN_TYPE.VISITOR.getValue()) {
                    vistorLogin();
                }else if(loginType == Constants.LOGIN_TYPE.EMAIL.getValue()){
                    // emailLogin here reads the fields filled by the constructor, which the
                    // auto-login branch already checked are non-empty.
                    emailLogin();
                }else if(loginType == Constants.LOGIN_TYPE.FACEBOOK.getValue()){
                    facebookLogin();
                }else if(loginType == Constants.LOGIN_TYPE.GOOGLE.getValue()){
                    googleLogin();
                }
            }else if(resultCode==Constants.FUNC_CODE_LOGING){
                //显示登录界面
                mainLayout.setVisibility(View.VISIBLE);
            }

        } else {
            // Facebook login is started with no request code of ours, so any other code is assumed
            // to be Facebook's.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * If sign-in failed or was cancelled, getResult throws ApiException; that is only logged, so
     * no host callback fires and the screen stays as it was.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully, show authenticated UI.
            String accessToken = account.getIdToken();
            String appVersion = CommonUtils.instance().getAppVersionName(containerActivity);
            final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
            dialog.show();
            // The backend exchanges the Google ID token for its own token; the parsing and outcome
            // follow the Facebook exchange in the constructor.
            LittleApiImp.googleLogin(accessToken, appVersion, new WebAPICallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    dialog.dismiss();
                    int code = 1;
                    String nickname = "";
                    String token="";
                    int isbindFaceBook=0;
                    int isBindGoogle=0;
                    String uuid="";
                    int isBindEmail=0;
                    String userId="";
                    try {
                        code = jsonObject.getInt("code");
                        jsonObject.getString("msg");
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("nickname")) {
                            nickname = data.getString("nickname");
                        }
                        if(data.has("accessToken")){
                            token=data.getString("accessToken");
                        }
                        if(data.has("isBindFacebook")){
                            isbindFaceBook=data.getInt("isBindFacebook");
                        }
                        if(data.has("isBindGoogle")){
                            isBindGoogle=data.getInt("isBindGoogle");
                        }
                        if(data.has("uuid")){
                            uuid=data.getString("uuid");
                        }
                        if(data.has("isBindEmail")){
                            isBindEmail=data.getInt("isBindEmail");
                        }
                        if(data.has("userId")){
                            userId=""+data.getLong("userId");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code == 0) {
                        // Saving the backend token here lets the next googleLogin try a silent
                        // token login before showing Google's sign-in.
                        UserManager.instance().saveGToken(token,Constants.LOGIN_TYPE.GOOGLE.getValue(),nickname);
                        onLoginSuccess(null,null,nickname,uuid,token,isbindFaceBook,isBindGoogle,isBindEmail,false,userId,Constants.LOGIN_TYPE.GOOGLE.getValue());

                    } else {
                        onLoginFail(code);

                    }
                }

                @Override
                public void onFailure(int code, String errMsg) {
                    dialog.dismiss();
                    // Transport failures reach only the host callback; the form shows no message.
                    YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
                }
            });
            // Logged once the request has started, before any reply arrives.
            Log.d("YoFiSdk,", "google token received");

        } catch (ApiException e) {
            e.printStackTrace();
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e(Constants.TAG, e.getMessage());
        }
    }

}
