/*
 * Checks how the options given to init shape what the SDK does: whether an update prompt appears,
 * which channel and run source reach the detail request and the analytics log, and which
 * orientation the login screen asks for. Each test starts SdkServer through the shared init
 * helpers, then drives YYGame. It then inspects Robolectric shadows for dialogs, started intents,
 * the server's request list and sensor listeners.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.logic.GameInfoManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import sdkserver.SdkServer;

/** What init and the SDK screens rest on: update check, channel, run source, screen orientation. */
public class InitOptionsTest extends SdkTestBase {
    @Test
    public void updateCheck() throws Exception {
        Activity game = gameActivity(null);
        // App 5001 with setNeedUpdate(true) still ends init with code 0 and raises no dialog, so
        // the flag alone is not enough to bring up a prompt.
        AppInfo current = info("5001");
        current.setNeedUpdate(true);
        assertEquals(0, (int) init(game, current).code);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 5002 has a newer version than the installed one: "update now" opens its download
        AppInfo newer = info("5002");
        newer.setNeedUpdate(true);
        // Both buttons are tried. Each pass resets the dialog shadow first, so
        // getLatestAlertDialog cannot return the dialog left by the previous pass.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            ShadowAlertDialog.reset();
            Result<String> result = new Result<>();
            // Calls init directly instead of through the helper, because the helper waits for a
            // result code and here the result only arrives after a button is pressed.
            YYGame.getInstance().init(game, newer, result);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("有新版本可以更新", shadowOf(dialog).getMessage().toString());
            assertNull(result.code);
            dialog.getButton(button).performClick();
            // Either button ends init with code 0. Only the positive one also asks the game
            // activity to start a view intent for the download, so the negative pass finds no
            // started intent.
            waitFor(() -> result.code != null);
            assertEquals(0, (int) result.code);
            Intent download = shadowOf(game).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals(Intent.ACTION_VIEW, download.getAction());
                assertEquals("http://update.gameservice.example/download/5002.apk", download.getDataString());
            } else {
                assertNull(download);
            }
        }
    }

    @Test
    public void channel() throws Exception {
        // The first run has no channel metadata: the detail request carries only the game id, and
        // the external source is just the default run source.
        init(APP_ID);
        assertTrue(SdkServer.requests().contains("/client/gameDetail.do?game=5001"));
        assertTrue(analytics().contains("externalSource=FROM_PH_DESKLINK\n"));

        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("yygame_channel", "store7");
        metaData.putString("yygame_channel_desc", "应用商店");
        // Writes the channel into the installed package's application metaData, where the next
        // init picks it up, so the second init must come after this line.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        init(APP_ID);
        assertTrue(SdkServer.requests().contains("/client/gameDetail.do?game=5001&channel=store7"));
        // With a channel, the channel and its description are put in front of the run source and
        // its description with a slash; for example, store7 and FROM_PH_DESKLINK give
        // store7/FROM_PH_DESKLINK.
        assertTrue(analytics().contains("externalSource=store7/FROM_PH_DESKLINK\n"));
        assertTrue(analytics().contains("externalSourceDesc=应用商店/桌面\n"));
    }

    @Test
    public void runSource() throws Exception {
        // The run source is read from the extra on the game activity's launch intent. It replaces
        // the default value, and its description is what the analytics line logs.
        init(gameActivity(new Intent().putExtra("com.duowan.mobile.run_source", "FROM_GAME_HALL")), info(APP_ID));
        assertEquals("FROM_GAME_HALL", GameInfoManager.getInstance().getRunSource());
        assertTrue(analytics().contains("externalSourceDesc=手游大厅\n"));
    }

    @Test
    public void screenOrientation() throws Exception {
        Activity game = gameActivity(null);
        AppInfo info = info(APP_ID);
        // A fixed landscape option is passed straight through to the login screen's requested
        // orientation.
        info.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        init(game, info);
        YYGame.getInstance().login(game, new Result<>());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, started(YYGLogin.class).getRequestedOrientation());

        // with the sensor, the screens follow the device between portrait and landscape
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer before the second login, so the SENSOR option has a sensor
        // for the screen to add its listener to.
        shadowOf(sensors).addSensor(accelerometer);
        // The option is changed on the same AppInfo that was given to init, without calling init
        // again, and the next screen still follows it.
        info.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        YYGame.getInstance().login(game, new Result<>());
        YYGLogin screen = started(YYGLogin.class);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Gravity along x (9.8, 0, 0) means the device lies on its side, so the screen turns
        // landscape. Gravity along y (0, 9.8, 0) means it stands upright, which gives portrait.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }
}
