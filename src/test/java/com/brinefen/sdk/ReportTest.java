/*
 * Checks what the SDK sends to the server's report endpoints and what it logs under the three
 * analytics log tags. Server tests sign in as a guest and count the requests each path already
 * holds in StandInServer, which lives for the whole JVM. They then call the SDK, wait for the
 * asynchronous sends, and compare only the requests added after that count. restart drops the
 * UserManager singleton so that stage state must come back from preferences. stages and events
 * turn recorded forms and log lines into sorted or filtered lists for the asserts.
 */
package com.brinefen.sdk;

import static standin.StandInServer.lastRequest;
import static standin.StandInServer.requests;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.manager.UserManager;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;


public class ReportTest extends SdkTestBase {
    /**
     * The order matches submitGameData types 1, 2 and 3, so ROLE_REPORTS.get(i) is the path for
     * type i + 1.
     */
    private static final List<String> ROLE_REPORTS = Arrays.asList("report/createRole", "report/roleLogin", "report/roleLevel");

    /** submitGameData 1/2/3 report the role; other types nothing. */
    @Test
    public void submitGameDataSendsTheRoleReportOfItsType() throws Exception {
        signInAsGuest();
        // The callback payload is "success " followed by JSON; cutting that prefix leaves the
        // object whose accessToken every report must carry.
        String token = new JSONObject(last(loginEvents).substring("success ".length())).getString("accessToken");
        GameData role = new GameData();
        role.setRoleId("r7");
        role.setRoleName("Ann");
        role.setRoleLevel(12);
        role.setVipLevel(3);
        role.setBattlePoint(4500);
        role.setRoleCreateTime(1700000000L);
        role.setServerId("s2");
        role.setServerName("North");
        // Counts are taken before any call, because the server still holds requests from earlier
        // tests.
        int[] before = new int[3];
        for (int i = 0; i < 3; i++) {
            before[i] = requests(ROLE_REPORTS.get(i)).size();
        }
        // Type 4 goes first; if it reached one of the three paths, that path would gain two
        // requests and the before + 1 check below would fail.
        sdk.submitGameData(role, 4);
        for (int type = 1; type <= 3; type++) {
            sdk.submitGameData(role, type);
        }
        // Sends are asynchronous, so this waits until every path has at least one new request.
        await(() -> {
            for (int i = 0; i < 3; i++) {
                if (requests(ROLE_REPORTS.get(i)).size() == before[i]) return false;
            }
            return true;
        });
        for (int i = 0; i < 3; i++) {
            assertEquals(before[i] + 1, requests(ROLE_REPORTS.get(i)).size());
            Map<String, String> form = lastRequest(ROLE_REPORTS.get(i));
            // battlePoint travels as "score", and channelId is expected to be "1" for every type.
            assertEquals(Arrays.asList(token, "r7", "Ann", "12", "3", "4500", "1700000000", "s2", "North", "1"),
                    Arrays.asList(form.get("accessToken"), form.get("roleId"), form.get("roleName"), form.get("roleLevel"),
                            form.get("vipLevel"), form.get("score"), form.get("roleCreateTime"), form.get("serverId"),
                            form.get("serverName"), form.get("channelId")));
            // The device id is checked only for roleLogin and roleLevel (i = 1, 2); createRole is
            // not checked for it.
            if (i > 0) {
                assertEquals(sdk.getImei(), form.get("deviceId"));
            }
        }
    }

