/*
 * First step of phone registration. It takes a phone number, prefilled when
 * util.getTelephoneNumber returns a non-empty value, and asks UdbManager.sendSmsForReg to send a
 * registration SMS. On success it opens YYGRegistPwd with the number under "PhoneNo". The progress
 * dialog shown before the request is dismissed in the callback for both outcomes; a failure shows
 * the server's "errDetail" text and keeps this screen open.
 */
package com.yy.gamesdk.act;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.util;

public class YYGRegistGetAC extends ResActivity implements View.OnClickListener {
    public static final String TAG = "YYGRegistGetAC";
    private ImageButton backBtn;
    private Button getacBtn;
    private EditText phoneEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    void initViews() {
        setContentView(getLayoutID("yyg_getac"));

        backBtn = (ImageButton) findViewById(getViewID("header_back"));
        backBtn.setOnClickListener(this);

        TextView title = (TextView) findViewById(getViewID("header_title"));
        title.setText(getResources().getString(getStringID("yyg_phoneno_regist")));

        Button rightBtn = (Button) findViewById(getViewID("header_rightbtn"));
        rightBtn.setVisibility(View.INVISIBLE);        
        
        getacBtn = (Button) findViewById(getViewID("getac"));
        getacBtn.setOnClickListener(this);

        TextView otherRegist = (TextView) findViewById(getViewID("otherregist"));
        // The shared "yyg_getac" layout carries an alternate-route link that password retrieval
        // uses; registration hides it.
        otherRegist.setVisibility(View.INVISIBLE);

        phoneEdt = (EditText) findViewById(getViewID("phone"));

        String phoneNumber = util.getTelephoneNumber();
        // Prefill happens only for a non-null, non-empty number; otherwise the field keeps the
        // layout's contents.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            phoneEdt.setText(phoneNumber);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backBtn.getId()) {
            onBack();
        } else if (v.getId() == getacBtn.getId()) {
            getAC();
        }
    }

    private void onBack() {
        this.finish();
    }

    private void getAC() {
        final String phoneNoStr = phoneEdt.getText().toString();
        Log.i(TAG, "getAC, phoneNo=" + phoneNoStr);

        // Only an empty field is rejected here, and focus returns to it; any other text is sent as
        // typed.
        if (phoneNoStr.length() == 0) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            phoneEdt.requestFocus();
        } else {
            final AlertDialog progressDlg = util.showProgressDlg(YYGRegistGetAC.this,
                    "正在发送短信，请稍等...", false);
            // The number is captured in a final local, so the callback forwards exactly what was
            // submitted even if the field changes meanwhile.
            UdbManager.getInstance().sendSmsForReg(this, phoneNoStr, new UdbManager.UdbListener() {
                @Override
                public void onResult(int errorCode, Bundle info) {
                    progressDlg.dismiss();
                    if (errorCode == 0) {
                        // success
                        Intent in = new Intent(YYGRegistGetAC.this, YYGRegistPwd.class);
                        in.putExtra("PhoneNo", phoneNoStr);
                        YYGRegistGetAC.this.startActivity(in);
                        Toast.makeText(YYGRegistGetAC.this, "发送注册短信成功，请查收",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String errorMsg = info.getString("errDetail");
                        Toast.makeText(YYGRegistGetAC.this,
                                "发送注册短信失败：" + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onCancel() {
                }
            });
        }
    }
}
