/*
 * Login screen activity that collects a user name and password and signs in through LoginHelper.
 * On start it prefills the fields from intent extras or from the last saved account, and a posted
 * task may then replace them with a stored YY ticket user. A placeholder password marks a field
 * that should log in with a saved ticket or session key rather than a typed password. Results
 * arrive in a UdbListener, which on success stores the result bundle and closes the screen.
 * Leaving by any route broadcasts the login response action within the app's own package, carrying
 * the bundle only after a successful login; YYGame.login listens for that broadcast.
 */
package com.yy.gamesdk.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.LoginHelper;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.EditTextDel;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class YYGLogin extends ResActivity implements android.view.View.OnClickListener {

    /**
     * Ties a dropdown entry to its row view and the layout that holds it, so the delete icon can
     * remove the row and find the account by name.
     */
    private class UserViewItem {
        public String name;
        public View item;
        public LinearLayout container;

        public UserViewItem(String name, View item, LinearLayout container) {
            this.name = name;
            this.item = item;
            this.container = container;
        }
    }

    public static final String TAG = "YYGLogin";

    private static final String LOGIN_RESULT = "login_result";

    /**
     * Put into the password field as a marker; login() reads it as a request to use the stored
     * ticket or session key, not as a real password.
     */
    private static final String puppetPwd = "#defaultPwd#";

    /**
     * Created on the first dropdown tap and reused after that.
     */
    private PopupWindow dl = null;

    private Button loginBtn;
    private ImageButton backBtn;
    private Button rightBtn;
    private CheckBox savePwd;
    private EditText userNameEdt;
    private EditTextDel pwdEdt;
    private ImageButton dropDownIBtn;

    private TextView retrievePwd;
    private AlertDialog progress_dialog;

    /**
     * Set only on a successful login. onBack attaches loginInfo to the broadcast only when this is
     * true, and YYGame otherwise reports 10004.
     */
    boolean loginReady = false;
    Bundle loginInfo = null;

    private String defaultUserName;
    private String defaultPwd;
    /**
     * Saved accounts in stored order, where the last entry is treated as the most recent. It stays
     * null unless initViews loads it, and while it is null the dropdown shows nothing.
     */
    ArrayList<LoginHelper.LoginedUserInfo> userInfoList;
    boolean isYYUser = false;
    /**
     * Filled from LoginHelper by initYYTicket, and isYYUser becomes true only when both the ticket
     * and its user name are non-null.
     */
    byte[] yyTicket = null;
    String yyTicketUser = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // User name and password passed in the starting intent take priority over saved accounts
        // in initViews.
        defaultUserName = getIntent().getStringExtra("UserName");
        defaultPwd = getIntent().getStringExtra("PassWord");

        initViews();

        // Marks the start of the login_result event; udbListener later reports success or failure.
        Report.onEvent(YYGLogin.this, LOGIN_RESULT + Report.BEGIN, null);

        // The ticket lookup is posted, so it runs after onCreate and after initViews has already
        // prefilled the fields; a ticket found then overwrites them with the ticket user and the
        // placeholder.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                initYYTicket();
            }
        });
    }

    private void initYYTicket() {
        LoginHelper.YYTicketInfo ticketInfo = LoginHelper.getYYTicketInfo();
        if (ticketInfo != null) {
            yyTicket = ticketInfo.yyticket;
            yyTicketUser = ticketInfo.username;
        }

        if (yyTicket != null && yyTicketUser != null) {
            isYYUser = true;
            fillUserInfo(yyTicketUser, puppetPwd);
        }
    }

    /**
     * Prefill order: the intent user name, with its password or an empty one; otherwise the ticket
     * user, if isYYUser is set; otherwise the last saved account. For example, saved [a, b] where
     * b still has a session key fills b with the placeholder, and without a key it fills b with an
     * empty password.
     */
    void initViews() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(this.getLayoutID("yyg_login_main"), null);
        setContentView(root);

        // 设置标题
        TextView title = (TextView) root.findViewById(this.getViewID("header_title"));
        // In debug mode the title shows the app id in place of the localized login string.
        if (GameInfoManager.getInstance().isDebug()) {
            String appId = GameInfoManager.getInstance().getAppInfo().getAppId();
            title.setText("YY登录-Debug(" + appId + ")");
        } else {
            title.setText(this.getStringID("yyg_login"));
        }

        backBtn = (ImageButton) findViewById(this.getViewID("header_back"));
        backBtn.setOnClickListener(this);

        rightBtn = (Button) findViewById(this.getViewID("header_rightbtn"));
        rightBtn.setText(getResources().getString(this.getStringID("yyg_regist")));
        rightBtn.setOnClickListener(this);

        loginBtn = (Button) findViewById(this.getViewID("loginbtn"));
        loginBtn.setOnClickListener(this);
        savePwd = (CheckBox) findViewById(this.getViewID("savepwd"));
        retrievePwd = (TextView) findViewById(this.getViewID("retrieve"));
        retrievePwd.setOnClickListener(this);
        userNameEdt = (EditText) findViewById(this.getViewID("username"));
        pwdEdt = (EditTextDel) findViewById(this.getViewID("password"));
        dropDownIBtn = (ImageButton) findViewById(this.getViewID("username_dropdown"));
        dropDownIBtn.setOnClickListener(this);
        if (defaultUserName != null && defaultUserName.length() > 0) {
            userNameEdt.setText(defaultUserName);
            if (defaultPwd != null && defaultPwd.length() > 0) {
                pwdEdt.setText(defaultPwd);
            } else {
                pwdEdt.setText("");
            }
        } else {
            if (isYYUser) {
                fillUserInfo(yyTicketUser, puppetPwd);
            } else {
                userInfoList = LoginHelper.getLoginedUserInfos();
                if (userInfoList != null && userInfoList.size() > 0) {
                    LoginHelper.LoginedUserInfo lastInfo = userInfoList.get(userInfoList.size() - 1);
                    if (LoginHelper.hasSessionKey(lastInfo.username)) {
                        fillUserInfo(lastInfo.username, puppetPwd);
                    } else {
                        fillUserInfo(lastInfo.username, "");
                    }
                }
            }
        }
    }

    private void fillUserInfo(String username, String password) {
        userNameEdt.setText(username);
        pwdEdt.setText(password);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        defaultUserName = intent.getStringExtra("UserName");
        if (defaultUserName != null && defaultUserName.length() > 0) {
            userNameEdt.setText(defaultUserName);
            pwdEdt.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backBtn.getId()) {
            onBack();
        } else if (v.getId() == rightBtn.getId()) {
            regist();
        } else if (v.getId() == loginBtn.getId()) {
            login();
        } else if (v.getId() == dropDownIBtn.getId()) {
            showUserList();
        } else if (v.getId() == retrievePwd.getId()) {
            forgetPwd();
        }
    }

    // 在登录界面点击返回按钮
    private void onBack() {
        // The broadcast is still sent after finish within the same call. setPackage limits
        // delivery to receivers in this app.
        this.finish();
        Intent intent = new Intent();
        intent.setAction("com.duowan.mobile.gamesdk.action.login.response");
        intent.setPackage(util.getGlobalApplicationContext().getPackageName());
        if (loginReady) {
            intent.putExtra("LoginResponse", loginInfo);
        }
        util.getGlobalApplicationContext().sendBroadcast(intent);
    }

    /**
     * Handles the final result of every login route. On success it stores the bundle, sets
     * loginReady and closes through onBack so the caller receives the result. On failure it reads
     * errCode and errDetail from the bundle, so the bundle must be non-null then too; it shows a
     * toast, reports failure with the code appended, and keeps the screen open for another try.
     */
    UdbManager.UdbListener udbListener = new UdbManager.UdbListener() {

        @Override
        public void onResult(int errorCode, final Bundle info) {
            if (progress_dialog != null) {
                progress_dialog.dismiss();
            }

            if (errorCode == 0) {
                Log.i(TAG, "登陆成功");

                Intent intent = new Intent();
                intent.putExtras(info);
                // The shown launcher uses startActivity, so YYGame gets the outcome from the
                // broadcast in onBack rather than from this result.
                setResult(RESULT_OK, intent);

                Report.onEvent(YYGLogin.this, LOGIN_RESULT + Report.SUCCESS, null);
                loginReady = true;
                loginInfo = info;
                onBack();

            } else {
                int errCode = info.getInt("errCode");
                String errMessage = info.getString("errDetail");
                Log.i(YYGLogin.TAG, "登陆失败，原因为" + errMessage);
                util.toast_short("登陆失败, 原因为" + errMessage + ",错误码为" + String.valueOf(errCode));

                Report.onEvent(YYGLogin.this, LOGIN_RESULT + Report.FAILD + "/" + String.valueOf(errCode), null);

                Intent intent = new Intent();
                intent.putExtras(info);
                setResult(RESULT_CANCELED, intent);
            }
        }

        @Override
        public void onCancel() {
        }

    };

    /**
     * Used for ticket and session-key logins. It delegates to udbListener, and on failure it
     * clears the placeholder, so the next attempt needs a typed password and goes through the
     * plain login route.
     */
    UdbManager.UdbListener autoPwdListener = new UdbManager.UdbListener() {

        @Override
        public void onResult(int errorCode, Bundle info) {
            udbListener.onResult(errorCode, info);
            if (errorCode != 0) {
                pwdEdt.setText("");
            }

        }

        @Override
        public void onCancel() {
        }

    };

    // 在登录界面点击登录按钮
    private int login() {
        String uname = userNameEdt.getText().toString();

        if (uname.length() == 0) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
            userNameEdt.requestFocus();
        } else {
            String pwd = pwdEdt.getText().toString();
            if (pwd.length() == 0) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                pwdEdt.requestFocus();
            } else {
                progress_dialog = util.showProgressDlg(this, "正在登陆...", false);

                if (isYYUser && uname.equals(yyTicketUser) && pwd.equals(puppetPwd)) {
                    LoginHelper.loginWithTicket(this, yyTicketUser, yyTicket, savePwd.isChecked(), autoPwdListener);
                } else if (LoginHelper.hasSessionKey(uname) && pwd.equals(puppetPwd)) {
                    LoginHelper.loginWithLastInfo(this, uname, savePwd.isChecked(), autoPwdListener);
                } else {
                    LoginHelper.login(this, uname, pwd, savePwd.isChecked(), udbListener);
                }
            }
        }
        return 0;
    }

    // 在登录界面点击忘记密码
    private void forgetPwd() {
        Intent in = new Intent(this, YYGRetrieveGetAC.class);
        startActivity(in);

        Report.onEvent(this, "click/forgetPwd", null);
    }

    // 在登录界面点击注册
    private void regist() {
        Intent in = new Intent(this, YYGRegistGetAC.class);
        startActivity(in);

        Report.onEvent(this, "click/regist", null);
    }

    // 获取用户名下拉列表
    private void showUserList() {
        // A second tap on the dropdown button dismisses the popup instead of rebuilding it.
        if (dl == null) {
            dl = new PopupWindow(this);
        }

        if (dl.isShowing()) {
            dl.dismiss();
        } else {
            if (userInfoList == null || userInfoList.size() == 0) {
                return;
            }

            ArrayList<String> userList = new ArrayList<String>();
            for (LoginHelper.LoginedUserInfo info : userInfoList) {
                // Inserting at index 0 reverses the saved order, so [a, b, c] is shown as c, b, a
                // with the most recent account first.
                userList.add(0, info.username);
            }

            LinearLayout ll = (LinearLayout) findViewById(this.getViewID("username_layout"));
            dl.setContentView(getUserListView(userList));
            // The popup is as wide as the user name row, and a touch outside closes it.
            dl.setWidth(ll.getWidth());
            dl.setHeight(LayoutParams.WRAP_CONTENT);
            dl.setBackgroundDrawable(null);
            dl.setOutsideTouchable(true);
            dl.showAsDropDown(ll);

        }
    }

    /**
     * The row tag holds the user name. A saved non-empty session key gives the placeholder and no
     * key gives an empty password, and the popup closes either way.
     */
    View.OnClickListener userSelectListener = new View.OnClickListener() {
        public void onClick(View v) {
            String userName = (String) v.getTag();
            for (LoginHelper.LoginedUserInfo info : userInfoList) {
                if (userName.equals(info.username)) {
                    fillUserInfo(info.username, info.sessionKey.length() > 0 ? puppetPwd : "");
                    break;
                }
            }
            dl.dismiss();
        }
    };

    /**
     * Removes the row, then deletes the account both through LoginHelper and from the in-memory
     * list. It clears the fields if they showed that account, and closes the popup once no
     * accounts remain. The loop breaks right after removing, so the for-each never continues over
     * the changed list.
     */
    View.OnClickListener delItemListener = new View.OnClickListener() {
        public void onClick(View v) {
            UserViewItem userInfo = (UserViewItem) v.getTag();
            Log.i(TAG, "del user name is " + userInfo.name);
            userInfo.container.removeView(userInfo.item);
            for (LoginHelper.LoginedUserInfo info : userInfoList) {
                if (userInfo.name.equals(info.username)) {
                    LoginHelper.removeLoginedInfo(userInfo.name);
                    userInfoList.remove(info);

                    if (userInfo.name.equals(userNameEdt.getText().toString())) {
                        userNameEdt.setText("");
                        pwdEdt.setText("");
                    }

                    if (userInfoList.size() == 0) {
                        dl.dismiss();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Builds one row per name. The row's tag is the name, used when a row is selected, and the
     * delete icon's tag is a UserViewItem, used for removal.
     */
    private View getUserListView(ArrayList<String> userList) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listDlg = li.inflate(this.getLayoutID("yyg_pop_list"), null);
        LinearLayout ll = (LinearLayout) listDlg.findViewById(this.getViewID("lv_pop_list"));

        for (String strUser : userList) {
            View listItem = li.inflate(this.getLayoutID("yyg_pop_list_item"), null);
            TextView text = (TextView) listItem.findViewById(this.getViewID("tv_pop_list_item_uname"));
            text.setText(strUser);
            listItem.setTag(strUser);
            listItem.setOnClickListener(userSelectListener);
            // 添加item 上删除按钮
            ImageView del = (ImageView) listItem.findViewById(this.getViewID("img_pop_list_item_forget"));
            del.setTag(new UserViewItem(strUser, listItem, ll));
            del.setOnClickListener(delItemListener);
            ll.addView(listItem);
        }
        return listDlg;
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

}
