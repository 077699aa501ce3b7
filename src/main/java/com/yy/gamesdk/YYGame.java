/*
 * Singleton entry point that a game calls to start the SDK, log in, pay, report role events and
 * exit. init sets up the base services right away and then fetches game details over the network.
 * When that succeeds it stores them and may run an update first; after that, or when the fetch
 * fails, initExternalSdk marks the instance ready and reports code 0. login and pay answer 10002
 * until that ready flag is set. Their results come back asynchronously through one-shot broadcast
 * receivers on the application context, which unregister themselves on the first response and turn
 * it into a callback code.
 */
package com.yy.gamesdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.gamesdk.act.YYGLogin;
import com.yy.gamesdk.callbacks.YYGameSDKCallback;
import com.yy.gamesdk.callbacks.YYGameSDKCallbackNullException;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.payment.Pay;
import com.yy.gamesdk.payment.PayManager;
import com.yy.gamesdk.update.UpdateErrorCode;
import com.yy.gamesdk.update.UpdateHelp;
import com.yy.gamesdk.update.UpdateListener;
import com.yy.gamesdk.utils.util;
import com.yy.sdk.report.interf.FlushCallback;

import org.json.JSONObject;

public class YYGame {
	private static final String TAG = "YYGameExt";
	private static final String RUN_TIME = "RunTime";
	private static YYGame sYYGameExtInstance = null;
	/**
	 * Static and shared across the process; enterGameServer compares against it to skip repeat
	 * notifications for the same server.
	 */
	private static String lastServer = "";

	/**
	 * Set only by initExternalSdk, and checked by login and pay.
	 */
	private boolean mInit = false;

	/**
	 * The instance is created lazily under the class lock, so concurrent first calls still get the
	 * same instance.
	 */
	public static synchronized YYGame getInstance() {
		if (null == sYYGameExtInstance) {
			sYYGameExtInstance = new YYGame();
		}
		return sYYGameExtInstance;
	}

