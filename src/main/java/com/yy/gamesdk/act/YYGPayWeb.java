/*
 * Hosts a payment page in a WebView and, when the screen closes, sends the SDK one broadcast
 * carrying the result code. mPayResult starts at -1 and becomes 0 through a redirect whose URL
 * contains "success.do" or through the PayManager listener. The page can also set it through the
 * "gamecenter" JavaScript bridge, but only while the current page shares the pay URL's origin.
 * Bridge calls are posted to mHandler before they touch views or state. The back button, the
 * bridge's closePage and the PAYMENTRESPONSE broadcast each lead to sendPaymentResult, and the
 * receiver registered in init is unregistered in onDestroy.
 */
package com.yy.gamesdk.act;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.payment.PayIAP;
import com.yy.gamesdk.payment.PayManager;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.ActivityResizeForInput;

public class YYGPayWeb extends ResActivity implements View.OnClickListener, PayManager.PayListener {
    /**
     * Incoming action: a broadcast with it makes this screen send its current result and finish.
     */
    public static final String PAYMENTRESPONSE = "com.com.yy.gamesdk.act.YYGPayWeb.payment";
    private static final String TAG = "YYAccount_WebViewDialog";
    static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    private ViewGroup mWebviewLayout;
    private WebView mWebView;
    /**
     * Sent as "ErrorCode". It stays -1 until success (0) is recorded or an on-origin page reports
     * its own code.
     */
    private int mPayResult = -1;
    private String mUrl;
    private ImageButton mBack;
    private LinearLayout mProgressBar;
    private Handler mHandler = new Handler();

    /**
     * Set after a confirmation page on the payment host checked in onPageFinished has loaded; the
     * next navigation then decides whether the screen is left.
     */
    private boolean mLastIsUnionCancelPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mUrl = intent.getStringExtra("pay_url");
        mLastIsUnionCancelPage = false;

        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        window.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(getLayoutID("yyg_pay_webview"), null);

        setContentView(view);
        
        mWebviewLayout = (ViewGroup) findViewById(getViewID("webviewlayout"));
        mWebView = (WebView) findViewById(getViewID("webview"));

        TextView title = (TextView) findViewById(getViewID("header_title"));
        title.setText("充值");

        Button rightBtn = (Button) findViewById(getViewID("header_rightbtn"));
        rightBtn.setVisibility(View.INVISIBLE);        

        init();
        
