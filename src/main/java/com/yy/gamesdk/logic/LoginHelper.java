/*
 * Keeps a persisted list of accounts that have logged in, each with a username and a Base64
 * session key, in a file under the config path. The static initializer loads it when the class is
 * first used. The login methods wrap the caller's listener in LoginListener, which updates the
 * list after each result and then forwards it. hasSessionKey and loginWithLastInfo read the list
 * to support login with a saved session. getYYTicketInfo looks for ticket and username extras in
 * the intents of running activities.
 */
package com.yy.gamesdk.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.yy.gamesdk.logic.UdbManager.UdbListener;
import com.yy.gamesdk.utils.util;
import com.yy.udbsdk.Base64Util;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginHelper {
    /**
     * Shared by every static method. addLoginedInfo keeps each username at most once and appends
     * the latest login at the end, so removal by index follows that order.
     */
    private static ArrayList<LoginedUserInfo> mLoginedUserInfos;

    // 本地记录的已经登录过的用户帐号及SessionKey
    static public class LoginedUserInfo implements Serializable {
        /**
         * A fixed serialVersionUID keeps the saved file readable by later builds as long as the
         * fields stay compatible.
         */
        private static final long serialVersionUID = -7250998119037915145L;

        public String username;
        public String sessionKey;
    }

    static public class YYTicketInfo {
        public String username;
        public byte[] yyticket;
    }

    private static final String SAVE_FILE = "logineduserinfo.data";

    public static void init() {
        // The unchecked cast assumes the file holds this list. A missing or unreadable file gives
        // null, which becomes an empty list.
        mLoginedUserInfos = (ArrayList<LoginedUserInfo>) util.getObjectFromFile(util.getConfigPath() + SAVE_FILE);
        if (mLoginedUserInfos == null) {
            mLoginedUserInfos = new ArrayList<LoginedUserInfo>();
        }
    }

    public static void save() {
        util.saveObjectToFile(mLoginedUserInfos, util.getConfigPath() + SAVE_FILE);
    }

    public static ArrayList<LoginedUserInfo> getLoginedUserInfos() {
        return mLoginedUserInfos;
    }

    static {
        // Runs when the class loads, so the list is non-null before any static method uses it.
        init();
    }

    // 添加已经登录过的用户
    public static void addLoginedInfo(LoginedUserInfo loginedUserInfo) {
        // Null or empty usernames are ignored. An existing entry for the name is removed before
        // appending, so a user logging in again moves to the end instead of being duplicated.
        if (loginedUserInfo.username != null && loginedUserInfo.username.length() != 0)
        {
            for (int i = 0; i < mLoginedUserInfos.size(); i++) {
                LoginedUserInfo item = mLoginedUserInfos.get(i);
                if (item != null) {
                    if (item.username != null && item.username.equals(loginedUserInfo.username)) {
                        mLoginedUserInfos.remove(i);
                        break;
                    }
                }
            }
            mLoginedUserInfos.add(loginedUserInfo);
            save();
        }
    }

    /**
     * Blanks the key but keeps the entry, so the account stays listed while hasSessionKey turns
     * false. It saves even when no entry matches.
     */
    private static void clearSessionKey(String username) {
        if (username != null && username.length() != 0) {
            for (int i = 0; i < mLoginedUserInfos.size(); i++) {
                LoginedUserInfo item = mLoginedUserInfos.get(i);
                if (item != null) {
                    if (item.username != null && item.username.equals(username)) {
                        item.sessionKey = "";
                        break;
                    }
                }
            }
            save();
        }
    }

    // 删除已经登录过的用户
    public static void removeLoginedInfo(int index) {
        // An index outside the list throws IndexOutOfBoundsException from ArrayList before
        // anything is saved.
        mLoginedUserInfos.remove(index);
        save();
    }

    // 删除已经登录过的用户
    public static void removeLoginedInfo(String username) {
        if (username != null && username.length() != 0) {
            for (int i = 0; i < mLoginedUserInfos.size(); i++) {
                LoginedUserInfo item = mLoginedUserInfos.get(i);
                if (item != null) {
                    if (item.username != null && item.username.equals(username)) {
                        mLoginedUserInfos.remove(i);
                        break;
                    }
                }
            }
            save();
        }
    }

    /**
     * On success with "session_key" bytes, the Base64 key is stored only when saving is enabled;
     * otherwise an empty key is recorded. Success without key bytes leaves the list unchanged. Any
     * failure clears the stored key for "uname". The wrapped listener always receives the result
     * afterwards.
     */
    private static class LoginListener extends UdbListener {
        private UdbListener mUdbListener;
        private boolean mSavePwd = true;

        public LoginListener(UdbListener udbListener, boolean bSavePwd) {
            mUdbListener = udbListener;
            mSavePwd = bSavePwd;
        }

        @Override
        public void onResult(int errorCode, Bundle info) {
            // Read before branching because both the success and failure paths key the list by
            // this name.
            String username = info.getString("uname");
            if (errorCode == 0) {
                byte[] sessionKeyBytes = info.getByteArray("session_key");
                if (sessionKeyBytes != null) {
                    String realSessionKey = Base64Util.encode(sessionKeyBytes);

                    LoginedUserInfo loginedUserInfo = new LoginedUserInfo();
                    loginedUserInfo.username = username;
                    if (mSavePwd) {
                        loginedUserInfo.sessionKey = realSessionKey;
                    } else {
                        loginedUserInfo.sessionKey = "";
                    }
                    addLoginedInfo(loginedUserInfo);
                }
            } else {
                clearSessionKey(username);
            }
            mUdbListener.onResult(errorCode, info);
        }

        @Override
        public void onCancel() {
        }
    }

    public static void login(Context context, String username, String password, boolean bsavepwd, UdbListener listener) {
        UdbManager.getInstance().login(context, username, password, new LoginListener(listener, bsavepwd));
    }

    public static void loginWithTicket(Context context, String username, String yyTicket, boolean bsavepwd,
            UdbListener listener) {
        UdbManager.getInstance().loginWithTicket(context, username, yyTicket, new LoginListener(listener, bsavepwd));
    }

    public static void loginWithTicket(Context context, String username, byte[] yyTicket, boolean bsavepwd,
            UdbListener listener) {
        UdbManager.getInstance().loginWithTicket(context, username, yyTicket, new LoginListener(listener, bsavepwd));
    }

    /**
     * True only when the first entry for the name has a non-empty key. The break stops the search
     * at that entry even if its key is blank.
     */
    public static boolean hasSessionKey(String username) {
        if (username != null && username.length() > 0) {
            for (int i = 0; i < mLoginedUserInfos.size(); i++) {
                LoginedUserInfo item = mLoginedUserInfos.get(i);
                if (item != null) {
                    if (item.username != null && item.username.equals(username)) {
                        if (item.sessionKey != null && item.sessionKey.length() > 0) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    public static void loginWithLastInfo(Context context, String username, boolean bsavepwd, UdbListener listener) {
        // A user with no entry sends the literal "nosessionkey". A user whose key was cleared
        // sends an empty string instead.
        String sessionKey = "nosessionkey";
        for (int i = 0; i < mLoginedUserInfos.size(); i++) {
            LoginedUserInfo item = mLoginedUserInfos.get(i);
            if (item != null) {
                if (item.username != null && item.username.equals(username)) {
                    sessionKey = item.sessionKey;
                    break;
                }
            }
        }
        UdbManager.getInstance().loginWithSessionKey(context, username, sessionKey, new LoginListener(listener, bsavepwd));
    }

    /**
     * Activities are checked in the order util returns them. The first intent carrying either
     * extra wins, so either field of the result may be null. Null means no activity carried them.
     */
    public static YYTicketInfo getYYTicketInfo() {
        Activity[] self_acts = util.GetAllRunningActivities();
        for (int i = 0; i < self_acts.length; i++) {
            Intent gameCenterIntent = self_acts[i].getIntent();
            byte[] ticketFromGamecentIntent = gameCenterIntent.getByteArrayExtra("com.duowan.mobile.chunk_data");
            String usernameFromGamecentIntent = gameCenterIntent.getStringExtra("com.duowan.mobile.uname");
            if (ticketFromGamecentIntent != null || usernameFromGamecentIntent != null) {
                YYTicketInfo ticketInfo = new YYTicketInfo();
                ticketInfo.yyticket = ticketFromGamecentIntent;
                ticketInfo.username = usernameFromGamecentIntent;
                return ticketInfo;
            }
        }
        return null;
    }
}
