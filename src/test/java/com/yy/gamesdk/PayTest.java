/*
 * Exercises the pay flow for a logged-in user: pay opens the pay web screen. The tests check the
 * URL it loads, which paths end the order with code 0, and that responses from other apps or
 * foreign pages do not. A @Before method runs init and logs in a fresh phone number for each test.
 * pay() builds one fixed order that every test uses, and the results land on the shared mResult.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.yy.gamesdk.act.YYGPayWeb;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

import carrier.billing.CarrierBilling;

public class PayTest extends SdkTestBase {
    /**
     * Static so the counter survives the new instance JUnit makes for each test. This gives each
     * test a number not registered before: 13600000010, then 13600000011.
     */
    private static int sPhones = 10;
    private Activity mGame;
    private final Result<String> mResult = new Result<>();

    @Before
    public void loginFirst() throws Exception {
        mGame = gameActivity(null);
        init(mGame, info(APP_ID));
        loggedIn(mGame, "136000000" + sPhones++);
    }

    private YYGPayWeb pay() throws Exception {
        PayInfo order = new PayInfo();
        order.setProductId("gem100");
        order.setProductName("100 gems");
        order.setProductCount(1);
        order.setPrice(6f);
        order.setAmount(6f);
        order.setServerId("s1");
        order.setRoleId("r1");
        order.setRoleName("Hero");
        order.setExtData("order-1");
        YYGame.getInstance().pay(mGame, order, mResult);
        return started(YYGPayWeb.class);
    }

    private static WebView web(YYGPayWeb page) {
        return (WebView) page.findViewById(page.getViewID("webview"));
    }

    @Test
    public void payThroughThePayPage() throws Exception {
        YYGPayWeb page = pay();
        String url = shadowOf(web(page)).getLastLoadedUrl();
        // The order fields are form-encoded in the query, so the space in "100 gems" becomes + and
        // the amount 6f prints as 6.0.
        assertTrue(url, url.startsWith("http://pay.gameservice.example/pay.do?gameId=5001&token="));
        assertTrue(url, url.contains("&itemId=gem100&itemName=100+gems&itemNum=1&cparam=order-1&amount=6.0&nickname=Hero"));
        // the stand-in pay server takes the order for the pay token the account service issued
        InputStream in = new URL(url).openStream();
        // The page served for this order links on to success.do.
        assertTrue(new String(in.readAllBytes(), "UTF-8").contains("success.do"));
        in.close();

        // Tells the web view client that the page has moved to success.do. The result reaches the
        // game only once the user backs out.
        shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page),
                "http://pay.gameservice.example/success.do");
        click(page, "header_back");
        waitFor(() -> mResult.code != null);
        assertEquals(0, (int) mResult.code);
        // Success gives code 0 and empty data.
        assertEquals("", mResult.data);
    }

    @Test
    public void backWithoutAResult() throws Exception {
        YYGPayWeb page = pay();
        // neither another app nor a page of another site can say the order is paid
        otherApp().sendBroadcast(new Intent("com.duowan.mobile.gamesdk.action.pay.response").putExtra("ErrorCode", 0));
        web(page).loadUrl("http://waphigh.bypay.cn/toConfirm.ac");
        Object bridge = shadowOf(web(page)).getJavascriptInterface("gamecenter");
        Method onPayResult = bridge.getClass().getMethod("onPayResult", int.class);
        onPayResult.setAccessible(true);
        // onPayResult(0) is called while the view shows another site's page, so it is ignored just
        // like the broadcast, and backing out then gives 10006.
        onPayResult.invoke(bridge, 0);
        click(page, "header_back");
        waitFor(() -> mResult.code != null);
        assertEquals(10006, (int) mResult.code);
        assertEquals("", mResult.data);
    }

    @Test
    public void payByPhoneBill() throws Exception {
        YYGPayWeb page = pay();
        WebView web = web(page);
        String url = shadowOf(web).getLastLoadedUrl();
        Object bridge = shadowOf(web).getJavascriptInterface("gamecenter");
        Method payFor10086 = bridge.getClass().getMethod("payFor10086", String.class, String.class);
        payFor10086.setAccessible(true);

        // not paid: the page loads its order again and stays
        web.loadUrl("http://pay.gameservice.example/choose.do");
        // Carrier billing starts unpaid, so the bridge call reloads the order URL loaded at first,
        // which is the URL the wait compares against.
        payFor10086.invoke(bridge, "30000001", "order-1");
        waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        assertFalse(page.isFinishing());
        assertNull(mResult.code);

        // paid: a page of another site can't charge the bill; the pay page's own closes and the game hears 0
        CarrierBilling.setPaid(true);
        web.loadUrl("http://waphigh.bypay.cn/toConfirm.ac");
        payFor10086.invoke(bridge, "30000001", "order-1");
        // Idles once instead of waiting, because nothing should happen: the call from the other
        // site's page must leave the screen open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());
        web.loadUrl("http://pay.gameservice.example/choose.do");
        payFor10086.invoke(bridge, "30000001", "order-1");
        waitFor(() -> mResult.code != null);
        // Resets the paid flag right after the result arrives, so later tests do not see a paid
        // bill.
        CarrierBilling.setPaid(false);
        assertEquals(0, (int) mResult.code);
        assertTrue(page.isFinishing());
    }
}
