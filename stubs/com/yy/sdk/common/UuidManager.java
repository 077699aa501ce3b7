// Stand-in for the analytics service's client library: one id per install, kept in the app's preferences.
package com.yy.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UuidManager {
	private static final String PREFS = "yy_analyse";
	private static final String KEY = "uuid";

	public static synchronized String fetchUUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY, uuid).commit();
		}
		return uuid;
	}
}
