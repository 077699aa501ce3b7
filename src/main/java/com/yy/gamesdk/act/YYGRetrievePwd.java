/*
 * Runs a password-reset screen for the phone number passed in the "PhoneNo" extra. A background
 * countdown posts the remaining seconds to a main-thread handler, which locks and relabels the
 * get-code button until the count reaches -1. An SMS observer passes matching messages to onMatch,
 * which fills the code field and then stops and discards the observer; getAC recreates it,
 * restarts it and asks the server for a new code. commit sends the code and the new password, and
 * on success opens the login screen with both credentials.
 */
package com.yy.gamesdk.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.logic.SmsObserver;
import com.yy.gamesdk.logic.SmsObserver.SmsMatcher;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.logic.UdbManager.UdbListener;
import com.yy.gamesdk.utils.util;

import java.util.regex.Matcher;

public class YYGRetrievePwd extends ResActivity implements OnClickListener, SmsMatcher{
    
    public static final String TAG = "YYGRetrievePwd";

    /**
     * Countdown length in seconds: the runnable posts 90, then 89 down to 0 at one-second
     * intervals, then -1, so the button stays locked about 90 seconds.
     */
    private static final int ACEFFECTIVETIME = 90;
    private Button getacBtn;
    private EditText acEdt;
    private EditText pwdEdt;
    private Button commitBtn;
    
