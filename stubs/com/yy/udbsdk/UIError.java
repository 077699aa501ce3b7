// Stand-in for the account (sign-in) service's client library: a refused call.
package com.yy.udbsdk;

public class UIError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;
	public String event;
	public int step;

	public UIError(int errorCode, String event, String errorDetail) {
		this.errorCode = errorCode;
		this.event = event;
		this.errorDetail = errorDetail;
		this.errorMessage = event + " failed: " + errorCode;
	}
}
