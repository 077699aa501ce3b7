/*
 * Second step of phone registration. It collects the SMS code and a password for the number passed
 * as "PhoneNo", submits them through UdbManager.doSmsForReg, and on success opens YYGLogin with
 * the new credentials. A background countdown thread drives the resend button through handler
 * messages: 90 down to 0, then -1 to re-enable it. Interrupting the thread ends the countdown
 * early. An SmsObserver fills the code field when an incoming message matches UdbManager's
 * registration pattern; it is started in onResume and getAC and stopped on a match, back press and
 * destroy.
 */
package com.yy.gamesdk.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.logic.SmsObserver;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.util;

import java.util.regex.Matcher;

public class YYGRegistPwd extends ResActivity implements View.OnClickListener, SmsObserver.SmsMatcher {
    public static final String TAG = "YYGRetrievePwd";
    private ImageButton backBtn;
    private Button getacBtn;
    private Button commitBtn;
    private EditText acEdt;
    private EditText pwdEdt;
    private String phoneNo;
    private Thread timerThread;
    /**
     * Seconds the resend button stays disabled after an SMS is sent.
     */
    private static final int ACEFFECTIVETIME = 90;
    private SmsObserver mSmsObserver;

    /**
     * Created on the UI thread along with the activity, so handleMessage runs there and can update
     * the button while the timer posts from its own thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // what >= 0 is the number of seconds left; -1 restores the idle label and enables the
            // button; other negatives are ignored.
            if (msg.what >= 0) {
                getacBtn.setText(msg.what + "秒后重新获取");
                getacBtn.setEnabled(false);
            } else if (msg.what == -1) {
                getacBtn.setText("获取验证码");
                getacBtn.setEnabled(true);
            }
        }
    };

    Runnable actimeRunnable = new Runnable() {
        public void run() {
            // Example: 90 is sent at once, then 89 down to 0 one second apart, then -1. An
            // interrupt during sleep breaks out early, but -1 is still sent, so the button is
            // re-enabled.
            int count = ACEFFECTIVETIME;
            Message msgBegin = new Message();
            msgBegin.what = count;
            handler.sendMessage(msgBegin);
            while (true) {
                count--;
                if (count < 0) {
                    break;
                }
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created but not started; onResume, which follows onCreate, starts it.
        mSmsObserver = new SmsObserver(UdbManager.getInstance().getPwdRegPattern(), this);
        phoneNo = getIntent().getStringExtra("PhoneNo");
        // Without a number the screen closes before initViews, so the views stay null; the
        // lifecycle methods below touch only the null-checked thread and observer.
        if (phoneNo == null || phoneNo.length() == 0) {
            Toast.makeText(YYGRegistPwd.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initViews();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(mSmsObserver != null) {
            mSmsObserver.stop();
        }
    }
    
    @Override
    public void onMatch(Matcher matcher) {
        if (matcher != null) {
            int count = matcher.groupCount();
            // groupCount counts the pattern's groups, not successful captures; extracting the code
            // is left to getPwdRegCode.
            if (count > 0) {
                String verifycode = UdbManager.getInstance().getPwdRegCode(matcher);
                if (verifycode != null && verifycode.length() > 0) {
                    acEdt.setText(verifycode);
                    mSmsObserver.stop();
                    // Cleared so that a later getAC builds a fresh observer and onResume does not
                    // restart this one.
                    mSmsObserver = null;
                }

            }
        }
    }

    void initViews() {
        setContentView(getLayoutID("yyg_enterpwd"));

        backBtn = (ImageButton) findViewById(getViewID("header_back"));
        backBtn.setOnClickListener(this);

        TextView title = (TextView) findViewById(getViewID("header_title"));
        title.setText(getResources().getString(getStringID("yyg_phoneno_regist")));

        Button rightBtn = (Button) findViewById(getViewID("header_rightbtn"));
        rightBtn.setVisibility(View.INVISIBLE);        
        
        commitBtn = (Button) findViewById(getViewID("ok"));
        commitBtn.setOnClickListener(this);

        TextView phoneView = (TextView) findViewById(getViewID("phoneno"));
        phoneView.setText(phoneNo);

        acEdt = (EditText) findViewById(getViewID("ac"));
        acEdt.setInputType(InputType.TYPE_CLASS_NUMBER);

        pwdEdt = (EditText) findViewById(getViewID("pwd"));

        getacBtn = (Button) findViewById(getViewID("getac"));
        getacBtn.setOnClickListener(this);

        timerThread = new Thread(actimeRunnable);
        // The countdown starts immediately, because the previous screen has already sent the first
        // SMS.
        timerThread.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backBtn.getId()) {
            onBack();
        } else if (v.getId() == getacBtn.getId()) {
            getAC();
        } else if (v.getId() == commitBtn.getId()) {
            commit();
        }
    }

    private void onBack() {
        if (timerThread != null) {
            timerThread.interrupt();
        }
        this.finish();
    }

    private void getAC() {
        getacBtn.setText("正在发送...");
        final AlertDialog dlg = util.showProgressDlg(YYGRegistPwd.this, "正在发送短信，请稍等...", false); 
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The label is reset only when no countdown thread is alive, so the countdown text
                // is not overwritten.
                if (timerThread == null || (timerThread != null && !timerThread.isAlive())) {
                    getacBtn.setText("获取验证码");
                }
            }
            
        });
        
        if(mSmsObserver == null) {
            mSmsObserver = new SmsObserver(UdbManager.getInstance().getPwdRegPattern(), this);
        }
        // Started before the request is sent, so a reply that arrives quickly can still be
        // matched.
        mSmsObserver.start();

        UdbManager.getInstance().sendSmsForReg(this, phoneNo, new UdbManager.UdbListener() {
            @Override
            public void onResult(int errorCode, Bundle info) {
                dlg.dismiss();

                if (errorCode == 0) {
                    // success
                    timerThread = new Thread(actimeRunnable);
                    timerThread.start();
                    util.toast_short("发送改密短信成功，请查收");
                } else {
                    // Interrupting ends any running countdown, whose final -1 message re-enables
                    // the button.
                    if (timerThread != null) {
                        timerThread.interrupt();
                    }

                    final String errorMsg = info.getString("errDetail");
                    util.toast_short("发送改密短信失败：" + errorMsg);
                }
            }
            
            @Override
            public void onCancel() {
            }
        });        

    }

    private int commit() {
        final String acNoStr = acEdt.getText().toString();
        // The code is checked first, then the password, both only for emptiness; the first empty
        // one shows a toast and nothing is sent.
        if (acNoStr.length() == 0) {
            util.toast_long("请输入验证码");
        } else {
            Log.i(TAG, "commit");

            final String pwdStr = pwdEdt.getText().toString();
            if (pwdStr.length() == 0) {
                util.toast_long("请输入密码");
            } else {
                final AlertDialog progress_dialog = util.showProgressDlg(this, "正在处理，请稍等...", false); 
                UdbManager.getInstance().doSmsForReg(this, phoneNo, acNoStr, pwdStr, new UdbManager.UdbListener() {
                    @Override
                    public void onResult(int errorCode, Bundle info) {
                        progress_dialog.dismiss();
                        if (errorCode == 0) {
                            // success
                            Intent in = new Intent(YYGRegistPwd.this, YYGLogin.class);
                            in.putExtra("UserName", phoneNo);
                            in.putExtra("PassWord", pwdStr);
                            // CLEAR_TOP: if a YYGLogin is already in the task, the activities
                            // above it, such as these registration screens, are finished and it
                            // receives this intent.
                            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            YYGRegistPwd.this.startActivity(in);

                            Toast.makeText(YYGRegistPwd.this, "注册成功", Toast.LENGTH_SHORT).show();
                        } else {
                            String errorMsg = info.getString("errDetail");
                            Log.i(TAG, "注册失败：" + errorMsg + "，errcode=" + info.getInt("errCode"));
                            Toast.makeText(YYGRegistPwd.this, "注册失败：" + errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                    
                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
        // Every path returns the same value.
        return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the observer after a pause unless a match has already cleared it.
        if(mSmsObserver != null) {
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
        // The interrupt makes the countdown send its -1 and end instead of running on for up to 90
        // seconds after the screen is gone.
        if (timerThread != null) {
            timerThread.interrupt();
        }
        if(mSmsObserver != null) {
            mSmsObserver.stop();
        }
    }

}
