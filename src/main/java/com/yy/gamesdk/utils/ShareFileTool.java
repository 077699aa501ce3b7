/*
 * Reads two values from the app's manifest meta-data, the channel and its description. Both
 * getters go through one lookup that returns null when the package is not found, the manifest has
 * no meta-data or the key is absent. A non-string value goes through String.valueOf, so a numeric
 * value 1001 reads as "1001".
 */
package com.yy.gamesdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

// The distribution channel the game ships, as meta-data in its manifest:
// <meta-data android:name="yygame_channel" android:value="..."/> and "yygame_channel_desc".
public class ShareFileTool {
	private static final String CHANNEL = "yygame_channel";
	private static final String CHANNEL_DESC = "yygame_channel_desc";

	public static String getChannel(Context context) {
		return getMetaData(context, CHANNEL);
	}

	public static String getChannelDesc(Context context) {
		return getMetaData(context, CHANNEL_DESC);
	}

	private static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(name);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
