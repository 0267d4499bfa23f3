/*
 * Runs one customer-service conversation screen inside a ContainerActivity. The constructor
 * inflates the layout by resource name, shows the stored messages of the current conversation and
 * schedules the first poll; sendMessage stores, shows and then uploads the player's text, while
 * queryMessage asks the server for newer messages, stores and shows them and schedules itself
 * again through the handler. The closed flag and disabled input mark an ended conversation, and
 * onDestory sets stopped so no late answer touches the screen or polls again.
 */
package com.brinefen.sdk.imp.middle.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.common.WebAPI;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.web.WebAPICallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current customer-service conversation. It shows the stored messages, sends the player's
 * text and polls for the service's new messages while the screen is open.
 */
public class ChatView implements IContainerView {

    private ContainerActivity containerActivity;
    private ScrollView scrollView;
    private LinearLayout messageList;
    private EditText messageEditText;
    private Button btnSend;
    private Button btnNewQuestion;
    /**
     * The conversation id from SQLFunction.content, or 0 when there is none; it filters stored
     * rows and goes out with every request.
     */
    private long contentId;
    /**
     * Set by setClosed and read only by the closeFlag check, to avoid storing a second END
     * message.
     */
    private boolean closed = false;
    /**
     * Set when the screen goes, so an answer still in flight neither updates the screen nor
     * schedules another poll.
     */
    private boolean stopped = false;
    /**
     * Created with no looper argument, so polls run on the looper of the thread that builds this
     * view.
     */
    private Handler handler = new Handler();
    /**
     * One reused Runnable, so removeCallbacks in onDestory can cancel whichever poll is pending.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            queryMessage();
        }
    };

    public ChatView(final ContainerActivity activity, final Bundle bundle) {
        containerActivity = activity;
        // All resources are looked up by name through getIdentifier, so the layout and ids must
        // exist under these names in the host package; an unknown name gives id 0.
        activity.setContentView(activity.getResources().getIdentifier("yofi_chat_view", "layout",
                activity.getPackageName()));
        scrollView = activity.findViewById(activity.getResources().getIdentifier("chat_scroll", "id",
                activity.getPackageName()));
        messageList = activity.findViewById(activity.getResources().getIdentifier("message_list", "id",
                activity.getPackageName()));
        messageEditText = activity.findViewById(activity.getResources().getIdentifier("message_edit", "id",
                activity.getPackageName()));
        btnSend = activity.findViewById(activity.getResources().getIdentifier("btn_send", "id",
                activity.getPackageName()));
        btnNewQuestion = activity.findViewById(activity.getResources().getIdentifier("btn_new_question", "id",
                activity.getPackageName()));

        // With no current conversation, contentId is 0, so only stored rows with content_id 0 are
        // shown and requests go out for conversation 0.
        contentId = SQLFunction.content == null ? 0 : SQLFunction.content.getId();

        // Rows come back in id order, which is the order they were stored: oldest first.
        for (Message message : SQLFunction.query(activity, YoFiSdkImp.instance().getUuid())) {
            // END rows only mark the close and are not drawn as bubbles.
            if (message.getContentId() == contentId
                    && message.getMsgType() != Constants.MESSAGE_CONTENT_TYPE.END.getValue()) {
                addMessage(message);
            }
        }

        activity.findViewById(activity.getResources().getIdentifier("btn_close", "id", activity.getPackageName()))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        btnNewQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the first-question form with the role extras this screen got.
                Intent intent = new Intent();
                Bundle dataBundle = new Bundle();
                dataBundle.putInt(Constants.FUNCTION_CODE, Constants.FUNC_CODE_CONTACT);
                if (bundle.getString("roleName") != null) {
                    dataBundle.putString("roleName", bundle.getString("roleName"));
                }
                if (bundle.getString("serverId") != null) {
                    dataBundle.putString("serverId", bundle.getString("serverId"));
                }
                if (bundle.getString("roleId") != null) {
                    dataBundle.putString("roleId", bundle.getString("roleId"));
                }
                intent.putExtras(dataBundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                activity.finish();
            }
        });

        // getInt returns 0 when the extra is absent, so a screen opened without it starts open.
        if (bundle.getInt(Constants.CONTENT_CLOSED) == 1) {
            setClosed();
        }

        // The first poll runs one interval after opening, not immediately.
        schedulePoll();
    }

    private void sendMessage() {
        // Trimmed, so input of only spaces sends nothing and leaves the field as it is.
        String text = messageEditText.getText().toString().trim();
        if (text.length() <= 0) {
            return;
        }
        // Sender and receiver stay 0 and createTime is in seconds; for example 12345678 ms becomes
        // 12345.
        final Message message = new Message(text, Constants.MESSAGE_TYPE.SEND.getValue(),
                Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), 0, 0, System.currentTimeMillis() / 1000);
        message.setContentId(contentId);
        // Stored before the request, with uploaded 0, so the message stays on the device even if
        // the send fails; only a code-0 answer marks the row uploaded.
        storeMessage(message);
        addMessage(message);
        messageEditText.setText("");

        // The same trimmed text that was stored and shown is sent.
        WebAPI.sendMessage(YoFiSdkImp.instance().getAccessToken(), text, contentId,
                Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), new WebAPICallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            if (json.getInt("code") == 0) {
                                // Parameter order is content_id, flag, uploaded, id.
                                SQLFunction.update(containerActivity, new Object[]{message.getContentId(),
                                        message.getFlag(), 1, message.getId()});
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                });
    }

    /**
     * Fetches the service's messages newer than MAX_MSG_ID, stores and shows them, then schedules
     * the next poll whatever the answer.
     */
    private void queryMessage() {
        // MAX_MSG_ID is static in SQLFunction, so this cursor carries across polls and across
        // ChatView instances.
        WebAPI.queryMessage(YoFiSdkImp.instance().getAccessToken(), contentId, SQLFunction.MAX_MSG_ID, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // After onDestory the answer is dropped whole: nothing is stored, shown or
                // rescheduled.
                if (stopped) {
                    return;
                }
                try {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("list")) {
                        JSONArray list = data.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            long id = obj.getLong("id");
                            // Server messages are typed RECEIVE with sender 0, and the server's
                            // createTime is kept as given.
                            Message message = new Message(obj.getString("content"), Constants.MESSAGE_TYPE.RECEIVE.getValue(),
                                    obj.getInt("msgType"), 0, obj.getLong("receiverId"), obj.getLong("createTime"));
                            message.setMsgId(id);
                            message.setContentId(obj.getLong("contentId"));
                            // Every listed message is stored, END included, before deciding
                            // whether to draw it.
                            storeMessage(message);
                            // The cursor only moves up; for example at 40, a list with ids 43 then
                            // 41 leaves it at 43, so an out-of-order list cannot move it back.
                            if (id > SQLFunction.MAX_MSG_ID) {
                                SQLFunction.MAX_MSG_ID = id;
                            }
                            // An END in the list closes the screen instead of adding a bubble, and
                            // sets closed before the closeFlag check below.
                            if (message.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.END.getValue()) {
                                setClosed();
                            } else {
                                addMessage(message);
                            }
                        }
                    }
                    // As in showContact, a server close is stored as an END message.
                    if (data.has("closeFlag") && data.getInt("closeFlag") == 1 && !closed) {
                        // The !closed test keeps a listed END from being stored a second time when
                        // closeFlag arrives in the same answer.
                        storeMessage(new Message("", Constants.MESSAGE_TYPE.RECEIVE.getValue(),
                                Constants.MESSAGE_CONTENT_TYPE.END.getValue(), 0, 0, System.currentTimeMillis() / 1000));
                        setClosed();
                    }
                } catch (JSONException e) {
                    // A parse error stops the loop part way, but messages stored before the bad
                    // entry stay stored and the poll below still runs, so one bad answer does not
                    // end polling.
                    e.printStackTrace();
                }
                schedulePoll();
            }

            @Override
            public void onFailure(int code, String msg) {
                if (stopped) {
                    return;
                }
                // A failed request waits one interval and asks again with the same cursor.
                schedulePoll();
            }
        });
    }

    private void schedulePoll() {
        // The interval is in seconds, so a value of 5 becomes a 5000 ms delay.
        handler.postDelayed(pollRunnable, YoFiSdkImp.instance().getChatIntervalSecond() * 1000);
    }

    /**
     * Stores the message in message1 through Message.toRow, as showContact does.
     */
    private void storeMessage(Message message) {
        // The uuid written is the SDK's current one, not anything held on the message.
        SQLFunction.insert(containerActivity, message.toRow(YoFiSdkImp.instance().getUuid()));
    }

    /**
     * The player's own messages sit at the end, the service's at the start, each with its own
     * background.
     */
    private void addMessage(Message message) {
        // own is true only for SEND messages; every other type, RECEIVE included, is drawn on the
        // service side.
        boolean own = message.getType() == Constants.MESSAGE_TYPE.SEND.getValue();
        TextView textView = new TextView(containerActivity);
        textView.setText(message.getContent());
        textView.setTextColor(containerActivity.getResources().getColor(containerActivity.getResources().getIdentifier("yofi_text", "color",
                containerActivity.getPackageName())));
        textView.setBackgroundColor(containerActivity.getResources().getColor(containerActivity.getResources().getIdentifier(
                own ? "yofi_chat_own" : "yofi_chat_service", "color", containerActivity.getPackageName())));
        // Padding and margin are raw pixels, not dp, so their size does not scale with screen
        // density.
        textView.setPadding(16, 8, 16, 8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = own ? Gravity.END : Gravity.START;
        params.topMargin = 8;
        messageList.addView(textView, params);
        // Scrolling is posted so it runs after the new child is laid out; scrolling at once could
        // stop short of it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * A closed conversation takes no more messages; a new question starts a new one.
     */
    private void setClosed() {
        // Nothing here checks the flag first, so a second call only repeats the same settings.
        closed = true;
        messageEditText.setEnabled(false);
        btnSend.setEnabled(false);
        btnNewQuestion.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {

    }

    /**
     * The key, touch and back hooks all return false and do nothing else.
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
        // Set before removing the callback so a request already sent, which cannot be cancelled
        // here, is ignored when it answers.
        stopped = true;
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

    }
}