    private ImageButton backBtn;
    private String phoneNo;
    private Thread timerThread;
    private SmsObserver mSmsObserver;
    
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper. Messages
     * from the timer thread therefore touch the button on that thread. Values 0 and above show
     * remaining seconds and disable the button; -1 restores the label and enables it; other
     * negatives are ignored.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {    
            if(msg.what >= 0){
                getacBtn.setText(msg.what+"秒后重新获取");
                getacBtn.setEnabled(false);
            }else if(msg.what == -1){
                getacBtn.setText("获取验证码");
                getacBtn.setEnabled(true);
            }
        }
    };
    
    /**
     * Pre-decrement means 90 is posted at once and the loop then posts 89 through 0, with one
     * sleep before each. An interrupt breaks the loop early but still falls through to post -1, so
     * interrupting the thread is how callers re-enable the button.
     */
    Runnable actimeRunnable = new Runnable() {
        @Override
        public void run() {
            int count = ACEFFECTIVETIME;
            Message msgBegin = new Message();
            msgBegin.what = count;
            handler.sendMessage(msgBegin);
            
            while(--count >= 0){
                try {
                    Thread.sleep(1000);
                    
                    Message msg = new Message();
                    msg.what = count;
                    handler.sendMessage(msg);
                    
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            
            Message msgEnd = new Message();
            msgEnd.what = -1;
            handler.sendMessage(msgEnd);
        }
    };
    
    /**
     * Only a non-empty code extracted by UdbManager fills the field. The observer is then stopped
     * and set to null, which getAC and onResume test to decide whether to recreate it or restart
     * it.
     */
    @Override
    public void onMatch(Matcher matcher) {
        if (matcher != null && matcher.groupCount() > 0){
            String code = UdbManager.getInstance().getPwdChangeCode(matcher);
            if (code != null && code.length() > 0) {
                acEdt.setText(code);
                mSmsObserver.stop();
                mSmsObserver = null;
            }
        } 
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Built before the phone check, so onDestroy has an observer to stop even when the
        // activity finishes immediately; listening itself only begins in onResume.
        mSmsObserver = new SmsObserver(UdbManager.getInstance().getPwdChangePattern(), this); 
                
        phoneNo = getIntent().getStringExtra("PhoneNo");
        // A missing or empty number ends the activity without building views, so no view fields
        // are assigned on that path.
        if(phoneNo == null || phoneNo.length() == 0){
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            this.finish();
        }else{
            initViews();
        }
    }
    
    /**
     * Layout, view and string ids are looked up by name through the ResActivity helpers rather
     * than through generated resource constants.
     */
    void initViews(){
        setContentView(this.getLayoutID("yyg_enterpwd"));
        
        backBtn = (ImageButton) findViewById(this.getViewID("header_back"));
        backBtn.setOnClickListener(this);
        
        TextView title = (TextView) findViewById(this.getViewID("header_title"));
        title.setText(getResources().getString(this.getStringID("yyg_retrieve_password")));
        
        Button rightButton = (Button) findViewById(this.getViewID("header_rightbtn"));
        rightButton.setVisibility(View.INVISIBLE);
        
        commitBtn = (Button) findViewById(this.getViewID("ok"));
        commitBtn.setOnClickListener(this);
        
        TextView phoneView = (TextView) findViewById(this.getViewID("phoneno"));
        phoneView.setText(phoneNo);
        
        acEdt = (EditText)findViewById(this.getViewID("ac"));
        // Restricts the code field to digits, since the code is entered or pasted as a number.
        acEdt.setInputType(InputType.TYPE_CLASS_NUMBER);
        pwdEdt = (EditText)findViewById(this.getViewID("pwd"));
        
        getacBtn = (Button) findViewById(this.getViewID("getac"));
        getacBtn.setOnClickListener(this);
        
        // The countdown starts as soon as the screen is built, so the get-code button is locked
        // for the first 90 seconds.
        timerThread = new Thread(actimeRunnable);
        timerThread.start();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == backBtn.getId()){
            onBack();
        }else if(v.getId() == getacBtn.getId()){
            getAC();
        }else if(v.getId() == commitBtn.getId()){
            commit();
        }
    }

    /**
     * The system back key stops the observer here, while the header back button goes through
     * onBack, which interrupts the timer instead; onDestroy covers both.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(mSmsObserver != null) {
            mSmsObserver.stop();
        }
    }
    
    /**
     * Interrupting makes the runnable post -1 before exiting; finish then tears down the activity.
     */
    private void onBack(){
        if(timerThread != null) timerThread.interrupt();
        finish();
    }
    
    // 取验证码
    private void getAC(){
        getacBtn.setText("正在发送...");
        final AlertDialog progressDlg = util.showProgressDlg(YYGRetrievePwd.this, "正在发送短信，请稍等...", false);
        progressDlg.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(timerThread == null || !timerThread.isAlive()) getacBtn.setText("获取验证码");
            }
        });
        
        // 匹配到验证码后观察者会被置空，这里重新创建
        if(null == mSmsObserver) {
            mSmsObserver = new SmsObserver(UdbManager.getInstance().getPwdChangePattern(), this);
        }
        // Started before the request is sent, so a reply SMS that arrives quickly can still be
        // matched.
        mSmsObserver.start(); 
        
        UdbManager.getInstance().sendSmsForChgPwd(this, phoneNo, new UdbListener(){
            @Override
            public void onResult(int errorCode, Bundle info) {
                progressDlg.dismiss();
                // On success a fresh countdown thread locks the button again. On failure the
                // current timer is interrupted so it posts -1, and the toast shows the "errDetail"
                // text.
                if(errorCode == 0){
                    timerThread = new Thread(actimeRunnable);
                    timerThread.start();

                    util.toast_short("发送改密短信成功，请查收");
                }else{
                    if(timerThread != null) timerThread.interrupt();
                    String errorMsg = info.getString("errDetail");
                    util.toast_short("发送改密短信失败："+errorMsg);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }
    
    /**
     * Checks the code first, then the password, and toasts and stops at the first empty one.
     * Otherwise it sends the request asynchronously. Every path returns 0.
     */
    private int commit(){
        
        String acNoStr = acEdt.getText().toString();
        if(acNoStr.length() == 0){
            util.toast_long("请输入验证码");
            return 0;
        }else{
            Log.i(TAG, "commit");
            
            final String pwdStr = pwdEdt.getText().toString();
            if(pwdStr.length() == 0){
                util.toast_long("请输入密码");
                return 0;
            }else{
                
                final AlertDialog progress_dialog = util.showProgressDlg(YYGRetrievePwd.this, "正在处理，请稍等...", false);
                UdbManager.getInstance().doSmsForChgPwd(this, phoneNo, acNoStr, pwdStr, new UdbListener(){
                    @Override
                    public void onResult(int errorCode, Bundle info) {
                        progress_dialog.dismiss();
                        if(errorCode == 0){
                            Toast.makeText(YYGRetrievePwd.this, "修改密码成功", Toast.LENGTH_SHORT).show();
                            Intent in = new Intent(YYGRetrievePwd.this, YYGLogin.class);
                            in.putExtra("UserName", phoneNo);
                            in.putExtra("PassWord", pwdStr);
                            // CLEAR_TOP brings an existing login activity in the task to the front
                            // and clears the activities above it, including this one. The extras
                            // carry the phone number and new password so the login screen can fill
                            // them in.
                            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(in);
                        }else{
                            String errorMsg = info.getString("errDetail");
                            Log.i(TAG, "修改密码失败：" + errorMsg + "，errcode=" + info.getInt("errCode"));
                            Toast.makeText(YYGRetrievePwd.this, "修改密码失败：" + errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
        
        return 0;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts listening on each resume until a code has been matched and the observer set to
        // null.
        if(null != mSmsObserver) {
            mSmsObserver.start(); 
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting lets the countdown loop exit instead of posting to a destroyed screen for
        // up to 90 seconds.
        if(timerThread != null) timerThread.interrupt();
        if(null != mSmsObserver) {
            mSmsObserver.stop();
        }
    }

}
