// Stand-in for the Netroid HTTP library: a request that could not supply its credentials or parameters.
package com.duowan.mobile.netroid;

public class AuthFailureError extends NetroidError {
	private static final long serialVersionUID = 1L;

	public AuthFailureError(String message) {
		super(message);
	}
}
