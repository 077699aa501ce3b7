/*
 * Walks through the phone registration and password recovery screens: asking for a code, getting
 * it from the SMS inbox the base class installs, setting a password and returning to login. The
 * screens chain through started intents. Each step clicks a button, waits for the next start and
 * builds that screen with started(). Server errors show up as toasts, which the tests wait for.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.act.YYGRegistGetAC;
import com.yy.gamesdk.act.YYGRegistPwd;
import com.yy.gamesdk.act.YYGRetrieveGetAC;
import com.yy.gamesdk.act.YYGRetrievePwd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends SdkTestBase {
    @Test
    public void registerByPhone() throws Exception {
        Activity game = gameActivity(null);
        init(game, info(APP_ID));
        // Sets the device's own number, so the registration screen can fill it in.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("13700000001");
        Result<LoginInfo> result = new Result<>();
        YYGame.getInstance().login(game, result);
        // header_rightbtn on the login screen opens registration.
        click(started(YYGLogin.class), "header_rightbtn");
        YYGRegistGetAC getAc = started(YYGRegistGetAC.class);
        assertEquals("13700000001", text(getAc, "phone"));

        click(getAc, "getac");
        waitForStart();
        YYGRegistPwd enterPwd = started(YYGRegistPwd.class);
        assertEquals("13700000001", text(enterPwd, "phoneno"));
        // The code field fills itself with six digits from the incoming SMS, and the button shows
        // a countdown until a new code can be asked for.
        waitFor(() -> text(enterPwd, "ac").length() == 6);
        assertTrue(text(enterPwd, "getac").endsWith("秒后重新获取"));
        // asking again sends a new code, which fills the field again
        type(enterPwd, "ac", "");
        click(enterPwd, "getac");
        waitFor(() -> text(enterPwd, "ac").length() == 6);
        type(enterPwd, "pwd", "mypass");
        click(enterPwd, "ok");
        waitForStart();

        // After registering, the flow returns to login with the new number filled in, and the
        // login tap works without typing a password.
        YYGLogin login = started(YYGLogin.class);
        assertEquals("13700000001", text(login, "username"));
        click(login, "loginbtn");
        waitFor(() -> result.code != null);
        assertEquals(0, (int) result.code);
        assertEquals("13700000001", result.data.getUsername());
    }

    @Test
    public void retrievePassword() throws Exception {
        Activity game = gameActivity(null);
        init(game, info(APP_ID));
        register("13700000002", "oldpass");
        YYGame.getInstance().login(game, new Result<>());
        YYGLogin login = started(YYGLogin.class);
        // The retrieve helper walks to the new-password screen, and the code arrives by SMS just
        // as in registration.
        YYGRetrievePwd enterPwd = retrieve(login, "13700000002");
        waitFor(() -> text(enterPwd, "ac").length() == 6);
        type(enterPwd, "pwd", "newpass");
        click(enterPwd, "ok");
        waitForStart();
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());

        YYGLogin back = started(YYGLogin.class);
        assertEquals("13700000002", text(back, "username"));
        type(back, "password", "oldpass");
        click(back, "loginbtn");
        // The old password now fails with -9, while the new one logs in.
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("-9"));
        Result<LoginInfo> result = new Result<>();
        login(game, result, "13700000002", "newpass");
        waitFor(() -> result.code != null);
        assertEquals(0, (int) result.code);

        // "otherregist" opens the forget-password page and closes the screen
        click(login, "retrieve");
        YYGRetrieveGetAC getAc = started(YYGRetrieveGetAC.class);
        click(getAc, "otherregist");
        // The forget-password page opens through an ACTION_VIEW intent, not through one of the
        // SDK's own screens.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("forgetPassword"));
        assertTrue(getAc.isFinishing());
    }

    @Test
    public void registrationAndRetrievalErrors() throws Exception {
        Activity game = gameActivity(null);
        init(game, info(APP_ID));
        register("13700000003", "samepass");
        YYGame.getInstance().login(game, new Result<>());
        YYGLogin login = started(YYGLogin.class);

        click(login, "header_rightbtn");
        YYGRegistGetAC getAc = started(YYGRegistGetAC.class);
        type(getAc, "phone", "");
        // An empty phone number is rejected on the screen without any request. A number that is
        // already registered is refused by the server, so that toast needs waitFor.
        click(getAc, "getac");
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(getAc, "phone", "13700000003");
        click(getAc, "getac");
        waitFor(() -> "发送注册短信失败：该手机号码已经注册过".equals(ShadowToast.getTextOfLatestToast()));

        type(getAc, "phone", "13700000004");
        click(getAc, "getac");
        waitForStart();
        YYGRegistPwd enterPwd = started(YYGRegistPwd.class);
        click(enterPwd, "ok");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // A two-digit code passes the screen's checks, but the server rejects it.
        type(enterPwd, "ac", "12");
        type(enterPwd, "pwd", "mypass");
        click(enterPwd, "ok");
        waitFor(() -> "注册失败：验证码不正确".equals(ShadowToast.getTextOfLatestToast()));

        click(login, "retrieve");
        YYGRetrieveGetAC retrieveAc = started(YYGRetrieveGetAC.class);
        // Recovery for a number that was never registered fails at the step that asks for the
        // code.
        type(retrieveAc, "phone", "13700000009");
        click(retrieveAc, "getac");
        waitFor(() -> "发送改密短信失败：该用户不存在".equals(ShadowToast.getTextOfLatestToast()));

        YYGRetrievePwd changePwd = retrieve(login, "13700000003");
        waitFor(() -> text(changePwd, "ac").length() == 6);
        // Choosing the same password as before is refused as well.
        type(changePwd, "pwd", "samepass");
        click(changePwd, "ok");
        waitFor(() -> "修改密码失败：新密码跟旧密码相同".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** "retrieve" on the login screen, the phone number, "get code": the screen that takes the new password. */
    private static YYGRetrievePwd retrieve(YYGLogin login, String phone) throws Exception {
        click(login, "retrieve");
        YYGRetrieveGetAC getAc = started(YYGRetrieveGetAC.class);
        type(getAc, "phone", phone);
        click(getAc, "getac");
        // Needs waitForStart, because the next screen only starts after the code request returns.
        waitForStart();
        return started(YYGRetrievePwd.class);
    }
}
