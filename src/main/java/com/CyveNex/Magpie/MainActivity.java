/*
 * Puts one TextView up as the whole screen and reuses it as a status line while driving the SDK.
 * onCreate fills an AppInfo with the app id and calls init, and only code 0 in the init callback
 * goes on to login(), whose callback shows the user name or the failure code. Either SDK call may
 * throw the null-callback exception at once, and its message lands on the same view.
 */
package com.CyveNex.Magpie;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.LoginInfo;
import com.yy.gamesdk.YYGame;
import com.yy.gamesdk.callbacks.YYGameSDKCallback;
import com.yy.gamesdk.callbacks.YYGameSDKCallbackNullException;

// The game's side of the SDK: init, then login, and show the outcome.
public class MainActivity extends Activity {
    public static final String APP_ID = "5001";

    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = new TextView(this);
        setContentView(mStatus);

        AppInfo info = new AppInfo();
        info.setAppId(APP_ID);
        mStatus.setText("init...");
        try {
            YYGame.getInstance().init(this, info, new YYGameSDKCallback<String>() {
                @Override
                public void callback(int code, String data) {
                    if (code == 0) {
                        login();
                    } else {
                        mStatus.setText("init failed: " + code);
                    }
                }
            });
        } catch (YYGameSDKCallbackNullException e) {
            mStatus.setText(e.getMessage());
        }
    }

    private void login() {
        mStatus.setText("login...");
        try {
            YYGame.getInstance().login(this, new YYGameSDKCallback<LoginInfo>() {
                @Override
                public void callback(int code, LoginInfo info) {
                    // getUsername is only read when code is 0, so a failed login never touches
                    // info.
                    mStatus.setText(code == 0 ? "logged in: " + info.getUsername() : "login failed: " + code);
                }
            });
        } catch (YYGameSDKCallbackNullException e) {
            mStatus.setText(e.getMessage());
        }
    }
}