    /** Stages go out only above the last one sent, across restarts. */
    @Test
    public void stagesGoOutOnlyAboveTheLastOneAcrossRestarts() throws Exception {
        restart();
        int games = requests("report/gameStage").size();
        int sdks = requests("report/sdkStage").size();
        signInAsGuest();
        // With the sequence 2, 2, 1, 5, only 2 and 5 are above the last stage sent, so the
        // repeated 2 and the 1 must send nothing.
        sdk.gameStage(2);
        sdk.gameStage(2);
        sdk.gameStage(1);
        sdk.gameStage(5);
        // sdkStage 80 is awaited too, so that its request is counted before restart drops the
        // in-memory state.
        await(() -> stages("report/gameStage", games).contains("5") && stages("report/sdkStage", sdks).contains("80"));
        restart();
        signInAsGuest();
        // After restart, 4 is below the stored 5 and is dropped, while 6 goes out; this holds only
        // if the last stage was read back from preferences.
        sdk.gameStage(4);
        sdk.gameStage(6);
        await(() -> stages("report/gameStage", games).contains("6"));
        // stages sorts the values as strings; with single digits this gives numeric order,
        // whatever order the asynchronous requests arrived in.
        assertEquals(Arrays.asList("2", "5", "6"), stages("report/gameStage", games));
        // Across both sessions sdkStage carries only 30 and 80, so the second sign-in sends
        // neither of them again.
        assertEquals(Arrays.asList("30", "80"), stages("report/sdkStage", sdks));
        assertEquals(sdk.getLanguage(game), lastRequest("report/gameStage").get("locale"));
    }

    /** FirstOpen reaches the three analytics under its mapped names. */
    @Test
    public void firstOpenReachesAllThreeAnalytics() throws Exception {
        initialize();
        Bundle params = new Bundle();
        params.putString("level", "3");
        sdk.eventRecord("FirstOpen", params);
        assertEquals(Arrays.asList("logEvent app_open {level=3}"), events("FirebaseStandIn"));
        assertEquals(Arrays.asList("logEvent fb_mobile_activate_app {level=3}"), events("FacebookStandIn"));
        assertEquals(Arrays.asList("logEvent af_login {level=3}"), events("AppsFlyerStandIn"));
    }

    /** Other mapped, unmapped and parameterless events. */
    @Test
    public void otherEventsKeepOrMapTheirNames() throws Exception {
        initialize();
        Bundle params = new Bundle();
        for (String name : Arrays.asList("Complete_Registration", "RoleUpgrade", "Tutorial_Complete")) {
            sdk.eventRecord(name, params);
        }
        // The overload without a Bundle: Facebook logs it with no braces, AppsFlyer with "{}", and
        // Firebase not at all.
        sdk.eventRecord("D2");
        // Firebase gets mapped or lower-cased names, unlike Facebook and AppsFlyer, which keep
        // "Tutorial_Complete" as given.
        assertEquals(Arrays.asList("logEvent complete_registration {}", "logEvent level_up {}", "logEvent tutorial_complete {}"),
                events("FirebaseStandIn"));
        assertEquals(Arrays.asList("logEvent fb_mobile_complete_registration {}", "logEvent fb_mobile_level_achieved {}",
                "logEvent Tutorial_Complete {}", "logEvent D2"), events("FacebookStandIn"));
        assertEquals(Arrays.asList("logEvent af_complete_registration {}", "logEvent af_tutorial_completion {}",
                "logEvent Tutorial_Complete {}", "logEvent D2 {}"), events("AppsFlyerStandIn"));
    }

    /** As a new process: stages come back from preferences. */
    private void restart() throws Exception {
        // Cleared so that last(loginEvents) reflects the next sign-in and not the one before the
        // restart.
        loginEvents.clear();
        // Setting the static sharedUserManager to null makes the next UserManager.instance() build
        // a new manager from preferences, as a new process would.
        Field shared = UserManager.class.getDeclaredField("sharedUserManager");
        shared.setAccessible(true);
        shared.set(null, null);
        // As in freshSdk, a new YoFiSdkImp is built before SDKLoader is asked for the SDK.
        new YoFiSdkImp();
        sdk = SDKLoader.instance().getSDK();
    }

    private static List<String> stages(String path, int from) {
        List<Map<String, String>> all = requests(path);
        List<String> stages = new ArrayList<>();
        // Only forms from index from onward are read, which means only those sent after the test's
        // baseline.
        for (Map<String, String> form : all.subList(from, all.size())) {
            stages.add(form.get("stage"));
        }
        Collections.sort(stages);
        return stages;
    }

    private static List<String> events(String tag) {
        List<String> events = new ArrayList<>();
        for (String line : logs(tag)) {
            // Only lines starting with "logEvent" are kept; other lines logged under the same tag
            // are dropped.
            if (line.startsWith("logEvent")) events.add(line);
        }
        return events;
    }
}