        ActivityResizeForInput.assistActivity(this);

    }

    private void init() {
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Every load, including the reload after a failed payment, goes to the network instead of
        // the cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WeiboWebViewClient());
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);

        Report.setWebView(mWebView);

        // Page script calls these methods as gamecenter.<name>. WebView runs bridge methods on a
        // background thread, so each one posts its work to mHandler.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void closePage() {
                Log.i(TAG, "closePage");
                mHandler.post(new Runnable() {
                    public void run() {
                        onBack();
                    }
                });
            }

            @JavascriptInterface
            public void onPayResult(final int result) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // A result from a page on any other origin is dropped, and mPayResult
                        // keeps its value.
                        if (onPayPage()) {
                            mPayResult = result;
                        }
                    }
                });
            }
            
            @JavascriptInterface
            public void payFor10086(final String paycode, final String extData) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // Nothing happens when no "IAP" payment is registered or the page is
                        // off-origin.
                        PayIAP payIap = (PayIAP)PayManager.getInstance().getPayment("IAP");
                        if(payIap != null && onPayPage()) {
                            payIap.payWithData(YYGPayWeb.this, paycode, extData);
                        }
                    } 
                });
            }
        }, "gamecenter");

        PayManager.getInstance().registPayment(this, mWebView);
        registPaymentReceiver();

        mBack = (ImageButton) findViewById(getViewID("header_back"));
        mBack.setOnClickListener(this);

        mProgressBar = (LinearLayout) findViewById(getViewID("pay_loading_progressbar"));
        // Shown until the first onPageFinished hides it.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    // The pay result and the phone bill are taken only from a page of the pay page's own origin.
    private boolean onPayPage() {
        // String.valueOf turns a null current URL into "null", which has no scheme, so the check
        // gives false. Ports must match exactly: an explicit 443 against an absent port (-1)
        // counts as foreign.
        Uri pay = Uri.parse(mUrl), page = Uri.parse(String.valueOf(mWebView.getUrl()));
        return pay.getScheme().equals(page.getScheme()) && pay.getHost().equals(page.getHost()) && pay.getPort() == page.getPort();
    }

    protected void onBack() {
        Log.i(TAG, "onBack");
        // Hides the spinner first, because onBackPressed both broadcasts the result and finishes.
        mProgressBar.setVisibility(View.GONE);
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed only in onDestroy, so results that arrive while
        // paused still reach onPayResult.
        PayManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PayManager.getInstance().removeListenner(this);
        unregistPaymentReceiver();
    }

    @Override
    public void onBackPressed() {
        // The result goes out before the activity finishes, so every close through back carries
        // the current mPayResult.
        sendPaymentResult();
        super.onBackPressed();
    }

    private void sendPaymentResult() {
        Intent intent = new Intent();
        // Outgoing action, separate from the incoming PAYMENTRESPONSE this screen listens for.
        intent.setAction("com.duowan.mobile.gamesdk.action.pay.response");
        intent.putExtra("ErrorCode", mPayResult);
        util.getGlobalApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The WebView is detached from its parent, then stopped and destroyed; exceptions during
        // this teardown are swallowed.
        try {
            if (mWebviewLayout != null) {
                mWebviewLayout.removeView(mWebView);
            }

            if (mWebView != null) {
                mWebView.stopLoading();
                mWebView.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mBack.getId()) {
        	// Disabled so a second tap cannot run onBack again while the screen closes.
        	v.setEnabled(false);
            onBack();
        }
    }

    @Override
    public void onPayResult(int errorCode) {
        // From PayManager: 0 records success and closes; any other code reloads the original pay
        // URL so the user can retry.
        if (errorCode == 0) {
            mPayResult = 0;
            onBack();
        } else {
            mWebView.loadUrl(mUrl);
        }
    }

    private boolean registPaymentReceiver() {
        IntentFilter filter = new IntentFilter(PAYMENTRESPONSE);
        util.getGlobalApplicationContext().registerReceiver(paymentNotify, filter);
        return true;
    }

    private void unregistPaymentReceiver() {
        util.getGlobalApplicationContext().unregisterReceiver(paymentNotify);
    }

    /**
     * For PAYMENTRESPONSE, sends the current mPayResult and finishes on a new thread; other
     * actions are ignored.
     */
    BroadcastReceiver paymentNotify = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(PAYMENTRESPONSE)) {
                new Thread(new Runnable() {
                    public void run() {
                        sendPaymentResult();
                        YYGPayWeb.this.finish();
                    }
                }).start();
            }
        }
    };

    private class WeiboWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            Log.d(TAG, "Redirect URL: " + url);
            // A redirect containing "success.do" marks success; the load itself still goes through
            // the branches below.
            if (url.contains("success.do")) {
                mPayResult = 0; // ok
            }

            boolean ret = true;
            // Example: after the confirmation page, a navigation to that host's "sureOrder.ac"
            // clears the flag and loads normally. Any other URL returns true, which blocks the
            // load, and leaves via onBackPressed.
            if (mLastIsUnionCancelPage) {
                if (!url.contains("waphigh.bypay.cn") || !url.contains("sureOrder.ac")) {
                    // 在确认支付界面，而且不是从question页点“确认支付”而进入的，返回到游戏
                    onBackPressed();
                } else {
                    mLastIsUnionCancelPage = false;
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                mLastIsUnionCancelPage = false;
                // The default result lets the WebView load the URL itself.
                ret = super.shouldOverrideUrlLoading(view, url);
            }

            return ret;
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted URL: " + url);
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished URL: " + url);

            super.onPageFinished(view, url);
            // Both substrings must be present; this arms the check in shouldOverrideUrlLoading.
            if (url.contains("waphigh.bypay.cn") && url.contains("toConfirm.ac")) {
                mLastIsUnionCancelPage = true;    
            }

            mProgressBar.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }
}
