/*
 * Runs a password-reset screen inside the container activity. The send button validates the email
 * and requests an emailed code. The OK button validates the email, code and new password and
 * submits them. Cancel reopens the login screen. Every view and string is found by resource name
 * through getIdentifier, so a renamed resource shows up only at runtime. A successful reset saves
 * the user and copies the token, nickname and bind flags onto the SDK singleton. It then reports
 * success to that singleton's login callback and finishes the activity. The btnVerify field is
 * shared by the send handler, its countdown timer and changeButton, which touches it only on the
 * UI thread.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

public class ChangePasswordView implements IContainerView {
	/**
	 * Kept as a field so changeButton can reach runOnUiThread from the countdown timer and the web
	 * callbacks.
	 */
	private AdaContainerActivity containerActivity;
	/**
	 * A field rather than a local so changeButton and the countdown task can change it after the
	 * constructor returns.
	 */
	private Button btnVerify;
	public ChangePasswordView(final AdaContainerActivity activity, Bundle bundle) {
		containerActivity = activity;
		activity.setContentView(activity.getResources().getIdentifier("yofi_register_view", "layout", activity.getPackageName()));

		final TextView titleTextView = activity.findViewById(activity.getResources().getIdentifier("title", "id", activity.getPackageName()));
		final TextView errorTextView = activity.findViewById(activity.getResources().getIdentifier("error_textview", "id", activity.getPackageName()));
		final EditText emailEditText = activity.findViewById(activity.getResources().getIdentifier("email_edit", "id", activity.getPackageName()));
		final EditText smsEditText = activity.findViewById(activity.getResources().getIdentifier("verification_code_edit", "id", activity.getPackageName()));
		final EditText passwordEditText = activity.findViewById(activity.getResources().getIdentifier("password_edit", "id", activity.getPackageName()));
		final EditText repeatPasswordEditText = activity.findViewById(activity.getResources().getIdentifier("repeat_password_edit", "id", activity.getPackageName()));
		// The layout's hints and title are overwritten here so the form asks for a new password.
		passwordEditText.setHint(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("please_enter_the_new_password", "string", containerActivity.getPackageName())));
		repeatPasswordEditText.setHint(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("please_enter_the_duplicate_new_password", "string", containerActivity.getPackageName())));
		titleTextView.setText(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("forget_password", "string", containerActivity.getPackageName())));
		btnVerify = activity.findViewById(activity.getResources().getIdentifier("btn_sms_btn", "id",
				activity.getPackageName()));
		btnVerify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = emailEditText.getText().toString();
				// An invalid email stops here with an error and sends no request, leaving the
				// button enabled.
				if(null == email || !CommonUtils.instance().isEmailValid(email)){
					String error = String.format(containerActivity.getResources().getString(containerActivity.getResources().getIdentifier("please_enter_the_correct_email", "string", containerActivity.getPackageName())));
					errorTextView.setText(error);
					return;
				}
				
				// The send button is disabled before the request so repeated taps cannot ask for
				// another code. A refused or failed request turns it back on at once, a sent code
				// at the end of the countdown below.
				changeButton(false);
				final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
				dialog.show();
				WebAPI.sendEmailCode(email, 1, new WebAPICallback() {

					@Override
					public void onSuccess(JSONObject json) {
						dialog.dismiss();
						// A missing or non-integer "code" leaves code at 1, which is handled as a
						// failed request.
						int code = 1;
						String msg = "";
						try {
							code = json.getInt("code");
						} catch (JSONException e) {
						}
						// Code 0 means the code was sent, and the button stays disabled while a
						// one-second timer counts down.
						if (code == 0) {
							msg = String.format(containerActivity.getResources()
									.getString(containerActivity.getResources().getIdentifier("please_go_to_email", "string",
											containerActivity.getPackageName())));
							errorTextView.setText(msg);
							// The timer task runs on its own thread, so the label update is posted
							// to the UI thread. ticker starts at 61 and is decremented before
							// display, so the first run at delay 0 shows 60. The button then reads
							// 60, 59 and so on down to 0 over a minute. At 0 the timer is
							// cancelled and changeButton(true) restores the label and enables the
							// button.
							final Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								int ticker = 61;
								@Override
								public void run() {
									--ticker;
									containerActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											btnVerify.setText(String.valueOf(ticker));
										}
									});
									if (0 == ticker) {
										timer.cancel();
										changeButton(true);
									}
								}
							}, 0, 1000);
						} else {
							// Server codes map to string resources by name, so code 1002 reads
							// error_code_1002; a code with no such string reads error_code_other.
							msg = CommonUtils.instance().getErrorText(activity, code);
							errorTextView.setText(msg);
							changeButton(true);
						}
					}

					@Override
					public void onFailure(int code, String message) {
						// The failure code goes through the same error text lookup as a refused
						// request and re-enables the button.
						dialog.dismiss();
						String msg = CommonUtils.instance().getErrorText(activity, code);
						errorTextView.setText(msg);
						changeButton(true);
					}

				});
			}
		});
		// Opens the login screen in a fresh container and closes this one. The zero transition
		// keeps the swap from animating.
		Button cancelButton = activity.findViewById(activity.getResources().getIdentifier("btn_alert_cancel", "id",
				activity.getPackageName()));
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bd = new Bundle();
				bd.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_LOGIN);
				intent.putExtras(bd);
				intent.setClass(activity, AdaContainerActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
				activity.finish();
			}
		});
		Button okButton = activity.findViewById(activity.getResources().getIdentifier("btn_alert_ok", "id",
				activity.getPackageName()));
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String error = null;

				// Unlike the send handler, these values are trimmed, so spaces around the password
				// are dropped before its length is checked.
				final String email = emailEditText.getText().toString().trim();
				String vcode = smsEditText.getText().toString().trim();
				final String password = passwordEditText.getText().toString().trim();
				String repeatPassword = repeatPasswordEditText.getText().toString().trim();
				// Checks run in order and only the first failing one is shown. The trimmed
				// password must be 6 to 20 characters, so "abc12" (5) fails and "abc123" passes.
				// It must also equal the repeat field exactly.
				if (null == email || !CommonUtils.instance().isEmailValid(email)) {
					error = String.format(activity.getResources().getString(activity.getResources().getIdentifier("please_enter_the_correct_email", "string", activity.getPackageName())));
				} else if (null == vcode || vcode.length() <= 0) {
					error = String.format(activity.getResources().getString(activity.getResources().getIdentifier("please_enter_the_duplicate_verification_code", "string", activity.getPackageName())));
				} else if (null == password || password.length() < 6 || password.length() > 20) {
					error = String.format(activity.getResources().getString(activity.getResources().getIdentifier("please_enter_the_correct_password", "string", activity.getPackageName())));
				} else if (null == repeatPassword || !password.equals(repeatPassword)) {
					error = String.format(activity.getResources().getString(activity.getResources().getIdentifier("please_enter_the_same_password", "string", activity.getPackageName())));
				}
				// error stays null only when every check passed.
				if (null != error && error.length() > 0) {
					errorTextView.setText(error);
					return;
				}
				// The app's version name is sent with the reset request.
				String packageVersion = CommonUtils.instance().getAppVersionName(activity);

				titleTextView.setText("EMAIL");

				final LoadingDialog dialog = new LoadingDialog(containerActivity, "");
				dialog.show();
				WebAPI.retrievePass(email, password, vcode, packageVersion, new WebAPICallback() {

					@Override
					public void onSuccess(JSONObject json) {
						dialog.dismiss();
						// As in the send handler, a code that cannot be read stays 1 and takes the
						// failure branch.
						int code = 1;
						String displayName = "";
						String accessToken = "";
						String uuid = "";
						int isBindFacebook = 0;
						int isBindGoogle = 0;
						int isBindEmail = 0;
						// a parse failure keeps the values read so far and continues with the rest defaulted
						try {
							code = json.getInt("code");
							// msg is read only for its presence. If it or data is absent, code
							// keeps its parsed value while every user field keeps its default.
							json.getString("msg");
							JSONObject data = json.getJSONObject("data");
							// Each data field is optional, and an absent key keeps the empty
							// string or 0 set above.
							if (data.has("nickname"))
								displayName = data.getString("nickname");
							if (data.has("accessToken"))
								accessToken = data.getString("accessToken");
							if (data.has("isBindFacebook"))
								isBindFacebook = data.getInt("isBindFacebook");
							if (data.has("isBindGoogle"))
								isBindGoogle = data.getInt("isBindGoogle");
							if (data.has("uuid"))
								uuid = data.getString("uuid");
							if (data.has("isBindEmail"))
								isBindEmail = data.getInt("isBindEmail");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (code == 0) {
							// The new password is what gets saved, with the email login type.
							UserManager.instance().saveUserInfo(email, password, displayName, Constants.LOGIN_TYPE.EMAIL.getValue());
							YoFiSdkImp.instance().sdkStage(30);
							YoFiSdkImp.instance().setUuid(uuid);
							Toast toast = Toast.makeText(activity, String.format(activity.getResources().getString(activity.getResources().getIdentifier("welcome_back", "string", activity.getPackageName())), displayName), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
							YoFiSdkImp.instance().setAccessToken(accessToken);
							YoFiSdkImp.instance().setNickname(displayName);
							YoFiSdkImp.instance().setBindFacebook(isBindFacebook);
							YoFiSdkImp.instance().setBindGoogle(isBindGoogle);
							YoFiSdkImp.instance().setBindEmail(isBindEmail);
							// loginInfo is the payload handed to onLoginSuccess: code 0, the
							// access token, msg "ok" and isGuest false.
							JSONObject loginInfo = new JSONObject();
							try {
								loginInfo.put("code", 0);
								loginInfo.put("accessToken", accessToken);
								loginInfo.put("msg", "ok");
								loginInfo.put("isGuest", false);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							YoFiSdkImp.instance().sdkStage(80);
							// Success is reported before the local content and message steps and
							// before the activity finishes.
							YoFiSdkImp.instance().getLoginCallback().onLoginSuccess(loginInfo.toString());
							// 业务逻辑 如果有content，更新数据库，否则新建
							long cid = 0;
							// SQLFunction.content is static state shared outside this view. An
							// existing object gets its id refreshed from getContentId; otherwise a
							// new Content is built with that id.
							if (SQLFunction.content != null) {
								cid = SQLFunction.getContentId(activity);
								SQLFunction.content.setId(cid);
							} else {
								SQLFunction.content = new Content(SQLFunction.getContentId(activity));
								cid = SQLFunction.getContentId(activity);
							}
							// Runs before SQLFunction.MAX_MSG_ID is read for the query below.
							SQLFunction.getMaxMsgId(activity);
							// The message query is sent only when the content id is non-zero.
							if (cid != 0) {
								WebAPI.queryMessage(accessToken, cid, SQLFunction.MAX_MSG_ID, new WebAPICallback() {

									@Override
									public void onSuccess(JSONObject json) {
										try {
											json.getInt("code");
											json.getString("msg");
											JSONObject data = json.getJSONObject("data");
											if (data.has("list")) {
												data.getJSONArray("list").length();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}

									@Override
									public void onFailure(int code, String message) {
										Log.d("error", message);
									}
								});
							}
							// Finishes at once, without awaiting the message query above.
							activity.finish();
						} else {
							// A refused reset is also reported to the login callback as a failed
							// login. The screen stays open with the error so the user can retry.
							YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
							String msg = CommonUtils.instance().getErrorText(activity, code);
							errorTextView.setText(msg);
						}
					}

					@Override
					public void onFailure(int code, String message) {
						dialog.dismiss();
						// onFailure is reported the same way as a refused reset.
						YoFiSdkImp.instance().getLoginCallback().onLoginFailed(code);
						String msg = CommonUtils.instance().getErrorText(activity, code);
						errorTextView.setText(msg);
					}

				});
			}
		});
	}

	/**
	 * Posts to the UI thread because it is called from the countdown timer thread and from the web
	 * callbacks. Enabling also restores the send label, replacing the countdown digits. Disabling
	 * leaves the text as it is.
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

	@Override
	public void onResume() {

	}

	@Override
	public void onDestory() {

	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