	/**
	 * Traced outcomes: a non-null detail object with no update needed leads to callback(0, ""); a
	 * network error also ends in callback(0, ""); a null object gives callback(10003, ...) and
	 * leaves the SDK not ready. Base setup runs first, so Netroid.init is done before the request
	 * is queued.
	 */
	public void init(final Activity activity, final AppInfo info, final YYGameSDKCallback<String> callback) throws YYGameSDKCallbackNullException{
		if (callback == null) {
			throw new YYGameSDKCallbackNullException();
		}
		this.initBaseSdk(activity, info);

		
		String gameDetailUrl = GameInfoManager.getInstance().getGameDetailUrl();
		Listener<JSONObject> lsn = new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject gameJsonInfo) {
				if(gameJsonInfo != null){
					GameInfoManager.getInstance().setGameJsonInfo(gameJsonInfo);
					if (!info.isNeedUpdate()) {
						initExternalSdk(activity, info, callback);
					} else {
						new UpdateHelp(activity, info.getAppId(), new UpdateListener() {
							@Override
							public void onUpdateComplete(UpdateErrorCode error, String errorDesc) {
								initExternalSdk(activity, info, callback);
							}
						}).update();
					}
				}else{
					callback.callback(10003, "no game detail info");
				}
			}
			@Override
			public void onError(NetroidError error) {
				initExternalSdk(activity, info, callback);
			}
		};
		JsonObjectRequest request = new JsonObjectRequest(gameDetailUrl, null, lsn);
		Netroid.addRequest(request);
	}
	
	private void initBaseSdk(final Activity activity, final AppInfo info) {
		GameInfoManager.getInstance().init(info);
		Netroid.init();
		UdbManager.getInstance().setGameId(info.getAppId());
		Report.init(info.getAppId());
	}
	
	/**
	 * Counts launches in shared preferences under RunTime. For example, a stored 0 becomes 1 and
	 * fires the install event, while a stored 4 becomes 5. Pay setup and the ready flag are done
	 * before the success callback, so a caller that reacts to code 0 can call login or pay at
	 * once.
	 */
	private void initExternalSdk(Activity activity, AppInfo info, YYGameSDKCallback<String> callback){
		SharedPreferences prefs = util.getSharedPreferences();
		int runTime = prefs.getInt(RUN_TIME, 0);
		boolean isFirstInstall = false;
		if (0 == runTime) {
			isFirstInstall = true;
			prefs.edit().putInt(RUN_TIME, runTime + 1).commit();
		}
		prefs.edit().putInt(RUN_TIME, runTime + 1).commit();
		if (isFirstInstall) {
			// 安装后第一次运行事件
			Report.onEvent(util.getGlobalApplicationContext(), "install", "安装后第一次运行事件");
		}
		PayManager.getInstance().init(activity);
	
		mInit = true;
		callback.callback(0, "");
	}

	/**
	 * The broadcast permission argument means only senders holding that permission can reach this
	 * receiver.
	 */
	private void addPayObserver(BroadcastReceiver receiver) {
		IntentFilter intentFilter = new IntentFilter("com.duowan.mobile.gamesdk.action.pay.response");
		util.getGlobalApplicationContext().registerReceiver(receiver, intentFilter, util.getBroadcastPermission(), null);
	}
	
	/**
	 * Needs the same receiver instance that was registered; the anonymous receivers below pass
	 * this.
	 */
	private void removePayObserver(BroadcastReceiver receiver) {
		util.getGlobalApplicationContext().unregisterReceiver(receiver);
	}
	
	private void addLoginObserver(BroadcastReceiver receiver) {
		IntentFilter intentFilter = new IntentFilter("com.duowan.mobile.gamesdk.action.login.response");
		util.getGlobalApplicationContext().registerReceiver(receiver, intentFilter, util.getBroadcastPermission(), null);
	}

	private void removeLoginObserver(BroadcastReceiver receiver) {
		util.getGlobalApplicationContext().unregisterReceiver(receiver);
	}

	/**
	 * Reports 20001, not 0, once Report has flushed. The Handler binds to the calling thread's
	 * looper, so the callback runs on that thread and the caller must have a looper.
	 */
	public void exitSDK(Activity activity, final YYGameSDKCallback<String> callback)throws YYGameSDKCallbackNullException {
		if (callback == null) {
			throw new YYGameSDKCallbackNullException();
		}
		Log.i(TAG, "game request to exit sdk");
		final Handler handler = new Handler();
		Report.uninit(new FlushCallback() {
			@Override
			public void onFlushEnd() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.callback(20001, "");
					}
				});
			}
		});
	}

	/**
	 * Null or empty server names are ignored, and so is a repeat of the last server: entering A,
	 * A, B notifies for A and then B. The role id and role name are only logged.
	 */
	public void enterGameServer(String gameServer, String roleId, String roleName) {
		if (null != gameServer && 0 != gameServer.length()) {
			if (lastServer.equals(gameServer)) {
				return;
			}
			lastServer = gameServer;

			Log.i(TAG, "enterGameServer: gamesever(" + gameServer + "), roleId(" + roleId + "), roleName(" + roleName + ")");
			GameInfoManager.getInstance().notifyGameZone(gameServer);
		}
	}

	@SuppressWarnings("deprecation")
	public void login(Activity activity, final YYGameSDKCallback<LoginInfo> callback)throws YYGameSDKCallbackNullException {
		if (callback == null) {
			throw new YYGameSDKCallbackNullException();
		}
		if (!mInit) {
			callback.callback(10002, null);
			return;
		}
		openLoginDlg();
		addLoginObserver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				removeLoginObserver(this);
				Bundle bundle = intent.getBundleExtra("LoginResponse");
				if (bundle != null) {
					String sid = bundle.getString("sid");
					String time = bundle.getString("time");
					long yyuid = bundle.getLong("yyuid");
					String account = bundle.getString("account");
					long udbid = bundle.getLong("udbuid");
					String username = bundle.getString("uname");
					LoginInfo loginInfo = new LoginInfo();
					loginInfo.setSid(sid);
					loginInfo.setTime(time);
					loginInfo.setYYUid(yyuid);
					loginInfo.setUdbid(udbid);
					loginInfo.setUsername(username);
					loginInfo.setAccount(account);
					callback.callback(0, loginInfo);
				} else {
					callback.callback(10004, null);
				}
			}
		});
	}
	
	
	private void openLoginDlg() {
		Intent in = new Intent(util.getGlobalApplicationContext(), YYGLogin.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		util.getGlobalApplicationContext().startActivity(in);
	}

	public void pay(Activity activity, final PayInfo info, final YYGameSDKCallback<String> callback)throws YYGameSDKCallbackNullException {
		if (callback == null) {
			throw new YYGameSDKCallbackNullException();
		}
		if (!mInit) {
			callback.callback(10002, "please call function init");
			return;
		}

		Pay pay = new Pay();
		pay.SetDebug(GameInfoManager.getInstance().isDebug());
		pay.pay(info);
		addPayObserver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				removePayObserver(this);
				int errCode = intent.getIntExtra("ErrorCode", 0);
				// A missing ErrorCode extra defaults to 0 and therefore counts as success; any
				// nonzero code becomes 10006.
				if (0 == errCode) {
					callback.callback(0, "");
				} else {
					callback.callback(10006, "");
				}
			}
		});
	}

	
	/**
	 * Expects GameInfoManager to already hold both app info and user info, because their results
	 * are dereferenced without null checks. The yyuid is turned into a string by concatenation.
	 */
	public void OnCreateNewRole(String roleName) {
	    Log.i(TAG, "OnCreateNewRole:"+ roleName);
		AppInfo ai  = GameInfoManager.getInstance().getAppInfo();
		LoginInfo li =  GameInfoManager.getInstance().getUserInfo();
		String yyuid = li.getYYUid() + "";
		Report.onRoleCreatedReport(ai.getAppId(), ai.getGameZone(), li.getUsername(), roleName, "", yyuid, li.getAccount(), GameInfoManager.getInstance().getRunSource());
	}

	
	/**
	 * Has the same preconditions as OnCreateNewRole, and adds the level to the report.
	 */
	public void OnRoleLevelChanged(String roleName, int level) {
	    Log.i(TAG, "OnRoleLevelChanged:" + roleName + "," + level);
		AppInfo ai  = GameInfoManager.getInstance().getAppInfo();
		LoginInfo li =  GameInfoManager.getInstance().getUserInfo();
		String yyuid = li.getYYUid() + "";
		Report.onRoleLevelChangedReport(ai.getAppId(), ai.getGameZone(), li.getUsername(), roleName, level,  "", yyuid, li.getAccount(), GameInfoManager.getInstance().getRunSource());
	}
}
