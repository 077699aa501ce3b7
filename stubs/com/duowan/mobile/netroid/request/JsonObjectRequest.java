// Stand-in for the Netroid HTTP library: a request answered with a JSON object; GET when body is null,
// else the body is POSTed as JSON.
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class JsonObjectRequest extends Request<JSONObject> {
	private final JSONObject mBody;

	public JsonObjectRequest(String url, JSONObject body, Listener<JSONObject> listener) {
		super(body == null ? GET : POST, url, listener);
		mBody = body;
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=UTF-8";
	}

	@Override
	public byte[] getBody() {
		return mBody == null ? null : mBody.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected JSONObject parseResponse(NetworkResponse response) throws Exception {
		return new JSONObject(new String(response.data, "UTF-8"));
	}
}
