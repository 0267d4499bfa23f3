/*
 * Collects a first question for customer service, checks it, and posts it with
 * WebAPI.createMessage while a loading dialog shows. The role id, role name and server id from the
 * bundle are captured by the submit listener, so they are sent with the question and then handed
 * to showChat. The contentId the server returns becomes shared state: it is inserted through
 * SQLFunction, set as SQLFunction.content and attached to the stored message before the chat
 * opens. Errors from the checks, from the server and from the request all go to the same error
 * text view.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.Content;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.imp.middle.dialog.LoadingDialog;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.web.WebAPICallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First question to customer service. On success the new conversation and the question are stored
 * and the chat screen replaces this one.
 */
public class ContactView implements IContainerView {

    public ContactView(final ContainerActivity activity, Bundle bundle) {
        // Absent role extras are sent as "".
        final String roleId = bundle.getString("roleId", "");
        final String roleName = bundle.getString("roleName", "");
        final String serverId = bundle.getString("serverId", "");

        activity.setContentView(activity.getResources().getIdentifier("yofi_contact_view", "layout",
                activity.getPackageName()));
        final TextView errorTextView = activity.findViewById(activity.getResources().getIdentifier("error_textview", "id",
                activity.getPackageName()));
        final EditText contentEditText = activity.findViewById(activity.getResources().getIdentifier("content_edit", "id",
                activity.getPackageName()));
        final EditText nameEditText = activity.findViewById(activity.getResources().getIdentifier("name_edit", "id",
                activity.getPackageName()));
        final EditText mailEditText = activity.findViewById(activity.getResources().getIdentifier("mail_edit", "id",
                activity.getPackageName()));
        final Spinner problemTypeSpinner = activity.findViewById(activity.getResources().getIdentifier("problem_type_spinner", "id",
                activity.getPackageName()));
        // The entries come from the problem_types array resource, so the order of that array fixes
        // which number each type is sent as.
        problemTypeSpinner.setAdapter(ArrayAdapter.createFromResource(activity,
                activity.getResources().getIdentifier("problem_types", "array", activity.getPackageName()),
                android.R.layout.simple_spinner_item));

        activity.findViewById(activity.getResources().getIdentifier("btn_close", "id", activity.getPackageName()))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });

        activity.findViewById(activity.getResources().getIdentifier("btn_submit", "id", activity.getPackageName()))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each field is trimmed, so input made only of spaces counts as empty;
                        // name is never checked and may be sent empty.
                        final String content = contentEditText.getText().toString().trim();
                        String name = nameEditText.getText().toString().trim();
                        String mail = mailEditText.getText().toString().trim();

                        // Content first, then mail. Only the first failing rule's message is shown.
                        String error = null;
                        // After trimming, length() <= 0 just means empty; the e-mail check runs
                        // only when content is present.
                        if (content.length() <= 0) {
                            error = String.format(activity.getResources().getString(
                                    activity.getResources().getIdentifier("please_enter_the_content", "string",
                                            activity.getPackageName())));
                        } else if (!CommonUtils.instance().isEmailValid(mail)) {
                            error = String.format(activity.getResources().getString(
                                    activity.getResources().getIdentifier("please_enter_the_correct_email", "string",
                                            activity.getPackageName())));
                        }
                        if (error != null) {
                            errorTextView.setText(error);
                            // Returning here skips the dialog and the request.
                            return;
                        }

                        // Both callbacks dismiss the dialog as their first step, so it does not
                        // stay up after a response or a failure.
                        final LoadingDialog dialog = new LoadingDialog(activity, "");
                        dialog.show();
                        // The problem type is sent as its 1-based position in problem_types.
                        WebAPI.createMessage(YoFiSdkImp.instance().getAccessToken(), content, name, mail,
                                problemTypeSpinner.getSelectedItemPosition() + 1, roleId, roleName, serverId, new WebAPICallback() {
                                    @Override
                                    public void onSuccess(JSONObject result) {
                                        dialog.dismiss();
                                        // The parse overwrites code. A missing or non-int code, or
                                        // a code of 0 without data.contentId, ends in the catch
                                        // and becomes 1, so the error branch runs with the text
                                        // for code 1.
                                        int code = 0;
                                        long contentId = 0;
                                        try {
                                            code = result.getInt("code");
                                            if (code == 0) {
                                                contentId = result.getJSONObject("data").getLong("contentId");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            code = 1;
                                        }
                                        if (code == 0) {
                                            String uuid = YoFiSdkImp.instance().getUuid();
                                            // The conversation row is saved before the message row
                                            // that refers to it, and the same uuid is written with
                                            // both.
                                            SQLFunction.insertContent(activity, new Object[]{contentId, 0, uuid});
                                            // SQLFunction.content is a static field, so this
                                            // replaces whatever conversation other code held as
                                            // current.
                                            SQLFunction.content = new Content(contentId);

                                            // The question is the conversation's first message. createMessage
                                            // carried it, so it is stored as uploaded.
                                            Message message = new Message(content, Constants.MESSAGE_TYPE.SEND.getValue(),
                                                    Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), 0, 0, System.currentTimeMillis() / 1000);
                                            // The message is built with the send type, the text
                                            // type and a time in whole seconds (12,345,678 ms
                                            // gives 12,345); contentId links it to the
                                            // conversation row just inserted.
                                            message.setContentId(contentId);
                                            message.setUploaded(1);
                                            SQLFunction.insert(activity, message.toRow(uuid));

                                            // The chat opens before this screen finishes, with the
                                            // same role values the question was sent with.
                                            YoFiSdkImp.instance().showChat(0, roleId, roleName, serverId);
                                            activity.finish();
                                        } else {
                                            // A non-zero server code, or the 1 set for an
                                            // unreadable response, is turned into text by
                                            // CommonUtils, and the screen stays open for another
                                            // try.
                                            String error = CommonUtils.instance().getErrorText(activity, code);
                                            errorTextView.setText(error);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code, String message) {
                                        dialog.dismiss();
                                        // A failed request uses the code given to onFailure and
                                        // leaves the entered text in place for a retry.
                                        String error = CommonUtils.instance().getErrorText(activity, code);
                                        errorTextView.setText(error);
                                    }
                                });
                    }
                });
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

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

    }
}
