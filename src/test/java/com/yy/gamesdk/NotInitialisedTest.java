/*
 * Calls login and pay with no init first, and checks that both answer at once with 10002: login
 * with no data, and pay with a message asking for init.
 */
package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Before init, the jobs that need it answer 10002. */
public class NotInitialisedTest extends SdkTestBase {
    @Test
    public void loginAndPayAnswer10002BeforeInit() throws Exception {
        Result<LoginInfo> login = new Result<>();
        YYGame.getInstance().login(gameActivity(null), login);
        // The code is already set when the call returns, so no waitFor is needed.
        assertEquals(10002, (int) login.code);
        assertNull(login.data);

        Result<String> pay = new Result<>();
        YYGame.getInstance().pay(gameActivity(null), new PayInfo(), pay);
        assertEquals(10002, (int) pay.code);
        assertEquals("please call function init", pay.data);
    }
}
