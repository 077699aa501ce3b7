// Stand-in for the Netroid HTTP library: a request, its method, body and how its response is parsed.
package com.duowan.mobile.netroid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public abstract class Request<T> {
	public static final int GET = 0;
	public static final int POST = 1;

	private final int mMethod;
	private final String mUrl;
	private final Listener<T> mListener;

	protected Request(int method, String url, Listener<T> listener) {
		mMethod = method;
		mUrl = url;
		mListener = listener;
	}

	public int getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	public Listener<T> getListener() {
		return mListener;
	}

	protected Map<String, String> getParams() throws AuthFailureError {
		return null;
	}

	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

	/** The form of getParams(), or null when there is nothing to send. */
	public byte[] getBody() throws AuthFailureError {
		Map<String, String> params = getParams();
		if (params == null || params.isEmpty()) {
			return null;
		}
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			return form.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AuthFailureError(e.getMessage());
		}
	}

	protected abstract T parseResponse(NetworkResponse response) throws Exception;
}
