// Stand-in for the Netroid HTTP library: a failed request; networkResponse is null when no response came.
package com.duowan.mobile.netroid;

public class NetroidError extends Exception {
	private static final long serialVersionUID = 1L;

	public final NetworkResponse networkResponse;

	public NetroidError(String message) {
		super(message);
		networkResponse = null;
	}

	public NetroidError(NetworkResponse response) {
		super("HTTP status " + response.statusCode);
		networkResponse = response;
	}
}
