/*
 * Shared scaffolding for the SDK tests under Robolectric: callback holders that record the last
 * code and data, a content provider acting as the SMS inbox, and helpers that init the SDK against
 * SdkServer, register and log in accounts, and work SDK screens by view name. Network calls run on
 * real threads, so most helpers poll with waitFor, which advances the main looper until a
 * condition holds. Robolectric only records the screens the SDK starts; started() takes the next
 * recorded intent and builds that screen, so each call uses up one start, in order.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.gamesdk.act.ResActivity;
import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.callbacks.YYGameSDKCallback;
import com.yy.gamesdk.logic.UdbManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/** What the tests share: the game's side of the SDK, and waiting for the network on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The game id that SdkServer answers for; gameDetail requests send it as the game parameter.
     */
    public static final String APP_ID = "5001";

    /**
     * code is boxed so that null can mean no answer yet, which is what waitFor polls on. Each
     * callback overwrites both fields.
     */
    public static class Result<T> implements YYGameSDKCallback<T> {
        public Integer code;
        public T data;

        @Override
        public void callback(int code, T data) {
            this.code = code;
            this.data = data;
        }
    }

    /** The phone's SMS inbox, newest message last. */
    public static class SmsInbox extends ContentProvider {
        /**
         * Static, so the SDK's queries and the tests' reads share one list. It is cleared before
         * each test.
         */
        public static final List<String> BODIES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"body"});
            // Returns the rows newest first, the reverse of the list order.
            for (int i = BODIES.size() - 1; i >= 0; i--) {
                cursor.addRow(new Object[] {BODIES.get(i)});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            BODIES.add(values.getAsString("body"));
            // Notifies observers of the URI, so anything watching the inbox can react to the new
            // message.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Same idea as Result, but for direct UdbManager calls: code stays null until onResult runs.
     */
    public static class UdbResult extends UdbManager.UdbListener {
        public Integer code;
        public Bundle info;

        @Override
        public void onResult(int code, Bundle info) {
            this.code = code;
            this.info = info;
        }

        /**
         * A cancel leaves code null, so a waitFor on it runs until its timeout.
         */
        @Override
        public void onCancel() {
        }
    }

    @Before
    public void installSmsInbox() {
        // Clears messages left by an earlier test, then registers the provider under the sms
        // authority.
        SmsInbox.BODIES.clear();
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
    }

    /** Runs the main looper (its clock 50 ms a turn) until the condition holds; the network takes real time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The timeout is 15000 ms of wall time. Each turn advances the looper clock by 50 ms and
        // sleeps 5 ms so background threads can move on, so the looper runs far ahead: 100 turns
        // move it 5 s in roughly 0.5 s of real time.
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
        // Starts SdkServer on each init, then waits for the SDK's answer to init, whatever its
        // code.
        SdkServer.start();
        Result<String> result = new Result<>();
        YYGame.getInstance().init(game, info, result);
        waitFor(() -> result.code != null);
        return result;
    }

    public static AppInfo info(String appId) {
        AppInfo info = new AppInfo();
        info.setAppId(appId);
        return info;
    }

    public static Result<String> init(String appId) throws Exception {
        return init(gameActivity(null), info(appId));
    }

    /** Registers a phone number with the account stand-in, the code read from the SMS it sends. */
    public static void register(String phone, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UdbManager udb = UdbManager.getInstance();
        // Remembers the inbox size, so the code is read from the first message that arrives after
        // the request, at index sms.
        int sms = SmsInbox.BODIES.size();
        udb.sendSmsForReg(app, phone, new UdbResult());
        waitFor(() -> SmsInbox.BODIES.size() > sms);
        // The pattern comes from UdbManager, and its group 1 is taken as the code.
        Matcher code = Pattern.compile(udb.getPwdRegPattern()).matcher(SmsInbox.BODIES.get(sms));
        assertTrue(code.find());
        UdbResult done = new UdbResult();
        udb.doSmsForReg(app, phone, code.group(1), password, done);
        waitFor(() -> done.code != null);
        assertEquals(0, (int) done.code);
    }

    public static void type(ResActivity screen, String id, String text) {
        ((EditText) screen.findViewById(screen.getViewID(id))).setText(text);
    }

    public static String text(ResActivity screen, String id) {
        return ((TextView) screen.findViewById(screen.getViewID(id))).getText().toString();
    }

    public static void click(ResActivity screen, String id) {
        // Idles the main looper after the click, so work posted by the click runs before the
        // caller checks the screen.
        screen.findViewById(screen.getViewID(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the login screen through YYGame.login, types the account in and taps login. */
    public static YYGLogin login(Activity game, Result<LoginInfo> result, String user, String password)
            throws Exception {
        YYGame.getInstance().login(game, result);
        YYGLogin screen = started(YYGLogin.class);
        // Idles once, so the screen can fill its fields before any typing overwrites them.
        shadowOf(Looper.getMainLooper()).idle();
        // A null user leaves the fields exactly as the screen filled them.
        if (user != null) {
            type(screen, "username", user);
            type(screen, "password", password);
        }
        click(screen, "loginbtn");
        return screen;
    }

    /** Registers the phone number and logs in with it through the login screen. */
    public static LoginInfo loggedIn(Activity game, String phone) throws Exception {
        // The password is "pw" plus the phone number, so the login below can rebuild it.
        register(phone, "pw" + phone);
        Result<LoginInfo> result = new Result<>();
        login(game, result, phone, "pw" + phone);
        waitFor(() -> result.code != null);
        assertEquals(0, (int) result.code);
        return result.data;
    }

    /** Another app installed beside the game, to send from. */
    public static Context otherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        Context app = RuntimeEnvironment.getApplication();
        // Installs the package in the shadow package manager, so that createPackageContext can
        // find it.
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }

    public static String analytics() {
        StringBuilder log = new StringBuilder();
        // Joins every message logged under the YYAnalyse tag, each followed by a newline, so tests
        // can match a whole line such as key=value\n.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YYAnalyse")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    /** Waits until the app is asked to start another screen. */
    public static void waitForStart() throws Exception {
        // peek leaves the start in place, so a later started() call can still take it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** The SDK screen the app was last asked to start, created and shown. */
    public static <T extends Activity> T started(Class<T> screen) {
        // getNextStartedActivity uses up the recorded intent. If nothing was started it returns
        // null, and the next line throws; otherwise the intent must name the expected screen
        // class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
