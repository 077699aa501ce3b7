/*
 * Drives the login screen end to end against SdkServer: password login, input and credential
 * errors, the list of saved accounts, login with a token handed over by the starting app, and the
 * clear mark in the password field. Answers reach the game through Result callbacks, and errors
 * show up as toasts. The tests check both what the game receives and what the SDK keeps, such as
 * saved session keys, the saved-accounts file and analytics lines.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.logic.LoginHelper;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.EditTextDel;
import com.yy.udbsdk.UICalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test calls init first, since login before init only answers 10002.
 */
public class LoginTest extends SdkTestBase {
    @Test
    public void loginByPassword() throws Exception {
        Activity game = gameActivity(null);
        init(game, info(APP_ID));
        register("13900000001", "secret1");
        Result<LoginInfo> result = new Result<>();
        YYGLogin screen = login(game, result, "13900000001", "secret1");
        waitFor(() -> result.code != null);

        // Code 0 means success. The account data echoes the phone number as both username and
        // account, and carries a session id, a time and a positive uid.
        assertEquals(0, (int) result.code);
        assertEquals("13900000001", result.data.getUsername());
        assertEquals("13900000001", result.data.getAccount());
        assertNotNull(result.data.getSid());
        assertNotNull(result.data.getTime());
        assertTrue(result.data.getYYUid() > 0);
        // A successful login closes the login screen by itself.
        assertTrue(screen.isFinishing());
        assertTrue(analytics().contains("passport=13900000001"));
        assertTrue(analytics().contains("event login_result/begin"));
        assertTrue(analytics().contains("event login_result/success"));
    }

    @Test
    public void loginErrors() throws Exception {
        Activity game = gameActivity(null);
        init(game, info(APP_ID));
        register("13900000002", "secret2");
        Result<LoginInfo> result = new Result<>();
        // Empty fields are checked on the screen before any request is made. An empty username
        // gives its toast first; once only a username is typed, the password toast follows.
        YYGLogin screen = login(game, result, "", "");
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

        type(screen, "username", "13900000002");
        click(screen, "loginbtn");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        type(screen, "password", "wrong");
        click(screen, "loginbtn");
        // A wrong password is rejected by the server call, so the toast needs waitFor. The toast
        // shows the code -9, the screen stays open and the game gets no answer yet.
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("密码错误"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("-9"));
        assertFalse(screen.isFinishing());
        assertNull(result.code);

        // a login response from another app is neither handed to the game nor kept as the user
        Bundle other = new Bundle();
        other.putString("sid", "sid2");
        other.putString("uname", "13900000009");
        // Sent from otherApp's context, so the sender is a different package from the game. Idling
        // the main looper lets any receiver run before the checks.
        otherApp().sendBroadcast(new Intent("com.duowan.mobile.gamesdk.action.login.response")
                .putExtra("LoginResponse", other));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.code);
        assertFalse(analytics().contains("passport=13900000009"));

