/*
 * Robolectric tests of the customer-service flow: the question form opened by showContact, the
 * chat it leads to, polling for replies, and the local message store. Each test signs in as a
 * guest and drives the screens through the SDK entry points. It then checks three things: what
 * StandInServer received, what the SQLFunction store holds and what the chat's message list shows.
 * Helpers turn a started intent into a ContainerActivity, read the current conversation id from
 * SQLFunction.content, and render the chat as "> " and "< " lines. Polls are driven by advancing
 * the main looper by the chat interval set at sign-in, so signIn must run first in every test.
 */
package com.brinefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinefen.sdk.activity.ContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.data.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class CustomerServiceTest extends SdkTestBase {
    /**
     * Request paths as StandInServer records them; tests read the last form sent to a path or
     * count the forms sent.
     */
    private static final String CREATE = "playerCenter/message/personalData";
    private static final String SEND = "playerCenter/message/send";
    private static final String QUERY = "playerCenter/message/query";

    /** showContact without history opens the form; its submit sends the form with the role and opens the chat. */
    @Test
    public void firstQuestionIsSentWithTheRoleAndOpensTheChat() throws Exception {
        signIn();
        Activity form = contact("r1", "Hero", "s1");
        type(form, "content_edit", "My gems are gone");
        type(form, "name_edit", "Ann");
        type(form, "mail_edit", "ann@example.com");
        ((Spinner) view(form, "problem_type_spinner")).setSelection(2);
        // Spinner position 2 is selected; the check below expects it to arrive as problemType 3,
        // one above the position.
        click(form, "btn_submit");
        Activity chat = started(game).get();

        // All seven fields are joined into one string, so a single assert shows every mismatch at
        // once.
        Map<String, String> sent = StandInServer.lastRequest(CREATE);
        assertEquals("My gems are gone Ann ann@example.com 3 r1 Hero s1", sent.get("content") + " " + sent.get("name")
                + " " + sent.get("mail") + " " + sent.get("problemType") + " " + sent.get("roleId") + " "
                + sent.get("roleName") + " " + sent.get("serverId"));
        // The form finishes itself once the question is accepted.
        assertTrue(form.isFinishing());
        assertEquals(Arrays.asList("> My gems are gone"), shown(chat));
        // The server gave the conversation a positive id, and that same id is saved as the current
        // content id.
        assertTrue(cid() > 0);
        assertEquals(cid(), SQLFunction.getContentId(game));
    }

    /** showContact with a conversation stores the service's new messages once and obeys the server's close. */
    @Test
    public void showContactOpensTheConversationWithRepliesAndClosesItWhenTheServerDid() throws Exception {
        signIn();
        ask(contact("r1", "Hero", "s1"), "Where is my order?");
        // The reply is added on the server; the next showContact has to fetch it and show it once,
        // after the player's question.
        StandInServer.agentReply(cid(), "Checking now");
        sdk.showContact("r1", "Hero", "s1");
        Activity open = next(game);
        assertEquals(Arrays.asList("> Where is my order?", "< Checking now"), shown(open));
        assertTrue(view(open, "btn_send").isEnabled());
        // While the conversation is open, the new-question button stays hidden.
        assertEquals(View.GONE, view(open, "btn_new_question").getVisibility());

        StandInServer.closeConversation(cid());
        sdk.showContact("r1", "Hero", "s1");
        Activity closed = next(game);
        // The history is unchanged after the close: the reply is not shown twice and the close
        // adds no visible line.
        assertEquals(Arrays.asList("> Where is my order?", "< Checking now"), shown(closed));
        assertFalse(view(closed, "btn_send").isEnabled());
        assertFalse(view(closed, "message_edit").isEnabled());
        assertEquals(View.VISIBLE, view(closed, "btn_new_question").getVisibility());
        // The close is kept locally as the last stored row, with msgType 99.
        assertEquals(99, last(stored()).getMsgType());
    }

    /** The chat sends and stores the player's text, stores and shows each new reply once, and stops asking when it goes. */
    @Test
    public void chatSendsTextAndPollsForRepliesWhileOpen() throws Exception {
        signIn();
        ActivityController<? extends Activity> screen = ask(contact("r1", "Hero", "s1"), "Hello");
        final Activity chat = screen.get();
        // Baseline of sends. The first click below has an empty field, so the count must grow by
        // exactly one, from the second click only.
        int sends = StandInServer.requests(SEND).size();
        click(chat, "btn_send");
        // The surrounding spaces are trimmed before sending, as the content check below shows.
        type(chat, "message_edit", "  Any news?  ");
        click(chat, "btn_send");
        // uploaded turns 1 once the server has accepted the send, so the request checks below run
        // after the request is done.
        await(() -> last(stored()).getUploaded() == 1);
        assertEquals(sends + 1, StandInServer.requests(SEND).size());
        Map<String, String> sent = StandInServer.lastRequest(SEND);
        // The send carries the trimmed text, the current conversation id and msgType 0.
        assertEquals("Any news? " + cid() + " 0", sent.get("content") + " " + sent.get("contentId") + " " + sent.get("msgType"));
        Message row = last(stored());
        assertEquals("0 0 " + cid(), row.getType() + " " + row.getMsgType() + " " + row.getContentId());
        // The input field is cleared after a send.
        assertEquals("", text(chat, "message_edit"));

        StandInServer.agentReply(cid(), "Yes");
        // Each reply appears after one poll interval of main-looper time.
        pollUntil(chat, "< Yes");
        StandInServer.agentReply(cid(), "Shipped");
        pollUntil(chat, "< Shipped");
        // Both replies appear once each, after the player's two lines.
        assertEquals(Arrays.asList("> Hello", "> Any news?", "< Yes", "< Shipped"), shown(chat));

        // Tearing the chat down must stop its polling timer.
        screen.pause().stop().destroy();
        int polls = queries();
        // Three intervals of looper time would fire about three polls if the timer still ran; with
        // a 5 s interval that is 15 s. The poll count must stay where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3L * interval()));
        awaitRequests();
        assertEquals(polls, queries());
        // Reopening shows all four lines once each, so every reply was stored exactly once.
        sdk.showChat("r1", "Hero", "s1", "Main");
        assertEquals(Arrays.asList("> Hello", "> Any news?", "< Yes", "< Shipped"), shown(next(game)));
    }

    /** showChat opens the current conversation only; a closed one's new question keeps the role extras. */
    @Test
    public void showChatOpensTheCurrentConversation() throws Exception {
        signIn();
        ask(contact("r1", "Hero", "s1"), "First question");
        StandInServer.closeConversation(cid());
        sdk.showContact("r1", "Hero", "s1");
        Activity closed = next(game);
        // The closed chat's new-question button opens a fresh form, started from the closed chat.
        click(closed, "btn_new_question");
        ask(next(closed), "Second question");
        // The new form keeps the role values the closed chat was opened with.
        assertEquals("r1 Hero s1", StandInServer.lastRequest(CREATE).get("roleId") + " "
                + StandInServer.lastRequest(CREATE).get("roleName") + " " + StandInServer.lastRequest(CREATE).get("serverId"));

        sdk.showChat("r1", "Hero", "s1", "Main");
        Activity chat = next(game);
        // Only the second conversation is shown; the first one's lines are not mixed in.
        assertEquals(Arrays.asList("> Second question"), shown(chat));
        assertTrue(view(chat, "btn_send").isEnabled());
    }

    /** The form shows only the first failing check and sends nothing; refusals and failures show error_code_n. */
    @Test
    public void questionFormChecksContentThenMailAndShowsErrors() throws Exception {
        signIn();
        // Opened without role values, to check what the form sends for them.
        final Activity form = contact(null, null, null);
        int creates = StandInServer.requests(CREATE).size();
        // Both checks fail at this point, yet only the content message is shown, so content is
        // checked before mail.
        type(form, "mail_edit", "not-a-mail");
        click(form, "btn_submit");
        assertEquals(string(form, "please_enter_the_content"), text(form, "error_textview"));
        type(form, "content_edit", "Help");
        click(form, "btn_submit");
        assertEquals(string(form, "please_enter_the_correct_email"), text(form, "error_textview"));
        // Neither failed check sent a request.
        assertEquals(creates, StandInServer.requests(CREATE).size());

        ((YoFiSdkImp) sdk).setAccessToken("expired");
        // With this access token the server refuses the question, and the form shows the
        // error_code_1005 string.
        type(form, "mail_edit", "ann@example.com");
        click(form, "btn_submit");
        await(() -> text(form, "error_textview").equals(string(form, "error_code_1005")));
        Map<String, String> sent = StandInServer.lastRequest(CREATE);
        // Null role values go out as empty strings: all three fields are present and empty, which
        // leaves only the two separators.
        assertEquals("||", sent.get("roleId") + "|" + sent.get("roleName") + "|" + sent.get("serverId"));

        // Without a network the request fails, and the form shows error_code_1.
        offline(() -> {
            click(form, "btn_submit");
            await(() -> text(form, "error_textview").equals(string(form, "error_code_1")));
        });
        // Neither failure closes the form or starts the chat; only the close button ends it.
        assertFalse(form.isFinishing());
        assertEquals(null, shadowOf(game).getNextStartedActivity());
        click(form, "btn_close");
        assertTrue(form.isFinishing());
    }

    /** Offline, showContact opens the stored conversation as open; a send the server refuses stays not uploaded. */
    @Test
    public void offlineShowContactUsesLocalHistoryAndRefusedSendStaysPending() throws Exception {
        signIn();
        ask(contact("r1", "Hero", "s1"), "Lost items");
        // The server now has the conversation closed, but an offline showContact cannot learn
        // that.
        StandInServer.closeConversation(cid());
        final Activity[] chat = new Activity[1];
        offline(() -> {
            sdk.showContact("r1", "Hero", "s1");
            chat[0] = next(game);
        });
        assertEquals(Arrays.asList("> Lost items"), shown(chat[0]));
        // Built from local history alone, the chat is shown as open.
        assertTrue(view(chat[0], "btn_send").isEnabled());

        final int sends = StandInServer.requests(SEND).size();
        type(chat[0], "message_edit", "Still there?");
        click(chat[0], "btn_send");
        // Back online, the send reaches the server, which refuses it, so the stored row keeps
        // uploaded 0.
        await(() -> StandInServer.requests(SEND).size() > sends);
        awaitRequests();
        Message row = last(stored());
        assertEquals("Still there? 0", row.getContent() + " " + row.getUploaded());
    }

    /**
     * Signs in as a guest, then waits until the chat poll interval is set; pollUntil and the timer
     * checks use it.
     */
    private void signIn() throws Exception {
        signInAsGuest();
        await(() -> interval() > 0);
    }

    private static int interval() {
        return YoFiSdkImp.instance().getChatIntervalSecond();
    }

    /**
     * Opens the question form through showContact and returns the activity it starts.
     */
    private Activity contact(String roleId, String roleName, String serverId) throws Exception {
        sdk.showContact(roleId, roleName, serverId);
        return next(game);
    }

    /**
     * Fills and submits the form and returns the controller of the chat the submit starts, so a
     * test can later pause and destroy it. The address differs on each call and is well formed, so
     * the mail check passes.
     */
    private ActivityController<? extends Activity> ask(Activity form, String question) throws Exception {
        type(form, "content_edit", question);
        type(form, "mail_edit", "p" + System.nanoTime() + "@example.com");
        click(form, "btn_submit");
        return started(game);
    }

    /**
     * Waits for the next started intent and builds a ContainerActivity from it, because
     * Robolectric records started activities without creating them. The one-element array lets the
     * lambda hand the intent out.
     */
    private static ActivityController<? extends Activity> started(final Activity from) throws Exception {
        final Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(ContainerActivity.class, intent[0]).setup();
    }

    /**
     * Id of the current conversation, as held in SQLFunction.content.
     */
    private static long cid() {
        return SQLFunction.content.getId();
    }

    /**
     * Local message rows for the signed-in uuid, in the order the query gives them.
     */
    private List<Message> stored() {
        return SQLFunction.query(game, YoFiSdkImp.instance().getUuid());
    }

    /** The chat's messages, "> " for the player's own (end side), "< " for the service's. */
    private static List<String> shown(Activity chat) {
        LinearLayout list = (LinearLayout) view(chat, "message_list");
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The player's own messages are aligned to the end side, the service's are not.
            boolean own = ((LinearLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.END;
            texts.add((own ? "> " : "< ") + ((TextView) child).getText());
        }
        return texts;
    }

    /**
     * Counts query polls for the current conversation only, so polls for earlier conversations are
     * left out.
     */
    private int queries() {
        int count = 0;
        for (Map<String, String> form : StandInServer.requests(QUERY)) {
            if (String.valueOf(cid()).equals(form.get("contentId"))) {
                count++;
            }
        }
        return count;
    }

    private void pollUntil(final Activity chat, final String line) throws Exception {
        // Advances the main looper by one interval, so one due poll fires, then waits for the
        // reply line to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval()));
        await(() -> shown(chat).contains(line));
    }

}
