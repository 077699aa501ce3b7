/*
 * Drives three game-facing SDK calls against the test server and checks what reaches it.
 * enterGameServer maps the game's server id to a zone through a lookup request and stores it in
 * the shared AppInfo. Role creation and level changes send profile reports whose fields and JSON
 * payload are checked. exitSDK answers through its callback and flushes the queued analytics.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.yy.gamesdk.callbacks.YYGameSDKCallbackNullException;
import com.yy.gamesdk.logic.GameInfoManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

public class GameEventsTest extends SdkTestBase {
    private static String zone() {
        return GameInfoManager.getInstance().getAppInfo().getGameZone();
    }

    private static long mapRequests() {
        return SdkServer.requests().stream().filter(r -> r.startsWith("/out/getServerByPartnerServerId.do")).count();
    }

    @Test
    public void enterGameServer() throws Exception {
        init(APP_ID);
        YYGame.getInstance().enterGameServer("s1", "r1", "Hero");
        // The lookup answers asynchronously, so the test waits for the zone to show up in the
        // analytics output; on the test server s1 maps to 1001.
        waitFor(() -> analytics().contains("zone=1001\n"));
        assertEquals("1001", zone());

        // the same server again, or none, asks nothing
        long asked = mapRequests();
        YYGame.getInstance().enterGameServer("s1", "r1", "Hero");
        YYGame.getInstance().enterGameServer("", "r1", "Hero");
        YYGame.getInstance().enterGameServer(null, "r1", "Hero");
        // A fixed pause, since nothing is expected to happen; the unchanged count shows that no
        // lookup was sent.
        Thread.sleep(200);
        assertEquals(asked, mapRequests());
        assertEquals("1001", zone());

        // a server the map does not know: the answer's status is not 200 and the zone stays empty
        YYGame.getInstance().enterGameServer("s9", "r1", "Hero");
        waitFor(() -> ShadowLog.getLogsForTag("GameInfoManager").stream().anyMatch(l -> l.msg.contains("status = 404")));
        assertEquals("", zone());
    }

    @Test
    public void roleReports() throws Exception {
        Activity game = gameActivity(null);
        init(game, info(APP_ID));
        LoginInfo user = loggedIn(game, "13500000001");
        YYGame.getInstance().enterGameServer("s2", "r1", "Hero");
        waitFor(() -> "1002".equals(zone()));
        // Counting the reports first lets the test find its own reports by index, whatever traffic
        // came before.
        int before = SdkServer.reports().size();

        YYGame.getInstance().OnCreateNewRole("Hero");
        waitFor(() -> SdkServer.reports().size() == before + 1);
        Map<String, String> created = SdkServer.reports().get(before);
        assertEquals("/game_profile", created.get("act"));
        assertEquals("5001", created.get("gam"));
        assertEquals("1002", created.get("gse"));
        // pas carries the value the test passed to loggedIn.
        assertEquals("13500000001", created.get("pas"));
        assertEquals(String.valueOf(user.getYYUid()), created.get("yyuid"));
        assertEquals("FROM_PH_DESKLINK", created.get("rso"));
        JSONObject json = new JSONObject(created.get("json_data"));
        assertEquals("new_role", json.getString("game_event"));
        assertEquals("0", json.getString("role_level"));
        assertEquals("Hero", json.getString("role_name"));

        // The quotes and the backslash check that the name is escaped into the JSON payload and
        // parses back unchanged.
        String name = "the \"great\" \\ hero";
        YYGame.getInstance().OnRoleLevelChanged(name, 12);
        waitFor(() -> SdkServer.reports().size() == before + 2);
        json = new JSONObject(SdkServer.reports().get(before + 1).get("json_data"));
        assertEquals("level_change", json.getString("game_event"));
        assertEquals("12", json.getString("role_level"));
        assertEquals(name, json.getString("role_name"));
    }

    @Test
    public void exitSdk() throws Exception {
        Activity game = gameActivity(null);
        init(APP_ID);
        Result<String> result = new Result<>();
        YYGame.getInstance().exitSDK(game, result);
        waitFor(() -> result.code != null);
        assertEquals(20001, (int) result.code);
        assertEquals("", result.data);
        // The log must show a flush of one event or more, so a flush of zero fails.
        assertTrue(analytics().matches("(?s).*flush [1-9]\\d* events.*"));
        // A null callback is rejected at once with the checked exception.
        assertThrows(YYGameSDKCallbackNullException.class, () -> YYGame.getInstance().exitSDK(game, null));
    }
}
