/*
 * Holds the settings a game hands to the SDK's init: an app id, an update flag, a debug flag, a
 * game zone and a screen orientation. Until set, the flags are false, the zone is an empty string,
 * the orientation is the platform's unspecified value and the app id is null.
 */
package com.yy.gamesdk;

import android.content.pm.ActivityInfo;

public class AppInfo {
	private String mAppId;
	private boolean mNeedUpdate = false;
	private boolean mDebug = false;
	private String mGameZone = "";
	private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public boolean isNeedUpdate() {
		return mNeedUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		mNeedUpdate = needUpdate;
	}

	public boolean isDebug() {
		return mDebug;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public String getGameZone() {
		return mGameZone;
	}

	public void setGameZone(String gameZone) {
		mGameZone = gameZone;
	}

	public int getScreenOrientation() {
		return mScreenOrientation;
	}

	public void setScreenOrientation(int screenOrientation) {
		mScreenOrientation = screenOrientation;
	}
}
