/*
 * Carries a login's result back to the game through the login callback: session and time strings,
 * two numeric user ids, a user name and an account. It is a plain holder with no checks, so unset
 * strings stay null and unset ids stay 0.
 */
package com.yy.gamesdk;

public class LoginInfo {
	private String mSid;
	private String mTime;
	private long mYYUid;
	private long mUdbid;
	private String mUsername;
	private String mAccount;

	public String getSid() {
		return mSid;
	}

	public void setSid(String sid) {
		mSid = sid;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public long getYYUid() {
		return mYYUid;
	}

	public void setYYUid(long yyuid) {
		mYYUid = yyuid;
	}

	public long getUdbid() {
		return mUdbid;
	}

	public void setUdbid(long udbid) {
		mUdbid = udbid;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		mAccount = account;
	}
}
