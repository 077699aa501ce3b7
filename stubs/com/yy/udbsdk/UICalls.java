// Stand-in for the account (sign-in) service and its client library: a plain in-memory account service.
// Phone registration and password change by SMS code (the code replaces {{code}} in smsText and the
// message is put into the phone's SMS inbox a moment later, as a carrier would), login by password, by
// Base64 session key, by ticket and by the last registration, and the tokens issued after a login.
// Results reach the UIListener on the main thread, with "event" set to the call's name.
package com.yy.udbsdk;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UICalls {
	private static final String TAG = "UICalls";
	private static final String SMS_SENDER = "1069000000";
	private static final long SMS_DELAY_MS = 1000;

	private static class Account {
		String password;
		long uid;
		byte[] sessionKey;
	}

	private static final Map<String, Account> sAccounts = new HashMap<String, Account>();
	private static final Map<String, String> sRegCodes = new HashMap<String, String>();
	private static final Map<String, String> sPwdCodes = new HashMap<String, String>();
	// every token or ticket ever issued, and the account it was issued to
	private static final Map<String, String> sIssued = new ConcurrentHashMap<String, String>();
	// the tokens of the current login, by token id
	private static final Map<String, String> sTokens = new HashMap<String, String>();
	private static final SecureRandom sRandom = new SecureRandom();
	private static String sCurrentUser;
	private static String sLastReg;
	private static long sNextUid = 50000001L;
	private static String sAppid;

	public static String getSdkVersion() {
		// Gives one fixed string in this stub, where the real account library reports its own
		// version.
		return "stand-in-1.0";
	}

	public static void setAppid(String appid) {
		sAppid = appid;
		Log.i(TAG, "appid=" + appid);
	}

	public static void setTestMode(boolean mode) {
		Log.i(TAG, "appid " + sAppid + " test mode=" + mode);
	}

	public static void setUIOrientation(String orientation) {
		Log.i(TAG, "ui orientation=" + orientation);
	}

	/** The account a token or ticket was issued to, or null. */
	public static String accountOf(String token) {
		return token == null ? null : sIssued.get(token);
	}

	public static synchronized byte[] getTokens(String tokenId) {
		if (sCurrentUser == null) {
			return null;
		}
		String token = sTokens.get(tokenId);
		if (token == null) {
			token = randomHex(16);
			sTokens.put(tokenId, token);
			sIssued.put(token, sCurrentUser);
		}
		return token.getBytes(StandardCharsets.UTF_8);
	}

	public static synchronized void sendSmsVerifyForReg(Context context, UIListener listener, Bundle data) {
		String mobile = data.getString("mobile");
		if (sAccounts.containsKey(mobile)) {
			fail(listener, -4, "sendSmsVerifyForReg", "mobile already registered");
			return;
		}
		sendCode(context, listener, "sendSmsVerifyForReg", sRegCodes, mobile, data.getString("smsText"));
	}

	public static synchronized void sendSmsVerifyForPwd(Context context, UIListener listener, Bundle data) {
		String mobile = data.getString("mobile");
		if (!sAccounts.containsKey(mobile)) {
			fail(listener, -8, "sendSmsVerifyForPwd", "no such user");
			return;
		}
		sendCode(context, listener, "sendSmsVerifyForPwd", sPwdCodes, mobile, data.getString("smsText"));
	}

	public static synchronized void doSmsReg(Context context, UIListener listener, Bundle data) {
		String mobile = data.getString("mobile");
		if (!checkCode(sRegCodes, mobile, data.getString("verifyCode"))) {
			fail(listener, -6, "doSmsReg", "wrong verify code");
			return;
		}
		if (sAccounts.containsKey(mobile)) {
			fail(listener, -4, "doSmsReg", "mobile already registered");
			return;
		}
		Account account = new Account();
		account.password = data.getString("password");
		account.uid = sNextUid++;
		sAccounts.put(mobile, account);
		sRegCodes.remove(mobile);
		sLastReg = mobile;
		Bundle result = new Bundle();
		result.putString("uname", mobile);
		done(listener, "doSmsReg", result);
	}

	public static synchronized void doSmsModifyPwd(Context context, UIListener listener, Bundle data) {
		String mobile = data.getString("mobile");
		String password = data.getString("password");
		Account account = sAccounts.get(mobile);
		if (!checkCode(sPwdCodes, mobile, data.getString("verifyCode"))) {
			fail(listener, -6, "doSmsModifyPwd", "wrong verify code");
		} else if (account == null) {
			fail(listener, -8, "doSmsModifyPwd", "no such user");
		} else if (account.password.equals(password)) {
			fail(listener, -7, "doSmsModifyPwd", "same password");
		} else {
			account.password = password;
			sPwdCodes.remove(mobile);
			Bundle result = new Bundle();
			result.putString("uname", mobile);
			done(listener, "doSmsModifyPwd", result);
		}
	}

	/** Login by username and userpwd, by username and session_key, or by the last registration (useLastRegUInfo). */
	public static synchronized void doLogin(Context context, UIListener listener, Bundle option) {
		String username = option.getBoolean("useLastRegUInfo") ? sLastReg : option.getString("username");
		Account account = username == null ? null : sAccounts.get(username);
		byte[] sessionKey = option.getByteArray("session_key");
		if (account == null) {
			fail(listener, -8, "doLogin", "no such user");
		} else if (option.getBoolean("useLastRegUInfo")) {
			login(listener, "doLogin", username, account);
		} else if (sessionKey != null) {
			if (Arrays.equals(sessionKey, account.sessionKey)) {
				login(listener, "doLogin", username, account);
			} else {
				fail(listener, -10, "doLogin", "session key refused");
			}
		} else if (account.password.equals(option.getString("userpwd"))) {
			login(listener, "doLogin", username, account);
		} else {
			fail(listener, -9, "doLogin", "wrong password");
		}
	}

	/** Login with a ticket (a token this service issued) handed over by the app that started the game. */
	public static synchronized void doYYTicketLogin(Context context, String username, byte[] ticket,
			UIListener listener) {
		String owner = ticket == null ? null : sIssued.get(new String(ticket, StandardCharsets.UTF_8));
		if (owner == null || !owner.equals(username)) {
			fail(listener, -10, "doYYTicketLogin", "ticket refused");
			return;
		}
		login(listener, "doYYTicketLogin", username, sAccounts.get(username));
	}

	private static void login(UIListener listener, String event, String username, Account account) {
		account.sessionKey = new byte[16];
		sRandom.nextBytes(account.sessionKey);
		sCurrentUser = username;
		sTokens.clear();
		Bundle result = new Bundle();
		result.putString("uname", username);
		result.putLong("yyuid", account.uid);
		result.putLong("udbuid", account.uid);
		result.putByteArray("session_key", account.sessionKey.clone());
		done(listener, event, result);
	}

	private static void sendCode(final Context context, UIListener listener, String event, Map<String, String> codes,
			final String mobile, String smsText) {
		String code = String.format(Locale.US, "%06d", sRandom.nextInt(1000000));
		codes.put(mobile, code);
		final String body = smsText.replace("{{code}}", code);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ContentValues sms = new ContentValues();
				sms.put("address", SMS_SENDER);
				sms.put("body", body);
				sms.put("date", System.currentTimeMillis());
				context.getApplicationContext().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
			}
		}, SMS_DELAY_MS);
		Bundle result = new Bundle();
		result.putString("mobile", mobile);
		done(listener, event, result);
	}

	private static boolean checkCode(Map<String, String> codes, String mobile, String code) {
		return code != null && code.equals(codes.get(mobile));
	}

	private static String randomHex(int bytes) {
		byte[] data = new byte[bytes];
		sRandom.nextBytes(data);
		return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, data));
	}

	private static void done(final UIListener listener, String event, final Bundle result) {
		result.putString("event", event);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onDone(result);
			}
		});
	}

	private static void fail(final UIListener listener, int code, String event, String detail) {
		final UIError err = new UIError(code, event, detail);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(err);
			}
		});
	}
}
