// Stand-in for the Netroid HTTP library: the status and body of an HTTP response.
package com.duowan.mobile.netroid;

public class NetworkResponse {
	public final int statusCode;
	public final byte[] data;

	public NetworkResponse(int statusCode, byte[] data) {
		this.statusCode = statusCode;
		this.data = data;
	}
}
