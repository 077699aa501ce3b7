// Stand-in for the analytics service's client library: the agent the SDK reports to.
package com.yy.sdk.report.interf;

import android.content.Context;
import android.webkit.WebView;

import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;

public interface IAnalyseAgent {
	void setProduct(String product);

	void setChannel(String channel);

	void setHeatbeatInterval(int seconds);

	void setExternalSource(String source);

	void setExternalSourceDesc(String desc);

	void setGameCode(String gameCode);

	void setDefaultStrategy(StrategyEnum strategy);

	void setPassport(String passport);

	void setGameServiceZone(String zone);

	void setWebView(Context context, WebView webView);

	void onEvent(Context context, String event, String label, ExtraInfo... infos);

	void onResume(Context context);

	void onPause(Context context);

	void flush(FlushCallback callback);
}
