/*
 * Wraps the UDB account SDK (UICalls) in a single shared instance that handles login, SMS
 * registration and password change. Each public call builds an option Bundle, wraps the caller's
 * UdbListener in a ProxyListener and hands both to UICalls. ProxyListener maps the event UDB
 * reports to a ResponseType and stores that type's ordinal under "responseType". A login result
 * takes one more step: getSid sends the login token and the game id to the game server, then
 * merges the returned fields into the login Bundle before the caller is told. The game id sent is
 * whatever setGameId last stored.
 */
package com.yy.gamesdk.logic;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.Singleton;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.udbsdk.Base64Util;
import com.yy.udbsdk.UICalls;
import com.yy.udbsdk.UIError;
import com.yy.udbsdk.UIListener;

import java.util.HashMap;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class UdbManager {
	/**
	 * Keys of the result Bundle given to UdbListener.onResult; ERR_EVENT and ERR_STEP carry the
	 * event and step fields of a UIError.
	 */
	public static final String ERR_CODE = "errCode";
	public static final String ERR_DETAIL = "errDetail";
	public static final String ERR_MSG = "errMsg";
	public static final String ERR_EVENT = "event";
	public static final String ERR_STEP = "step";
	
	private static final String SETSID = "sid";
	private static final String ACCOUNT = "account";
	private static final String TIME = "time";
	private static final String SUBMITTIME = "submitTime";
	private static final String YYUID = "yyuid";
	private static final String REG = "reg";
	private static final String SOURCE = "source";
	private static final String SDK = "sdk";
	private static final String URL = "url";
	private static final String USERNAME = "username";
	private static final String YYID = "yyid";
	private static final String ID1 = "id1";
	private static final String ID2 = "id2";
	private static final String ID3 = "id3";
	private static final String STAT = "stat";
	private static final String SIG = "sig";
	
	/**
	 * Fields copied from the getsid JSON into the result Bundle; a key missing from the response
	 * is skipped, but sid, time and account must all be non-empty or the result is
	 * ERROR_FAILED_PARSE_JSON.
	 */
	private static final String[] SIDS = {SETSID, ACCOUNT, TIME, SUBMITTIME, YYUID, REG, SOURCE, SDK, URL, USERNAME, YYID, ID1, ID2, ID3, STAT, SIG};
	
	private static final String HOST = "https://game-sdk.example/";
	private static final String GET_GUEST_SID_URL_STRING = HOST + "sdk/guest/getsid.do";
	/**
	 * Endpoint used by getSid, with the login token as "token" and mGameId as "game".
	 */
	private static final String GET_SID_URL = HOST + "sdk/getsid.do";
	private static final String BIND_GUEST_URL = HOST + "sdk/guest/bindUdbCallback.do";
	
	private static final String LAST_GUEST_SID = "last_guest_sid";
	
	private static final String TOKEN = "token";
	private static final String GAME = "game";
	
	/**
	 * Token ids passed to UICalls.getTokens; the login token goes into the sid request, the pay
	 * token is only returned to callers.
	 */
	private static final String TOKEN_ID = "mgame_login";
	private static final String PAY_TOKEN_ID = "mgame_pay";
	
	private static final String APPID = "YOUR_APP_ID";
	
	private static final String RESPONSE_TYPE = "responseType";

	/**
	 * getSid reports 10000 when the request itself fails and 10001 when the response lacks or
	 * cannot yield the required fields.
	 */
	private static int ERROR_GET_SID = 10000;
	private static int ERROR_FAILED_PARSE_JSON = 10001;
	private static final String TAG = "UdbManager";

	/**
	 * Callback for every public operation: errCode 0 means success, any other value comes with
	 * error keys in the Bundle; onCancel is forwarded only from a UDB cancel.
	 */
	public static abstract class UdbListener
	{
		public abstract void onResult(int errCode, Bundle info);
		public abstract void onCancel();
	}
	
	/**
	 * ProxyListener passes the ordinal, not the name, so reordering these constants changes the
	 * numbers callers receive.
	 */
	public static enum ResponseType
	{
		UnKnowed,
		Login,
		SendSmsForReg,
		SendSmdForChgPwd,
		DoSmsForReg,
		DoSmsForChgPwd
	}
	
	/**
	 * Group 1 captures a 3-to-8-digit code; SmsObserver uses find(), so the SMS text may go on after
	 * the fixed wording.
	 */
	private final String mPwdChangePattern = ".*" + "验证码：(\\d{3,8})，你正在修改YY语音密码";
	/**
	 * Same shape as mPwdChangePattern, matching the registration wording instead.
	 */
	private final String mPwdRegPattern = ".*" + "验证码：(\\d{3,8})，你正在注册YY语音账号";
	/**
	 * The placeholder stays unfilled in the text handed to UICalls.
	 */
	private static final String SMS_TEMPLATE = "{{code}}";
	private static final String PWD_CHG_SMS_TEMPLATE = "验证码："+SMS_TEMPLATE + "，你正在修改YY语音密码，验证码有效期10分钟。";
	private static final String PWD_REG_SMS_TEMPLATE = "验证码："+SMS_TEMPLATE + "，你正在注册YY语音账号，验证码有效期10分钟。";
	
	/**
	 * Sent as the "game" parameter of every sid request.
	 */
	private String mGameId;
	
	
	public String getGameId() {
		return mGameId;
	}

	public void setGameId(String gameId) {
		mGameId = gameId;
	}

	/**
	 * Runs once through gDefault: sets the appid, turns test mode off and picks the UDB UI
	 * orientation from the game's screen orientation; any other orientation leaves UDB's own
	 * setting, and GameInfoManager must already be usable here.
	 */
	private UdbManager(){
		Log.i(TAG, "UDB SDK's Version is " + UICalls.getSdkVersion() + "; appid=" 
				+ APPID);
		UICalls.setAppid(APPID);
		setTestMode(false);
		
		int screenOrientation = GameInfoManager.getInstance().getScreenOrientation();
		if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
			UICalls.setUIOrientation("auto");
		else if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			UICalls.setUIOrientation("landscape");
		else if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			UICalls.setUIOrientation("portrait");
	}
	
	/**
	 * Lazily created on the first getInstance call.
	 */
	private static final Singleton<UdbManager> gDefault = new Singleton<UdbManager>() {
		@Override
		protected UdbManager create() {
			return new UdbManager();
		}
	};
	
	public static UdbManager getInstance() {
		return gDefault.get();
	}
	
	public String getPwdChangePattern() {
		return mPwdChangePattern;
	}
	
	public String getPwdRegPattern() {
		return mPwdRegPattern;
	}
	
	/**
	 * Returns group 1, the digits, of a matcher that has already matched; e.g.
	 * "验证码：123456，你正在修改YY语音密码" yields "123456". A null matcher gives null, and an unmatched one
	 * throws from group().
	 */
	public String getPwdChangeCode(Matcher matcher) {
		if(matcher != null && matcher.groupCount() > 0) {
			return matcher.group(1);
		} else {
			return null;
		}
	}
	
	/**
	 * Same logic as getPwdChangeCode, kept for the registration pattern.
	 */
	public String getPwdRegCode(Matcher matcher) {
		if(matcher != null && matcher.groupCount() > 0) {
			return matcher.group(1);
		} else {
			return null;
		}
	}
	
	public void setTestMode(boolean mode)
	{
		UICalls.setTestMode(mode);
	}
	
	
	/**
	 * Requests the sid and always answers through udbListener.onResult: 0 when sid, time and
	 * account are all present, 10001 when any is empty or parsing throws, 10000 on a network
	 * error.
	 */
	private void getSid(final UdbListener udbListener){
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.i(TAG, "get sid:" + response.toString());
				Bundle data = new Bundle();
				
				// A response without the three required fields still returns the copied fields,
				// with errCode 10001 but no error keys in the Bundle.
				int errorCode = 0;
				try {
					for(String key : SIDS) {
						if(response.has(key)) {
							data.putString(key, response.getString(key));	
						}
					}
					String sid = data.getString(SETSID);
					String time = data.getString(TIME);
					String account = data.getString(ACCOUNT);
					if(sid == null || sid.length() == 0 ||
							time == null || time.length() == 0 ||
							account == null || account.length() == 0){
						errorCode = ERROR_FAILED_PARSE_JSON;
					}
				} catch (JSONException e) {
					data.putString(ERR_DETAIL, "获取SID失败");
					data.putString(ERR_MSG, e.getMessage());
					data.putInt(ERR_CODE, ERROR_FAILED_PARSE_JSON);
					errorCode = ERROR_FAILED_PARSE_JSON;
					e.printStackTrace();
				}
				udbListener.onResult(errorCode, data);
			}
			
			@Override
			public void onError(NetroidError error) {
				Bundle data = new Bundle();
				data.putString(ERR_DETAIL, "获取SID失败");
				data.putString(ERR_MSG, error.getMessage());
				// Only present when the server actually answered, so a timeout has no statusCode.
				if(error.networkResponse != null){
					data.putInt("statusCode", error.networkResponse.statusCode);
				}
				data.putInt(ERR_CODE, ERROR_GET_SID);
				udbListener.onResult(ERROR_GET_SID, data);
			}
			
			@Override
			public void onCancel() {}
		};
		
		UrlBuilder urlBuilder = new UrlBuilder(GET_SID_URL);
		urlBuilder.add(TOKEN, getToken());
		urlBuilder.add(GAME, mGameId);
		String url = urlBuilder.Build();
		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(url, null, listener);
		Netroid.addRequest(jsonObjRequest);
	}
	
	/**
	 * Logs in with the UDB UI hidden; a successful result passes through ProxyListener and getSid
	 * before reaching the caller.
	 */
	public void login(Context context, String account, String pwd, final UdbListener listenter){
		
		UIListener listener = new ProxyListener(listenter);
		
		Bundle option = new Bundle();
	  	option.putBoolean("noUIMode", true);
	  	option.putString("username", account);
	  	option.putString("userpwd", pwd);
	  	UICalls.doLogin(context, listener, option);	
	}
	
	public void loginWithSessionKey(Context context, String account, String sessionKey, final UdbListener listenter) {
		UIListener listener = new ProxyListener(listenter);
		
		Bundle option = new Bundle();
	  	option.putBoolean("noUIMode", true);
	  	// The session key arrives as Base64 and is decoded to the raw bytes UDB takes.
	  	option.putByteArray("session_key", Base64Util.decode(sessionKey));
	  	option.putString("username", account);
	  	UICalls.doLogin(context, listener, option);
	}
	
	public void loginWithLastReg(Context context, final UdbListener listenter){
		
		UIListener listener = new ProxyListener(listenter);
		
		Bundle data = new Bundle();
	  	// Reuses the account from the last registration instead of explicit credentials.
	  	data.putBoolean("useLastRegUInfo", true);
	  	data.putBoolean("noUIMode", true);
	  	
	  	UICalls.doLogin(context, listener ,data);
	}
	
	public void loginWithTicket(Context context, String account, String yyTicket, final UdbListener listenter){
		UIListener listener = new ProxyListener(listenter);
		// Decodes the Base64 ticket, then behaves like the byte-array overload.
		byte[] ticket = Base64Util.decode(yyTicket);
		UICalls.doYYTicketLogin(context, account, ticket ,listener);
	}
	
	public void loginWithTicket(Context context, String account, byte[] yyTicket, final UdbListener listenter){
		UIListener listener = new ProxyListener(listenter);
		UICalls.doYYTicketLogin(context, account, yyTicket ,listener);
	}
	
	/**
	 * Converts the token bytes with the platform default charset; returns an empty string when UDB
	 * holds none.
	 */
	public String getPayToken(){
		byte[] data = UICalls.getTokens(PAY_TOKEN_ID);
		if(data != null){
			return new String(data);
		}
		return "";
	}
	
	public String getToken(){
		byte[] data = UICalls.getTokens(TOKEN_ID);
		if(data != null){
			return new String(data);
		}
		return "";
	}
	
	/**
	 * Appends the game name in parentheses when known, e.g. "…有效期10分钟。(Game)", so the SMS text
	 * then still matches mPwdRegPattern.
	 */
	public void sendSmsForReg(Context context, String cellPhoneNum, final UdbListener listenter){
		Bundle data = new Bundle();
		UIListener listener = new ProxyListener(listenter);
		data.putString("mobile", cellPhoneNum);
				
		String temp = PWD_REG_SMS_TEMPLATE;
		String gameName = GameInfoManager.getInstance().getGameName();
		if(gameName != null) {
			temp += "(" + gameName + ")";
		}
		data.putString("smsText", temp);
		UICalls.sendSmsVerifyForReg(context, listener, data);
	}
	
	/**
	 * 注册
	 * @param cellPhoneNum 手机号
	 * @param vcode 验证码
	 * @param pwd  密码
	 */
	public void doSmsForReg(Context context, String cellPhoneNum, String vcode, String pwd, UdbListener listenter){
		Bundle data = new Bundle();
		UIListener listener = new ProxyListener(listenter);
		data.putString("mobile", cellPhoneNum);
		data.putString("verifyCode", vcode);
		data.putString("password", pwd);
		
		UICalls.doSmsReg(context, listener, data);
	}
	
	/**
	 * Same text building as sendSmsForReg, but using the password-change wording and UDB call.
	 */
	public void sendSmsForChgPwd(Context context, String cellPhoneNumber, final UdbListener listenter){
		Bundle data = new Bundle();
		UIListener listener = new ProxyListener(listenter);
		data.putString("mobile", cellPhoneNumber);
		String temp = PWD_CHG_SMS_TEMPLATE;
		String gameName = GameInfoManager.getInstance().getGameName();
		if(gameName != null) {
			temp += "(" + gameName + ")";
		}
		data.putString("smsText", temp);
		UICalls.sendSmsVerifyForPwd(context, listener, data);
	}
	
	/**
	 * Completes the password change with the code from sendSmsForChgPwd.
	 */
	public void doSmsForChgPwd(Context context, String phoneNumber, String vcode, String pwd, UdbListener listener) {
		Bundle data = new Bundle();
		UIListener udbListener = new ProxyListener(listener);
		data.putString("mobile", phoneNumber);
		data.putString("verifyCode", vcode);
		data.putString("password", pwd);
		
		UICalls.doSmsModifyPwd(context, udbListener, data);
	}
	
	/**
	 * Adapts UDB's UIListener to UdbListener, adding the response type and, for logins, the sid
	 * fields.
	 */
	private class ProxyListener implements UIListener { 
		private UdbListener mListener;
		
		public ProxyListener(UdbListener listenter){
			mListener = listenter;
		}
		
		@Override
		public void onDone(Bundle data){
			// A null Bundle is dropped, so the caller gets no callback at all.
			if(data != null){
				String event = data.getString(ERR_EVENT);
				ResponseType responseType = eventToType(event);
				// e.g. a doLogin event stores 1 (Login).
				data.putInt(RESPONSE_TYPE, responseType.ordinal());
				// a successful login still needs a sid from the game server
				if(responseType == ResponseType.Login){
					onLogin(data);
				}else{
					mListener.onResult(0, data);
				}
			}
		}
		
		@Override
		public void onError(UIError err){
			Bundle data = new Bundle();
			data.putString(ERR_MSG, err.errorMessage);
			data.putString(ERR_DETAIL, getErrorDesc(err));
			data.putInt(ERR_CODE, err.errorCode);
			data.putString(ERR_EVENT, err.event);
			data.putInt(ERR_STEP, err.step);
			mListener.onResult(err.errorCode, data);
		}

		@Override
		public void onCancel() {
			mListener.onCancel();
		}
		
		/**
		 * Both doLogin and doYYTicketLogin count as Login; a null or unknown event becomes
		 * UnKnowed and is still reported with errCode 0.
		 */
		private ResponseType eventToType(String event){
			if(event == null)
				return ResponseType.UnKnowed;
			if(event.equals("doSmsReg")){
				return ResponseType.DoSmsForReg;
			}else if(event.equals("sendSmsVerifyForReg")){
				return ResponseType.SendSmsForReg;
			}else if(event.equals("doLogin") || event.equals("doYYTicketLogin")){
				return ResponseType.Login;
			}
			else if(event.equals("sendSmsVerifyForPwd")){
				return ResponseType.SendSmdForChgPwd;
			}
			else if(event.equals("doSmsModifyPwd")){
				return ResponseType.DoSmsForChgPwd;
			}
			return ResponseType.UnKnowed;
		}
		
		/**
		 * Keys from the sid result overwrite same-named login keys, and the sid errCode replaces
		 * the login's success.
		 */
		private void onLogin(final Bundle data) {
			getSid(new UdbListener() {
				@Override
				public void onResult(int errCode, Bundle bundle) {
					data.putAll(bundle);
					mListener.onResult(errCode, data);
				}
				
				@Override
				public void onCancel() {
					
				}
			});
		}
	}
	
	/**
	 * Readable texts keyed by UDB error codes; -2 and -1010 share one text.
	 */
	private static HashMap<Integer, String> errorMaps = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(-4, "该手机号码已经注册过");
			put(-2, "连接服务器失败");
			put(-1010, "连接服务器失败");
			put(-6, "验证码不正确");
			put(-7, "新密码跟旧密码相同");
			put(-8, "该用户不存在");
			put(-5, "未知错误");
			put(-27, "无效手机号码");
			put(-9, "密码错误");
			put(-10, "登录拒绝");
			put(-13, "还没有登录");
		}
	};
	
	/**
	 * Uses the mapped text when present, e.g. -9 gives "密码错误"; an unmapped code falls back to
	 * err.errorDetail.
	 */
	public static String getErrorDesc(UIError err)
	{
		String des = errorMaps.get(err.errorCode);
		if(des == null || des.length() <= 0)
		{
			des = err.errorDetail;
		}
		return des;
	}
}
