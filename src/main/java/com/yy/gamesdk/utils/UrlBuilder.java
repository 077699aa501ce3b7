/*
 * Collects query parameters in insertion order and appends them to a base URL; with none, Build
 * returns the base unchanged. Adding a key twice keeps its first position but takes the later
 * value. Keys and values are form-encoded as UTF-8, so a space becomes + and "a&b" becomes a%26b.
 */
package com.yy.gamesdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlBuilder {
	private final String mUrl;
	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public UrlBuilder(String url) {
		mUrl = url;
	}

	public UrlBuilder add(String key, String value) {
		mParams.put(key, value);
		return this;
	}

	public String Build() {
		if (mParams.isEmpty()) {
			return mUrl;
		}
		return mUrl + "?" + makeUrl(mParams);
	}

	// k=v&k=v, URL-encoded; a null value gives an empty one
	public static String makeUrl(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return query.toString();
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
