/*
 * Checks YYGame.init against the local SdkServer. A normal init reports code 0 with empty data,
 * stores the game name the server sends and logs an install event. With the server stopped, init
 * still reports 0 but stores no name, and a null callback throws. GameInfoManager and YYGame are
 * singletons that all tests share, so state one test leaves behind can reach the next.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.gamesdk.callbacks.YYGameSDKCallbackNullException;
import com.yy.gamesdk.logic.GameInfoManager;

import org.junit.Test;

import sdkserver.SdkServer;

public class YYGameInitTest extends SdkTestBase {
    @Test
    public void initFetchesTheGameDetail() throws Exception {
        Result<String> result = init(APP_ID);
        assertEquals(0, (int) result.code);
        assertEquals("", result.data);
        // The server's /client/gameDetail.do answer supplies this name, which the server reads
        // from stubs/games.properties.
        assertEquals("Magpie", GameInfoManager.getInstance().getGameName());
        assertTrue(analytics().contains("event install"));
    }

    @Test
    public void initCompletesWithTheServerDown() throws Exception {
        SdkServer.stop();
        Result<String> result = new Result<>();
        // Game info is cleared before init because the shared singleton keeps the name an earlier
        // test stored, and that name would make the assertNull below fail for reasons unrelated to
        // this init.
        GameInfoManager.getInstance().setGameJsonInfo(null);
        YYGame.getInstance().init(gameActivity(null), new AppInfo(), result);
        // The result arrives asynchronously, and code is an Integer that stays null until then, so
        // the test polls for it instead of asserting at once.
        waitFor(() -> result.code != null);
        assertEquals(0, (int) result.code);
        assertNull(GameInfoManager.getInstance().getGameName());
    }

    @Test(expected = YYGameSDKCallbackNullException.class)
    public void initRefusesANullCallback() throws Exception {
        // The expected exception must be thrown on the test thread inside this call, not through a
        // later callback, since the test method returns right after it.
        YYGame.getInstance().init(gameActivity(null), new AppInfo(), null);
    }
}
