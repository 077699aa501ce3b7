// Stand-in for the analytics service's client library: an agent that keeps its settings and the events
// it is given and logs them (tag "YYAnalyse"); flush empties the queue and calls onFlushEnd.
package com.yy.sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.interf.FlushCallback;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YYAnalyseProxy {
	private static final String TAG = "YYAnalyse";
	private static IAnalyseAgent sAgent;

	public static synchronized IAnalyseAgent getGasInstance(int type, Context context) {
		if (sAgent == null) {
			sAgent = new Agent();
		}
		return sAgent;
	}

	private static class Agent implements IAnalyseAgent {
		private final Map<String, String> mSettings = new HashMap<String, String>();
		private final List<String> mEvents = new ArrayList<String>();

		private synchronized void set(String key, String value) {
			mSettings.put(key, value);
			Log.i(TAG, key + "=" + value);
		}

		private synchronized void add(String event) {
			mEvents.add(event);
			Log.i(TAG, "event " + event + " " + mSettings);
		}

		public void setProduct(String product) {
			set("product", product);
		}

		public void setChannel(String channel) {
			set("channel", channel);
		}

		public void setHeatbeatInterval(int seconds) {
			set("heartbeat", String.valueOf(seconds));
		}

		public void setExternalSource(String source) {
			set("externalSource", source);
		}

		public void setExternalSourceDesc(String desc) {
			set("externalSourceDesc", desc);
		}

		public void setGameCode(String gameCode) {
			set("gameCode", gameCode);
		}

		public void setDefaultStrategy(StrategyEnum strategy) {
			set("strategy", strategy.name());
		}

		public void setPassport(String passport) {
			set("passport", passport);
		}

		public void setGameServiceZone(String zone) {
			set("zone", zone);
		}

		public void setWebView(Context context, WebView webView) {
			set("webView", webView.getUrl());
		}

		public void onEvent(Context context, String event, String label, ExtraInfo... infos) {
			StringBuilder extra = new StringBuilder();
			for (ExtraInfo info : infos) {
				extra.append(' ').append(info.key).append('=').append(info.value);
			}
			add(event + " [" + label + "]" + extra);
		}

		public void onResume(Context context) {
			add("resume " + context.getClass().getSimpleName());
		}

		public void onPause(Context context) {
			add("pause " + context.getClass().getSimpleName());
		}

		public void flush(FlushCallback callback) {
			synchronized (this) {
				Log.i(TAG, "flush " + mEvents.size() + " events");
				mEvents.clear();
			}
			callback.onFlushEnd();
		}
	}
}
