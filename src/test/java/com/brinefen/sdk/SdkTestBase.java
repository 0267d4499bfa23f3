package com.brinefen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.HttpUtils;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.interfaces.ISDKApi;
import com.example.game.ExampleRun;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import standin.StandInServer;

/**
 * Each test gets a fresh SDK object and a plain game activity; the server stand-in runs once per
 * JVM, so tests use their own e-mails. Robolectric resets Android's state, not the SDK's statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected ISDKApi sdk;
    protected Activity game;
    /** What the login callback got: "success {...}", "failed <code>", "logout", "messages". */
    protected final List<String> loginEvents = new ArrayList<String>();
    protected final OnLoginCallback loginCallback = new OnLoginCallback() {
        public void onLoginSuccess(String data) { loginEvents.add("success " + data); }
        public void onLoginFailed(int code) { loginEvents.add("failed " + code); }
        public void onLogoutSuccess(String data) { loginEvents.add("logout"); }
        public void onHaveNewMessages() { loginEvents.add("messages"); }
    };
    protected final List<ArrayList<String>> promotions = new ArrayList<ArrayList<String>>();

    @Before
    public void freshSdk() throws Exception {
        StandInServer.start();
        new YoFiSdkImp();
        SQLFunction.content = null;
        SQLFunction.MAX_MSG_ID = 0;
        SQLFunction.MESSAGE_ID = 0;
        sdk = SDKLoader.instance().getSDK();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Ends a test only when no request it started is running and every reply has been handled, and
     * the Timers that its screens started (60 s countdowns) are stopped, so that no tick lays out an
     * old screen while Robolectric sets up the next test.
     */
    @After
    public void awaitRequests() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                Object queue = field(thread, "queue").get(thread);
                synchronized (queue) { // what Timer.cancel() does
                    field(thread, "newTasksMayBeScheduled").setBoolean(thread, false);
                    field(queue, "size").setInt(queue, 0);
                    queue.notify();
                }
                thread.join();
            }
        }
        Dispatcher calls = ((OkHttpClient) clientField().get(HttpUtils.getInstance())).dispatcher();
        await(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    protected int initialize() {
        return sdk.initialize(game, new SDKInitCallback() {
            public void onPromotionalPackages(ArrayList<String> packages) { promotions.add(packages); }
        });
    }

    /** initialize, then login: returns the screen the SDK opens. */
    protected Activity openLogin() throws Exception {
        initialize();
        sdk.login(game, loginCallback);
        return next(game);
    }

    /** Signs in as a guest and waits for onLoginSuccess. */
    protected void signInAsGuest() throws Exception {
        click(openLogin(), "guest_button");
        awaitLogin("success");
    }

    protected String awaitLogin(final String prefix) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() { return last(loginEvents).startsWith(prefix); }
        });
        return last(loginEvents);
    }

    protected static Activity next(Activity from) throws Exception {
        return ExampleRun.next(from);
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        ExampleRun.await(condition);
    }

    /** Hands a finished activity's result back to the one that started it, as the system does. */
    protected static void returnResult(Activity finished, Activity to, Intent started) {
        shadowOf(to).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    protected static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    protected static void click(Activity activity, String id) {
        view(activity, id).performClick();
    }

    protected static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    protected static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    protected static String string(Activity activity, String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    protected interface Step {
        void run() throws Exception;
    }

    /** Runs the steps with every request failing, as without a network. */
    protected static void offline(Step steps) throws Exception {
        intercepted(chain -> {
            throw new IOException("offline");
        }, steps);
    }

    /** Runs the steps with the server answering every request with that JSON body. */
    protected static void answering(String body, Step steps) throws Exception {
        intercepted(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                .message("OK").body(ResponseBody.create(MediaType.parse("application/json"), body)).build(), steps);
    }

    private static void intercepted(Interceptor interceptor, Step steps) throws Exception {
        Field field = clientField();
        OkHttpClient online = (OkHttpClient) field.get(HttpUtils.getInstance());
        field.set(HttpUtils.getInstance(), online.newBuilder().addInterceptor(interceptor).build());
        try {
            steps.run();
        } finally {
            field.set(HttpUtils.getInstance(), online);
        }
    }

    private static Field clientField() throws NoSuchFieldException {
        return field(HttpUtils.getInstance(), "mOkHttpClient");
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Records each answer as "success <data>" or "failed <code>". */
    protected static IFlashCallback flash(final List<String> answers) {
        return new IFlashCallback() {
            public void onSuccess(String data) { answers.add("success " + data); }
            public void onFailed(int code) { answers.add("failed " + code); }
        };
    }

    protected static <T> T last(List<T> list) {
        return list.isEmpty() ? (T) "" : list.get(list.size() - 1);
    }

    protected static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
