// Stand-in for the account (sign-in) service's client library: Base64, handed on to android.util.Base64.
package com.yy.udbsdk;

import android.util.Base64;

public class Base64Util {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
