// Stand-in for the Netroid HTTP library: a request answered with text; method 1 POSTs getParams() as a form.
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

public class StringRequest extends Request<String> {
	public StringRequest(int method, String url, Listener<String> listener) {
		super(method, url, listener);
	}

	@Override
	protected String parseResponse(NetworkResponse response) throws Exception {
		return new String(response.data, "UTF-8");
	}
}