        // Backing out of the screen is what finally answers the game, with 10004 and no data.
        click(screen, "header_back");
        waitFor(() -> result.code != null);
        assertEquals(10004, (int) result.code);
        assertNull(result.data);
    }

    @Test
    public void savedAccounts() throws Exception {
        Activity game = gameActivity(null);
        init(game, info(APP_ID));
        register("13900000003", "secret3");
        register("13900000004", "secret4");
        for (String user : new String[] {"13900000003", "13900000004"}) {
            Result<LoginInfo> result = new Result<>();
            // The password is rebuilt from the last digit of the number: charAt(10) of 13900000003
            // is 3, which gives secret3.
            login(game, result, user, "secret" + user.charAt(10));
            waitFor(() -> result.code != null);
            assertEquals(0, (int) result.code);
        }

        // the last account comes filled in, with its session key standing for the password
        Result<LoginInfo> result = new Result<>();
        // This login opens the screen without typing anything, to see what the screen fills in by
        // itself.
        YYGame.getInstance().login(game, result);
        YYGLogin screen = started(YYGLogin.class);
        assertEquals("13900000004", text(screen, "username"));
        assertEquals("#defaultPwd#", text(screen, "password"));

        // the drop-down lists the saved accounts, newest first; picking one fills it, its mark forgets it
        click(screen, "username_dropdown");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout list = (LinearLayout) popup.getContentView().findViewById(screen.getViewID("lv_pop_list"));
        // Checks only the first two rows, the newest ones, with 13900000004 logged in last.
        assertEquals(list(list).subList(0, 2), List.of("13900000004", "13900000003"));
        list.getChildAt(1).performClick();
        assertEquals("13900000003", text(screen, "username"));
        assertEquals("#defaultPwd#", text(screen, "password"));
        // Row 1 holds 13900000003. Its forget mark removes the row, drops the account's session
        // key and rewrites the saved file, whose entry count must match the in-memory list.
        list.getChildAt(1).findViewById(screen.getViewID("img_pop_list_item_forget")).performClick();
        assertFalse(list(list).contains("13900000003"));
        assertFalse(LoginHelper.hasSessionKey("13900000003"));
        ArrayList<?> saved = (ArrayList<?>) util.getObjectFromFile(util.getConfigPath() + "logineduserinfo.data");
        assertEquals(LoginHelper.getLoginedUserInfos().size(), saved.size());
        // Forgetting the account that was filled in also clears the username field.
        assertEquals("", text(screen, "username"));

        // logging in with the saved account uses its session key
        type(screen, "username", "13900000004");
        // #defaultPwd# is the marker the screen shows for a saved account. Typed by hand it still
        // logs in, without the real secret4.
        type(screen, "password", "#defaultPwd#");
        click(screen, "loginbtn");
        waitFor(() -> result.code != null);
        assertEquals(0, (int) result.code);

        // without "save password" the account is kept without its session key
        Result<LoginInfo> unsaved = new Result<>();
        YYGame.getInstance().login(game, unsaved);
        YYGLogin next = started(YYGLogin.class);
        ((CheckBox) next.findViewById(next.getViewID("savepwd"))).setChecked(false);
        type(next, "username", "13900000003");
        type(next, "password", "secret3");
        click(next, "loginbtn");
        waitFor(() -> unsaved.code != null);
        assertEquals(0, (int) unsaved.code);
        // Reopening shows 13900000003 as the last account, but with an empty password, since no
        // key was kept for it.
        YYGame.getInstance().login(game, new Result<>());
        YYGLogin last = started(YYGLogin.class);
        assertEquals("13900000003", text(last, "username"));
        assertEquals("", text(last, "password"));
    }

    @Test
    public void ticketLogin() throws Exception {
        init(APP_ID);
        register("13900000005", "secret5");
        // the app that starts the game has logged in, and hands over a ticket of the account service
        UdbResult hub = new UdbResult();
        // Logs the account in directly through UdbManager, as the starting app would, so the
        // service holds a session for it before the token is taken.
        UdbManager.getInstance().login(RuntimeEnvironment.getApplication(), "13900000005", "secret5", hub);
        waitFor(() -> hub.code != null);
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class, new Intent()
                .putExtra("com.duowan.mobile.uname", "13900000005")
                .putExtra("com.duowan.mobile.chunk_data", UICalls.getTokens("yyticket"))).setup();
        Result<LoginInfo> result = new Result<>();
        // With a null user and password, the helper types nothing and only taps login, so the
        // login rests on the name and token bytes in the launch intent.
        YYGLogin screen = login(game.get(), result, null, null);
        // The username field is filled from the intent before the login finishes.
        assertEquals("13900000005", text(screen, "username"));
        waitFor(() -> result.code != null);
        assertEquals(0, (int) result.code);
        assertEquals("13900000005", result.data.getUsername());
        // Tears down the first game activity, so only one game activity is live during the forged
        // attempt.
        game.pause().stop().destroy();

        // Same user name, but token bytes the service never issued: the login fails with -10 in a
        // toast, and the game is not answered.
        Activity forged = gameActivity(new Intent().putExtra("com.duowan.mobile.uname", "13900000005")
                .putExtra("com.duowan.mobile.chunk_data", "forged".getBytes()));
        Result<LoginInfo> refused = new Result<>();
        login(forged, refused, null, null);
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("-10"));
        assertNull(refused.code);
    }

    @Test
    public void passwordDeleteMark() throws Exception {
        init(APP_ID);
        YYGame.getInstance().login(gameActivity(null), new Result<>());
        YYGLogin screen = started(YYGLogin.class);
        // EditTextDel shows a clear icon as its right compound drawable (index 2) only while it
        // holds text.
        EditTextDel password = (EditTextDel) screen.findViewById(screen.getViewID("password"));
        password.setText("");
        assertNull(password.getCompoundDrawables()[2]);
        password.setText("secret");
        assertNotNull(password.getCompoundDrawables()[2]);
        // Lays the field out 400 px wide so touch positions can be told apart: x 20 falls on the
        // text, and x 395 falls on the icon at the right edge.
        password.layout(0, 0, 400, 60);
        // The first ACTION_UP lands on the text and leaves it alone. The second lands on the icon,
        // empties the field and hides the icon.
        password.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 30, 0));
        assertEquals("secret", password.getText().toString());
        password.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 395, 30, 0));
        assertEquals("", password.getText().toString());
        assertNull(password.getCompoundDrawables()[2]);
    }

    /**
     * Reads the user name shown in each drop-down row, in row order, finding each row's text view
     * through its resource name.
     */
    private static List<String> list(LinearLayout list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(
                    list.getResources().getIdentifier("tv_pop_list_item_uname", "id", "com.CyveNex.Magpie"))).getText().toString());
        }
        return names;
    }
}
