/*
 * Writes a properties file with Debug=true to mocked external storage before any SDK call, then
 * starts the SDK and checks three effects. The AppInfo passed to init has its debug flag set, the
 * login title gains a debug suffix with the app id, and a pay call logs its full URL under the Pay
 * tag.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.yy.gamesdk.act.YYGLogin;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** properties.dat with Debug=true on external storage turns the SDK's debug on; read when the SDK first starts. */
public class DebugConfigTest extends SdkTestBase {
    @Test
    public void debugConfigTurnsDebugOn() throws Exception {
        // Storage must count as mounted for the external directory to be used, and mkdirs must
        // succeed before the file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File config = new File(Environment.getExternalStorageDirectory(), "com.yy.yygamesdkExt/config");
        assertTrue(config.mkdirs());
        FileWriter writer = new FileWriter(new File(config, "properties.dat"));
        writer.write("Debug=true\n");
        writer.close();

        Activity game = gameActivity(null);
        AppInfo info = info(APP_ID);
        init(game, info);
        assertTrue(info.isDebug());
        YYGame.getInstance().login(game, new Result<>());
        assertEquals("YY登录-Debug(5001)", text(started(YYGLogin.class), "header_title"));

        YYGame.getInstance().pay(game, new PayInfo(), new Result<>());
        // Only the prefix is compared, since the token and order parameters follow the game id.
        assertTrue(ShadowLog.getLogsForTag("Pay").get(0).msg.startsWith("pay url: http://pay.gameservice.example/pay.do?gameId=5001"));
    }
}
