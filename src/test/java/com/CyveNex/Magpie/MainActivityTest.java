/*
 * Starts the SDK's test server, builds the example activity with Robolectric and waits until its
 * status line reaches the login step, which shows that init reported success. It then takes the
 * login screen the SDK started, prints each visible text view depth first with hints in
 * parentheses, and checks the header title found by name through getViewID.
 */
package com.CyveNex.Magpie;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yy.gamesdk.SdkTestBase;
import com.yy.gamesdk.act.YYGLogin;

import org.junit.Test;
import org.robolectric.Robolectric;

import sdkserver.SdkServer;

/** The example start, as the README runs it: prints what the game shows, then the login screen it opens. */
public class MainActivityTest extends SdkTestBase {
    @Test
    public void exampleStartOpensTheLoginScreen() throws Exception {
        SdkServer.start();
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // Init reports back asynchronously, so the status is awaited and not read at once.
        waitFor(() -> "login...".equals(status.getText().toString()));
        System.out.println("game screen: " + status.getText());

        YYGLogin login = started(YYGLogin.class);
        System.out.println("SDK screen:");
        print(login.findViewById(android.R.id.content));
        TextView title = (TextView) login.findViewById(login.getViewID("header_title"));
        assertEquals("YY登录", title.getText().toString());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
