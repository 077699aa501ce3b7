package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.yy.gamesdk.callbacks.YYGameSDKCallback;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/** What the tests share: the game's side of the SDK, and waiting for the network on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    public static final String APP_ID = "5001";

    public static class Result<T> implements YYGameSDKCallback<T> {
        public Integer code;
        public T data;

        @Override
        public void callback(int code, T data) {
            this.code = code;
            this.data = data;
        }
    }

    /** Runs the main looper (its clock 50 ms a turn) until the condition holds; the network takes real time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    public static Activity gameActivity(Intent intent) {
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    public static Result<String> init(Activity game, AppInfo info) throws Exception {
        SdkServer.start();
        Result<String> result = new Result<>();
        YYGame.getInstance().init(game, info, result);
        waitFor(() -> result.code != null);
        return result;
    }

    public static Result<String> init(String appId) throws Exception {
        AppInfo info = new AppInfo();
        info.setAppId(appId);
        return init(gameActivity(null), info);
    }

    /** The SDK screen the app was last asked to start, created and shown. */
    public static <T extends Activity> T started(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
