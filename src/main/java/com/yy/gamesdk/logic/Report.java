/*
 * Wraps one shared analytics agent for the game SDK. init configures it with product, channel,
 * heartbeat, run source and game code, then registers two broadcast receivers that copy login and
 * server-zone changes into GameInfoManager and the agent. The other static forwarding methods need
 * init to have run first, or sGasReport is null. Role creation and level changes take a separate
 * path: a parameter map is built, encrypted with triple DES, Base64-encoded and POSTed through
 * Netroid. uninit unregisters both receivers and flushes the agent.
 */
package com.yy.gamesdk.logic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.request.StringRequest;
import com.yy.gamesdk.LoginInfo;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.Sdes;
import com.yy.gamesdk.utils.ShareFileTool;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;
import com.yy.sdk.YYAnalyseProxy;
import com.yy.sdk.common.UuidManager;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.interf.FlushCallback;
import com.yy.sdk.report.interf.IAnalyseAgent;
import com.yy.udbsdk.Base64Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Report {
	/**
	 * Path-style suffixes exposed for callers; none of them is used inside this class.
	 */
	public static final String BEGIN = "/begin";
	public static final String CANCEL = "/cancel";
	public static final String ERROR = "/error";
	public static final String FAILD = "/faild";
	public static final String SUCCESS = "/success";

	private static final String TAG = "Report";

	private static final int HEART_BEAT_INTERVAL = 300;

	/**
	 * Run source and its description, used when no running activity carries a run_source extra.
	 */
	private static final String DEFAULT_RUN_SOURCE_FROM_DESC = "桌面";
	public static final String DEFAULT_STRINGRUN_SOURCE_FROM = "FROM_PH_DESKLINK";

	/**
	 * Agent created in init and shared by every forwarding method and both receivers; it is null
	 * until init runs and is not cleared by uninit.
	 */
	private static IAnalyseAgent sGasReport;

	private static BroadcastReceiver mLoginResponseNotify;
	private static BroadcastReceiver mServerChangedNotify;

	/**
	 * Channel read from shared settings in init; when non-empty it prefixes both the run source
	 * and its description.
	 */
	private static String gameChannel;

	public Report() {
	}

	public static void init(String appId) {

		sGasReport = YYAnalyseProxy.getGasInstance(0,
				util.getGlobalApplicationContext());
		sGasReport.setProduct("phgame_no");
		sGasReport.setChannel("YY");

		sGasReport.setHeatbeatInterval(HEART_BEAT_INTERVAL);

		// ///// setExternalSource,setExternalSourceDesc ///////////////////////////////////////

		String rso = DEFAULT_STRINGRUN_SOURCE_FROM;
		String rsodes = DEFAULT_RUN_SOURCE_FROM_DESC;

		// Running activities are scanned in order, and the first non-empty run_source extra wins;
		// it also switches the description to a different fixed text, and the break skips the
		// remaining activities.
		Activity[] runningActivities = util.GetAllRunningActivities();
		for (int i = 0; i < runningActivities.length; ++i) {
			Activity act = runningActivities[i];
			String rs = act.getIntent().getStringExtra(
					"com.duowan.mobile.run_source");
			if (rs != null && rs.length() > 0) {
				rso = rs;
				rsodes = "手游大厅";
				break;
			}
		}
		// GameInfoManager gets the run source before the channel prefix is added, so its copy
		// never includes the channel.
		GameInfoManager.getInstance().setRunSource(rso);

		gameChannel = ShareFileTool
				.getChannel(util.getGlobalApplicationContext());
		if (gameChannel != null && gameChannel.length() > 0) {
			// Example: with channel abc and no extra found, the agent receives
			// abc/FROM_PH_DESKLINK, while GameInfoManager keeps FROM_PH_DESKLINK.
			rso = gameChannel + "/" + rso;
			String channelDesc = ShareFileTool
					.getChannelDesc(util.getGlobalApplicationContext());
			rsodes = channelDesc + "/" + rsodes;
		}
		Log.i(TAG, "rso=" + rso + ",rsodes=" + rsodes);
		sGasReport.setExternalSource(rso);
		sGasReport.setExternalSourceDesc(rsodes);

		sGasReport.setGameCode(appId);

		sGasReport.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);

		// The receivers are registered only after the agent is fully configured, because their
		// callbacks write to sGasReport.
		captureLoginReponse();
		captureServerChangedNotify();
	}

	/**
	 * Registers a receiver, guarded by the SDK broadcast permission, that turns the login-response
	 * bundle into a LoginInfo stored in GameInfoManager and sets the agent passport to the user
	 * name.
	 */
	private static void captureLoginReponse() {
		IntentFilter intentFilter = new IntentFilter(
				"com.duowan.mobile.gamesdk.action.login.response");
		mLoginResponseNotify = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.duowan.mobile.gamesdk.action.login.response".equals(intent.getAction())) {
					Log.i(TAG, "captureLoginReponse receiver called!");
					Bundle loginResp = intent
							.getBundleExtra("LoginResponse");

					// A broadcast without the LoginResponse bundle is ignored; missing long keys
					// read as 0 through Bundle.getLong.
					if (loginResp != null) {
						String sid = loginResp.getString("sid");
						String time = loginResp.getString("time");
						long yyuid = loginResp.getLong("yyuid");
						String account = loginResp
								.getString("account");
						long udbid = loginResp.getLong("udbuid");
						String uname = loginResp.getString("uname");
						LoginInfo loginInfo = new LoginInfo();
						loginInfo.setSid(sid);
						loginInfo.setTime(time);
						loginInfo.setYYUid(yyuid);
						loginInfo.setUdbid(udbid);
						loginInfo.setUsername(uname);
						loginInfo.setAccount(account);
						GameInfoManager.getInstance().setUserInfo(loginInfo);

						sGasReport.setPassport(uname);
					}
				}
			}
		};
		util.getGlobalApplicationContext().registerReceiver(
				mLoginResponseNotify, intentFilter, util.getBroadcastPermission(), null);
	}

	/**
	 * Registers a receiver that reads the zone from GameInfoManager's app info, not from the
	 * intent, so that info must already be updated when the broadcast arrives.
	 */
	private static void captureServerChangedNotify() {
		IntentFilter intentFilter = new IntentFilter(
				"com.duowan.mobile.gamesdk.action.server.changed");
		mServerChangedNotify = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.duowan.mobile.gamesdk.action.server.changed".equals(intent.getAction())) {
					Log.i(TAG, "captureServerChangedNotify receiver called!");
					String server = GameInfoManager.getInstance().getAppInfo().getGameZone();
					Log.i(TAG, "Server has changed to" + server);
					sGasReport
							.setGameServiceZone(server);
				}
			}
		};
		util.getGlobalApplicationContext().registerReceiver(
				mServerChangedNotify, intentFilter);
	}

	private static void unCaptureLoginReponse() {
		// Clearing the field after unregistering means a repeated call skips unregisterReceiver,
		// which Android rejects for a receiver that is no longer registered.
		if (null != mLoginResponseNotify) {

			util.getGlobalApplicationContext().unregisterReceiver(
					mLoginResponseNotify);

			mLoginResponseNotify = null;
		}
	}

	private static void unCaptureServerChangedNotify() {
		if (null != mServerChangedNotify) {

			util.getGlobalApplicationContext().unregisterReceiver(
					mServerChangedNotify);

			mServerChangedNotify = null;
		}
	}

	/**
	 * Unregisters both receivers first, then flushes pending agent data, and flushCallback is told
	 * when the flush finishes.
	 */
	public static void uninit(FlushCallback flushCallback) {
		unCaptureServerChangedNotify();
		unCaptureLoginReponse();

		sGasReport.flush(flushCallback);
	}

	public static void onEvent(Context context, String event, String label,
			ExtraInfo... infos) {
		sGasReport.onEvent(context, event, label, infos);
	}

	public static void setWebView(WebView wv) {
		sGasReport.setWebView(util.getGlobalApplicationContext(), wv);
	}

	// Escapes backslashes and quotes so the value can be placed inside a JSON string
	private static String escapeJson(String value) {
		// Null passes through, so a null role ends up as the bare text null inside the JSON
		// quotes. Example: a"b becomes a\"b.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// First create role: act=/game_profile
	// game_event=new_role&role_name=<role>&role_level=0
	// each level change: act=/game_profile
	// game_event=level_change&role_name=<role>&role_level=<level>
	public static void onRoleCreatedReport(String app_id, String serviceArea,
			String userName, String role, String ga, String currYYUid,
			String udbId, String rso) {
		// A null ga becomes from_other and a null userName becomes other; any other null argument
		// goes into the map as a null value.
		String ref = ga;
		if (ga == null) {
			ref = "from_other";
		}
		String pas = userName;
		if (userName == null) {
			pas = "other";
		}
		// A new role always reports level 0, written as a JSON string.
		String jsondata = "{\"game_event\":\"new_role\", \"role_level\":\"0\",\"role_name\":\""
				+ escapeJson(role) + "\"}";
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "/game_profile");
		// Both role reports build the same map and differ only in json_data, then hand it to
		// doRoleReport.
		params.put("ati", util.getCurrentTimeSec());
		params.put("mid", UuidManager.fetchUUid(util
				.getGlobalApplicationContext()));
		params.put("pro", "phgame_no");
		params.put("pas", pas);
		params.put("gam", app_id);
		params.put("gse", serviceArea);
		params.put("ref", ref);
		params.put("yyuid", currYYUid);
		params.put("udbid", udbId);
		params.put("json_data", jsondata);
		params.put("rso", rso);
		doRoleReport(params);
	}

	public static void onRoleLevelChangedReport(String app_id,
			String serviceArea, String userName, String role, int lv,
			String ga, String currYYUid, String udbId, String rso) {
		String ref = ga;
		if (ga == null) {
			ref = "from_other";
		}
		String pas = userName;
		if (userName == null) {
			pas = "other";
		}
		// Example: role Bob at lv 12 gives {"game_event":"level_change","role_name":"Bob",
		// "role_level":"12"}.
		String jsondata = "{\"game_event\":\"level_change\",\"role_name\":\""
				+ escapeJson(role) + "\", \"role_level\":\"" + String.valueOf(lv) + "\"}";
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "/game_profile");
		params.put("ati", util.getCurrentTimeSec());
		params.put("mid", UuidManager.fetchUUid(util
				.getGlobalApplicationContext()));
		params.put("pro", "phgame_no");
		params.put("pas", pas);
		params.put("gam", app_id);
		params.put("gse", serviceArea);
		params.put("ref", ref);
		params.put("yyuid", currYYUid);
		params.put("udbid", udbId);
		params.put("json_data", jsondata);
		params.put("rso", rso);
		doRoleReport(params);
	}

	/**
	 * Serializes the map with UrlBuilder, encrypts it with ECB triple DES, Base64-encodes it and
	 * POSTs it as param next to ya_appid.
	 */
	public static void doRoleReport(Map<String, String> report) {
		String param = UrlBuilder.makeUrl(report);
		try {
			byte[] des3_param = Sdes.des3EncodeECB(
					"REPLACE_WITH_3DES_KEY_24".getBytes(), param.getBytes());
			param = Base64Util.encode(des3_param);
			// Logs the equivalent GET form with the ciphertext URL-encoded; the request actually
			// sent is a POST with the unencoded Base64 text.
			Log.i(TAG, "role report: " + "http://stats.gameservice.example/data.do?"
					+ "ya_appid=" + "YOUR_YA_APPID" + "&param="
					+ URLEncoder.encode(param, "UTF-8"));
		} catch (Exception e) {
			// Any failure while encrypting or encoding ends the report here, so nothing is sent.
			e.printStackTrace();
			return;
		}
		Map<String, String> reportParams = new HashMap<String, String>();
		reportParams.put("ya_appid", "YOUR_YA_APPID");
		reportParams.put("param", param);
		// Only onSuccess is overridden, so a response is just logged.
		Netroid.addRequest(new NetroidPostRequest(
				"http://stats.gameservice.example/data.do", reportParams,
				new Listener<String>() {
					@Override
					public void onSuccess(String response) {
						Log.i(TAG, "role report result: " + response);
					}
				}));
	}

	/**
	 * StringRequest subclass that sends a fixed parameter map as the form body of a POST.
	 */
	public static class NetroidPostRequest extends StringRequest {
		private Map<String, String> mParams;

		public NetroidPostRequest(String url, Map<String, String> params,
				Listener<String> listener) {
			// 1 = POST
			super(1, url, listener);
			this.mParams = params;
		}

		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			// Returns the caller's map by reference, as stored in the constructor.
			return mParams;
		}
	}

	/**
	 * Forwards pause and resume to the agent; both throw if init has not run.
	 */
	public static void onPause(Context context) {
		sGasReport.onPause(context);
	}

	public static void onResume(Context context) {
		sGasReport.onResume(context);
	}
}
