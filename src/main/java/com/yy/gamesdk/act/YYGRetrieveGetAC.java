/*
 * First step of password retrieval, built on the same "yyg_getac" layout as registration. It takes
 * a phone number, prefilled when util.getTelephoneNumber returns one, and asks
 * UdbManager.sendSmsForChgPwd to send a reset SMS. On success it opens YYGRetrievePwd with
 * "PhoneNo"; on failure it shows the server's "errDetail" text and stays here. The layout's
 * alternate link, visible on this screen, opens the web password-reset page in a browser and
 * closes this screen.
 */
package com.yy.gamesdk.act;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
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

public class YYGRetrieveGetAC extends ResActivity implements View.OnClickListener {
    public static final String TAG = "YYGRetrieveGetAC";
    private ImageButton backBtn;
    private Button getacBtn;
    private TextView otherRegist;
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

        TextView titleView = (TextView) findViewById(getViewID("header_title"));
        titleView.setText(getResources().getString(getStringID("yyg_retrieve_password")));

        Button rightBtn = (Button) findViewById(getViewID("header_rightbtn"));
        rightBtn.setVisibility(View.INVISIBLE);        
        
        getacBtn = (Button) findViewById(getViewID("getac"));
        getacBtn.setOnClickListener(this);

        otherRegist = (TextView) findViewById(getViewID("otherregist"));
        // Unlike the registration screen, which hides this link, here it stays visible and routes
        // to openWeb.
        otherRegist.setOnClickListener(this);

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
        } else if (v.getId() == otherRegist.getId()) {
            openWeb();
        }
    }

    private void onBack() {
        this.finish();
    }

    private void getAC() {
        final String phoneNo = phoneEdt.getText().toString();
        Log.i(TAG, "getAC, phoneNo=" + phoneNo);

        // Only empty input is rejected, and focus returns to the field; any other text is sent as
        // typed.
        if (phoneNo.length() == 0) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            phoneEdt.requestFocus();
        } else {
            final AlertDialog progressDlg = util.showProgressDlg(YYGRetrieveGetAC.this,
                    "正在发送短信，请稍等...", false);
            // The dialog is dismissed in the callback for both outcomes, before any navigation or
            // toast.
            UdbManager.getInstance().sendSmsForChgPwd(this, phoneNo, new UdbManager.UdbListener() {
                @Override
                public void onResult(int errorCode, Bundle info) {
                    progressDlg.dismiss();
                    if (errorCode == 0) {
                        // success
                        Intent in = new Intent(YYGRetrieveGetAC.this, YYGRetrievePwd.class);
                        in.putExtra("PhoneNo", phoneNo);
                        YYGRetrieveGetAC.this.startActivity(in);
                        Toast.makeText(YYGRetrieveGetAC.this, "发送改密短信成功，请查收",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String errorMsg = info.getString("errDetail");
                        Toast.makeText(YYGRetrieveGetAC.this,
                                "发送改密短信失败：" + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void onCancel() {
                }
            });
        }
    }

    private void openWeb() {
        Uri uri = Uri.parse("https://accounts.example/account/forgetPassword2.do");
        // ACTION_VIEW hands the page to an app that handles the URI, such as a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

        // Finishes this screen after handing off, so back from the browser skips it.
        onBack();
    }

}
